/*
 * Collects the holder's details for a reservation and, when showDatosEnvio is set, a second set of
 * shipping details, then turns both into a request. onCreate leaves for ResultActivity when there
 * is no connection; otherwise it reads the reservation extras and calls iniciar, which inflates
 * both forms and fills the country spinners from the parallel lists built by loadCountries. The
 * send button clears old errors, validates with hasNoErrors and passes XML built from
 * getDatosTitular and getDatosEnvio, together with this activity, to Utils.comunicaEnSegundoPlano.
 * goToBookingDetails forwards the same maps and extras to DetallesReservaActivity, and a RESULT_OK
 * from that screen closes this one with RESULT_OK as well.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrivel.biduzzapp.util.CustomAccordion;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Activity del paso 2 del proceso de reserva de una subasta. Recoge los datos del titular y, si procede, los datos de envio, y los
 * envia al servidor. Desde aqui se pasa a otra pantalla para que el usuario revise los datos de la reserva.
 */
public class TitularReservaActivity extends SherlockFragmentActivity {

	/**
	 * Starts at -1 until the launching intent supplies a value; with no extras at all it stays -1
	 * and is still sent by goToBookingDetails.
	 */
	protected int id_reserva = -1;
	protected int id_auction = -1;
	/**
	 * countries and codes are parallel lists: the country name at position i in the spinners has
	 * its ISO code at position i in codes, and loadCountries keeps the two in step.
	 */
	List<String> countries = new ArrayList<String>();
	List<String> codes = new ArrayList<String>();
	/**
	 * amount and codigo_orden are not used on this screen; they are only carried forward to
	 * DetallesReservaActivity.
	 */
	protected String amount = "";
	private String codigo_orden;
	protected String titulo = "", subtitulo = "", img_url = "";
	protected String orden;

	private ActionBar ab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The check runs before setContentView, so the early return leaves no layout built and
		// none of the form code runs.
		if (!Navegador.INSTANCE.checkInternet(getApplicationContext())) {
			Intent intentus = new Intent(getApplicationContext(), ResultActivity.class);
			intentus.putExtra("datos_title", getResources().getString(R.string.error_short));
			intentus.putExtra("icono", false);
			intentus.putExtra("short_msg", getResources().getString(R.string.error_short));
			intentus.putExtra("long_msg", getResources().getString(R.string.no_internet));
			startActivity(intentus);
			finish();
			return;
		}

		setContentView(R.layout.activity_titular_reserva);

		// Iniciamos el ActionBarSherlock
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(16);
		// setTitle and setSubTitle write into views found by id, so they are called only after the
		// content view and the custom action bar view are in place.
		ab.setCustomView(R.layout.details_actionbar);
		setTitle(getResources().getString(R.string.proceso_de_reserva));
		setSubTitle(getResources().getString(R.string.paso2));

		// Finishing here sets no result, so the calling screen receives RESULT_CANCELED rather
		// than the RESULT_OK sent from onActivityResult.
		findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		boolean procesar = true;

		if (getIntent().getExtras() != null) {

			id_reserva = getIntent().getExtras().getInt("id_reserva");
			id_auction = getIntent().getExtras().getInt("id_auction");
			amount = getIntent().getExtras().getString("amount");
			codigo_orden = getIntent().getExtras().getString("codigo_orden");

			img_url = getIntent().getExtras().getString("img");
			titulo = getIntent().getExtras().getString("titulo");
			subtitulo = getIntent().getExtras().getString("subtitulo");

			ImageView img = (ImageView) findViewById(R.id.picture);
			// Shows default_pic until the image at img_url has loaded; 604800000 ms is the cache
			// lifetime, which is seven days (7 × 24 × 3600 × 1000).
			UrlImageViewHelper.setUrlDrawable(img, img_url, R.drawable.default_pic, 604800000L, null);

			((TextView) findViewById(R.id.title)).setText(titulo);

			((TextView) findViewById(R.id.subtitle)).setText(subtitulo);

			showDatosEnvio = getIntent().getExtras().getBoolean("showDatosEnvio");

			// Se fuerza a true, ignorando el valor recibido
			showDatosEnvio = true;

			if (id_reserva > 0) {
				procesar = true;
			} else {
				finish();
			}

		}

