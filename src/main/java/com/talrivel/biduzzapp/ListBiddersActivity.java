/*
 * Shows the bid history of one auction as a scrolling list of cards. onCreate first checks for a
 * connection; without one it opens ResultActivity with a no-internet message and finishes.
 * Otherwise it reads the auction id and starts a background thread that builds the bidders
 * request, sends it through Navegador and passes the reply to ParseResponse with this activity.
 * manageXMLResponse receives the parsed bids, stores them in bdrs and moves to the UI thread to
 * draw them.
 */
package com.talrivel.biduzzapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.NumberFormat;
import java.util.List;

public class ListBiddersActivity extends SherlockFragmentActivity {

	/**
	 * Written only by manageXMLResponse and read by showBiddersList, so it stays unset until a
	 * response has been handled.
	 */
	private List<Bid> bdrs;
	private int id_auction;
	private ActionBar ab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The return matters: without it the layout would be set and a request sent from an
		// activity that is already finishing.
		if (!Navegador.INSTANCE.checkInternet(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
			intent.putExtra("datos_title", getResources().getString(R.string.error_short));
			intent.putExtra("icono", false);
			intent.putExtra("short_msg", getResources().getString(R.string.error_short));
			intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_list_bidders);
		setTitle(getResources().getString(R.string.historico_subastas));

		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setLogo(R.drawable.icon40x40_hand);
		ab.setHomeButtonEnabled(true);

		// Bundle.getInt yields 0 when the extra is absent, so a missing id still sends a request,
		// for auction 0.
		id_auction = getIntent().getExtras().getInt("id_auction");

		// The request, the network round trip and the parsing all run off the UI thread; only the
		// drawing comes back to it, through manageXMLResponse.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String xml = new TalrivelXml().GenerateRequestBIDDERS(id_auction);
				xml = Navegador.INSTANCE.Comunica(ListBiddersActivity.this, xml);
				new TalrivelXml().ParseResponse(ListBiddersActivity.this, xml);
			}
		});

		t.start();

	}

	private void showBiddersList() {
		if (bdrs.size() > 0) {

			LinearLayout sv = (LinearLayout) findViewById(R.id.sl_bidders);
			// Clearing first keeps cards from piling up if the list is drawn again, and the scroll
			// resets to the top.
			sv.removeAllViews();
			ScrollView scrollView = ((ScrollView) findViewById(R.id.scrolling_bidders));
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// No decimals with locale grouping: an amount of 1234.6 shows as "1,235€" in an
			// English locale and "1.235€" in a Spanish one.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			for (Bid bid : bdrs) {
				// recorremos todas las pujas obtenidas
				View v = inf.inflate(R.layout.bidder_card, null);

				TextView user = (TextView) v.findViewById(R.id.bl_username);
				TextView fecha = (TextView) v.findViewById(R.id.bl_date);
				TextView amount = (TextView) v.findViewById(R.id.bl_amount2);

				user.setText(bid.user);
				fecha.setText(bid.bid_date);
				amount.setText(nf.format(bid.amount) + "€");

				sv.addView(v);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	private boolean have2ShowMenu(int id) {
		boolean show = false;

		int identificador_menu = getResources().getIdentifier("android:id/home", "", "");
		int identificador_undo = getResources().getIdentifier("android:id/undo", "", "");
		if (id == identificador_menu) {
			show = true;
		}
		if (id == identificador_undo) {
			show = true;
		}

		return show;
	}
	
	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean response = true;

		// Utils.have2ShowMenu decides which ids close the screen; those items finish the activity,
		// and all others go to the default handler.
		if (Utils.have2ShowMenu(item.getItemId())) {
			finish();
		} else {
			response = super.onOptionsItemSelected(item);
		}

		return response;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is paired with the visible lifetime: started here and stopped in
		// onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * May be called from the worker thread, so the list is stored here and every view change is
	 * posted to the UI thread.
	 */
	public void manageXMLResponse(List<Bid> bids) {
		bdrs = bids;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress view is hidden in both cases; an empty list shows the
				// registered_bids view instead of cards.
				findViewById(R.id.in_progress).setVisibility(View.GONE);
				if (!bdrs.isEmpty()) {
					showBiddersList();
				} else {
					findViewById(R.id.registered_bids).setVisibility(View.VISIBLE);
				}
			}
		});

	}
}
