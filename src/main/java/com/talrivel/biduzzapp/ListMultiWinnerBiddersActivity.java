/*
 * Shows the bid history of a multi-winner auction and marks the winning bids. The flow is the same
 * as the plain bidders list: a connectivity check that opens ResultActivity and finishes when
 * offline, then a background thread that sends the bidders request for the auction id and passes
 * the reply to ParseResponse. manageXMLResponse stores the parsed bids and draws them on the UI
 * thread. The request and the raw response are logged, and the action bar gets its own logo and
 * background colour.
 */
package com.talrivel.biduzzapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class ListMultiWinnerBiddersActivity extends SherlockFragmentActivity {

	private List<Bid> bdrs;
	private int id_auction;
	private ActionBar ab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		setTitle(getResources().getString(R.string.historico_subastas_mw));

		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setLogo(R.drawable.icon48x48_multiwinner);
		// getColor resolves the colour resource to an ARGB int, which is wrapped in a drawable for
		// the bar background.
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.rosita_fresita)));

		id_auction = getIntent().getExtras().getInt("id_auction");

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String xml = new TalrivelXml().GenerateRequestBIDDERS(id_auction);
				// Both the request and the full response XML are written to the verbose log.
				Log.v("REQUEST XML BIDDERS", xml);
				xml = Navegador.INSTANCE.Comunica(ListMultiWinnerBiddersActivity.this, xml);
				Log.v("RESPONSE XML BIDDERS", xml);
				new TalrivelXml().ParseResponse(ListMultiWinnerBiddersActivity.this, xml);
			}
		});

		t.start();

	}

	private void showBiddersList() {
		if (bdrs.size() > 0) {
			LinearLayout sv = (LinearLayout) findViewById(R.id.sl_bidders);
			sv.removeAllViews();
			ScrollView scrollView = ((ScrollView) findViewById(R.id.scrolling_bidders));
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each bid is drawn as one inflated card, in list order, into a container emptied just
			// before.
			for (Bid bid : bdrs) {
				// recorremos todas las pujas obtenidas
				View v = inf.inflate(R.layout.multiwinner_bidder_card, null);
				ImageView icono_ganador = (ImageView) v.findViewById(R.id.icono_ganador);
				TextView user = (TextView) v.findViewById(R.id.bl_username);
				TextView fecha = (TextView) v.findViewById(R.id.bl_date);
				TextView amount = (TextView) v.findViewById(R.id.bl_amount2);
				// Empty for non-winners, so their name is followed only by a trailing space.
				String pamount = "";
				System.out.println("ISWINNER:" + bid.iswinner);
				// Winners show the icon and a quantity suffix; with product_amount 3 the name
				// reads "<user>  (x 3)", with two spaces. INVISIBLE rather than GONE keeps the
				// icon's space, so the rows stay aligned.
				if (!bid.iswinner){
					icono_ganador.setVisibility(View.INVISIBLE);
				}else {
					icono_ganador.setVisibility(View.VISIBLE);
					pamount = " (x " + bid.product_amount + ")";
				}

				user.setText(bid.user + " "+pamount);
				fecha.setText(bid.bid_date);
				// The amount is concatenated as it is, with no rounding or grouping applied.
				amount.setText(bid.amount+ "€");
				sv.addView(v);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean response = true;

		// Ids accepted by Utils.have2ShowMenu close the screen; any other item goes to the default
		// handler.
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
		// Analytics tracking starts here and stops in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Can run on the worker thread; the list is stored at once and the view updates are posted to
	 * the UI thread.
	 */
	public void manageXMLResponse(List<Bid> bids) {
		bdrs = bids;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no bids, the registered_bids view appears instead of any cards.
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
