package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BidTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Before
	public void signIn() {
		stub.signIn();
	}

	/** Confirms a bid as DetailActivity hands it over, and returns the result screen's short message. */
	private String confirm(String auction, String amount) throws Exception {
		Intent in = new Intent().putExtra("id_auction", auction).putExtra("cantidad", amount)
				.putExtra("title_auction", "t").putExtra("isMultiWinner", false);
		final ConfirmBid confirm = Robolectric.buildActivity(ConfirmBid.class, in).setup().get();
		confirm.findViewById(R.id.cboton_puja).performClick();
		StubServerRule.await(() -> confirm.isFinishing());
		Intent result = shadowOf(confirm).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		return result.getStringExtra("short_msg");
	}

	@Test
	public void aHigherBidIsPlaced() throws Exception {
		assertEquals("Bid placed", confirm("105", "10"));
		assertEquals(10.0, stub.server.auctions.get("105").current, 0);
	}

	@Test
	public void aBidUnderAnAutomaticBidIsOutbid() throws Exception {
		assertEquals("Bid outbid", confirm("101", "50"));
		assertEquals("2", stub.server.auctions.get("101").winner);
	}
}
