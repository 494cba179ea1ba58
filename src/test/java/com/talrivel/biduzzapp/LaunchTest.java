/*
 * Checks where the main screen sends the app at start. Without a stored session it goes to the
 * login with its slider; with a session and a winners auction in the start intent, it goes
 * straight to that auction's winners detail.
 */
package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void launchWithoutSessionOpensLoginWithSixPageSlider() {
		// Only create is run, which is enough for the main screen to start the login when no
		// session is stored.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
		ViewPager pager = (ViewPager) login.get().findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
	}

	@Test
	public void aStartCarryingAWinnersAuctionOpensItsWinnersDetail() {
		stub.signIn();
		stub.storeSession();
		Intent in = new Intent().putExtra("id_auction", "201").putExtra("winners", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, in).setup().get();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The winners flag comes in as the string "1" and goes out as the int extra winnersclub.
		// It is read with 0 as the default, so a missing extra fails.
		assertEquals(1, detail.getIntExtra("winnersclub", 0));
	}
}
