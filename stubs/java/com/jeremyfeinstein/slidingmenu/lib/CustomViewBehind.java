/*
 * Stand-in for the SlidingMenu library's behind view: it only keeps whether the menu shows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public class CustomViewBehind {

	/** True while the sliding menu shows. */
	public static boolean slide_menu_show = false;
}
