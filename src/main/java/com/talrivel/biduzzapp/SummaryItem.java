/*
 * Holds two package-visible strings, an icon and a text, with no behaviour.
 */
package com.talrivel.biduzzapp;

public class SummaryItem {
	
	String icon;
	String text;
	
}
