/*
 * Shows a payment breakdown of sale price, extension price, total and an optional discount, each
 * read as a string extra and shown with a euro sign. The price setters run right after
 * setContentView because they look up their TextViews in that layout, before the toolbar is
 * configured. The auction and booking ids are read into fields. The toolbar uses the search layout
 * with its search row hidden.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class DetailsPriceBooking extends SherlockFragmentActivity {

	private ActionBar ab;
	private String titulo;
	private String contenido;
	private int id_auction;
	private int id_reserva;
	private boolean isMultiWinner=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isInternetPresent= Navegador.INSTANCE.checkInternet(getApplicationContext());
		if(!isInternetPresent){
			Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
		           intent.putExtra("datos_title", getResources().getString(R.string.error_short));
		           intent.putExtra("icono", false);
		           intent.putExtra("short_msg", getResources().getString(R.string.error_short));
		           intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
		           startActivity(intent);
		        finish();
		        return;
		} 
	
		setContentView(R.layout.activity_details_price_booking);
		
		// The title comes from resources, not from the intent.
		titulo =  getResources().getString(R.string.desglose_pago);
		setPrecioVenta(getIntent().getExtras().getString("reserva_pvp"));
		setPrecioAmpliacion(getIntent().getExtras().getString("reserva_ampliacion"));
		setPrecioTotal(getIntent().getExtras().getString("reserva_total"));
		setDescuento(getIntent().getExtras().getString("reserva_descuento"));
		// getInt returns 0 when the extra is absent.
		id_auction=getIntent().getExtras().getInt("id_auction");
		id_reserva = getIntent().getExtras().getInt("id_reserva");
		
		inicia_configuracion();

	}
	
	public void setPrecioVenta(String texto) {
		TextView precio_venta = (TextView) this.findViewById(R.id.precio_venta);
		// Plain concatenation: "120" shows as "120€", and a missing extra shows as "null€".
		precio_venta.setText(texto+"€");
	}
	public void setPrecioAmpliacion(String texto) {
		TextView precio_venta = (TextView) this.findViewById(R.id.precio_ampliacion);
		precio_venta.setText(texto+"€");
	}
	public void setPrecioTotal(String texto) {
		TextView precio_venta = (TextView) this.findViewById(R.id.precio_total);
		precio_venta.setText(texto+"€");
	}
	public void setDescuento(String texto) {
		
		// Only the exact string "0" hides the discount row and its separator. A value such as
		// "0.00" is shown, and a missing extra throws here.
		if(texto.equals("0")){
	
			FrameLayout descuento = (FrameLayout) this.findViewById(R.id.descuento);
			descuento.setVisibility(View.GONE);
			
			FrameLayout separador = (FrameLayout) this.findViewById(R.id.separador_md_descuento);
			separador.setVisibility(View.GONE);		
						
		}else{
		
		TextView precio_venta = (TextView) this.findViewById(R.id.precio_descuento);
		precio_venta.setText(texto+"€");
		}
	}
	
	
	/**
	 * Calls with a String land here rather than in Activity's setTitle, so they change the
	 * datos_title view.
	 */
	public void setTitle(String texto) {
		TextView title = (TextView) this.findViewById(R.id.datos_title);
		title.setText(texto);
	}

	public void hideSearch() {
		View linSearch = (View) this.findViewById(R.id.linSearch);
		linSearch.setVisibility(View.GONE);
	}


	private void inicia_configuracion() {
		
		
		
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// Reuses the search toolbar layout. hideSearch then hides linSearch, and setTitle fills
		// datos_title.
		ab.setCustomView(R.layout.search_toolbar);
		setTitle(titulo);
		hideSearch();

		
		if(isMultiWinner){
			int c = getResources().getColor(R.color.background_mw);
				findViewById(R.id.cheader).setBackgroundColor(c);		
			}
		
			
		
		
		ImageView back_arrow = (ImageView) findViewById(R.id.back_arrow);
		back_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow behaves like the system back key.
				DetailsPriceBooking.this.onBackPressed();
			}
		});
	}
	
}
