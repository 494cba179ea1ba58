/*
 * Shows one place on a Google map under a custom toolbar. onCreate first checks the connection;
 * when offline it opens ResultActivity with error texts and finishes. Otherwise it reads the
 * "titulo", "lat" and "lon" extras, puts the title in the toolbar, drops a single marker at the
 * parsed coordinates and animates the camera there at zoom 10. The toolbar back arrow just
 * finishes the activity.
 */
package com.talrivel.biduzzapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapActivity extends SherlockFragmentActivity { 
	
	  private ActionBar ab;
	  private GoogleMap mMap;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		if (Navegador.INSTANCE.checkInternet(getApplicationContext()) == false) {

			Intent intent = new Intent(getApplicationContext(), ResultActivity.class);

			// Envio los datos por extras al activity.
			intent.putExtra("datos_title", getResources().getString(R.string.error_short));

			intent.putExtra("icono", false);

			intent.putExtra("short_msg", getResources().getString(R.string.error_short));

			intent.putExtra("long_msg", getResources().getString(R.string.no_internet));

			startActivity(intent);
			finish();
			// Returning after finish keeps the layout and map code from running with no
			// connection.
			return;
		}

		setContentView(R.layout.activity_map);
		final String titulo = getIntent().getExtras().getString("titulo");
		final String lat = getIntent().getExtras().getString("lat");
		final String lon = getIntent().getExtras().getString("lon");		
		

        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true); 
        ab.setHomeButtonEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
       
        ab.setCustomView(R.layout.endpoint_listado_toolbar);

        // setTitle writes into the datos_title view of the custom toolbar, so it has to come after
        // setCustomView.
        setTitle(titulo);

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish(); // Menu anterior 
				
			}
		});
        
      
		mMap = ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map)).getMap();
		
		// lat and lon arrive as strings; a missing or non-numeric value makes Double.parseDouble
		// throw before any marker is added.
		LatLng posicion = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));		
		
		mMap.addMarker(new MarkerOptions().position(posicion).title(titulo));
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(posicion, 10));			
		
	}

	public void setTitle(String texto) {

		((TextView)findViewById(R.id.datos_title)).setText(texto);
	}

	 

}
