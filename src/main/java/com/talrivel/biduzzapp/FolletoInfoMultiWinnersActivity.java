/*
 * Shows the information page for a multi-winner auction. When offline it redirects to
 * ResultActivity with a no-internet message and finishes. Otherwise it renders the HTML passed in
 * the "contenido" extra under a custom action bar coloured background_mw. onStart and onStop
 * report the screen to EasyTracker.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class FolletoInfoMultiWinnersActivity extends SherlockFragmentActivity {
	
	private ActionBar ab;
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop, so the screen is tracked only while it is visible.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ( ! Navegador.INSTANCE.checkInternet(getApplicationContext())) {
			Intent result = new Intent(getApplicationContext(), ResultActivity.class);
			result.putExtra("datos_title", getResources().getString(R.string.error_short));
			result.putExtra("icono", false);
			result.putExtra("short_msg", getResources().getString(R.string.error_short));
			result.putExtra("long_msg", getResources().getString(R.string.no_internet));
			startActivity(result);
			finish();
			return;
		}
		
		// Read before setContentView; launching without extras throws here, since getExtras()
		// returns null.
		String contenido = getIntent().getExtras().getString("contenido");
		
		setContentView(R.layout.activity_folleto_info_multiwinner);
		
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.layout_info_mw);
		int color = getResources().getColor(R.color.background_mw);
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_mw)) );
		// The overload below writes into the custom action bar view, so this call has to come
		// after setCustomView.
		setTitle(getResources().getString(R.string.subastaMultiganador_Title));
		
		ImageView imgv = (ImageView) findViewById(R.id.back_arrow);
		imgv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		TextView info = (TextView) findViewById(R.id.tenhorabuena0);
		 // Html.fromHtml turns the supplied markup into styled text instead of showing the raw
		 // tags.
		 info.setText(Html.fromHtml(contenido));
       
	}
	
	

	public void setTitle(String currentTitle) {
		TextView v = (TextView) findViewById(R.id.datos_title);
		v.setText(currentTitle);
	}

	

	

	
}
