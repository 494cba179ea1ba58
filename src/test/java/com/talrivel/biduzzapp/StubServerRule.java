package com.talrivel.biduzzapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.talrivel.stubserver.AuctionServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/** Starts the stub server on a free port of 127.0.0.1, points the app at it and clears the session and the lists, as a new start has them. */
public class StubServerRule extends ExternalResource {

	AuctionServer server;

	@Override
	protected void before() throws Throwable {
		server = new AuctionServer("stubs/server/seed.txt");
		server.start(0);
		Navegador.URL_COMUNICACION = server.url();
		User u = User.INSTANCE;
		u.setId(""); u.setEmail(""); u.setPass(""); u.setNick(""); u.setNombre(""); u.setApellidos("");
		u.setTelefono(""); u.setCp(""); u.setDireccion(""); u.setCountry(""); u.setBday(""); u.setFBLog("0");
		u.setActiveAuctions(new ArrayList<HashMap<String, String>>());
		u.setAwardAuctions(new ArrayList<HashMap<String, String>>());
		u.setBookings(new ArrayList<HashMap<String, String>>());
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Stores the seeded user's session as a login leaves it, for MainActivity to restore. */
	void storeSession() {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putString("userId", "1")
				.putString("email", "demo@example.com").putString("pass", Crypto.INSTANCE.getMD5("demo1234")).commit();
	}

	/** Adds the user's bid to the auction on the server, made now. */
	void bid(String auction, String user, double amount) {
		AuctionServer.Bid bid = new AuctionServer.Bid();
		bid.user = user; bid.amount = amount; bid.time = System.currentTimeMillis();
		server.auctions.get(auction).bids.add(bid);
	}

	/** Auction 105 (Cooking class) leads with the seeded user's bid of 4 and ends two seconds from now. */
	void cookingClassEndsSoonWonByTheUser() {
		bid("105", "1", 4);
		AuctionServer.Auction cooking = server.auctions.get("105");
		cooking.current = 4;
		cooking.winner = "1";
		cooking.end = System.currentTimeMillis() + 2000;
	}

	/** Taps the view and returns the activity that the tap started, or null. */
	static Intent tap(Activity activity, View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	static Intent tap(Activity activity, int id) {
		return tap(activity, activity.findViewById(id));
	}

	/** Taps the view and waits for the activity that the tap starts once the server has answered. */
	static Intent tapAndAwait(final Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		final Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Logs the seeded user in as a stored session would. */
	void signIn() {
		User.INSTANCE.setId("1");
		User.INSTANCE.setEmail("demo@example.com");
		User.INSTANCE.setPass(Crypto.INSTANCE.getMD5("demo1234"));
		User.INSTANCE.setNick("demouser");
		User.INSTANCE.setNombre("Demo");
		User.INSTANCE.setApellidos("Bidder");
		User.INSTANCE.setTelefono("600111222");
		User.INSTANCE.setCp("28001");
		User.INSTANCE.setDireccion("Gran Via 1");
		User.INSTANCE.setCountry("ES");
		User.INSTANCE.setBday("1985-04-12");
	}

	/** The text that a view of the activity's window, action bar included, shows. */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of the message that Utils.showMessage put over the activity, or null. */
	static String messageShown(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (dialog != null) return ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	/** Runs the main looper while worker threads and the server answer, until the condition holds. */
	static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached");
			Thread.sleep(50);
		}
	}
}
