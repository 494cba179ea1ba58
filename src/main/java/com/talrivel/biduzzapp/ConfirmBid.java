/*
 * Confirms and submits a bid. onCreate checks connectivity, reads the amount, auction title, id
 * and multi-winner flag from the intent, and fills in the confirmation texts. The confirm button
 * starts a background thread that disables the button and the back arrow, builds a single or
 * multi-winner bid XML with TalrivelXml, sends it through Navegador.Comunica and parses the reply.
 * If parsing fails, the controls are enabled again and an error screen opens. manageBidResponse
 * and composeReply turn a code and message table into a result screen and finish the activity.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;

public class ConfirmBid extends SherlockFragmentActivity {

	private String cantidad,title_auction,id_auction;
	private Boolean isIncremental,isMultiWinner;
	private ActionBar ab;
	private String nueva_puja = "";
	static final int		BID_EXECUTED	= 23;
	/**
	 * Read by the back arrow. It is false while a bid request is running and set true again when
	 * the request fails.
	 */
	private Boolean buttonBack_active = true; 
	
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
		
		setContentView(R.layout.confirmacion_puja_new);
		
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.endpoint_listado_toolbar);
		setTitle(R.string.confirmar_title);

		cantidad = getIntent().getExtras().getString("cantidad");
		title_auction=getIntent().getExtras().getString("title_auction");
		id_auction = getIntent().getExtras().getString("id_auction");
		isMultiWinner=getIntent().getExtras().getBoolean("isMultiWinner");
		LoadDataConfirmBid();
		

		Button confirmar_btn = (Button)findViewById(R.id.cboton_puja);
		confirmar_btn.setOnClickListener(confirmacionPuja_action);
		
		ImageView back_arrow = (ImageView) findViewById(R.id.back_arrow);
		back_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(buttonBack_active)
					ConfirmBid.this.finish();
			}
		});
	}

	/**
	 * cantidad is inserted into both texts as received, so any euro sign it carries stays visible
	 * here. The sign is stripped only in the click handler.
	 */
	private void LoadDataConfirmBid(){
		//set Title_puja
				TextView ctexto_puja = (TextView) findViewById(R.id.ctexto_puja);		
		    	String texto = getResources().getString( R.string.confirmar_text);
		    	texto = texto.replace("-amount-", cantidad);
		    	texto = texto.replace("-bid_title-", title_auction);
		    	ctexto_puja.setText(texto);
		    	
		   //set disclemier_puja
		    	TextView ctexto_puja2 = (TextView) findViewById(R.id.cdisclaimer_puja);		
		    	String texto2 = getResources().getString( R.string.confirmar_disclaimer1);
		    	texto2 = texto2.replace("-amount-", cantidad);
		    	ctexto_puja2.setText(texto2);
		 
		    //Si el articulo es multiwinner ocultamos el box incremental y el disclemier	    	
		    	if (isMultiWinner){
					findViewById(R.id.content_puja_incremental).setVisibility(View.GONE);
					findViewById(R.id.cdisclaimer_puja).setVisibility(View.GONE);
				}
				
	}
	
		
	
	
	
	View.OnClickListener confirmacionPuja_action = new View.OnClickListener(){
		@Override
		public void onClick(View v)	{
			// The request runs on its own thread because Comunica returns the server reply
			// synchronously.
			Thread bid_process = new Thread(new Runnable(){
				public void run()
				{
					//Disable Button
					Button bid_btn = (Button)findViewById(R.id.cboton_puja);
					Utils.disableButton(bid_btn,R.color.black_overlay);
					buttonBack_active=false;
						
					showHideLoading(android.view.View.VISIBLE);
					// Removes the euro sign so the request carries only the number; for example
					// "12€" becomes "12". Repeating this on a retry changes nothing.
					cantidad =cantidad.replaceAll("€", "");
					// Recuperamos el estado de la puja incremental por defecto
					String inc = "0";
			    	// inc becomes "1" when the incremental checkbox is ticked and stays "0"
			    	// otherwise.
			    	Boolean isIncremental = ((CheckBox) (findViewById(R.id.cpujaincremental_puja))).isChecked();
			    	if (isIncremental!=null){
			    		boolean inc_seleccionado = isIncremental.booleanValue();
			    		if (inc_seleccionado) {
			    			inc = "1";
			    		}
					}
			    	
			    	// The same "--" phone value is sent with every bid.
			    	String userPhone = "--";
			    	String xml ;
			    	
			    	if(isMultiWinner==false){
			    	//Generamos el Xml de la puja para el server y ejecutamos la peticion al servidor.
			    		  xml = (new TalrivelXml()).GenerateRequestBID(cantidad, inc, id_auction, userPhone);
			    	
			    	}else{
			    		  xml = (new TalrivelXml()).GenerateRequestBIDMULTI(cantidad, inc, id_auction, userPhone);
			    	}
					xml = Navegador.INSTANCE.Comunica(ConfirmBid.this, xml);
					
					// ParseResponse receives the activity as well as the reply XML. A false result
					// means the request failed.
					boolean proceso_correcto = (new TalrivelXml()).ParseResponse(ConfirmBid.this, xml);
					// On failure a generic error screen is shown, and the bid button and back are
					// enabled again so the user can retry or leave.
					if (proceso_correcto==false){
						showHideLoading(android.view.View.GONE);
						Utils.enableButton(bid_btn, confirmacionPuja_action, R.color.action_bg);
						buttonBack_active=true;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Intent intent = new Intent(ConfirmBid.this, ResultActivity.class);
								intent.putExtra("icono_resultado", false);
								intent.putExtra("short_msg", getString(R.string.error_short));
								 ConfirmBid.this.startActivity(intent);
							}
						});
					}
					
					
				}
			});
			bid_process.start();;
		}
	};

	// -----------------------------------------------------------------------------
	// Gestor de las acciones
	// -----------------------------------------------------------------------
	void showHideLoading(final int valor){
		// Posted to the UI thread so it can be called from the bid thread. valor is a View
		// visibility constant.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ProgressBar loading = (ProgressBar) ConfirmBid.this.findViewById(R.id.loading_icon);
				loading.setVisibility(valor);
				loading.invalidate();
			}
		});
	}
	// -----------------------------------------------------------------------------
	// Proceso las respuestas de flujo entre vistas
	// -----------------------------------------------------------------------------
	void manageBidResponse(HashMap<String, String> tabla){
		// Expects the reply table under the keys "code" and "error". It hides the spinner and lets
		// composeReply choose the result screen.
		showHideLoading(android.view.View.GONE);
	
		composeReply(tabla.get("code"),tabla.get("error"));
	
	}
	/**
	 * A missing code or "0000" counts as success. Any other value, including "", does not.
	 */
	boolean isReplyCodeOK(String code){
		boolean ret = false;
		if (code==null || code.equals("0000")){
			ret = true;
		}
		return ret;
	}
	protected void composeReply(String code,String msg){
		// A null or empty message means success whatever the code. For example, ("0010", "") still
		// shows puja_realizada, and only a non-empty message counts as a failure.
		if (msg==null){msg="";}
		if(msg.equals("")){
			Intent intent = new Intent(ConfirmBid.this, ResultActivity.class);
			intent.putExtra("icono_resultado", true);
			intent.putExtra("short_msg", getString(R.string.puja_realizada));
			intent.putExtra("long_msg", getString(R.string.puja_correcta));
			startActivity(intent);
		} else {
			Intent intent = new Intent(ConfirmBid.this, ResultActivity.class);
			intent.putExtra("icono_resultado", false);
			// Code "0010" is shown as an outbid message; any other failing code, or none, gets
			// the generic error.
			if ("0010".equals(code)){
				intent.putExtra("short_msg", getString(R.string.puja_superada));
			} else {
				intent.putExtra("short_msg", getString(R.string.error_short));
			}
			intent.putExtra("long_msg", msg);
			startActivity(intent);
		}
		// Both branches finish this activity, so pressing back on the result screen does not
		// return to the confirmation.
		finish();
	}
	
	
}
