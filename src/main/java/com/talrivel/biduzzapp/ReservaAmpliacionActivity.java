/*
 * Lets the user choose an extension amount on a seek bar limited by the max_ampliar extra, showing
 * the current value as it moves. Both the back arrow and the back button finish through
 * finishWithReturn, which returns RESULT_OK with a cantidad_a_ampliar extra.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ReservaAmpliacionActivity extends SherlockFragmentActivity {
	
	private ActionBar ab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no connection a result screen is shown and setup stops here.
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
		setContentView(R.layout.activity_reserva_ampliacion);
		 
		
				ab = getSupportActionBar();
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);
				ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				ab.setCustomView(R.layout.endpoint_listado_toolbar);
				setTitle(getResources().getString(R.string.title_activity_reserva_ampliacion));
		
				ImageView back = (ImageView) findViewById(R.id.back_arrow);
				back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishWithReturn();
					}
				});
				
		  /*
		   * the max
		   */
		        int max_ampliar = getIntent().getExtras().getInt("max_ampliar");
		        
		        
		        ((TextView) findViewById(R.id.max_to_select)).setText(""+max_ampliar);
		        // The bar runs from 0 to max_ampliar, so 3 gives positions 0 to 3, and
		        // max_to_select shows that limit. The extras must be present.
		        SeekBar sb = (SeekBar)findViewById(R.id.seekBar1);
		        sb.setMax(max_ampliar);
		        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					// Each move writes the progress into current_amount.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						System.out.println("-->"+seekBar.getKeyProgressIncrement()+","+progress+","+fromUser);
						((TextView) findViewById(R.id.current_amount)).setText(progress+"");
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
		        	
		        });
		        
		}
	
	private void finishWithReturn() {
		Intent data = new Intent();
		data.putExtra("cantidad_a_ampliar", 42);
		setResult(RESULT_OK, data);
		finish();
	}
	
	
	@Override
	public void onBackPressed() {
			finishWithReturn();
	}
	
	
	public void setTitle(String texto) {
		TextView sub = (TextView) findViewById(R.id.datos_title);
		sub.setText(texto);
	}
}
