/*
 * Robolectric tests of the account screens against a stub auction server that StubServerRule
 * provides. Each test signs the seeded user in, builds the screen, and polls with
 * StubServerRule.await until the server-driven views fill. It then clicks through the screens and
 * checks the started intents, shown messages and the data the stub server stored. Robolectric only
 * records started activities, so each test takes the recorded intent and builds the next activity
 * from it by hand.
 */
package com.talrivel.biduzzapp;

import static com.talrivel.biduzzapp.StubServerRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivel.stubserver.AuctionServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void accountShowsTotalsOpensPersonalDataAndPassesTheEmptyListsLinkBack() throws Exception {
		stub.signIn();
		final MiCuentaActivity account = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
		// The totals come from an asynchronous request, so the test polls until the won count
		// shows 1 before reading the accumulated amount.
		StubServerRule.await(() -> "1".equals(text(account, R.id.md_total_adjudicadas)));
		assertEquals("25€", ((TextView) account.findViewById(R.id.md_total_acumulados)).getText().toString());

		account.findViewById(R.id.disponibilidad).performClick();
		// getNextStartedActivity consumes the recorded intent, so the intent read after the next
		// click belongs to that click.
		assertEquals(Md_personal_data.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		account.findViewById(R.id.md_reservas).performClick();
		Intent list = shadowOf(account).getNextStartedActivity();
		// The bookings list is built from the account's intent. With no bookings it offers the
		// link back to the auctions, and tapping it finishes the list.
		Md_listadosActivity empty = Robolectric.buildActivity(Md_listadosActivity.class, list).setup().get();
		empty.findViewById(R.id.link2auctions).performClick();
		assertTrue(empty.isFinishing());
		// Robolectric does not pass results between activities here, so the list's result code is
		// delivered to the account by hand. The account must then finish with result code 89.
		shadowOf(account).receiveResult(list, shadowOf(empty).getResultCode(), null);
		assertTrue(account.isFinishing());
		assertEquals(89, shadowOf(account).getResultCode());
	}

	@Test
	public void personalDataIsCheckedPickedAndSaved() throws Exception {
		stub.signIn();
		final Md_personal_data form = Robolectric.buildActivity(Md_personal_data.class).setup().get();
		EditText nick = (EditText) form.findViewById(R.id.mi_cuenta_nick);
		TextView birthday = (TextView) form.findViewById(R.id.mi_cuenta_birthday);
		assertEquals("demouser", nick.getText().toString());
		// Both values come from the stub's seeded profile, and the date shows as day-month-year.
		assertEquals("12-04-1985", birthday.getText().toString());

		// A three-letter nick, and a new password typed without the old one, must each set an
		// error on its own field.
		nick.setText("abc");
		((EditText) form.findViewById(R.id.mi_cuenta_new_password)).setText("newpass1");
		form.findViewById(R.id.button_ok).performClick();
		assertEquals(form.getString(R.string.error_nick), nick.getError().toString());
		assertEquals(form.getString(R.string.request_old_password),
				((EditText) form.findViewById(R.id.mi_cuenta_password)).getError().toString());

		birthday.performClick();
		// The picker dialog is added through a posted fragment transaction, so the main looper is
		// idled before the dialog is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		View picker = form.getSupportFragmentManager().findFragmentByTag("datePicker").getView();
		((DatePicker) picker.findViewById(R.id.selectorFecha)).updateDate(1990, 0, 2);
		// DatePicker months start at 0, so updateDate(1990, 0, 2) must display as 02-01-1990.
		picker.findViewById(R.id.continuar).performClick();
		assertEquals("02-01-1990", birthday.getText().toString());

		// With a valid nick and the new password cleared, the form passes its checks and is saved.
		nick.setText("demouser2");
		((EditText) form.findViewById(R.id.mi_cuenta_new_password)).setText("");
		form.findViewById(R.id.button_ok).performClick();
		// The test waits for the saved nick to reach the User singleton. It then checks the
		// success message and that the server stored the birthday as year-month-day.
		StubServerRule.await(() -> "demouser2".equals(User.INSTANCE.getNick()));
		assertEquals(form.getString(R.string.update_user_data_ok), StubServerRule.messageShown(form));
		assertEquals("1990-01-02", stub.server.users.get("1").birthday);
	}

	@Test
	public void runningBidsOpenTheirAuctionAndBookingsTheirDetailsWithoutPayment() throws Exception {
		stub.signIn();
		// Two bids by user "1", on 105 and 103, must bring the account's running count to 2. The
		// current price of 105 is then set to the 4 bid.
		stub.bid("105", "1", 4);
		stub.server.auctions.get("105").current = 4;
		stub.bid("103", "1", 10);
		AuctionServer.Booking booked = new AuctionServer.Booking();
		// A booking of auction 201 for user "1" is added straight to the server's list, with
		// holder data that the details screen will show.
		booked.id = 600; booked.auction = "201"; booked.user = "1"; booked.locator = "LOC2011X"; booked.total = 95;
		booked.holder.put("data_br_nombre", "Demo");
		booked.holder.put("data_br_apellidos", "Bidder");
		stub.server.bookings.add(booked);
		final MiCuentaActivity account = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
		StubServerRule.await(() -> "2".equals(text(account, R.id.md_total_pujando)));

		account.findViewById(R.id.md_activas).performClick();
		final Md_listadosActivity bids = Robolectric.buildActivity(Md_listadosActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		// Cards are found by the auction id held in their view tag.
		final View card = bids.findViewById(R.id.lst_contenedor).findViewWithTag("105");
		assertEquals("Cooking class", text(card, R.id.title));
		// The countdown shows days first, then hours, so the test waits until the text starts with
		// 00d 13h.
		StubServerRule.await(() -> text(card, R.id.remaining).startsWith("00d 13h"));
		// Auction 103 is a multi-winner auction, so its card shows the mw_amount view.
		assertEquals(View.VISIBLE, bids.findViewById(R.id.lst_contenedor).findViewWithTag("103").findViewById(R.id.mw_amount).getVisibility());
		card.findViewById(R.id.layout_ir_a_subasta).performClick();
		assertEquals("105", shadowOf(bids).getNextStartedActivity().getStringExtra("id_auction"));

		account.findViewById(R.id.md_reservas).performClick();
		Md_listadosActivity bookings = Robolectric.buildActivity(Md_listadosActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		bookings.findViewById(R.id.container_bid_card).performClick();
		DetallesReservaActivity details = Robolectric.buildActivity(DetallesReservaActivity.class, shadowOf(bookings).getNextStartedActivity()).setup().get();
		// This booking's details must keep the payment section hidden. The holder's name reads
		// surname, comma, first name, taken from the data_br_ entries.
		assertEquals(View.GONE, details.findViewById(R.id.payment_layout).getVisibility());
		assertEquals("Bidder,Demo", text(details, R.id.nombre_titular));
	}

	@Test
	public void aRunningBidWhoseCountdownEndsShowsItsWinningBid() throws Exception {
		stub.signIn();
		// Auction 105 is set to end soon with the signed-in user as its winner.
		stub.cookingClassEndsSoonWonByTheUser();
		final MiCuentaActivity account = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
		StubServerRule.await(() -> "1".equals(text(account, R.id.md_total_pujando)));
		account.findViewById(R.id.md_activas).performClick();
		Md_listadosActivity bids = Robolectric.buildActivity(Md_listadosActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		final View card = bids.findViewById(R.id.lst_contenedor).findViewWithTag("105");
		StubServerRule.await(() -> {
			// Each poll advances the main looper by one second, so the card's countdown can run
			// out and the card switches to the winning-bid label.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return bids.getString(R.string.puja_ganadora).equals(text(card, R.id.texto_bid));
		});
		// The ended card shows its last bid with one decimal place and stays visible.
		assertEquals("4.0€", text(card, R.id.last_bid));
		assertEquals(View.VISIBLE, card.getVisibility());
	}
}
