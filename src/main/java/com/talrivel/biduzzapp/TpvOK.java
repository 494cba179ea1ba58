/*
 * Shows the successful-payment screen, which TpvActivity.closeWebView opens when success_op is
 * true. It repeats the connectivity check and redirects to ResultActivity when offline, before
 * building its layout. Its link opens Md_listadosActivity with listing type booking and an empty
 * description.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class TpvOK extends SherlockFragmentActivity {

	/**
	 * Request code for the listing launch; no onActivityResult here reads its result.
	 */
	static final int BID_EXECUTED = 23;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( !Navegador.INSTANCE.checkInternet( getApplicationContext() ) ){
			// Sin conexión: mostramos la pantalla de error y cerramos la actividad
			Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
			intent.putExtra("datos_title", getResources().getString(R.string.error_short));
			intent.putExtra("icono", false);
			intent.putExtra("short_msg", getResources().getString(R.string.error_short));    	
			intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
			startActivity(intent);
			finish(); // Cerramos la actividad
			return;
		}
		
		setContentView(R.layout.tpv_ok);

		findViewById(R.id.link2auctions).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(TpvOK.this, Md_listadosActivity.class);
				in.putExtra("descripcion", "");
				in.putExtra("titulo", getResources().getString(R.string.s_reservas));
				in.putExtra("tipo_listado", "booking");
				startActivityForResult(in, BID_EXECUTED);
			}
		});		
	}

}
