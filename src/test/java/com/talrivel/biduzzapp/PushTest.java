/*
 * Feeds pushes to GcmBroadcastReceiver and GcmIntentService the way the GCM service would, and
 * checks the outcomes: a notification for the signed-in user, none for other users, raised bids on
 * the list and on a detail, and GCM registration sending its id to the stub server. deliver sends
 * the broadcast, idles the main looper, takes the started service intent and calls onHandleIntent
 * on a built service in the same thread. Two tests change the default locale, and restoreLocale
 * puts it back after every test.
 */
package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Captured when the test instance is built, before any test changes the default locale.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private NotificationManager deliver(String userId) {
		// The {%nombre%} placeholder is filled with the user's nick, not the nombre field, so the
		// text reads "demouser, your bid was beaten".
		return deliver("higher_bid", "{\"nombre\":\"Weekend in Rome\",\"id_auction\":\"101\",\"id_user\":\"" + userId
				+ "\",\"texto\":\"{%nombre%}, your bid was beaten\"}");
	}

	/** Delivers a push to GcmBroadcastReceiver as the GCM service would, and runs the service it starts. */
	private NotificationManager deliver(String accion, String data) {
		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("accion", accion).putExtra("data", data);
		push.setClass(app, GcmBroadcastReceiver.class);
		app.sendOrderedBroadcast(push, null);
		// Idling runs the receiver, which must have started GcmIntentService. The service is then
		// run directly with that intent.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), toService.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, toService).create().get().onHandleIntent(toService);
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void higherBidPushForThisUserShowsANotificationThatOpensTheAuction() {
		stub.signIn();
		NotificationManager nm = deliver("1");
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Your bid has been beaten", shadowOf(n).getContentTitle().toString());
		assertEquals("demouser, your bid was beaten", shadowOf(n).getContentText().toString());
		// The content intent opens MainActivity with the push's extras. With a stored session,
		// MainActivity goes on to the detail of auction 101.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		stub.storeSession();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("101", detail.getStringExtra("id_auction"));
	}

	@Test
	public void pushForAnotherUserShowsNothing() {
		stub.signIn();
		assertEquals(0, shadowOf(deliver("2")).size());
		// Id 11 begins with the signed-in user's id 1 and still gets nothing, so the whole id must
		// match.
		assertEquals(0, shadowOf(deliver("11")).size());
		Intent sendError = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error");
		// A send_error message run through the service leaves no notification, and a later push
		// for another user still shows nothing.
		Robolectric.buildService(GcmIntentService.class, sendError).create().get().onHandleIntent(sendError);
		assertEquals(0, shadowOf(deliver("2")).size());
	}

	@Test
	public void pushesWhileTheListShowsRaiseTheShownBids() throws Exception {
		Locale.setDefault(new Locale("es", "ES")); // decimals written with a comma
		stub.storeSession();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServerRule.await(() -> main.findViewById(106) != null);

		deliver("update_auction", "{\"id_auction\":\"105\",\"amount\":\"9\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// update_auction carries the new amount itself, shown on card 105 as 9€.
		assertEquals("9€", ((TextView) main.findViewById(105).findViewById(R.id.last_bid)).getText().toString());

		stub.server.auctions.get("106").current = 20.5;
		// update_auction_list carries no data, yet card 106 picks up the new server value. It
		// shows 20.5€ with a point even under the Spanish locale.
		deliver("update_auction_list", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20.5€", ((TextView) main.findViewById(106).findViewById(R.id.last_bid)).getText().toString());
	}

	@Test
	public void startingRegistersWithGcmAndSendsTheIdToTheServer() throws Exception {
		stub.storeSession();
		Robolectric.buildActivity(MainActivity.class).setup();
		StubServerRule.await(() -> !stub.server.users.get("1").gcmId.isEmpty());
		// The id sent to the server is the package name, a colon, then the rest.
		assertTrue(stub.server.users.get("1").gcmId.startsWith(RuntimeEnvironment.getApplication().getPackageName() + ":"));
	}

	@Test
	public void pushesWhileADetailShowsRaiseItsBid() throws Exception {
		Locale.setDefault(new Locale("es", "ES")); // decimals written with a comma
		stub.signIn();
		stub.storeSession();
		DetailActivity detail = DetailTest.openFromList("105");
		deliver("update_auction", "{\"id_auction\":\"105\",\"amount\":\"9\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// The open detail takes the pushed amount for its own auction, just as the list card does.
		assertEquals("9€", ((TextView) detail.findViewById(R.id.last_bid)).getText().toString());

		stub.server.auctions.get("105").current = 20.5;
		deliver("update_auction_list", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20.5€", ((TextView) detail.findViewById(R.id.last_bid)).getText().toString());
	}
}
