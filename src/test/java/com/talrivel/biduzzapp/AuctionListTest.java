package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuctionListTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void storedSessionOpensTheFirstPageOfRunningAuctions() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);
		prefs.edit().putString("userId", "1").putString("email", "demo@example.com")
				.putString("pass", Crypto.INSTANCE.getMD5("demo1234")).commit();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServerRule.await(() -> {
			LinearLayout list = (LinearLayout) main.findViewById(R.id.auction_list);
			return list != null && list.getChildCount() == 10;
		});
		TextView title = (TextView) main.findViewById(101).findViewById(R.id.title);
		assertEquals("Weekend in Rome", title.getText().toString());
		StubServerRule.await(() -> "demouser".equals(((TextView) main.findViewById(R.id.slide_nick)).getText().toString()));
	}
}
