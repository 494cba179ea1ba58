/*
 * Shows a titled block of HTML text passed in the intent. After the connectivity check it reads
 * titulo, contenido and the multi-winner flag, and sets up the custom toolbar. It recolors the
 * header for multi-winner items, renders the content and wires the back arrow to onBackPressed.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class DetailsExtension extends SherlockFragmentActivity {

	private ActionBar ab;
	private String titulo;
	private String contenido;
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

	
		setContentView(R.layout.activity_details_extension);
		titulo = getIntent().getExtras().getString("titulo");
		contenido = getIntent().getExtras().getString("contenido");
		
		// getBoolean yields false when the extra is absent, which keeps the normal colors.
		isMultiWinner=getIntent().getExtras().getBoolean("isMultiWinner");
		inicia_configuracion();

	}

	/**
	 * This String overload writes into datos_title instead of the window title. The view must
	 * already be attached, or findViewById returns null.
	 */
	public void setTitle(String texto) {
		TextView title = (TextView) this.findViewById(R.id.datos_title);
		title.setText(texto);
	}

	public void hideSearch() {
		View linSearch = (View) this.findViewById(R.id.linSearch);
		linSearch.setVisibility(View.GONE);
	}


	/**
	 * List items become plain lines: opening <li> tags are dropped and each </li> becomes <br/>.
	 * So "<li>A</li><li>B</li>" renders as A and B on separate lines. contenido must be non-null.
	 */
	private void cargaContenido() {
		contenido = contenido.replace("<li>", "");
		contenido = contenido.replace("</li>", "<br/>");
		
		TextView contenido_td = (TextView) findViewById(R.id.details_contenido);
		contenido_td.setText(Html.fromHtml(contenido));
	}
	

	private void inicia_configuracion() {
		
		
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.endpoint_listado_toolbar);
		setTitle(titulo);
		
		
		if(isMultiWinner){
			int c = getResources().getColor(R.color.background_mw);
				findViewById(R.id.cheader).setBackgroundColor(c);		
			}
		
		cargaContenido();
		
		ImageView back_arrow = (ImageView) findViewById(R.id.back_arrow);
		back_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailsExtension.this.onBackPressed();
			}
		});
	}
	
}
