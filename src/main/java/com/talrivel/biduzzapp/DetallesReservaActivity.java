/*
 * Shows the details of one booking and lets the user pay for it. onCreate first checks
 * connectivity: when offline it opens ResultActivity with a no-internet message and finishes.
 * Otherwise it reads the booking fields from the launching intent, fills the header views, and
 * sends a booking-briefing request through TalrivelXml and Navegador, handing the response to
 * ParseResponse together with this activity. LoadBookingDetails fills the services table, the
 * holder fields and the price totals. The payment button sends a TPV request the same way.
 * loadTpvData starts TpvActivity under PAGO_TPV, and a RESULT_OK reply closes this screen with
 * RESULT_OK.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrivel.biduzzapp.util.Servicio;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DetallesReservaActivity extends SherlockFragmentActivity {
	/**
	 * Request code given to startActivityForResult in loadTpvData and matched again in
	 * onActivityResult.
	 */
	protected static final int PAGO_TPV = 6969;
	
	int bookingId;
	private ActionBar ab;
	private String titulo;
	private String subtitulo;
	private String amount;
	/**
	 * getIntentData overwrites these "" defaults, and a missing string extra leaves them null.
	 */
	private String codigo_orden = "";
	private String img_url = "";
	private int id_reserva;
	private int id_auction;
	HashMap<String, String> datos;
	/**
	 * Taken from the "hide_payment" extra; true hides the payment layout and shows the bookings
	 * title instead of the step-3 header.
	 */
	private Boolean hide_payment = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing and returning before setContentView means no views are built and no request is
		// sent while offline.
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

		setContentView(R.layout.activity_detalles_reserva);
		
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.details_actionbar);
		// back_arrow lives in the details_actionbar custom view, so it can only be found after
		// setCustomView.
		ImageView imgv = (ImageView) findViewById(R.id.back_arrow);
		
		imgv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// With no extras at all nothing is loaded or requested, and the layout keeps its default
		// contents.
		if (getIntentData()) {
			LoadDataBooking();
			// The header from the intent extras is filled first; the briefing request fills the
			// rest of the screen through the parsed response.
			cargaDetallesReserva();
			if (hide_payment) {
				LinearLayout pay_layout = (LinearLayout) findViewById(R.id.payment_layout);
				pay_layout.setVisibility(View.GONE);
				setTitle(getResources().getString(R.string.s_reservas));
				setSubTitle("");
			}
			else {
				View pay_button = findViewById(R.id.btn_payment);
				pay_button.setOnClickListener(payment_action);
				setTitle(getResources().getString(R.string.proceso_de_reserva));
				setSubTitle(getResources().getString(R.string.paso3));
			}
		}
		
       
	}
	/**
	 * Sends the auction, booking and user ids; Integer.valueOf throws NumberFormatException if the
	 * stored user id is not numeric.
	 */
	View.OnClickListener payment_action = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String xml = new TalrivelXml().GenerateRequestTPV(id_auction, id_reserva, Integer.valueOf(User.INSTANCE.getId()));
			xml = Navegador.INSTANCE.Comunica(getApplicationContext(), xml);
			new TalrivelXml().ParseResponse(DetallesReservaActivity.this, xml);
		}
	};
	
	private void cargaDetallesReserva() {
		String xml = new TalrivelXml().GenerateRequestBOOKING_BRIEFING(id_auction, id_reserva, Integer.valueOf(User.INSTANCE.getId()));
		xml = Navegador.INSTANCE.Comunica(getApplicationContext(), xml);
		new TalrivelXml().ParseResponse(DetallesReservaActivity.this, xml);
	}
	
	/**
	 * Each service adds one nested TableLayout built by printService to the configuration table,
	 * then the holder and price sections are filled. An empty list leaves the table as it is.
	 */
	public void LoadBookingDetails(ArrayList<Servicio> lista_servicios, String titulo_subasta, HashMap<String,String> datos_titular, HashMap<String,String> datos_reserva) {
		TableLayout tabla = (TableLayout) findViewById(R.id.configuracion_reserva);
		TableLayout row_serv = new TableLayout(this);
		TextView nombre_serv = (TextView) findViewById(R.id.nombre_reserva);
		nombre_serv.setText(titulo_subasta);
		
		for (int i=0; i< lista_servicios.size(); i++) {
			Servicio srv = lista_servicios.get(i);
			row_serv = printService(srv);
			tabla.addView(row_serv);
		}
		
		LoadHolderDetails(datos_titular);
		LoadBookingDetails(datos_reserva);
	}
	
	/**
	 * With showProv "1" the block has three rows: concept 1, supplier details and "amount x
	 * concept 2". Otherwise it has "amount x concept 1" plus an optional concept-2 row. For
	 * example, amount 2 and concept "Cena" give "2 x Cena". A date row is always added last.
	 */
	private TableLayout printService(Servicio srv) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
		TableRow row;
		TextView tv;
		TableLayout row_service = new TableLayout(this);
		if ("1".equals(srv.showProv())) {
			row = new TableRow(this);
			tv = new TextView(this);
			tv.setText(srv.getConcepto1());
			row.addView(tv);
			row_service.addView(row);
			row = new TableRow(this);
			tv = new TextView(this);
			tv.setText(srv.getSupplierDetails());
			row.addView(tv);
			row_service.addView(row);
			row = new TableRow(this);
			tv = new TextView(this);
			tv.setText(String.valueOf(srv.getAmount()) + " x " + srv.getConcepto2());
			row.addView(tv);
			row_service.addView(row);
		}
		else {
			row = new TableRow(this);
			tv = new TextView(this);
			tv.setText(String.valueOf(srv.getAmount()) + " x " + srv.getConcepto1());
			row.addView(tv);
			row_service.addView(row);
			// A missing or empty second concept adds no row.
			if (srv.getConcepto2() != null && !srv.getConcepto2().isEmpty()) {
				row = new TableRow(this);
				tv = new TextView(this);
				tv.setText(srv.getConcepto2());
				row.addView(tv);
				row_service.addView(row);
			}
		}
		
		row = new TableRow(this);
		tv = new TextView(this);
		String cadena_fecha = "";
		ArrayList<Calendar> fechas = srv.getFechas();
		// Dates are joined by newlines with no trailing one, so two dates give two dd/MM/yyyy
		// lines and an empty list gives an empty row.
		for(int i=0;i<fechas.size();i++) {
			cadena_fecha += sdf.format(fechas.get(i).getTime());
			if (i < fechas.size()-1)
				cadena_fecha += "\n";
		}
		tv.setText(cadena_fecha);
		row.addView(tv);
		row_service.addView(row);
		
		return row_service;
	}
	
	private void LoadHolderDetails(HashMap<String,String> holder) {
		TextView nombre_completo = (TextView) findViewById(R.id.nombre_titular);
		// A missing key shows as the text "null", because String.valueOf and string concatenation
		// both render null that way.
		nombre_completo.setText(String.valueOf(holder.get("apellidos")) + "," + holder.get("nombre"));
		
		TextView nif = (TextView) findViewById(R.id.dni_titular);
		nif.setText(String.valueOf(holder.get("dni")));
		
		TextView email = (TextView) findViewById(R.id.correo_titular);
		email.setText(String.valueOf(holder.get("email")));
		
		TextView phone = (TextView) findViewById(R.id.telefono_titular);
		phone.setText(String.valueOf(holder.get("telefono")));
		
		TextView direccion = (TextView) findViewById(R.id.direccion_titular);
		direccion.setText(String.valueOf(holder.get("direccion")));
		
		TextView cpostal = (TextView) findViewById(R.id.cp_titular);
		cpostal.setText(String.valueOf(holder.get("cp")));
		
		
		TextView provincia = (TextView) findViewById(R.id.provincia_titular);
		provincia.setText(String.valueOf(holder.get("ciudad")));
		
		TextView pais = (TextView) findViewById(R.id.pais_titular);
		pais.setText(String.valueOf(holder.get("pais")));
	}
	
	/**
	 * Kept as fields so the total's click listener can read them after this method returns.
	 */
	private String reserva_total = "";
	private String reserva_pvp = "";
	private String reserva_ampliacion = "";
	private String reserva_forma_pago = "";
	private String reserva_descuento = "";
	private void LoadBookingDetails(HashMap<String,String> datos) {
		reserva_total = String.valueOf(datos.get("reserva_total"));
		reserva_pvp = String.valueOf(datos.get("reserva_pvp"));
		reserva_ampliacion = String.valueOf(datos.get("reserva_ampliacion"));
		reserva_forma_pago = String.valueOf(datos.get("reserva_forma_pago"));
		reserva_descuento = String.valueOf(datos.get("reserva_descuento"));
		
		// A missing key becomes "null", which is not "0", so the details link stays active in that
		// case.
		if(reserva_ampliacion.equals("0") && reserva_descuento.equals("0")) { 
			ImageView iv_details = (ImageView) findViewById(R.id.btnTotalDetails);
			iv_details.setVisibility(View.GONE);
		}
		else {
			// Tapping the total opens DetailsPriceBooking with the price breakdown and the auction
			// and booking ids.
			LinearLayout l = (LinearLayout) findViewById(R.id.layout_total);
			l.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent ppb = new Intent(getApplicationContext(), DetailsPriceBooking.class);
					ppb.putExtra("id_auction", id_auction);
					ppb.putExtra("id_booking", id_reserva);
					ppb.putExtra("reserva_total", reserva_total);
					ppb.putExtra("reserva_pvp", reserva_pvp);
					ppb.putExtra("reserva_ampliacion", reserva_ampliacion);
					ppb.putExtra("reserva_descuento", reserva_descuento);
					startActivity(ppb);
				}
			});
		}
	}
	
	private void LoadDataBooking() {
		TextView importe = (TextView) findViewById(R.id.total);
		importe.setText(String.valueOf(amount) + "€");
		ImageView imgv = (ImageView) findViewById(R.id.picture);
		// default_pic shows until the download finishes, and the image is cached for one week.
		UrlImageViewHelper.setUrlDrawable(imgv, img_url, R.drawable.default_pic, UrlImageViewHelper.CACHE_DURATION_ONE_WEEK, null);
		
		TextView tit = (TextView) findViewById(R.id.title);
		tit.setText(String.valueOf(titulo));
		
		TextView subt = (TextView) findViewById(R.id.subtitle);
		subt.setText(String.valueOf(subtitulo));
	}
	
	
	/**
	 * Returns true whenever any extras exist. Missing ints then read as 0, booleans as false and
	 * strings as null.
	 */
	private boolean getIntentData() {
		boolean respuesta = false;
		if (getIntent().getExtras() != null) {
			id_reserva = getIntent().getExtras().getInt("id_reserva");
			id_auction = getIntent().getExtras().getInt("id_auction");
			amount = getIntent().getExtras().getString("amount");
			img_url = getIntent().getExtras().getString("img");

			titulo = getIntent().getExtras().getString("titulo");
			subtitulo = getIntent().getExtras().getString("subtitulo");
			codigo_orden = getIntent().getExtras().getString("codigo_orden");
			hide_payment = getIntent().getExtras().getBoolean("hide_payment");
			respuesta = true;
		}
		return respuesta;
	}
	
	
	/**
	 * Overloads Activity.setTitle with a String parameter and writes into the custom header view,
	 * so it only works after setCustomView.
	 */
	public void setTitle(String currentTitle) {
		TextView v = (TextView) findViewById(R.id.datos_title);
		v.setText(currentTitle);
	}	
	
	public void setSubTitle(String currentSubTitle) {
		TextView sub = (TextView) findViewById(R.id.custom_header_subtitle);
		// The literal "" passed from onCreate makes the subtitle INVISIBLE, which keeps its space
		// in the header.
		if (currentSubTitle != "")
			sub.setText(currentSubTitle);
		else
			sub.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful TPV payment is passed up; any other result leaves this screen open.
		if (requestCode == DetallesReservaActivity.PAGO_TPV) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		
	}
	
	protected void loadTpvData(HashMap<String,String> datosTpv) {

		Intent intent = new Intent(getApplicationContext(), TpvActivity.class);
		// amount in cents
		double double_aux = Double.parseDouble(amount)*100;
		// "12.5" gives 1250.0, which Math.round turns into "1250".
		String cantidad = String.valueOf(Math.round(double_aux));
		intent.putExtra("cantidad", cantidad);
		intent.putExtra("codigo_orden", codigo_orden);
		intent.putExtra("titulo_subasta", titulo);
		
		// The HashMap travels as a Serializable extra.
		intent.putExtra("datosTpv", datosTpv);
        
		startActivityForResult(intent, PAGO_TPV);
	}
	
}
