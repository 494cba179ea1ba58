/*
 * Groups a catalogue name, its page count and page URLs.
 */
package com.talrivel.biduzzapp;

import java.util.List;

public class Catalogo {
	String nombre;
	Integer numero_paginas;
	List<String> paginas_url;  
}
