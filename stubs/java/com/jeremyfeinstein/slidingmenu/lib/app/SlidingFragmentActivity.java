/*
 * Stand-in for the SlidingMenu library's activity: a SherlockFragmentActivity that puts the menu
 * layout in a layer over its content, so findViewById also finds the menu's views.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.CustomViewBehind;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	public void setBehindContentView(int layoutResID) {
		SlidingMenu menu = getSlidingMenu();
		menu.removeAllViews();
		menu.addView(getLayoutInflater().inflate(layoutResID, menu, false));
		addContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		CustomViewBehind.slide_menu_show = false;
	}

	public void showMenu() {
		getSlidingMenu().setVisibility(View.VISIBLE);
		getSlidingMenu().bringToFront();
		CustomViewBehind.slide_menu_show = true;
	}

	public void showContent() {
		getSlidingMenu().setVisibility(View.GONE);
		CustomViewBehind.slide_menu_show = false;
	}

	public void toggle() {
		if (CustomViewBehind.slide_menu_show) {
			showContent();
		} else {
			showMenu();
		}
	}
}
