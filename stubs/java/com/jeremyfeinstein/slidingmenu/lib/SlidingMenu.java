/*
 * Stand-in for the SlidingMenu library (not served by any registry): a small working replacement
 * with only the members this app calls. The menu is a full-size layer over the content that
 * SlidingFragmentActivity shows and hides.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
	}

	/** The layer has no touch gestures: toggle, showMenu and showContent open and close it. */
	public void setTouchModeAbove(int mode) {
	}

	/** The part of the content that stays visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		setPadding(0, 0, getResources().getDimensionPixelSize(resId), 0);
	}

	/** The layer does not slide or fade, so these have nothing to set. */
	public void setFadeEnabled(boolean enabled) {
	}

	public void setBehindScrollScale(float scale) {
	}
}
