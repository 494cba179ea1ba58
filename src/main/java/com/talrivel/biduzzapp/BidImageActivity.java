/*
 * Takes the list of image sources and a start index from the starting intent's extras and shows
 * them as swipeable pages. The inner adapter builds one FullScreenSlidePageFragment for each
 * position of the shared imagenes list, giving it its index, the whole list, its own source and
 * the total count.
 */
package com.talrivel.biduzzapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.Arrays;
import java.util.List;

/**
 * Full-screen viewer of an auction's images, opened at the image that was tapped.
 */
public class BidImageActivity extends FragmentActivity {

	/**
	 * The adapter reads this list, so onCreate sets it before the adapter is attached.
	 */
	private List<String> imagenes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bid_image);
		// Both extras must be present: a missing extras bundle or a missing array throws a
		// NullPointerException here.
		imagenes = Arrays.asList(getIntent().getExtras().getStringArray("imagenes"));
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FullScreenPagerAdapter(getSupportFragmentManager()));
		// This is set after the adapter so the index refers to its pages. ViewPager clamps an
		// index outside 0..size-1, and a missing extra reads as 0.
		pager.setCurrentItem(getIntent().getExtras().getInt("current_image"));
	}

	private class FullScreenPagerAdapter extends FragmentPagerAdapter {

		FullScreenPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			FullScreenSlidePageFragment page = new FullScreenSlidePageFragment();
			page.setIndice(position);
			page.setImagesArray(imagenes);
			page.setSrc_imagen(imagenes.get(position));
			page.setTotal_imagenes(imagenes.size());
			return page;
		}

		@Override
		public int getCount() {
			return imagenes.size();
		}
	}
}
