/*
 * Account hub screen. After the same connectivity check as the other screens, it requests the
 * user's activity summary in the background, and loadUserBriefingData later fills the three
 * counters. Taps open Md_personal_data, or Md_listadosActivity with a tipo_listado of "award",
 * "active" or "booking", launched for result under BID_EXECUTED. A listing that returns 89 makes
 * this screen return 89 too and finish, so the chain unwinds.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Muestra la pantalla principal de Mi Cuenta de usuario con el resumen de su
 * actividad y accesos a: datos personales, pujas adjudicadas, pujas activas y
 * reservas.
 */

public class MiCuentaActivity extends SherlockFragmentActivity {
	/**
	 * Request code for every listing launch; onActivityResult ignores it and reacts only to the
	 * result code.
	 */
	static final int BID_EXECUTED = 23;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mi_cuenta);

		cargaViewMiCuenta();
		// The back arrow finishes without setting a result.
		findViewById(R.id.back_arrow).setOnClickListener(btnLoginKO);

	}

	/**
	 * El enlace "ir a las subastas" de un listado vacío (código 89) vuelve hasta MainActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches 89 from any request code and passes it on with setResult before finishing.
		if (resultCode == 89) {
			setResult(89);
			finish();
		}
	}

	private OnClickListener btnLoginKO = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	// Carga la visualización principal de MiCuenta
	private void cargaViewMiCuenta() {

		// Pone el título de la pantalla
		setTitle(getResources().getString(R.string.mi_cuenta_title));

		// The answer is parsed on the UI thread, as loadUserBriefingData fills the views.
		Utils.comunicaEnSegundoPlano(this, new TalrivelXml().GenerateRequestUSERACTIVITYINFO());

		// CLICK: DATOS PERSONALES
		LinearLayout layoutDatos = (LinearLayout) findViewById(R.id.disponibilidad);

		// The personal-data screen is started without a result, so it never takes part in the 89
		// unwind.
		layoutDatos.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Inicia la actividad
				Intent in = new Intent(MiCuentaActivity.this,
						Md_personal_data.class);
				startActivity(in);
			}
		});

		// CLICK: ADJUDICADAS
		LinearLayout layoutAdjudicadas = (LinearLayout) findViewById(R.id.md_resumen_adjudicadas);
		// The summary counter and the md_adjudicadas row open the same award listing with
		// identical extras; the two "active" views below are paired the same way.
		layoutAdjudicadas.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Inicia la actividad
				Intent in = new Intent(MiCuentaActivity.this,
						Md_listadosActivity.class);
				in.putExtra("descripcion",
						getResources().getString(R.string.des_lst_adjudicadas));
				in.putExtra("titulo", getResources().getString(R.string.s_adjudicadas));
				in.putExtra("tipo_listado", "award");
				startActivityForResult(in, BID_EXECUTED);
			}
		});

		LinearLayout layoutAdjudicadas2 = (LinearLayout) findViewById(R.id.md_adjudicadas);
		layoutAdjudicadas2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Inicia la actividad
				Intent in = new Intent(MiCuentaActivity.this,
						Md_listadosActivity.class);
				in.putExtra("descripcion",
						getResources().getString(R.string.des_lst_adjudicadas));
				in.putExtra("titulo", getResources().getString(R.string.s_adjudicadas));
				in.putExtra("tipo_listado", "award");
				startActivityForResult(in, BID_EXECUTED);
			}
		});

		LinearLayout layoutActivas = (LinearLayout) findViewById(R.id.md_activas);
		layoutActivas.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Inicia la actividad
				Intent in = new Intent(MiCuentaActivity.this,
						Md_listadosActivity.class);
				in.putExtra("descripcion", getResources().getString(R.string.descripcion_activas));
				in.putExtra("titulo", getResources().getString(R.string.s_activas));
				in.putExtra("tipo_listado", "active");
				startActivityForResult(in, BID_EXECUTED);
			}
		});

		LinearLayout layoutActivas2 = (LinearLayout) findViewById(R.id.md_resumen_pujando);
		layoutActivas2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Inicia la actividad
				Intent in = new Intent(MiCuentaActivity.this,
						Md_listadosActivity.class);
				in.putExtra("descripcion", getResources().getString(R.string.descripcion_activas));
				in.putExtra("titulo", getResources().getString(R.string.s_activas));
				in.putExtra("tipo_listado", "active");
				startActivityForResult(in, BID_EXECUTED);
			}
		});

		LinearLayout layoutReservas = (LinearLayout) findViewById(R.id.md_reservas);
		layoutReservas.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Inicia la actividad
				Intent in = new Intent(MiCuentaActivity.this,
						Md_listadosActivity.class);
				// The booking listing gets an empty description.
				in.putExtra("descripcion",
						"");
				in.putExtra("titulo", getResources().getString(R.string.s_reservas));
				in.putExtra("tipo_listado", "booking");
				startActivityForResult(in, BID_EXECUTED);
			}
		});


	}

	// Actualiza los datos Statistics\Briefing
	public void loadUserBriefingData(String nAdjudicadas, String nPujasActivas,
			String eurosAcumulados) {
		// Does nothing if md_resumen is absent. Values are shown as given, with "€" appended to
		// the total, so "12.50" shows as "12.50€".
		LinearLayout rel = (LinearLayout) findViewById(R.id.md_resumen);
		if (rel != null) {
			((TextView) rel.findViewById(R.id.md_total_adjudicadas))
					.setText(nAdjudicadas);
			((TextView) rel.findViewById(R.id.md_total_pujando))
					.setText(nPujasActivas);
			((TextView) rel.findViewById(R.id.md_total_acumulados))
					.setText(eurosAcumulados + "€");
		}
	}
}
