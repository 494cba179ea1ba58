/*
 * Plain holder for a category's id, name and icon.
 */
package com.talrivel.biduzzapp;

public class Category {
	String id, name, icon;
}
