/*
 * Robolectric tests of placing bids in three ways: through ConfirmBid against the stub server,
 * through its reply handler called directly, and from DetailActivity's amount field with its input
 * checks. Every test signs the seeded user in first. confirm builds ConfirmBid from the extras
 * DetailActivity would send, taps confirm, waits for the next started activity, and returns the
 * ResultActivity's short message. That message tells the placed, outbid and error outcomes apart.
 */
package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BidTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Before
	public void signIn() {
		stub.signIn();
	}

	/** Confirms a bid as DetailActivity hands it over, and returns the result screen's short message. */
	private static String confirm(String auction, String amount) throws Exception {
		// The extras match what the detail screen passes: the auction id, the amount as text, a
		// title and the multi-winner flag.
		Intent in = new Intent().putExtra("id_auction", auction).putExtra("cantidad", amount)
				.putExtra("title_auction", "t").putExtra("isMultiWinner", false);
		final ConfirmBid confirm = Robolectric.buildActivity(ConfirmBid.class, in).setup().get();
		confirm.findViewById(R.id.cboton_puja).performClick();
		// peekNextStartedActivity leaves the intent in place, so the next line can take it with
		// getNextStartedActivity.
		StubServerRule.await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
		Intent result = shadowOf(confirm).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		return result.getStringExtra("short_msg");
	}

	@Test
	public void aHigherBidIsPlaced() throws Exception {
		assertEquals("Bid placed", confirm("105", "10"));
		// The server's current price for 105 must become the 10 bid, and a delta of 0 demands an
		// exact match.
		assertEquals(10.0, stub.server.auctions.get("105").current, 0);
	}

	@Test
	public void aBidTheServerDoesNotAnswerShowsTheErrorScreen() throws Exception {
		stub.server.stop();
		// With no server answering, the result screen shows the generic short error string.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_short), confirm("105", "10"));
	}

	@Test
	public void anErrorReplyWithoutACodeShowsTheErrorScreen() {
		Intent in = new Intent().putExtra("id_auction", "105").putExtra("cantidad", "10")
				.putExtra("title_auction", "t").putExtra("isMultiWinner", false);
		ConfirmBid confirm = Robolectric.buildActivity(ConfirmBid.class, in).setup().get();
		HashMap<String, String> reply = new HashMap<String, String>();
		reply.put("error", "This auction is not running");
		// The handler is fed a reply holding only an error text. A reply with no code must still
		// reach the error screen, with the server's text as the long message.
		confirm.manageBidResponse(reply);
		Intent result = shadowOf(confirm).getNextStartedActivity();
		assertEquals(confirm.getString(R.string.error_short), result.getStringExtra("short_msg"));
		assertEquals("This auction is not running", result.getStringExtra("long_msg"));
	}

	@Test
	public void aBidUnderAnAutomaticBidIsOutbid() throws Exception {
		// Auction 101 holds an automatic bid, so a bid of 50 is outbid and user "2" remains the
		// winner.
		assertEquals("Bid outbid", confirm("101", "50"));
		assertEquals("2", stub.server.auctions.get("101").winner);
	}

	/** Types the amount on the detail and taps its bid button. */
	private static void bidOnDetail(DetailActivity detail, String amount) {
		((EditText) detail.findViewById(R.id.cantidad_puja)).setText(amount);
		detail.findViewById(R.id.btn_pujar).performClick();
		// Idling runs the posted click work, so any message or started activity is in place before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theDetailRefusesEmptyNonNumericAndNotHigherAmountsAndSendsIncompleteUsersToTheirData() throws Exception {
		stub.storeSession();
		DetailActivity detail = DetailTest.openFromList("105");
		bidOnDetail(detail, "");
		assertEquals(detail.getString(R.string.puja_erronea), StubServerRule.messageShown(detail));
		// An empty field and "1,5", written with a comma, are both rejected as malformed amounts.
		bidOnDetail(detail, "1,5");
		assertEquals(detail.getString(R.string.puja_erronea), StubServerRule.messageShown(detail));
		// 3 is a whole number but not higher than the current price, so the screen asks for a
		// higher bid and starts nothing.
		bidOnDetail(detail, "3");
		assertEquals(detail.getString(R.string.solicitar_puja_alta), StubServerRule.messageShown(detail));
		assertNull(shadowOf(detail).getNextStartedActivity());

		// Blanking the stored phone makes the user's data incomplete. Even a valid 5 then goes
		// straight to the result screen with the error_user_puja message instead of the
		// confirmation.
		User.INSTANCE.setTelefono("");
		bidOnDetail(detail, "5");
		Intent result = shadowOf(detail).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(detail.getString(R.string.error_user_puja), result.getStringExtra("long_msg"));
	}

	@Test
	public void aMultiwinnerBidGoesAsAMultiwinnerBid() throws Exception {
		stub.storeSession();
		DetailActivity detail = DetailTest.openFromList("103");
		bidOnDetail(detail, "10");
		Intent in = shadowOf(detail).getNextStartedActivity();
		final ConfirmBid confirm = Robolectric.buildActivity(ConfirmBid.class, in).setup().get();
		// For a multi-winner auction, the confirm screen hides the incremental bid section.
		assertEquals(View.GONE, confirm.findViewById(R.id.content_puja_incremental).getVisibility());
		confirm.findViewById(R.id.cboton_puja).performClick();
		// ConfirmBid finishing shows that the reply was handled. The server must record 10 as the
		// first bid on 103.
		StubServerRule.await(() -> confirm.isFinishing());
		assertEquals(10.0, stub.server.auctions.get("103").bids.get(0).amount, 0);
		assertEquals("Bid placed", shadowOf(confirm).getNextStartedActivity().getStringExtra("short_msg"));
	}
}
