/*
 * Shows a booking summary before payment. The holder data, and the delivery data when asked for,
 * arrive as intent extras and are written into views found by id name, each group inside a
 * CustomAccordion. A request for the booking details is sent out, and visualizaServicios lays out
 * the services it is given, with their dates grouped into stays. The pay button opens TpvActivity
 * with the amount in cents, and a RESULT_OK from that payment is passed back to this screen's
 * caller before it closes. Without a connection it opens ResultActivity with an error and finishes
 * before any layout is set.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.biduzzapp.util.CustomAccordion;
import com.talrivel.biduzzapp.util.Servicio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class ReservaBriefingActivity extends Activity {
	static final float TEXT_SIZE = 14;
	/**
	 * Request code that ties the TpvActivity result back to onActivityResult.
	 */
	protected static final int PAGO_TPV = 6969;
	private int id_auction = -1;
	private int id_reserva = -1;
	private String amount = "";
	private String codigo_orden = "";
	private String titulo_subasta;
	private boolean showDatosEntrega = false;
	/**
	 * Set only when the intent carries extras; while false, no data is loaded and the pay button
	 * gets no listener.
	 */
	private boolean procesar = false;
	private HashMap<String, String> datos_titular = new HashMap<String, String>();
	private HashMap<String, String> datos_envio = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// comprobar que exista conexión
		if (!Navegador.INSTANCE.checkInternet(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(),
					ResultActivity.class);
			intent.putExtra("datos_title",
					getResources().getString(R.string.error_short));
			// ResultActivity reads its icon flag from "icono_resultado"; with that key absent, its
			// getBoolean default of false shows the error icon.
			intent.putExtra("icono", false);
			intent.putExtra("short_msg",
					getResources().getString(R.string.error_short));
			intent.putExtra("long_msg",
					getResources().getString(R.string.no_internet));
			startActivity(intent);
			finish();
			// The return keeps onCreate from reaching views of a layout that was never set.
			return;
		}
		setContentView(R.layout.activity_reserva_briefing);
		// se reciben los extras
		if (getIntent().getExtras() != null) {
			showDatosEntrega = getIntent().getExtras().getBoolean(
					"showDatosEntrega");
			id_reserva = getIntent().getExtras().getInt("id_reserva");
			id_auction = getIntent().getExtras().getInt("id_auction");
			codigo_orden = getIntent().getExtras().getString("codigo_orden");
			amount = getIntent().getExtras().getString("amount");
			// getSerializable gives null for a missing key, so a missing extra replaces the empty
			// default map with null, and cargaInformacionTitular needs a non-null datos_titular.
			datos_titular = (HashMap<String, String>) getIntent().getExtras()
					.getSerializable("datos_titular");
			datos_envio = (HashMap<String, String>) getIntent().getExtras()
					.getSerializable("datos_envio");
			((TextView) findViewById(R.id.briefing_precio_final))
					.setText(String.valueOf(amount));
			procesar = true;
		}
		if (procesar) {
			cargaInformacionTitular();
			// datos_envio is read only when the caller sets showDatosEntrega.
			if (showDatosEntrega)
				cargaInformacionEntrega();
			// enviar solicitud de datos sobre la reserva
			cargaDetallesReserva();
			// ponder las acciones
			findViewById(R.id.btn_briefing_tpv)
					.setOnClickListener(payment_action);
		}
	}

	// Listener para el botón de PAGO TPV
	View.OnClickListener payment_action = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Navegar a la Activity para el pago por TPV
			Intent paymentIntent = new Intent(getApplicationContext(),
					TpvActivity.class);
			// Converts the decimal amount to whole cents, e.g. "12.5" gives 1250.0 and rounds to
			// 1250; amount must parse as a double.
			String cantidad = String.valueOf(Math.round((Double
					.parseDouble(amount) * 100)));
			paymentIntent.putExtra("cantidad", cantidad);
			paymentIntent.putExtra("codigo_orden", codigo_orden);
			// titulo_subasta stays null until visualizaServicios has run.
			paymentIntent.putExtra("titulo_subasta", titulo_subasta);
			startActivityForResult(paymentIntent, PAGO_TPV);
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (PAGO_TPV): {
			// Any other result code leaves this screen open.
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		}
		}
	}

	// generamos el acordeon y database para los datos del titular
	private void cargaInformacionTitular() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout tempLayout = (LinearLayout) inflater.inflate(
				R.layout.booking_briefing_titular_data, null);
		// The accordion is attached to the activity before the loop, so the activity-level
		// findViewById below can reach the inflated TextViews.
		cargaCustomScroll("acordeon_informacion_datos_reserva",
				R.string.br_titulo_titular_reserva, tempLayout,
				R.id.briefing_datos_titular, true);
		// Each key must be the id name of a TextView in the attached layout; getIdentifier gives 0
		// for an unknown name, and findViewById then returns null.
		Set<String> claves = datos_titular.keySet();
		Iterator<String> it = claves.iterator();
		while (it.hasNext()) {
			String cl = it.next();
			int idresource = getResourceId(cl, "id", getPackageName());
			((TextView) findViewById(idresource)).setText(datos_titular.get(cl));
		}
	}

	/**
	 * Looks up a resource id by name, type and package; it returns 0 when the name is not found
	 * and -1 only if the lookup throws.
	 */
	private int getResourceId(String pVariableName, String pResourcename,
			String pPackageName) {
		int identifier = -1;
		try {
			identifier = getResources().getIdentifier(pVariableName,
					pResourcename, pPackageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return identifier;
	}

	// generamos el acordeon y database para los datos de envio
	private void cargaInformacionEntrega() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout tempLayout = (LinearLayout) inflater.inflate(
				R.layout.booking_briefing_titular_entrega, null);
		// Same steps as the holder block, but this accordion starts closed.
		cargaCustomScroll("booking_briefing_titular_entrega",
				R.string.custom_scroll_booking_set_titular_sending,
				tempLayout, R.id.briefing_datos_entrega, false);
		Set<String> claves = datos_envio.keySet();
		Iterator<String> it = claves.iterator();
		while (it.hasNext()) {
			String cl = (String) it.next();
			int idresource = getResourceId(cl, "id", getPackageName());
			((TextView) findViewById(idresource)).setText(datos_envio.get(cl));
		}
	}

	/**
	 * Turns a service's dates into check-in and check-out text, joining consecutive days into one
	 * stay. For example, with the 1st, 2nd, 3rd and 5th, the 1st absorbs the 2nd and 3rd and gives
	 * check-in 01, check-out 03. The 2nd and 3rd are then skipped. The 5th has no next day, so it
	 * gives check-in 05 and check-out 06, one day later. A list with a single date gives just
	 * "date: ...".
	 */
	private String formatoFechas(ArrayList<Calendar> tcl) {
		// Sorting makes each run start from its earliest day, so later days are already marked as
		// processed when they are reached.
		Collections.sort(tcl);
		final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale
				.getDefault());
		// proceso para encadenar las fechas
		String resultado = "";
		ArrayList<String> procesadas = new ArrayList<String>();
		if (tcl.size() > 1) {
			for (int i = 0; i < tcl.size(); i++) {
				Calendar fi = tcl.get(i);
				// This clears the milliseconds in the caller's own Calendar objects, so contains
				// can match them to the computed next days.
				fi.clear(Calendar.MILLISECOND);
				Calendar nextDate = (Calendar) fi.clone();
				Calendar ultima_fecha_valida = (Calendar) fi.clone();
				ultima_fecha_valida.clear(Calendar.MILLISECOND);
				nextDate.add(Calendar.DATE, 1);
				nextDate.clear(Calendar.MILLISECOND);
				boolean incrementado = false;
				// Days already absorbed into an earlier run are skipped.
				if (!procesadas.contains(sdf.format(fi.getTime()))) {
					// contains uses Calendar.equals, which also compares the time of day and the
					// calendar settings, so only entries with the same time join a run.
					while (tcl.contains(nextDate)) {
						procesadas.add(sdf.format(nextDate.getTime()));
						incrementado = true;
						nextDate.add(Calendar.DATE, 1);
						ultima_fecha_valida = (Calendar) nextDate.clone();
					}
					// The loop ends one day past the last matched day, so this steps back to that
					// day.
					if (incrementado) {
						ultima_fecha_valida.add(Calendar.DATE, -1);
					}
					if (!resultado.isEmpty())// hay que espaciar dos lineas
						resultado += "\n\n";
					// A lone day: check-out is the next day. The inner size check always holds
					// here, because this branch runs only for lists of two or more.
					if (fi.compareTo(ultima_fecha_valida) == 0) {
						// la fecha es solo una
						resultado += getResources().getString(
								R.string.check_in)
								+ ": " + sdf.format(fi.getTime());
						if (tcl.size() > 1) {
							Calendar fo = Calendar.getInstance();
							fo.setTime(fi.getTime());
							fo.add(Calendar.DATE, 1);
							resultado += "\n"
									+ getResources().getString(
											R.string.check_out) + ": "
									+ sdf.format(fo.getTime());
						}
					} else {
						resultado += getResources().getString(
								R.string.check_in)
								+ ": " + sdf.format(fi.getTime());
						resultado += "\n"
								+ getResources()
										.getString(R.string.check_out)
								+ ": "
								+ sdf.format(ultima_fecha_valida.getTime());
					}
				}
			}
			// fin tratamiento fechas. devolvemos el resultado
			return resultado;
		} else {
			// Exactly one date; an empty list throws at get(0).
			Calendar fi = tcl.get(0);
			fi.clear(Calendar.MILLISECOND);
			resultado += getResources().getString(R.string.date) + ": "
					+ sdf.format(fi.getTime());
			return resultado;
		}
	}

	/**
	 * Sets the auction title and builds one card per service, with its two concept texts and
	 * formatted dates. The cards go into a single accordion placed, closed, under
	 * briefing_datos_reserva.
	 */
	public void visualizaServicios(ArrayList<Servicio> servicios,
			String titulo_subasta) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout tempLayout = (LinearLayout) inflater.inflate(
				R.layout.booking_briefing_titular_data, null);
		// The inflated layout is emptied so it serves only as a plain container for the cards.
		tempLayout.removeAllViews();

		this.titulo_subasta = titulo_subasta;
		// visualizamos el titulo de la subasta en cuestion
		((TextView) findViewById(R.id.briefing_titulo_subasta))
				.setText(titulo_subasta);

		for (int i = 0; i < servicios.size(); i++) {
			Servicio srv = servicios.get(i);
			LinearLayout cardLayout = (LinearLayout) inflater.inflate(
					R.layout.booking_service_card, null);
			// procimos la información del servicio
			((TextView) cardLayout.findViewById(R.id.booking_nombre_servicio))
					.setText(srv.getConcepto1());
			((TextView) cardLayout.findViewById(R.id.booking_des_servicio))
					.setText(srv.getConcepto2());
			((TextView) cardLayout.findViewById(R.id.booking_fechas_servicio))
					.setText(formatoFechas(srv.getFechas()));
			tempLayout.addView(cardLayout);
		}
		cargaCustomScroll("acordeon_informacion_datos_reserva",
				R.string.br_titulo_info_reserva, tempLayout,
				R.id.briefing_datos_reserva, false);

	}

	/**
	 * Runs only after the extras are read, so the ids sent are the ones from the intent.
	 */
	private void cargaDetallesReserva() {
		// User.INSTANCE.getId() must hold an integer string or Integer.valueOf throws. The
		// exchange runs on a worker thread and its answer is parsed on the UI thread.
		String xml = new TalrivelXml().GenerateRequestBOOKING_BRIEFING(
				id_auction, id_reserva, Integer.valueOf(User.INSTANCE.getId()));
		Utils.comunicaEnSegundoPlano(this, xml);

	}

	/**
	 * Wraps a content view in a new CustomAccordion with the given tag and title. It opens the
	 * accordion if requested, appends it to the container found by id, and then gives the
	 * accordion a reference to that container.
	 */
	private void cargaCustomScroll(String tag, int resource_title,
			View contenidos, int resource_container, boolean open) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout customLayout = (LinearLayout) inflater.inflate(
				R.layout.custom_accordion, null);
		// componente acordeon
		CustomAccordion ac2 = (CustomAccordion) customLayout
				.findViewById(R.id.acordeon);
		ac2.setTag(tag);
		ac2.setTitle(getResources().getString(resource_title));
		if (open)// por defecto queremos los datos abiertos
			ac2.setOpen();
		ac2.addViewToContenido(contenidos);
		// añadimos el nuevo widget
		LinearLayout infoAdicional = (LinearLayout) findViewById(resource_container);
		infoAdicional.addView(customLayout);
		// guardamos referencia en el acordeon
		ac2.setMainContainer(infoAdicional);
	}
}