		if (procesar) {
			iniciar();
		}

	}

	public void setTitle(String texto) {
		((TextView) findViewById(R.id.datos_title)).setText(texto);
	}

	public void setSubTitle(String texto) {
		((TextView) findViewById(R.id.custom_header_subtitle)).setText(texto);
	}

	/**
	 * Both adapters wrap the same countries list, so the two spinners show identical entries in
	 * the same order and share the index mapping into codes.
	 */
	ArrayAdapter<String> adapter_countries;
	ArrayAdapter<String> sending_adapter_countries;

	private void iniciar() {


		// Must run before the adapters are built, because they read countries, and
		// cargaDatosRegistro later maps country codes to spinner positions through codes.
		loadCountries();

		// Cargamos el formulario de datos del titular en su layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The holder form is inflated without a parent and then appended to
		// booking_datos_titular_reg; the ids inside it are reachable through findViewById only
		// after addView.
		LinearLayout tempLayout = (LinearLayout) inflater.inflate(R.layout.booking_set_titular_data, null);

		((LinearLayout) findViewById(R.id.booking_datos_titular_reg)).addView(tempLayout);

		// Cargamos el spinner con la lista de paises.
		// traducimos los paises y los enchufamos
		Spinner sp_country = (Spinner) findViewById(R.id.titular_country);
		adapter_countries = new ArrayAdapter<String>(this, R.drawable.spinner_item, countries);
		adapter_countries.setDropDownViewResource(R.drawable.spinner_dropdown_item);
		sp_country.setAdapter(adapter_countries);

		// Si hay que pedir los datos de entrega cargamos el layout para la
		// introduccion de los mismos
		if (showDatosEnvio) {
			findViewById(R.id.datos_envio_reg).setVisibility(View.VISIBLE);

			LinearLayout tempLayout2 = (LinearLayout) inflater.inflate(R.layout.booking_set_sending_address, null);

			// El formulario de datos para envio puede ser que se muestre o no
			((LinearLayout) findViewById(R.id.tarjeta_credito)).addView(tempLayout2);

			Spinner sending_country = (Spinner) findViewById(R.id.sending_titular_country);
			sending_adapter_countries = new ArrayAdapter<String>(this, R.drawable.spinner_item, countries);
			sending_adapter_countries.setDropDownViewResource(R.drawable.spinner_dropdown_item);
			sending_country.setAdapter(sending_adapter_countries);
		}

		ToggleButton toggleUsePersonalData = (ToggleButton) findViewById(R.id.toggleUsePersonalData);
		// Desactivamos el texto del Toggle Button para que no aparezca
		Utils.disableToggleText(toggleUsePersonalData);
		// The listener calls the cargaDatosRegistro method, which reads the toggle's state after
		// the click has already flipped it.
		toggleUsePersonalData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cargaDatosRegistro();
			}
		});

		findViewById(R.id.btn_send_ficha_titular).setOnClickListener(sendTitularData);
	}

	/**
	 * Order of steps: clear old errors, validate, build the request from both maps, send it on a
	 * worker thread, then hand the reply to TalrivelXml with this activity on the UI thread.
	 * Nothing is sent while any required field is empty.
	 */
	View.OnClickListener sendTitularData = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cleanErrors();
			// hasNoErrors checks every field before answering, so all empty fields get their error
			// marker in one pass instead of stopping at the first.
			if (hasNoErrors()) {
				System.out.println("ENVIAR FORMULARIO ARRRR");


				HashMap<String, String> datos_titular = getDatosTitular();
				// When showDatosEnvio is false this map is empty, and the request carries only the
				// holder data.
				HashMap<String, String> datos_envio = getDatosEnvio();

				String xml = (new TalrivelXml()).GenerateRequestBOOKING_TITULAR(id_auction, id_reserva, datos_titular, datos_envio);
				System.out.println("xml booking titular generado:" + xml);
				Utils.comunicaEnSegundoPlano(TitularReservaActivity.this, xml);
			} else {
				System.out.println("Errores en formulario");
			}

		}
	};

	protected View.OnClickListener cargaDatosRegistro = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	protected void cargaDatosRegistro() {

		cleanErrors();

		// Checked copies the stored user profile into the form; unchecked empties every field, so
		// toggling off discards anything typed by hand.
		if (((ToggleButton) findViewById(R.id.toggleUsePersonalData)).isChecked()) {

			((EditText) findViewById(R.id.titular_name)).setText(User.INSTANCE.getNombre());
			((EditText) findViewById(R.id.titular_surname)).setText(User.INSTANCE.getApellidos());
			((EditText) findViewById(R.id.titular_dni)).setText("");
			((EditText) findViewById(R.id.titular_email)).setText(User.INSTANCE.getEmail());
			((EditText) findViewById(R.id.titular_telephone)).setText(User.INSTANCE.getTelefono());
			((EditText) findViewById(R.id.titular_address)).setText(User.INSTANCE.getDireccion());
			((EditText) findViewById(R.id.titular_ciudad)).setText("");
			((EditText) findViewById(R.id.titular_postal)).setText(User.INSTANCE.getCp());

			// indexOf returns the first match; because codes[0] is the phone locale's country,
			// which also appears later in the sorted part, a user whose country matches the locale
			// lands on position 0. A code not in the list gives -1.
			int indice = codes.indexOf(User.INSTANCE.getCountry());

			((Spinner) findViewById(R.id.titular_country)).setSelection(indice);

			if (showDatosEnvio) {

				((EditText) findViewById(R.id.sending_titular_name)).setText(User.INSTANCE.getNombre());
				((EditText) findViewById(R.id.sending_titular_surname)).setText(User.INSTANCE.getApellidos());
				((EditText) findViewById(R.id.sending_titular_email)).setText(User.INSTANCE.getEmail());
				((EditText) findViewById(R.id.sending_titular_telephone)).setText(User.INSTANCE.getTelefono());
				((EditText) findViewById(R.id.sending_titular_address)).setText(User.INSTANCE.getDireccion());
				((EditText) findViewById(R.id.sending_titular_ciudad)).setText("");
				((EditText) findViewById(R.id.sending_titular_postal)).setText(User.INSTANCE.getCp());

				indice = codes.indexOf(User.INSTANCE.getCountry());

				((Spinner) findViewById(R.id.sending_titular_country)).setSelection(indice);
			}
		} else {

			((EditText) findViewById(R.id.titular_name)).setText("");
			((EditText) findViewById(R.id.titular_surname)).setText("");
			((EditText) findViewById(R.id.titular_dni)).setText("");
			((EditText) findViewById(R.id.titular_email)).setText("");
			((EditText) findViewById(R.id.titular_telephone)).setText("");
			((EditText) findViewById(R.id.titular_address)).setText("");
			((EditText) findViewById(R.id.titular_ciudad)).setText("");
			((EditText) findViewById(R.id.titular_postal)).setText("");

			((Spinner) findViewById(R.id.titular_country)).setSelection(-1);

			if (showDatosEnvio) {

				((EditText) findViewById(R.id.sending_titular_name)).setText("");
				((EditText) findViewById(R.id.sending_titular_surname)).setText("");
				((EditText) findViewById(R.id.sending_titular_email)).setText("");
				((EditText) findViewById(R.id.sending_titular_telephone)).setText("");
				((EditText) findViewById(R.id.sending_titular_address)).setText("");
				((EditText) findViewById(R.id.sending_titular_ciudad)).setText("");
				((EditText) findViewById(R.id.sending_titular_postal)).setText("");

				((Spinner) findViewById(R.id.sending_titular_country)).setSelection(-1);
			}
		}
	}

	/**
	 * Read by iniciar, cleanErrors, hasNoErrors, getDatosEnvio and cargaDatosRegistro. It must not
	 * change after iniciar, because those methods look up shipping views that exist only if
	 * iniciar inflated them.
	 */
	boolean showDatosEnvio = true;

	/**
	 * Nothing in this class calls this method; it re-reads the current form contents, so the maps
	 * reflect whatever is on screen at the moment it runs.
	 */
	public void goToBookingDetails() {

		HashMap<String, String> datos_titular = getDatosTitular();
		HashMap<String, String> datos_envio = getDatosEnvio();

		Intent intentus = new Intent(getApplicationContext(), DetallesReservaActivity.class);
		// HashMap is Serializable, so both maps travel as Serializable extras and the receiver
		// gets them back as HashMap<String, String>.
		intentus.putExtra("datos_titular", datos_titular);
		intentus.putExtra("datos_envio", datos_envio);
		// The flag is sent under the key showDatosEntrega, not the showDatosEnvio key this screen
		// reads from its own intent.
		intentus.putExtra("showDatosEntrega", showDatosEnvio);
		intentus.putExtra("id_auction", id_auction);
		intentus.putExtra("id_reserva", id_reserva);

		intentus.putExtra("amount", amount);
		intentus.putExtra("codigo_orden", codigo_orden);

		intentus.putExtra("img", img_url);
		intentus.putExtra("titulo", titulo);
		intentus.putExtra("subtitulo", subtitulo);

		startActivityForResult(intentus, GO_BRIEFING);
	}

	/**
	 * Request code that ties the result in onActivityResult to the DetallesReservaActivity
	 * launched by goToBookingDetails.
	 */
	protected final static int GO_BRIEFING = 6968;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("ESTAMOS DE VUELTA de briefing-1 VERSUS " + resultCode);

		// Only a confirmed result closes this screen and passes RESULT_OK back up the chain; a
		// cancel or back press returns here with the form still filled in for editing.
		if ((requestCode == GO_BRIEFING) && (resultCode == Activity.RESULT_OK)) {
			// Cerramos esta Activity y volvemos a la anterior
			setResult(Activity.RESULT_OK);
			finish();
		}

	}

	/**
	 * Keys are the data_br_* names used for the request; every value is the field's raw text,
	 * untrimmed.
	 */
	protected HashMap<String, String> getDatosTitular() {

		HashMap<String, String> aux = new HashMap<String, String>();

		aux.put("data_br_nombre", ((EditText) findViewById(R.id.titular_name)).getText().toString());
		aux.put("data_br_apellidos", ((EditText) findViewById(R.id.titular_surname)).getText().toString());
		aux.put("data_br_dni", ((EditText) findViewById(R.id.titular_dni)).getText().toString());
		aux.put("data_br_email", ((EditText) findViewById(R.id.titular_email)).getText().toString());
		aux.put("data_br_telefono", ((EditText) findViewById(R.id.titular_telephone)).getText().toString());
		aux.put("data_br_direccion", ((EditText) findViewById(R.id.titular_address)).getText().toString());
		aux.put("data_br_ciudad", ((EditText) findViewById(R.id.titular_ciudad)).getText().toString());
		aux.put("data_br_cp", ((EditText) findViewById(R.id.titular_postal)).getText().toString());
		// Stores the translated name shown in the spinner, not the ISO code at the same position
		// in codes.
		aux.put("data_br_pais", ((Spinner) findViewById(R.id.titular_country)).getSelectedItem().toString());

		return aux;
	}

	/**
	 * Returns an empty map, never null, when shipping data is not requested; the shipping form has
	 * no DNI field, so there is no sending_data_br_dni key.
	 */
	protected HashMap<String, String> getDatosEnvio() {

		HashMap<String, String> aux = new HashMap<String, String>();

		if (showDatosEnvio) {
			aux.put("sending_data_br_nombre", ((EditText) findViewById(R.id.sending_titular_name)).getText().toString());
			aux.put("sending_data_br_apellidos", ((EditText) findViewById(R.id.sending_titular_surname)).getText().toString());
			aux.put("sending_data_br_email", ((EditText) findViewById(R.id.sending_titular_email)).getText().toString());
			aux.put("sending_data_br_telefono", ((EditText) findViewById(R.id.sending_titular_telephone)).getText().toString());
			aux.put("sending_data_br_direccion", ((EditText) findViewById(R.id.sending_titular_address)).getText().toString());
			aux.put("sending_data_br_ciudad", ((EditText) findViewById(R.id.sending_titular_ciudad)).getText().toString());
			aux.put("sending_data_br_cp", ((EditText) findViewById(R.id.sending_titular_postal)).getText().toString());
			aux.put("sending_data_br_pais", ((Spinner) findViewById(R.id.sending_titular_country)).getSelectedItem().toString());
		}

		return aux;
	}

	/**
	 * Returns true only if every holder field, and when showDatosEnvio is set every shipping
	 * field, has non-blank text and both country spinners have a selection. Empty text fields get
	 * the required-field error; a spinner with no selection makes the result false without showing
	 * any message.
	 */
	protected boolean hasNoErrors() {

		String campo_obligatorio = getResources().getString(R.string.error_field_required);

		boolean retorno = true;
		EditText titular_name = (EditText) findViewById(R.id.titular_name);
		titular_name.setError(null);
		if (checkFieldError(titular_name)) {
			retorno = false;
			titular_name.setError(campo_obligatorio);
		}

		EditText titular_surname = (EditText) findViewById(R.id.titular_surname);
		if (checkFieldError(titular_surname)) {
			retorno = false;
			titular_surname.setError(campo_obligatorio);
		}

		EditText titular_dni = (EditText) findViewById(R.id.titular_dni);
		if (checkFieldError(titular_dni)) {
			retorno = false;
			titular_dni.setError(campo_obligatorio);
		}

		EditText titular_email = (EditText) findViewById(R.id.titular_email);
		if (checkFieldError(titular_email)) {
			retorno = false;
			titular_email.setError(campo_obligatorio);
		}

		EditText titular_telephone = (EditText) findViewById(R.id.titular_telephone);
		if (checkFieldError(titular_telephone)) {
			retorno = false;
			titular_telephone.setError(campo_obligatorio);
		}

		EditText titular_address = (EditText) findViewById(R.id.titular_address);
		if (checkFieldError(titular_address)) {
			retorno = false;
			titular_address.setError(campo_obligatorio);
		}

		EditText titular_ciudad = (EditText) findViewById(R.id.titular_ciudad);
		if (checkFieldError(titular_ciudad)) {
			retorno = false;
			titular_ciudad.setError(campo_obligatorio);
		}

		EditText titular_postal = (EditText) findViewById(R.id.titular_postal);
		if (checkFieldError(titular_postal)) {
			retorno = false;
			titular_postal.setError(campo_obligatorio);
		}

		Spinner mobile_mc = (Spinner) findViewById(R.id.titular_country);
		// getSelectedItemPosition returns -1 only when the spinner has no selection.
		if (mobile_mc.getSelectedItemPosition() == -1) {
			retorno = false;
		}

		// mirar si hay que comprobar los datos de envio
		if (showDatosEnvio) {

			EditText sending_titular_name = (EditText) findViewById(R.id.sending_titular_name);
			sending_titular_name.setError(null);
			if (checkFieldError(sending_titular_name)) {
				retorno = false;
				sending_titular_name.setError(campo_obligatorio);
			}

			EditText sending_titular_surname = (EditText) findViewById(R.id.sending_titular_surname);
			if (checkFieldError(sending_titular_surname)) {
				retorno = false;
				sending_titular_surname.setError(campo_obligatorio);
			}

			EditText sending_titular_email = (EditText) findViewById(R.id.sending_titular_email);
			if (checkFieldError(sending_titular_email)) {
				retorno = false;
				sending_titular_email.setError(campo_obligatorio);
			}

			EditText sending_titular_telephone = (EditText) findViewById(R.id.sending_titular_telephone);
			if (checkFieldError(sending_titular_telephone)) {
				retorno = false;
				sending_titular_telephone.setError(campo_obligatorio);
			}

			EditText sending_titular_address = (EditText) findViewById(R.id.sending_titular_address);
			if (checkFieldError(sending_titular_address)) {
				retorno = false;
				sending_titular_address.setError(campo_obligatorio);
			}

			EditText sending_titular_ciudad = (EditText) findViewById(R.id.sending_titular_ciudad);
			if (checkFieldError(sending_titular_ciudad)) {
				retorno = false;
				sending_titular_ciudad.setError(campo_obligatorio);
			}

			EditText sending_titular_postal = (EditText) findViewById(R.id.sending_titular_postal);
			if (checkFieldError(sending_titular_postal)) {
				retorno = false;
				sending_titular_postal.setError(campo_obligatorio);
			}

			Spinner sending_titular_country = (Spinner) findViewById(R.id.sending_titular_country);
			if (sending_titular_country.getSelectedItemPosition() == -1) {
				retorno = false;
			}
		}

		return retorno;
	}

	/**
	 * Returns true when the field is blank: for example, "  " trims to "" and counts as missing,
	 * while " a " passes.
	 */
	private boolean checkFieldError(EditText field) {

		boolean ret = false;
		if (field.getText().toString().trim().equals("")) {
			ret = true;
		}

		System.out.println("valor de obj: " + field.getText() + " valor devuelto:" + ret);

		return ret;
	}

	/**
	 * Must run before hasNoErrors on each send so that markers from an earlier attempt disappear
	 * from fields the user has since filled in.
	 */
	private void cleanErrors() {

		((EditText) findViewById(R.id.titular_name)).setError(null);
		((EditText) findViewById(R.id.titular_surname)).setError(null);
		((EditText) findViewById(R.id.titular_dni)).setError(null);
		((EditText) findViewById(R.id.titular_email)).setError(null);
		((EditText) findViewById(R.id.titular_telephone)).setError(null);
		((EditText) findViewById(R.id.titular_address)).setError(null);
		((EditText) findViewById(R.id.titular_ciudad)).setError(null);
		((EditText) findViewById(R.id.titular_postal)).setError(null);

		// mirar si hay que limpiar los datos de envio
		if (showDatosEnvio) {

			((EditText) findViewById(R.id.sending_titular_name)).setError(null);
			((EditText) findViewById(R.id.sending_titular_surname)).setError(null);
			((EditText) findViewById(R.id.sending_titular_email)).setError(null);
			((EditText) findViewById(R.id.sending_titular_telephone)).setError(null);
			((EditText) findViewById(R.id.sending_titular_address)).setError(null);
			((EditText) findViewById(R.id.sending_titular_ciudad)).setError(null);
			((EditText) findViewById(R.id.sending_titular_postal)).setError(null);
		}

	}

	/**
	 * Rebuilds both lists from scratch on each call, so repeated calls do not pile up duplicates.
	 */
	protected void loadCountries() {

		// El pais de la locale del telefono va en primer lugar; despues
		// todos los paises ordenados por su nombre traducido.

		countries.clear();
		codes.clear();

		// The first entry names the phone's own country using getDisplayCountry with no argument,
		// while the sorted entries below are named in the configuration locale.
		countries.add(getResources().getConfiguration().locale.getDisplayCountry());
		codes.add(getResources().getConfiguration().locale.getCountry());

		// Keyed by translated name, so the entries come out in String natural order (for example,
		// a name starting with Ö sorts after one starting with Z). If two codes share a translated
		// name, the later code overwrites the earlier one.
		TreeMap<String, String> paises = new TreeMap<String, String>();

		String[] locales = Locale.getISOCountries();

		for (String countryCode : locales) {

			// A Locale with an empty language and only a country code is used just to get that
			// country's display name.
			Locale locale = new Locale("", countryCode);
			paises.put(locale.getDisplayCountry(getResources().getConfiguration().locale), countryCode);

		}

		Iterator<String> it = paises.keySet().iterator();

		while (it.hasNext()) {
			String pais = it.next();
			countries.add(pais);
			codes.add(paises.get(pais));
		}
	}

	/**
	 * Nothing in this class calls this method. It inflates a CustomAccordion, tags and titles it,
	 * opens it when asked, puts the given view inside it, and then attaches it to the container
	 * with that resource id.
	 */
	private void cargaCustomScroll(String tag, int resource_title, View contenidos, int resource_container, boolean open) {

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout customLayout = (LinearLayout) inflater.inflate(R.layout.custom_accordion, null);
		CustomAccordion ac2 = (CustomAccordion) customLayout.findViewById(R.id.acordeon);
		ac2.setTag(tag);
		ac2.setTitle(getResources().getString(resource_title));
		if (open) {
			ac2.setOpen();
		}

		ac2.addViewToContenido(contenidos);

		// Aqui hacemos el anclaje del Acordeon a un contenedor especifico
		LinearLayout infoAdicional = (LinearLayout) findViewById(resource_container);
		infoAdicional.addView(customLayout);
		// The accordion is handed the container only after it has been added to it.
		ac2.setMainContainer(infoAdicional);
	}

	/**
	 * Muestra los mensajes de error recibidos, uno por linea.
	 * 
	 * @param errores lista de mensajes de error
	 */
	public void showError(ArrayList<String> errores) {

		// Each message is followed by a newline, so the text ends with one; an empty list yields
		// an empty string, which is still passed to Utils.showMessage.
		String msg = "";
		for (String m : errores) {
			msg += m + "\n";
		}

		Utils.showMessage(msg);
	}

}
