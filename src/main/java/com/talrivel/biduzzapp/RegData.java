/*
 * A plain holder for the values entered on the registration form.
 */
package com.talrivel.biduzzapp;

public class RegData {
	String email, pass, name, surname, nick, birthday,
		address, postal, country, mobile;
}
