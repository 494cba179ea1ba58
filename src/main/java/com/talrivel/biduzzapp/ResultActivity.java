/*
 * Shows the outcome of an operation from intent extras: a title, an OK or KO icon, a short and a
 * long message, and an optional link. The action bar shows a custom header with its subtitle
 * hidden and its back arrow invisible, and the OK button only closes the screen.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ResultActivity extends SherlockFragmentActivity {

	private ActionBar ab;
	static final int BID_EXECUTED = 23;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_activity);
		// Configuracion del action bar
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setHomeButtonEnabled(false);
		ab.setDisplayOptions(16);
		ab.setCustomView(R.layout.details_actionbar);
		((TextView) findViewById(R.id.custom_header_subtitle))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.back_arrow))
				.setVisibility(View.INVISIBLE);
		// botón para cerrar
		Button button = (Button) findViewById(R.id.button_ok);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadDataActivity();
	}

	/**
	 * getIntent().getExtras() must be non-null; each extra is applied only when present.
	 */
	private void loadDataActivity() {
		String title = "";
		// recuperamos los datos recibidos
		if (getIntent().getExtras().getString("datos_title") != null) {
			title = getIntent().getExtras().getString("datos_title");
		}
		// An absent key gives false, which selects the KO icon and a red short message.
		Boolean icono = getIntent().getExtras().getBoolean("icono_resultado");
		String short_msg = getIntent().getExtras().getString("short_msg");
		String long_msg = getIntent().getExtras().getString("long_msg");
		String link = getIntent().getExtras().getString("link");
		// cargamos datos en la activity
		if (title != null && title != "") {
			((TextView) findViewById(R.id.datos_title)).setText(title);
		}
		if (icono) {
			((ImageView) findViewById(R.id.icono_resultado))
					.setImageResource(R.drawable.ok_msg);
		} else {
			((ImageView) findViewById(R.id.icono_resultado))
					.setImageResource(R.drawable.ko_msg);
		}
		if (short_msg != null) {
			((TextView) findViewById(R.id.short_msg)).setText(short_msg);
			// The red colour marks failures only.
			if (!icono) {
				((TextView) findViewById(R.id.short_msg)).setTextColor(
						getResources().getColor(R.color.red));
			}
		}
		if (long_msg != null) {
			((TextView) findViewById(R.id.long_msg)).setText(long_msg);
		}
		// link para ir a algun lugar
		if (link != null) {
			// Any non-null link makes the link view visible, but only "personal_data" sets its
			// text and click action.
			showButtonLink(link);
		}

	}

	private void showButtonLink(String link) {
		if (link != null) {
			// contenedor
			TextView enlace = (TextView) findViewById(R.id.link);
			// queremos llevar al usuario a sus datos personales
			if (link.equals("personal_data")) {
				enlace.setText(getResources().getString(
						R.string.completar_datos_usuario));
				enlace.setOnClickListener(gotoPersonalData);
			}
			enlace.setVisibility(View.VISIBLE);
		}
	}

	private OnClickListener gotoPersonalData = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ResultActivity.this,
					Md_personal_data.class);
			startActivity(intent);
			// Finishing means that going back from the personal data screen does not return here.
			finish();

		}
	};

}
