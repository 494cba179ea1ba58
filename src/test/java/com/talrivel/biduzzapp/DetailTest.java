/*
 * Checks the auction detail screen against the stub server: opening it from the main list, the
 * parts it opens, the multiwinner view before and after the end, direct purchase, bidding before
 * details load, and the end of the countdown. openFromList, also used by PushTest, opens a detail
 * the way the list's card does and returns once the details are shown. Because a click only
 * records the started intent, each test takes that intent from the shadow and builds the next
 * screen from it.
 */
package com.talrivel.biduzzapp;

import static com.talrivel.biduzzapp.StubServerRule.tap;
import static com.talrivel.biduzzapp.StubServerRule.tapAndAwait;
import static com.talrivel.biduzzapp.StubServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Every test here needs a signed-in user; the stored session is set per test with
	 * storeSession.
	 */
	@Before
	public void signIn() {
		stub.signIn();
	}

	/** Opens the detail as the list's card does, and waits for the server's details. */
	static DetailActivity openFromList(String auction) throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list's cards use the auction number as their view id, so "101" is looked up as id
		// 101 and clicked only once the list has it.
		StubServerRule.await(() -> main.findViewById(Integer.parseInt(auction)) != null);
		main.findViewById(Integer.parseInt(auction)).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		// Two conditions are awaited: the loading view gone and at least one additional-info row
		// present, because the tests below tap those rows.
		StubServerRule.await(() -> detail.findViewById(R.id.details_loading).getVisibility() == View.GONE
				&& ((LinearLayout) detail.findViewById(R.id.info_adicional)).getChildCount() > 0);
		return detail;
	}

	@Test
	public void detailShowsTheAuctionAndOpensEachOfItsParts() throws Exception {
		stub.storeSession();
		final DetailActivity detail = openFromList("101");
		assertEquals("Weekend in Rome", text(detail, R.id.datos_title));
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.items_page_indicator)).getChildCount());
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.botonera_descripcion)).getChildCount());
		assertEquals("Two nights for two in a hotel by the Pantheon, breakfast included.", text(detail, R.id.sections));
		assertEquals("40€", text(detail, R.id.last_bid));
		// The timer keeps running, so only its shape is checked: zero days, nine hours,
		// fifty-something minutes and any seconds.
		StubServerRule.await(() -> text(detail, R.id.timer).matches("00d 09h 5\\dm \\d\\ds"));

		// The included-services block has its own details_row, which opens the provider's
		// extension screen.
		Intent provider = tap(detail, detail.findViewById(R.id.included_services).findViewById(R.id.details_row));
		DetailsExtension extension = Robolectric.buildActivity(DetailsExtension.class, provider).setup().get();
		assertEquals("Hotel Aurelia, Rome", text(extension, R.id.details_contenido));
		// Additional-info rows are tagged detalle_row_ plus their title, so the conditions row is
		// found through the localized title string.
		View conditions = detail.findViewById(R.id.info_adicional)
				.findViewWithTag("detalle_row_" + detail.getString(R.string.condiciones_de_la_subasta));
		assertEquals("Book at least fifteen days ahead.", tap(detail, conditions.findViewById(R.id.details_row)).getStringExtra("contenido"));

		Intent calendar = tap(detail, detail.findViewById(R.id.disponibilidad));
		// The calendar and image screens are only built; these lines pass as long as setup
		// succeeds with the given intents.
		Robolectric.buildActivity(CalendarioActivity.class, calendar).setup();

		Intent map = tap(detail, detail.findViewById(R.id.localizacion));
		MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class, map).setup().get();
		assertEquals("Weekend in Rome (41.9028, 12.4964)\n", text(mapScreen, R.id.map));

		Intent bidders = tap(detail, detail.findViewById(R.id.lastBiddersBar));
		final ListBiddersActivity history = Robolectric.buildActivity(ListBiddersActivity.class, bidders).setup().get();
		StubServerRule.await(() -> ((LinearLayout) history.findViewById(R.id.sl_bidders)).getChildCount() == 1);
		assertEquals("rivalbidder", text(history, R.id.bl_username));

		Intent viewer = tap(detail, detail.findViewById(R.id.pager).findViewById(R.id.icono_activo));
		assertEquals(BidImageActivity.class.getName(), viewer.getComponent().getClassName());
		Robolectric.buildActivity(BidImageActivity.class, viewer).setup();

		// The options menu is filled by hand into a MenuBuilder. The share item's provider is
		// wrapped and must unwrap to the ActionBarSherlock ShareActionProvider.
		MenuBuilder menu = new MenuBuilder(detail);
		detail.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		ActionProviderWrapper share = (ActionProviderWrapper) menu.findItem(R.id.share).getActionProvider();
		assertTrue(share.unwrap() instanceof ShareActionProvider);

	}

	@Test
	public void multiwinnerDetailShowsItsInfoAndOnceFinishedItsWinnersList() throws Exception {
		stub.storeSession();
		DetailActivity running = openFromList("103");
		assertEquals(View.VISIBLE, running.findViewById(R.id.multo).getVisibility());
		assertEquals("3", text(running, R.id.valor_stock_subasta));
		assertEquals("80€", text(running, R.id.valor_puja_maxima));
		assertEquals("5€", text(running, R.id.valor_puja_minima));
		Intent info = tap(running, running.findViewById(R.id.iconoInformacion));
		FolletoInfoMultiWinnersActivity leaflet = Robolectric.buildActivity(FolletoInfoMultiWinnersActivity.class, info).setup().get();
		assertEquals("The 3 highest bids win.", text(leaflet, R.id.tenhorabuena0));

		// Bids of 20 and 30 from users 1 and 2, plus an end time one second in the past, make 103
		// a finished auction with two winners. That auction is then opened from the winners club
		// list.
		stub.bid("103", "1", 20);
		stub.bid("103", "2", 30);
		stub.server.auctions.get("103").end = System.currentTimeMillis() - 1000;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main list is known to be loaded once card 101 appears, and only then is the winners
		// club menu clicked.
		StubServerRule.await(() -> main.findViewById(101) != null);
		main.findViewById(R.id.menu_winners_club).performClick();
		StubServerRule.await(() -> main.findViewById(103) != null);
		main.findViewById(103).performClick();
		final DetailActivity finished = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		StubServerRule.await(() -> finished.findViewById(R.id.mw_winners_list).getVisibility() == View.VISIBLE);
		// The header puts the number of winners, here 2, before the label.
		assertEquals("2 " + finished.getString(R.string.winners_label), text(finished, R.id.texto_enhorabuena));
		Intent winners = tap(finished, finished.findViewById(R.id.mw_winners_list));
		final ListMultiWinnerBiddersActivity list = Robolectric.buildActivity(ListMultiWinnerBiddersActivity.class, winners).setup().get();
		StubServerRule.await(() -> ((LinearLayout) list.findViewById(R.id.sl_bidders)).getChildCount() == 2);
		// The first row reads rivalbidder followed by two spaces and (x 1); both spaces are part
		// of the expected text.
		assertEquals("rivalbidder  (x 1)", text(((LinearLayout) list.findViewById(R.id.sl_bidders)).getChildAt(0), R.id.bl_username));
	}

	@Test
	public void directPurchaseStartsTheBookingOfThatAuction() throws Exception {
		stub.storeSession();
		DetailActivity detail = openFromList("102");
		assertEquals("150€", text(detail, R.id.last_bid_direct_purchase));
		// Buying directly records user 1 as the buyer on the server and starts the booking lists
		// with compra_directa set to 102. That list screen then starts the booking step by itself.
		Intent bookings = tapAndAwait(detail, R.id.btn_comprar);
		assertEquals("102", bookings.getStringExtra("compra_directa"));
		Md_listadosActivity list = Robolectric.buildActivity(Md_listadosActivity.class, bookings).setup().get();
		Intent booking = shadowOf(list).getNextStartedActivity();
		assertEquals(ReservaActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("1", stub.server.auctions.get("102").buyer);

		// Its booking allows no extensions, and still goes on only once the days are picked.
		ReservaActivity reserva = Robolectric.buildActivity(ReservaActivity.class, booking).setup().get();
		// tap returns null because the bono layout started nothing.
		assertNull(tap(reserva, R.id.bonoLayout));
		assertEquals(reserva.getString(R.string.select_days_booking), StubServerRule.messageShown(reserva));
	}

	@Test
	public void theKeyboardBidsNothingBeforeTheDetailsArrive() throws Exception {
		stub.storeSession();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServerRule.await(() -> main.findViewById(105) != null);
		main.findViewById(105).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		// The server is stopped before the detail is built, so the bid below is made while no
		// details have arrived.
		stub.server.stop();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
		EditText amount = (EditText) detail.findViewById(R.id.cantidad_puja);
		amount.setText("10");
		amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Idling the main looper runs whatever the done action posted, and still no screen may
		// have been started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void whenTheDetailCountdownEndsTheWinnerAndWinningBidShow() throws Exception {
		stub.cookingClassEndsSoonWonByTheUser();
		stub.storeSession();
		final DetailActivity detail = openFromList("105");
		StubServerRule.await(() -> {
			// Each await poll moves the main looper forward one second, so the countdown runs out
			// in simulated time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return detail.findViewById(R.id.botonera_detalle_winnersclub).getVisibility() == View.VISIBLE;
		});
		assertEquals("demouser", text(detail, R.id.ganador));
		// This bid is shown with a space before the euro sign, unlike the 40€ shown for auction
		// 101.
		assertEquals("4 €", text(detail, R.id.last_bid));
	}
}
