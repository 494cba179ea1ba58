/*
 * Asks the server to reset the password for the typed e-mail. The OK button and the keyboard's
 * Enter or Done both call sendResetRequest, which builds the XML request, exchanges it through
 * Navegador and hands the reply to TalrivelXml.ParseResponse with this activity. showResult turns
 * a reply table into either a ResultActivity page or a short message.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.HashMap;

public class ResetPasswordActivity extends Activity {

	private OnEditorActionListener editorListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean procesar = false;
			// Hardware keys arrive with an event and are matched on Enter; the soft keyboard's
			// Done arrives with a null event and is matched on its action id.
			if (event != null) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					procesar = true;
				}
			} else {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					procesar = true;
				}
			}
			if (procesar) {
				sendResetRequest();
			}
			// Returning false lets the editor's default handling run as well.
			return false;
		}

	};

	private OnClickListener resetButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sendResetRequest();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		Utils.setActivity(this);

		findViewById(R.id.button_ok).setOnClickListener(resetButtonListener);
		((TextView) findViewById(R.id.reset_email))
				.setOnEditorActionListener(editorListener);

		((ImageView) findViewById(R.id.back_arrow))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.reset_password, menu);
		return true;
	}

	@Override
	protected void onResume() {
		// Registered again on resume, as in onCreate.
		Utils.setActivity(this);
		super.onResume();
	}

	private void sendResetRequest() {
		Utils.hideKeyboard();
		TextView emailView = (TextView) findViewById(R.id.reset_email);
		// Only a fully empty field is rejected before contacting the server; whitespace passes.
		if (!emailView.getText().toString().equals("")) {
			String xml = new TalrivelXml().generateRequestRESETPASSWORD(emailView
					.getText().toString());
			// Comunica returns the reply string, so the exchange completes on the calling thread,
			// here the UI thread, before parsing.
			xml = Navegador.INSTANCE.Comunica(getApplicationContext(), xml);
			new TalrivelXml().ParseResponse(this, xml);
		} else {
			Utils.showMessage(getResources().getString(
					R.string.error_invalid_email));
		}
	}

	public void showResult(HashMap<String, String> tabla) {
		// "0000" marks success. The table must hold "code", and on failure "mensaje", or
		// get(...).equals throws a NullPointerException.
		if (tabla.get("code").equals("0000")) {
			// todo ha ido bien
			Intent intent = new Intent(getApplicationContext(),
					ResultActivity.class);
			intent.putExtra("datos_title",
					getResources().getString(R.string.resetPassword));
			intent.putExtra("icono_resultado", true);
			intent.putExtra("short_msg",
					getResources().getString(R.string.email_enviado));
			intent.putExtra("long_msg", tabla.get("mensaje"));
			startActivity(intent);
			finish();
		} else {
			// An empty "mensaje" shows the "error" entry in place; otherwise a failure page opens.
			// Both page branches finish this activity.
			if (tabla.get("mensaje").equals("")) {
				// hay algún error que no se gestiona en el servidor
				Utils.showMessage(tabla.get("error"));
			} else {
				Intent intent = new Intent(getApplicationContext(),
						ResultActivity.class);
				intent.putExtra("datos_title",
						getResources().getString(R.string.resetPassword));
				intent.putExtra("icono_resultado", false);
				intent.putExtra("short_msg",
						getResources().getString(R.string.error_short));
				intent.putExtra("long_msg", tabla.get("mensaje"));
				startActivity(intent);
				finish();
			}

		}
	}

}
