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

	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private boolean fadeEnabled = true;
	private float behindScrollScale = 0.33f;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/** The part of the content that stays visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		setPadding(0, 0, behindOffset, 0);
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}
}
