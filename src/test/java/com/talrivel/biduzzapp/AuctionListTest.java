/*
 * Robolectric tests of MainActivity's auction list against the stub server. They cover the first
 * page, paging by scroll, category and search listings, the winners club, and cards that change
 * when their countdown ends. openList stores the seeded session, builds the activity and waits for
 * ten cards. awaitCards polls the auction_list container's child count, which is how each test
 * tells that an asynchronous listing has arrived. Cards are found either by a view id equal to the
 * auction number or by a tag equal to its id string.
 */
package com.talrivel.biduzzapp;

import static com.talrivel.biduzzapp.StubServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ScrollView;

import com.talrivel.stubserver.AuctionServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AuctionListTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Starts the app with the seeded user's stored session and waits for the first page of cards. */
	private MainActivity openList() throws Exception {
		stub.storeSession();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Ten is the size of the first page.
		awaitCards(main, 10);
		return main;
	}

	private static LinearLayout cards(MainActivity main) {
		return (LinearLayout) main.findViewById(R.id.auction_list);
	}

	private static void awaitCards(final MainActivity main, final int count) throws Exception {
		// The null check keeps the poll from failing while the list container is not yet found.
		StubServerRule.await(() -> cards(main) != null && cards(main).getChildCount() == count);
	}

	@Test
	public void storedSessionOpensTheFirstPageOfRunningAuctions() throws Exception {
		final MainActivity main = openList();
		View rome = main.findViewById(101);
		assertEquals("Weekend in Rome", text(rome, R.id.title));
		assertEquals("40€", text(rome, R.id.last_bid));
		assertEquals(View.VISIBLE, main.findViewById(102).findViewById(R.id.rotuloDirectPurchase).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(103).findViewById(R.id.rotuloMultiWinner).getVisibility());
		assertEquals(main.getString(R.string.puja_inicial), text(main.findViewById(104), R.id.texto_bid));
		// The image container's height is the list_images_size setting times 1.33, rounded. For
		// example, a setting of 300 gives 399, and a missing setting gives 0.
		assertEquals(Math.round(Utils.getCfg("list_images_size") * 1.33),
				rome.findViewById(R.id.listImageContainer).getLayoutParams().height);
		// The nick in the slide menu fills apart from the cards, so it is awaited on its own.
		StubServerRule.await(() -> "demouser".equals(text(main, R.id.slide_nick)));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndToTheTopTheEarlierOne() throws Exception {
		long now = System.currentTimeMillis();
		// Ten extra running auctions in category 1 are added, started a minute ago (60000 ms) and
		// ending in an hour (3600000 ms), so the list has enough for more pages.
		for (int i = 0; i < 10; i++) {
			AuctionServer.Auction a = new AuctionServer.Auction();
			a.id = String.valueOf(300 + i); a.category = "1"; a.title = "Extra " + i; a.subtitle = "";
			a.start = now - 60000; a.end = now + 3600000; a.startBid = 1;
			stub.server.auctions.put(a.id, a);
		}
		MainActivity main = openList();
		ScrollView scroll = (ScrollView) main.findViewById(R.id.main_scroll);
		// Scrolling until the content's bottom meets the view's bottom reaches the end of the
		// list, which loads the next page and takes the count from 10 to 20.
		scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
		awaitCards(main, 20);
		// Idling lets the new cards lay out, so the second end scroll measures the taller content.
		// That scroll adds the last 2 cards.
		shadowOf(Looper.getMainLooper()).idle();
		scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
		awaitCards(main, 22);
		// Scrolling back to the top loads the earlier page as well. The count reaches 32 and
		// auction 101 is first again.
		scroll.scrollTo(0, 0);
		awaitCards(main, 32);
		assertEquals("101", cards(main).getChildAt(0).getTag());

		// A category chosen after paging back starts its own listing at page 1.
		main.findViewById(R.id.category_list).findViewWithTag("1").performClick();
		awaitCards(main, 10);
		assertEquals("101", cards(main).getChildAt(0).getTag());
	}

	@Test
	public void aCategoryFromTheSlideMenuListsItsAuctionsAndHomeListsAllAgain() throws Exception {
		final MainActivity main = openList();
		// The slide menu's category list fills asynchronously, so the stub's three categories must
		// be in place before one is tapped.
		StubServerRule.await(() -> ((LinearLayout) main.findViewById(R.id.category_list)).getChildCount() == 3);
		main.findViewById(R.id.category_list).findViewWithTag("1").performClick();
		// Category "1", named Travel, holds four of the seeded running auctions. The title becomes
		// the subastas_de text followed by that name.
		awaitCards(main, 4);
		assertEquals(main.getString(R.string.subastas_de) + " Travel", text(main, R.id.datos_title));
		main.findViewById(R.id.menu_homee).performClick();
		awaitCards(main, 10);
		assertEquals(main.getString(R.string.subastas), text(main, R.id.datos_title));
	}

	private static void search(MainActivity main, String text) {
		// The first tap on linSearch reveals the search field. A tap while the field is visible
		// submits the text.
		if (main.findViewById(R.id.searchLayout).getVisibility() != View.VISIBLE) main.findViewById(R.id.linSearch).performClick();
		((TextView) main.findViewById(R.id.searchString)).setText(text);
		main.findViewById(R.id.linSearch).performClick();
	}

	@Test
	public void searchListsItsResultsAndAFruitlessOneKeepsThemUnderTheNoResultsLayer() throws Exception {
		final MainActivity main = openList();
		search(main, "rome");
		awaitCards(main, 1);
		assertEquals(main.getString(R.string.search_results_title) + " rome", text(main, R.id.datos_title));
		search(main, "nothing like this");
		// A search with no matches raises the no-results layer and keeps the previous single
		// result card on the list.
		StubServerRule.await(() -> main.findViewById(R.id.no_search_results_layer).getVisibility() == View.VISIBLE);
		assertEquals(1, cards(main).getChildCount());
		assertEquals("Weekend in Rome", text(main.findViewById(101), R.id.title));
		final String countdown = text(main.findViewById(101), R.id.remaining);
		// Polling one second at a time until the remaining-time text changes shows that the kept
		// card's timer is still running.
		StubServerRule.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !countdown.equals(text(main.findViewById(101), R.id.remaining));
		});
	}

	@Test
	public void winnersClubListsFinishedAuctionsWithTheirWinners() throws Exception {
		final MainActivity main = openList();
		// The winners club lists the two finished auctions, 201 and 202, each with its winner's
		// nick.
		main.findViewById(R.id.menu_winners_club).performClick();
		awaitCards(main, 2);
		assertEquals("Winners Club", text(main, R.id.datos_title));
		assertEquals("demouser", text(main.findViewById(201), R.id.winners_name));
		assertEquals("rivalbidder", text(main.findViewById(202), R.id.winners_name));
	}

	@Test
	public void aCardTappedWhileANewListingLoadsOpensItsDetail() throws Exception {
		final MainActivity main = openList();
		main.findViewById(R.id.menu_winners_club).performClick();
		// Card 101 is tapped before the winners listing arrives, while the old cards are still
		// shown, and it must still open its detail with its id.
		main.findViewById(101).performClick();
		assertEquals("101", shadowOf(main).getNextStartedActivity().getStringExtra("id_auction"));
		awaitCards(main, 2);
		// With the server stopped, the home listing cannot load, so the winners card 201 stays on
		// screen and a tap on it must still open it.
		stub.server.stop();
		main.findViewById(R.id.menu_homee).performClick();
		main.findViewById(201).performClick();
		assertEquals("201", shadowOf(main).getNextStartedActivity().getStringExtra("id_auction"));
	}

	@Test
	public void aCardWhoseCountdownEndsTurnsIntoItsWinnersCard() throws Exception {
		stub.cookingClassEndsSoonWonByTheUser();
		final MainActivity main = openList();
		final View card = cards(main).findViewWithTag("105");
		// Each poll advances one second until card 105 gains a winners_name view, meaning the same
		// tagged card has been rebuilt as a winners card.
		StubServerRule.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return card.findViewById(R.id.winners_name) != null;
		});
		assertEquals("demouser", text(card, R.id.winners_name));
	}
}
