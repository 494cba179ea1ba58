/*
 * Drives the booking of a won auction through the app's screens against the StubServerRule server,
 * as a signed-in user. stepOne opens the account screen, the won list and the first booking step,
 * then taps calendar days through tapDay. toPayment continues through the holder form and the
 * briefing up to the payment screen. The tests check the day counters, the server's prices, the
 * order code passed to the second step, the holder checks, and how the payment page's answers lead
 * to the KO or OK screen.
 */
package com.talrivel.biduzzapp;

import static com.talrivel.biduzzapp.StubServerRule.tap;
import static com.talrivel.biduzzapp.StubServerRule.tapAndAwait;
import static com.talrivel.biduzzapp.StubServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * The account screen and every booking step need a signed-in user, so signIn runs before each
	 * test.
	 */
	@Before
	public void signIn() {
		stub.signIn();
	}

	/** Starts the booking of the won auction from the account's won list and taps the calendar days this many days after the first available one. */
	private ReservaActivity stepOne(int... days) throws Exception {
		final MiCuentaActivity account = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
		// The won list is opened only after the account screen's won counter reads 1, so the
		// auction to book is already there.
		StubServerRule.await(() -> "1".equals(text(account, R.id.md_total_adjudicadas)));
		Md_listadosActivity won = Robolectric.buildActivity(Md_listadosActivity.class, tap(account, R.id.md_adjudicadas)).setup().get();
		// A click only records the started intent. The intent is taken from the shadow and checked
		// to target ReservaActivity before that screen is built from it.
		won.findViewById(R.id.layout_comenzar_reserva).performClick();
		Intent step1 = shadowOf(won).getNextStartedActivity();
		assertEquals(ReservaActivity.class.getName(), step1.getComponent().getClassName());

		final ReservaActivity reserva = Robolectric.buildActivity(ReservaActivity.class, step1).setup().get();
		// Each offset counts from the first available day, not from the previous tap, because
		// tapDay always starts from desde.
		for (int offset : days) tapDay(reserva, offset);
		// With no offsets nothing is awaited, so the caller sees the step before any pick. With
		// offsets, the step is returned only once canContinue is true.
		if (days.length > 0) StubServerRule.await(() -> reserva.canContinue);
		return reserva;
	}

	/** Taps the calendar day this many days after the first available one, showing its month for the tap. */
	private static void tapDay(ReservaActivity reserva, int offset) throws Exception {
		Calendar day = Calendar.getInstance();
		// The first available day comes from the step's desde extra. It is parsed as yyyy-MM-dd
		// with Locale.ROOT, so the result does not depend on the default locale.
		day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(reserva.getIntent().getStringExtra("desde")));
		int month = day.get(Calendar.MONTH);
		day.add(Calendar.DAY_OF_MONTH, offset);
		// The months before and after the offset are compared. An offset of 2 from the 30th of a
		// 31-day month lands on the 1st of the next month, so the calendar must move forward to
		// show that cell.
		boolean nextMonth = day.get(Calendar.MONTH) != month;
		if (nextMonth) reserva.findViewById(R.id.nextMonth).performClick();
		// Day cells are found by a tag holding their date in the same yyyy-MM-dd form, not by
		// position.
		View cell = reserva.findViewById(R.id.reserva_calendario)
				.findViewWithTag(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day.getTime()));
		cell.performClick();
		// Moving back to the starting month leaves the calendar where the next tapDay call expects
		// it.
		if (nextMonth) reserva.findViewById(R.id.previousMonth).performClick();
	}

	/** Waits for the server's price of the booking step. */
	private static void awaitPrice(final ReservaActivity reserva, final String price) throws Exception {
		// The price is set from a server reply, so reading it right after a tap could still return
		// the previous value.
		StubServerRule.await(() -> price.equals(text(reserva, R.id.new_precio_reserva)));
	}

	/** The calendar's days still to pick and additional days still allowed. */
	private static String counters(ReservaActivity reserva) {
		// "1/1" means one day still to pick and one additional day still allowed.
		return text(reserva, R.id.pendiente_seleccionar_num) + "/" + text(reserva, R.id.adicionales_seleccionar_num);
	}

	/** Runs the three booking steps with the user's data as holder and returns the payment screen. */
	private TpvActivity toPayment() throws Exception {
		ReservaActivity reserva = stepOne(2);
		// Tapping the bono layout gives the intent for the holder step. Each step below is built
		// by hand from the intent the previous one started.
		Intent step2 = tap(reserva, R.id.bonoLayout);
		TitularReservaActivity holder = Robolectric.buildActivity(TitularReservaActivity.class, step2).setup().get();
		// The personal-data toggle fills the holder fields from the profile; the fields it leaves
		// empty are filled next.
		holder.findViewById(R.id.toggleUsePersonalData).performClick();
		completeWhatTheProfileLacks(holder);
		Intent step3 = tapAndAwait(holder, R.id.btn_send_ficha_titular);
		DetallesReservaActivity details = Robolectric.buildActivity(DetallesReservaActivity.class, step3).setup().get();
		return Robolectric.buildActivity(TpvActivity.class, tap(details, R.id.btn_payment)).setup().get();
	}

	/** The ID card and the cities, which the user's profile has not got. */
	private static void completeWhatTheProfileLacks(TitularReservaActivity holder) {
		((EditText) holder.findViewById(R.id.titular_dni)).setText("12345678Z");
		((EditText) holder.findViewById(R.id.titular_ciudad)).setText("Madrid");
		((EditText) holder.findViewById(R.id.sending_titular_ciudad)).setText("Madrid");
	}

	/** Plays the payment gateway's page: it reports the authentication result, then closes. */
	private static Intent gatewayAnswers(TpvActivity tpv, String result) {
		WebView page = (WebView) tpv.findViewById(R.id.webView);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// The page talks to the app through pseudo URLs: first checkPago with the result and a
		// signature, then closeWebView. The next started activity is read only after both.
		client.shouldOverrideUrlLoading(page, "http://talrivelApp:checkPago:" + result + ":signature");
		client.shouldOverrideUrlLoading(page, "http://talrivelApp:closeWebView:1");
		return shadowOf(tpv).getNextStartedActivity();
	}

	@Test
	public void aWonAuctionIsBookedAndTheServerPricesTheChosenDates() throws Exception {
		// With no offsets, stepOne returns before any pick, so the counters show the step's
		// starting values.
		ReservaActivity reserva = stepOne();
		assertEquals("1/1", counters(reserva));
		// The first pick uses the only pending day: 1/1 becomes 0/1, and the server prices the
		// stay at 95.0.
		tapDay(reserva, 2);
		assertEquals("0/1", counters(reserva));
		awaitPrice(reserva, "95.0");
		// Offset 4 uses the one additional day, taking the counters to 0/0 and the price to 120.0.
		tapDay(reserva, 4); // the day before is an exception
		assertEquals("0/0", counters(reserva));
		awaitPrice(reserva, "120.0");
		// With no additional day left, tapping offset 5 changes neither the counters nor the
		// price. The price is therefore read at once instead of awaited.
		tapDay(reserva, 5);
		assertEquals("0/0", counters(reserva));
		assertEquals("120.0", text(reserva, R.id.new_precio_reserva));
	}

	@Test
	public void theHolderIsCheckedAndTheBriefingShowsTheBookingThenAnUnpaidGatewayShowsTheKoScreen() throws Exception {
		ReservaActivity reserva = stepOne(2);
		// After the euro toggle the server's price for the step becomes 70.0.
		reserva.findViewById(R.id.toggleEuro).performClick();
		awaitPrice(reserva, "70.0");
		Intent step2 = tap(reserva, R.id.bonoLayout);
		String order = step2.getStringExtra("codigo_orden");
		// The order code has 13 characters. Characters 6 to 11 are the booking id padded to six
		// digits, so id 42 gives 000042 there, and the last character is X.
		assertEquals(13, order.length());
		assertEquals(String.format("%06d", step2.getIntExtra("id_reserva", -1)), order.substring(6, 12));
		assertTrue(order.endsWith("X"));
		// The 2 ms sleep makes sure the clock has moved before a second code is built from the
		// same step.
		Thread.sleep(2);
		String again = tap(reserva, R.id.bonoLayout).getStringExtra("codigo_orden");
		assertNotEquals(order.substring(0, 5), again.substring(0, 5)); // the running part of the clock leads

		TitularReservaActivity holder = Robolectric.buildActivity(TitularReservaActivity.class, step2).setup().get();
		tap(holder, R.id.btn_send_ficha_titular);
		// The empty form is refused with a required-field error on the holder's name.
		assertEquals(holder.getString(R.string.error_field_required), ((EditText) holder.findViewById(R.id.titular_name)).getError().toString());
		holder.findViewById(R.id.toggleUsePersonalData).performClick();
		assertEquals("Demo", ((EditText) holder.findViewById(R.id.titular_name)).getText().toString());
		completeWhatTheProfileLacks(holder);
		Intent step3 = tapAndAwait(holder, R.id.btn_send_ficha_titular);
		assertEquals(DetallesReservaActivity.class.getName(), step3.getComponent().getClassName());

		DetallesReservaActivity details = Robolectric.buildActivity(DetallesReservaActivity.class, step3).setup().get();
		assertEquals("Venice gondola night", text(details, R.id.nombre_reserva));
		// The holder name is shown as Bidder,Demo, with no space after the comma.
		assertEquals("Bidder,Demo", text(details, R.id.nombre_titular));
		// The price breakdown's total matches the 70.0 priced after the euro toggle.
		Intent breakdown = tap(details, R.id.layout_total);
		DetailsPriceBooking prices = Robolectric.buildActivity(DetailsPriceBooking.class, breakdown).setup().get();
		assertEquals("70€", text(prices, R.id.precio_total));

		TpvActivity tpv = Robolectric.buildActivity(TpvActivity.class, tap(details, R.id.btn_payment)).setup().get();
		// NO_AUTENTICADA leads to the KO screen, and the payment screen ends with RESULT_CANCELED.
		Intent ko = gatewayAnswers(tpv, "NO_AUTENTICADA");
		assertEquals(TpvKO.class.getName(), ko.getComponent().getClassName());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tpv).getResultCode());
		TpvKO koScreen = Robolectric.buildActivity(TpvKO.class, ko).setup().get();
		assertEquals("award", tap(koScreen, R.id.link2auctions).getStringExtra("tipo_listado"));
	}

	@Test
	public void aReplyToACommandThisVersionDoesNotHandleIsSetAside() {
		// ParseResponse returns false for a reply whose command is booking_details, here with a
		// null first argument.
		assertFalse(new TalrivelXml().ParseResponse(null,
				"<talrivel><userid>1</userid><command>booking_details</command><code>0000</code></talrivel>"));
	}

	@Test
	public void aPaidGatewayShowsTheOkScreen() throws Exception {
		TpvActivity tpv = toPayment();
		// AUTENTICADA leads to the OK screen with RESULT_OK, and its link points to the booking
		// list rather than the award list.
		Intent ok = gatewayAnswers(tpv, "AUTENTICADA");
		assertEquals(TpvOK.class.getName(), ok.getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(tpv).getResultCode());
		TpvOK okScreen = Robolectric.buildActivity(TpvOK.class, ok).setup().get();
		assertEquals("booking", tap(okScreen, R.id.link2auctions).getStringExtra("tipo_listado"));
	}
}
