/*
 * Shows an availability calendar for one auction. onCreate leaves for an error screen when there
 * is no connection. Otherwise it reads the title and an AuctionDetails parcel from the intent and
 * copies its start, end and exception dates into desde, hasta and excepciones. It then styles the
 * toolbar, and only after that builds the Calendario view from those fields and adds it to the
 * calendario_contenedor frame. The inclusiones list is passed along empty.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrivel.biduzzapp.util.Calendario;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarioActivity extends SherlockFragmentActivity{

	private Calendario calendario;
	ActionBar ab;
	String titulo;
	/**
	 * Both start as the current time and are overwritten from the parcel in inicia_configuracion.
	 */
	Calendar desde = Calendar.getInstance();
	Calendar hasta = Calendar.getInstance();
	List<Date> excepciones = new ArrayList<Date>();
	List<Date> inclusiones = new ArrayList<Date>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isInternetPresent= Navegador.INSTANCE.checkInternet(getApplicationContext());
		// With no connection an error screen is launched and the activity finishes.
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
		setContentView(R.layout.activity_calendario);
		// Order matters: inicia_configuracion fills desde, hasta and excepciones, and
		// inicia_calendario hands those same objects to the Calendario constructor.
		inicia_configuracion();
		inicia_calendario();
	}
	private void inicia_calendario(){
		calendario = new Calendario(getApplicationContext(), null,desde,hasta,excepciones,inclusiones,0,0,0,0.0);
		FrameLayout calendario_contenedor = (FrameLayout) findViewById(R.id.calendario_contenedor);
		calendario_contenedor.addView(calendario.getCalendario());
	}
	private void customizeColors2MultiWinner() {
		// Recolors the header, title band, branding strip, toolbar background, bid button and logo
		// for multi-winner items. It is posted to the UI thread and reads ab, so it must run after
		// ab is assigned.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
					FrameLayout top = (FrameLayout) CalendarioActivity.this.findViewById(R.id.cheader);
					int c = CalendarioActivity.this.getResources().getColor(R.color.background_mw);
					top.setBackgroundColor(c);
					CalendarioActivity.this.findViewById(R.id.titleAndSub).setBackgroundColor(c);
					CalendarioActivity.this.findViewById(R.id.franja_branding).setBackgroundColor(c);
					CalendarioActivity.this.ab.setBackgroundDrawable(new ColorDrawable(CalendarioActivity.this.getResources().getColor(R.color.background_mw)));
					
					Button boton =(Button)CalendarioActivity.this.findViewById(R.id.btn_pujar);
					boton.setBackgroundDrawable(CalendarioActivity.this.getResources().getDrawable(R.drawable.round_blue_button_mw));
					
					ImageView logo = (ImageView) CalendarioActivity.this.findViewById((R.id.logo_franja));
					logo.setImageDrawable(getResources().getDrawable( R.drawable.multiwinner_little));
					
					top.invalidate();
					System.out.println("Is MultiWinner:_Customizing end");
				} 
			});
		}
	private void inicia_configuracion() {
		
		titulo = getIntent().getExtras().getString("titulo");
		// The intent must carry these extras, since getExtras() and p are dereferenced without
		// null checks.
		AuctionDetails p = getIntent().getExtras().getParcelable("calendar_config");
		
		desde.setTime(p.avail_start);
		hasta.setTime(p.avail_end);
		excepciones.addAll(p.avail_exceptions);
				
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.endpoint_listado_toolbar);
		// A String argument resolves to the overload below, which writes into the datos_title
		// TextView rather than the window title.
		setTitle(titulo);
		
		if(p.isMultiWinner){
			customizeColors2MultiWinner();
		}
		
		ImageView back_arrow = (ImageView) findViewById(R.id.back_arrow);
		back_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarioActivity.this.onBackPressed();
			}
		});	
		
	}
	public void setTitle(String texto){
		// The lookup needs datos_title to already be in the view hierarchy, or findViewById
		// returns null and setText throws.
		TextView title = (TextView) this.findViewById(R.id.datos_title);
		title.setText(texto);
	}
	public void hideSearch(){
		View linSearch = (View) this.findViewById(R.id.linSearch);
		linSearch.setVisibility(View.GONE);
	}

}
