/*
 * Runs the first step of a booking: it reads the auction, reservation, price, image, title and
 * date data from the launching intent, shows the item header and builds a Calendario over the
 * given date range. Changes to the euro toggle or the extension amount go through generateXML.
 * Once enough days are chosen, generateXML sends a booking-config request, and the reply reaches
 * updateReserva or updatePrecioReserva, which decide whether the user may go on through
 * canContinue. Tapping bonoLayout while canContinue is true makes a new order code and opens
 * TitularReservaActivity for a result. A RESULT_OK from that activity is passed on and closes this
 * one.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrivel.biduzzapp.tools.DialogFragmentManager;
import com.talrivel.biduzzapp.util.Calendario;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ReservaActivity extends SherlockFragmentActivity {

	/**
	 * Parses year-month-day strings from the extras; a string in any other form throws
	 * ParseException, which onCreate catches.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private int id_auction = -1;
	private int tipo_comercializacion = -1;
	private int id_reserva = -1;
	Calendar desde = Calendar.getInstance();
	Calendar hasta = Calendar.getInstance();
	List<Date> excepciones = new ArrayList<Date>();
	List<Date> inclusiones = new ArrayList<Date>();
	private Calendario calendario;
	/**
	 * Days the user must pick; zero or less lets the user continue at once. The -1 defaults stay
	 * when the intent has no extras.
	 */
	int cantidad_a_seleccionar = -1;
	int cantidad_a_ampliar = -1;
	int cantidad_adicional_a_seleccionar = -1;
	double cantidad_euros = -1;
	String precio_reserva = "";
	String codigo_orden = "";
	private ActionBar ab;
	boolean showDatosEnvio = false;
	protected static final int TITULAR_ACTIVITY = 6966;
	protected static final int OP_AMPLIAR = 9901;
	private String img_url;
	private String titulo;
	private String subtitulo;
	/**
	 * Gates the continue action: only enableNextStep sets it true, and every generateXML call or
	 * error reply clears it.
	 */
	boolean canContinue=false;
	/**
	 * Without canContinue the tap only shows the select-days message and nothing is sent.
	 */
	View.OnClickListener go_to_titular_action = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			/*
			 * generamos el codigo de la orden aleatoria
			 */
			
			
			if (canContinue) {
				//Se puede continuar
				codigo_orden = generateCodigoOrden();
				// The order code is rebuilt on each tap, so each attempt gets a new code whose
				// last character comes from the previous one.
				Intent toTitular = new Intent(getApplicationContext(), TitularReservaActivity.class);
				toTitular.putExtra("id_reserva", id_reserva);
				toTitular.putExtra("id_auction", id_auction);
				toTitular.putExtra("amount", precio_reserva);
				toTitular.putExtra("codigo_orden", codigo_orden);
				toTitular.putExtra("showDatosEnvio", showDatosEnvio);
				toTitular.putExtra("img", img_url);
				toTitular.putExtra("titulo", titulo);
				toTitular.putExtra("subtitulo", subtitulo);
				// The reply is handled under TITULAR_ACTIVITY in onActivityResult.
				ReservaActivity.this.startActivityForResult(toTitular, TITULAR_ACTIVITY);
			} else {
				Utils.showMessage(getResources().getString(R.string.select_days_booking));
			}

		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no connection a result screen replaces this one, and the return skips all layout
		// and data setup.
		if (!Navegador.INSTANCE.checkInternet(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(),ResultActivity.class);
			intent.putExtra("datos_title", getResources().getString(R.string.error_short));
			intent.putExtra("icono", false);
			intent.putExtra("short_msg", getResources().getString(R.string.error_short));
			intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
			startActivity(intent);
			this.finish();
			return;
		}
		setContentView(R.layout.activity_reserva);
		Utils.disableToggleText((ToggleButton) findViewById(R.id.toggleEuro));

		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.details_actionbar);
		setTitle(getResources().getString(R.string.proceso_de_reserva));
		setSubTitle(getResources().getString(R.string.paso1));

		ImageView back = (ImageView) findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Without extras the calendar is never built, and calendario stays null.
		if (getIntent().getExtras() != null) {
			id_auction = getIntent().getExtras().getInt("id_auction");
			id_reserva = getIntent().getExtras().getInt("id_reserva");
			cantidad_a_seleccionar = getIntent().getExtras().getInt("cantidad_a_seleccionar");
			cantidad_a_ampliar = getIntent().getExtras().getInt("cantidad_a_ampliar");
			cantidad_adicional_a_seleccionar = getIntent().getExtras().getInt("cantidad_adicional_a_seleccionar");
			cantidad_euros = getIntent().getExtras().getDouble("cantidad_euros");
			precio_reserva = getIntent().getExtras().getString("precio_reserva");
			showDatosEnvio =getIntent().getExtras().getBoolean("showDatosEnvio");
			codigo_orden =getIntent().getExtras().getString("codigo_orden");
			img_url = getIntent().getExtras().getString("img");
			titulo = getIntent().getExtras().getString("titulo");
			subtitulo = getIntent().getExtras().getString("subtitulo");
			
			ImageView img = (ImageView) findViewById(R.id.picture);  
			// 604800000 ms is seven days of image cache; default_pic shows until the download
			// ends.
			UrlImageViewHelper.setUrlDrawable(img, img_url, R.drawable.default_pic, 604800000L, null);
			((TextView) findViewById(R.id.title)).setText(titulo);
			((TextView) findViewById(R.id.subtitle)).setText(subtitulo);
			
			
			/*
			 * si no puedes pagar con euros
			 */
			if (cantidad_euros <= 0) {
				// With no euro amount the toggle is hidden and gets no listener, so usar_credito
				// is read from an unused, unchecked toggle.
				findViewById(R.id.euro_block).setVisibility(View.GONE);
			}
			else
			{
				((TextView) findViewById(R.id.euros_amount)).setText("("+String.valueOf(cantidad_euros)+"€)");
				// The toggle state is sent as usar_credito, so each change asks the server for a
				// new configuration.
				findViewById(R.id.toggleEuro).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						generateXML();
					}			
				});
			}

			/*
			 * si no puedes hacer ampliaciones
			 */
			if (cantidad_a_ampliar <= 0) {
				findViewById(R.id.ampliacionesLayout).setVisibility(View.GONE);
			}



			((TextView) findViewById(R.id.new_precio_reserva)).setText(precio_reserva);

			// A ParseException here leaves the calendar unbuilt and bonoLayout without its
			// listener, so the user cannot go on.
			try {
				desde.setTime(sdf.parse(getIntent().getExtras().getString("desde")));
				hasta.setTime(sdf.parse(getIntent().getExtras().getString("hasta")));

				@SuppressWarnings("unchecked")
				ArrayList<String> inc = (ArrayList<String>) getIntent().getExtras().getSerializable("inclusiones");
				@SuppressWarnings("unchecked")
				ArrayList<String> exc = (ArrayList<String>) getIntent().getExtras().getSerializable("excepciones");
				// Both lists must be in the extras; each entry is parsed with sdf in the same form
				// as the range.
				for (String d : inc) {
					inclusiones.add(sdf.parse(d));
				}

				for (String d : exc) {
					excepciones.add(sdf.parse(d));
				}

				/*
				 * Se puede continuar
				 * si no hay fechas de reserva que seleccionar
				 */
				if (cantidad_a_seleccionar <= 0)
					enableNextStep();



				// The calendar is built only after both lists are filled, because Calendario takes
				// them at construction.
				showBookingCalendar();
				FrameLayout selectCommand = (FrameLayout) findViewById(R.id.bonoLayout);
				selectCommand.setOnClickListener(go_to_titular_action);

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public void setTitle(String texto) {
		TextView sub = (TextView) findViewById(R.id.datos_title);
		sub.setText(texto);
	}

	public void setSubTitle(String texto) {
		TextView sub = (TextView) findViewById(R.id.custom_header_subtitle);
		sub.setText(getResources().getString(R.string.paso1));
	}



	/**
	 * Builds a 12+1 character order code: the last timestamp digits, one random digit, the
	 * reservation id zero-padded to six digits, then the last character of the previous
	 * codigo_orden. With id 42, "000042" plus the random digit take 7 places, so the last 5
	 * timestamp digits are kept. The previous
	 * code must be non-empty, or the substring call throws. An id needing more than 11 digits
	 * would make the prefix length negative.
	 */
	public String generateCodigoOrden(){
		// marca de tiempo + digito aleatorio + id de reserva + ultimo caracter del codigo anterior
		String temp_codigo_orden = String.valueOf(Calendar.getInstance().getTimeInMillis());
		int max_size = 12;
		String sIdReserva = String.format("%06d", id_reserva);
		int szIdReserva = sIdReserva.length()+1;
		// The last character is taken before codigo_orden is overwritten on the next line.
		String letra = codigo_orden.substring(codigo_orden.length()-1);
		codigo_orden = temp_codigo_orden.substring(temp_codigo_orden.length()-(max_size-szIdReserva));
		codigo_orden += (int)(Math.random() * 10);
		codigo_orden+=String.valueOf(sIdReserva);
		codigo_orden+=String.valueOf(letra);
		return codigo_orden;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A completed holder step ends this activity too, passing RESULT_OK back to whoever
		// started it.
		if (requestCode == TITULAR_ACTIVITY && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		if (requestCode == OP_AMPLIAR && resultCode == RESULT_OK) {
			// The new amount goes into cantidad_ampliacion2, the label that getCantidadAAmpliar
			// reads when generateXML runs.
			cantidad_a_ampliar = data.getExtras().getInt("cantidad_a_ampliar");
			TextView cant =  (TextView) findViewById(R.id.cantidad_ampliacion2);
			cant.setText(cantidad_a_ampliar+"");
			//aqui tenemos que llamar a generateXML
			generateXML();
		}
	}

	private void showBookingCalendar() {
		// The calendar gets the shared date lists and the counts, and its view is then placed in
		// the reserva_calendario frame.
		calendario = new Calendario(getApplicationContext(), ReservaActivity.this, desde, hasta, excepciones, inclusiones,cantidad_a_seleccionar,cantidad_adicional_a_seleccionar,cantidad_a_ampliar,cantidad_euros);
	
		FrameLayout calendario_contenedor = (FrameLayout) findViewById(R.id.reserva_calendario);
		calendario_contenedor.addView(calendario.getCalendario());
		
	}



	/**
	 * Reads the extension amount from its label instead of a field; an empty or non-numeric label
	 * counts as 0.
	 */
	public int getCantidadAAmpliar(){
		Integer ac=0;
		TextView ampliar_cantidad = (TextView) findViewById(R.id.cantidad_ampliacion2);
		try { ac = Integer.parseInt(ampliar_cantidad.getText().toString());} catch (NumberFormatException e) { ac=0;} 
		return ac;
	}


	/**
	 * Example: with cantidad_a_seleccionar 5, two inclusions and three selected days,
	 * dias_por_seleccionar is 0 and a request is sent; with only two selected days it is 1,
	 * nothing is sent and canContinue stays false. Needs calendario built.
	 */
	public boolean generateXML(){

		boolean resultado = true;
		//block the continue zone
		

		findViewById(R.id.container_flash_message).setVisibility(View.GONE);
		
		calendario.getExcepciones();
		List<Date> in = calendario.getInclusiones();
		List<Date> fs = calendario.getFechasSeleccionadas();
		// This local hides the field, so the amount sent is the one shown on the label.
		int cantidad_a_ampliar = getCantidadAAmpliar();
		int dias_por_seleccionar = cantidad_a_seleccionar - in.size()- fs.size();
		// Clearing the flag first makes the next step wait for the reply to this new selection.
		if (canContinue) canContinue = false;
		if (dias_por_seleccionar <= 0) {
			ToggleButton toggleEuro = (ToggleButton) findViewById(R.id.toggleEuro);
			boolean usar_credito = toggleEuro.isChecked();
			// The request goes out on a worker thread, and its response is parsed back into this
			// activity on the UI thread, which calls updateReserva or updatePrecioReserva.
			String xml = new TalrivelXml().GenerateRequestBOOKING_CONFIG(id_auction,cantidad_a_ampliar,usar_credito,in,fs);
			Utils.comunicaEnSegundoPlano(ReservaActivity.this, xml);
		}
		return resultado;

	}
	/**
	 * A nonzero codigo shows the server text and keeps the user from continuing; zero enables the
	 * next step.
	 */
	public void updateReserva(int codigo,ArrayList<String> msg){
		System.out.println("codigo recibido:"+codigo);
		if (codigo != 0) {
			String report = "";
			Iterator<String> iterator = msg.iterator();
			if (iterator.hasNext()) {
				String s = iterator.next();
				report += s +"\n";
			}
			System.out.println("winki");
			Utils.showMessage(report,ReservaActivity.this);
			System.out.println("winki_out");

			canContinue = false;
		} else {
			/*
			 * * Se puede continuar
			 */
			enableNextStep();
		}
	}



	private void enableNextStep() {
		//enable the continue reza
		findViewById(R.id.container_flash_message).setVisibility(View.GONE);
		canContinue = true;
	}



	/**
	 * The price is kept as text, e.g. 12.5 becomes "12.5", and is later sent as the "amount"
	 * extra.
	 */
	public void updatePrecioReserva(double priceToBook) {
		TextView preserva = (TextView) findViewById(R.id.new_precio_reserva);
		preserva.setText(priceToBook+"");
		precio_reserva = priceToBook+"";
		//enable the continue reza
		enableNextStep();
	}
	
	 public void showAmpliacionesPicker(View v) {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        // Any dialog tagged "dialog" is removed first, so only one picker is shown at a time.
	        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        ft.addToBackStack(null);
	        
	        // v must contain cantidad_ampliacion2, because the picker starts from the value shown
	        // there.
	        TextView  cantidad_ampliacion2 = (TextView) v.findViewById(R.id.cantidad_ampliacion2);
	        String ampliacion = cantidad_ampliacion2.getText().toString();

	        // Create and show the dialog.
	        DialogFragmentManager.ampliacionPicker(cantidad_a_ampliar,ampliacion).show(ft, "dialog");
	    }

	/**
	 * Writing the label before generateXML makes the request carry the new amount.
	 */
	public void setExtensionsAmount(String extension) {
		((TextView) findViewById(R.id.cantidad_ampliacion2)).setText(extension+"");
		generateXML();
	}

}
