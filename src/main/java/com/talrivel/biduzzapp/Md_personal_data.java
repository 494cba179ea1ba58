/*
 * Lets the signed-in user edit their profile. onCreate checks connectivity, and without it hands
 * off to ResultActivity and finishes; otherwise it builds the country spinner and fills the form
 * from User.INSTANCE. Pressing OK shows the l2_panel overlay, validates the form into an
 * EditaUsuario through checkDatosUsuario and sends it from getDataAsync as an "update_user_data"
 * request. updateRESULT takes a result code, copies the form into User.INSTANCE only for "0000",
 * and hides the panel. The countries and codes lists are kept parallel, and birthdays are shown as
 * dd-MM-yyyy but stored and sent as yyyy-MM-dd.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrivel.biduzzapp.tools.DialogFragmentManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class Md_personal_data extends SherlockFragmentActivity {

	/**
	 * Adapter over countries that backs the country spinner; it is created in cargaPaises.
	 */
	ArrayAdapter<String> adaptadorPaises;
	/**
	 * Display names; codes holds the ISO country code at the same index, and cargaPaises fills
	 * both in lockstep so a spinner position maps straight to a code.
	 */
	List<String> countries;
	List<String> codes;

	private ActionBar ab;
	/**
	 * Validation runs with the overlay visible. On failure the overlay is hidden again and focus
	 * moves to the failing field; on success it stays up until updateRESULT hides it.
	 */
	private OnClickListener updateMiCuentaListener = new OnClickListener() {

		public void onClick(View arg0) {
			Utils.hideKeyboard();
			showLayout(R.id.l2_panel);
			EditaUsuario fichaUsuario;
			// The array holds [Boolean cancel, View to focus, EditaUsuario or null]; the
			// EditaUsuario is non-null only when cancel is false.
			Object[] ctrlData = checkDatosUsuario();
			boolean cancel = (Boolean) ctrlData[0];
			View focusView = (View) ctrlData[1];
			fichaUsuario = (EditaUsuario) ctrlData[2];
			if (cancel) {
				focusView.requestFocus();
				hideLayout(R.id.l2_panel);
			} else
			{
				// The form object goes in as the second parameter, which doInBackground reads as
				// params[1].
				new getDataAsync().execute("update_user_data", fichaUsuario);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning before setContentView means nothing below runs against views that were never
		// inflated.
		if (!Navegador.INSTANCE.checkInternet(this.getApplicationContext())) {
			Intent i = new Intent(getApplicationContext(), ResultActivity.class);
			i.putExtra("datos_title",
					getResources().getString(R.string.error_short));
			i.putExtra("icono", false);
			i.putExtra("short_msg",
					getResources().getString(R.string.error_short));
			i.putExtra("long_msg",
					getResources().getString(R.string.no_internet));
			startActivity(i);
			finish();
			return;
		}

		setContentView(R.layout.md_personal_data);
		Utils.setActivity(this);
		// Both lists must exist before cargaPaises clears and refills them.
		this.countries = new ArrayList<String>();
		this.codes = new ArrayList<String>();
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.endpoint_toolbar);

		setTitle(getResources().getString(R.string.personalDataTitle));

		// Country lists are built before anything reads codes, because checkDatosUsuario and
		// updateUserData index codes by spinner position.
		cargaPaises();

		cargaFormUsuario();

		// Toolbar
		findViewById(R.id.back_arrow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Md_personal_data.this.finish();
			}
		});

		// Opciones
		findViewById(R.id.button_ok).setOnClickListener(
				updateMiCuentaListener);
	}

	public void closeMessage(){
		// Looks up the fragment tagged "dialog" and queues its removal on a new transaction that
		// is also added to the back stack.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
	}
	
	
	/* Funciones Auxiliares */

	public void showDatePicker(View v) {

		// Opens the date picker with the set_birthday prompt and its accept button shown.
		showMessage(getResources().getString(R.string.set_birthday),true);
	}

	/**
	 * Abre el selector de fecha de nacimiento con el mensaje y, si showButton, el botón de aceptar.
	 */
	protected void showMessage(String message, boolean showButton) {
		DialogFragment newFragment = DialogFragmentManager.newInstance(message, showButton);
		newFragment
				.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * The text should be in dd-MM-yyyy form, because checkDatosUsuario and updateUserData parse
	 * the field with that pattern and other text fails validation.
	 */
	public void setBirthday(String fb) {
		TextView bday = (TextView) findViewById(R.id.mi_cuenta_birthday);
		bday.setText(fb);

	}

	/**
	 * Returns the shown text as-is, in display format, not converted to yyyy-MM-dd.
	 */
	public String getBirthday() {
		TextView bday = (TextView) findViewById(R.id.mi_cuenta_birthday);

		return bday.getText().toString();

	}

	/**
	 * Establece el título
	 */
	public void setTitle(String texto) {
		// Writes into the custom toolbar's title view, which only exists after setContentView and
		// setCustomView; onCreate calls this after both.
		TextView txtTitle = (TextView) findViewById(R.id.datos_title_endpoint);
		txtTitle.setText(texto);
	}

	// Mostrar y ocultar LAYOUT
	private void showLayout(int id) {
		// Both helpers ignore an id with no view; hiding uses INVISIBLE, so the panel keeps its
		// layout space.
		View rel = (View) findViewById(id);
		if (rel != null)
			rel.setVisibility(View.VISIBLE);
	}

	private void hideLayout(int id) {
		View rel = (View) findViewById(id);
		if (rel != null)
			rel.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * Copies the form into User.INSTANCE after the server accepts an update. The password is
	 * replaced by the MD5 of the new one only when a new password was typed; otherwise the stored
	 * value stays.
	 */
	protected void updateUserData() {
		EditText nick = (EditText) findViewById(R.id.mi_cuenta_nick);
		EditText nombre = (EditText) findViewById(R.id.mi_cuenta_name);
		EditText apellidos = (EditText) findViewById(R.id.mi_cuenta_surname);
		EditText telefono = (EditText) findViewById(R.id.mi_cuenta_mobile);
		Spinner pais = (Spinner) findViewById(R.id.mi_cuenta_country3);
		EditText cp = (EditText) findViewById(R.id.mi_cuenta_postal);
		EditText direccion = (EditText) findViewById(R.id.mi_cuenta_address);
		TextView bday = (TextView) findViewById(R.id.mi_cuenta_birthday);
		TextView npass = (TextView) findViewById(R.id.mi_cuenta_new_password);

		User.INSTANCE.setNick(nick.getText().toString());
		User.INSTANCE.setNombre(nombre.getText().toString());
		User.INSTANCE.setApellidos(apellidos.getText().toString());
		User.INSTANCE.setTelefono(telefono.getText().toString());
		User.INSTANCE.setCp(cp.getText().toString());
		User.INSTANCE.setDireccion(direccion.getText().toString());
		User.INSTANCE.setCountry(codes.get(pais.getSelectedItemPosition()));
		if (!npass.getText().toString().equals(""))
		{
			User.INSTANCE.setPass(Crypto.INSTANCE.getMD5(npass.getText().toString()));
		}

		SimpleDateFormat sdfsql = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.getDefault());

		try {
			// For example "07-03-1990" is parsed with sdf and re-formatted as "1990-03-07"; if
			// parsing fails, the stored birthday is left unchanged.
			String birth = sdfsql.format(sdf.parse(bday.getText().toString()));
			User.INSTANCE.setBday(birth);
		} catch (ParseException e) {
		}
	}

	/**
	 * Runs every check instead of stopping at the first, so each bad field shows its error. The
	 * focus view ends up as the last failing field in check order: nick, name, surname, address,
	 * postal code, mobile, birthday, passwords.
	 */
	protected Object[] checkDatosUsuario() {
		boolean cancel = false;
		View focusView = null;
		Object[] valores = new Object[3];
		EditaUsuario fichaUsuario = new EditaUsuario();

		EditText nick = (EditText) findViewById(R.id.mi_cuenta_nick);
		EditText nombre = (EditText) findViewById(R.id.mi_cuenta_name);
		EditText apellidos = (EditText) findViewById(R.id.mi_cuenta_surname);
		EditText telefono = (EditText) findViewById(R.id.mi_cuenta_mobile);
		Spinner spmPais = (Spinner) findViewById(R.id.mi_cuenta_country3);
		// The spinner position is used directly as an index into codes, which relies on
		// cargaPaises having filled codes in the adapter's order.
		String pais = codes.get(spmPais.getSelectedItemPosition());
		EditText cp = (EditText) findViewById(R.id.mi_cuenta_postal);
		EditText direccion = (EditText) findViewById(R.id.mi_cuenta_address);
		TextView bdate = (TextView) findViewById(R.id.mi_cuenta_birthday);
		EditText text = (EditText) findViewById(R.id.mi_cuenta_email);
		EditText oldPassword = (EditText) findViewById(R.id.mi_cuenta_password);
		EditText nPassword = (EditText) findViewById(R.id.mi_cuenta_new_password);
		EditText n2Password = (EditText) findViewById(R.id.mi_cuenta_new_password2);

		fichaUsuario.setNick(nick.getText().toString());
		fichaUsuario.setName(nombre.getText().toString());
		fichaUsuario.setSurname(apellidos.getText().toString());
		fichaUsuario.setMobile(telefono.getText().toString());
		fichaUsuario.setCountry(pais);
		fichaUsuario.setPostal(cp.getText().toString());
		fichaUsuario.setAddress(direccion.getText().toString());
		// Passwords are MD5-hashed before they go into the request; empty fields are left unset.
		if (!oldPassword.getText().toString().equals(""))
			fichaUsuario.setOld_password(Crypto.INSTANCE
					.getMD5(oldPassword.getText().toString()));
		if (!nPassword.getText().toString().equals(""))
			fichaUsuario.setNew_password(Crypto.INSTANCE.getMD5(nPassword
					.getText().toString()));
		if (!n2Password.getText().toString().equals(""))
			fichaUsuario.setNew2_password(Crypto.INSTANCE.getMD5(n2Password
					.getText().toString()));

		SimpleDateFormat sdfsql = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.getDefault());

		// Verificaciones de datos
		if (fichaUsuario.getNick().length() < 5
				|| fichaUsuario.getNick().length() > 30) {
			nick.setError(getString(R.string.error_nick));
			focusView = nick;
			cancel = true;
		}

		nombre.setError(null);
		if (fichaUsuario.getName().isEmpty()) {
			nombre.setError(getString(R.string.error_field_required));
			focusView = nombre;
			cancel = true;
		}

		if (fichaUsuario.getSurname().isEmpty()) {
			apellidos.setError(getString(R.string.error_field_required));
			focusView = apellidos;
			cancel = true;
		}

		if (fichaUsuario.getAddress().isEmpty()) {
			direccion.setError(getString(R.string.error_field_required));
			focusView = direccion;
			cancel = true;
		}

		if (fichaUsuario.getPostal().isEmpty()) {
			cp.setError(getString(R.string.error_field_required));
			focusView = cp;
			cancel = true;
		}

		if (fichaUsuario.getMobile().isEmpty()) {
			telefono.setError(getString(R.string.error_field_required));
			focusView = telefono;
			cancel = true;
		}

		// Empty text throws ParseException, so a birthday is required. SimpleDateFormat is lenient
		// by default: "31-02-1990" rolls over to 1990-03-03 instead of failing.
		try {
			String birth = sdfsql.format(sdf.parse(bdate.getText().toString()));
			fichaUsuario.setBirthday(birth);
		} catch (ParseException e) {
			bdate.setError(getString(R.string.error_bdate));
			focusView = bdate;
			cancel = true;
		}

		// With an old password, the new and repeated ones must match and both be non-empty. A
		// mismatch clears only the repeat; two empty fields clear both. Without an old password,
		// any new password text asks for the old one.
		if (!oldPassword.getText().toString().equals("")) {
			if (!nPassword.getText().toString()
					.equals(n2Password.getText().toString())) {
				nPassword.setError(getString(R.string.no_match_passwords));
				n2Password.setText("");
				focusView = nPassword;
				cancel = true;
			} else if (nPassword.getText().toString().equals("")
					|| n2Password.getText().toString().equals("")) {
				nPassword.setError(getString(R.string.empty_password));
				nPassword.setText("");
				n2Password.setText("");
				focusView = nPassword;
				cancel = true;
			}
		} else {
			if (!   (	nPassword.getText().toString().equals("")  &&    
					    n2Password.getText().toString().equals("") 	) ){
				oldPassword.setError(getString(R.string.request_old_password));
				focusView = oldPassword;
				cancel = true;
			}
		}

		// Nulling the object means callers only get data that passed every check.
		if (cancel) {
			fichaUsuario = null;
		}

		valores[0] = cancel;
		valores[1] = focusView;
		valores[2] = fichaUsuario;
		return valores;
	}

	/**
	 * Entry 0 is the device locale's own country. Every ISO country follows, sorted by its name in
	 * the device locale, so the device country also appears a second time at its sorted place. A
	 * later country with the same display name replaces the earlier code in the map.
	 */
	protected void cargaPaises() {
		countries.clear();
		codes.clear();

		countries.add(getResources().getConfiguration().locale
				.getDisplayCountry());
		codes.add(getResources().getConfiguration().locale.getCountry());

		TreeMap<String, String> paises = new TreeMap<String, String>();
		String[] locales = Locale.getISOCountries();
		for (String countryCode : locales) {

			Locale obj = new Locale("", countryCode);
			paises.put(obj.getDisplayCountry(getResources().getConfiguration().locale),
					countryCode);
		}
		// TreeMap iterates keys in ascending String order, which is case-sensitive code-point
		// order, not locale collation.
		Iterator it1 = paises.keySet().iterator();
		while (it1.hasNext())
		{
			String pais = (String) it1.next();
			countries.add(pais);
			codes.add((String) paises.get(pais));
		}
		Spinner spm_country = (Spinner) findViewById(R.id.mi_cuenta_country3);
		if (spm_country != null) {
			spm_country.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Redraws the chosen item's text in dark gray each time the selection changes.
					TextView selectedText = (TextView) parent.getChildAt(0);
					if (selectedText != null) {
						selectedText.setTextColor(Color.DKGRAY);

					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					TextView selectedText = (TextView) parent.getSelectedView();
					if (selectedText != null) {
						selectedText.setTextColor(Color.DKGRAY);
					}
				}

			});
			if (Utils.context != null && countries != null) {
				adaptadorPaises = new ArrayAdapter<String>(Utils.context,
						android.R.layout.simple_spinner_item, countries);
				adaptadorPaises
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spm_country.setAdapter(adaptadorPaises);
				
				
				// Preselects the user's stored country and falls back to the device country.
				// indexOf returns the first match, so the device country resolves to position 0.
				int indice = codes.indexOf(User.INSTANCE.getCountry());
				if (indice < 0)
					indice = codes.indexOf(getResources().getConfiguration().locale.getCountry());
				spm_country.setSelection(indice);
			}
		}
	}

	/* AsyncTask invocada desde la actividad */
	private class getDataAsync extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			String xml = "";

			// Chooses the request XML by action name, then sends it through Navegador on the
			// background thread and returns the raw response text.
			String accion = params[0].toString();
			if (accion.equals("get_user_data")) {
				xml = new TalrivelXml().GenerateRequestUSERINFO();
			}
			if (accion.equals("update_user_data")) {
				// Cargar variables
				EditaUsuario fc = (EditaUsuario) params[1];
				xml = new TalrivelXml().GenerateRequestUPDATE(fc);

			}

			return Navegador.INSTANCE.Comunica((Utils.context), xml);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String xml) {
			// Runs on the UI thread, so parsing the response may touch this activity's views.
			new TalrivelXml().ParseResponse(Md_personal_data.this, xml);

		}
	}

	public void updateRESULT(String code, String error) {
		

		// Case-insensitive match on "0000". Any other code shows the server's error text, or the
		// generic failure string when that text is empty. The panel is hidden in both cases.
		if (code.equalsIgnoreCase("0000")) {
			updateUserData();
			Utils.showMessage(getResources().getString(R.string.update_user_data_ok));
		} else {
			Utils.showMessage("".equals(error) ? getResources().getString(R.string.update_user_data_failed) : error);
		}
		hideLayout(R.id.l2_panel);
	}

	/**
	 * Fills the form from User.INSTANCE. The stored yyyy-MM-dd birthday is shown as dd-MM-yyyy,
	 * for example "1990-03-07" becomes "07-03-1990". An unparsable value blanks the field, and a
	 * null value leaves it untouched.
	 */
	public void cargaFormUsuario(){
		EditText nick = (EditText) findViewById(R.id.mi_cuenta_nick);
		EditText nombre = (EditText) findViewById(R.id.mi_cuenta_name);
		EditText apellidos = (EditText) findViewById(R.id.mi_cuenta_surname);
		EditText telefono = (EditText) findViewById(R.id.mi_cuenta_mobile);

		EditText cp = (EditText) findViewById(R.id.mi_cuenta_postal);
		EditText direccion = (EditText) findViewById(R.id.mi_cuenta_address);
		TextView bday = (TextView) findViewById(R.id.mi_cuenta_birthday);
		TextView email = (TextView) findViewById(R.id.mi_cuenta_email);
		nick.setText(User.INSTANCE.getNick());
		nombre.setText(User.INSTANCE.getNombre());
		apellidos.setText(User.INSTANCE.getApellidos());
		telefono.setText(User.INSTANCE.getTelefono());

		cp.setText(User.INSTANCE.getCp());
		direccion.setText(User.INSTANCE.getDireccion());
		email.setText(User.INSTANCE.getEmail());

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",
				Locale.getDefault());
		SimpleDateFormat sdfsql = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());
		try {
			if (User.INSTANCE.getBday() != null)
				bday.setText(sdf.format(sdfsql.parse(User.INSTANCE.getBday())));
		} catch (ParseException e) {
			bday.setText("");
		}

		// Hiding the panel here means the overlay appears only while an update is being submitted.
		hideLayout(R.id.l2_panel);
	}



}
