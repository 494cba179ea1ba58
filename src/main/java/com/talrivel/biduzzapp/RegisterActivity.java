/*
 * Registration screen that collects email, password, nick and birthday, validates them, and sends
 * a REGISTER XML request on a background thread. The shared reg_data object is filled by
 * procesarRegistro and by the birthday dialog. It is then read by the request thread and by
 * RegisterRESULT, which acts on the server's reply code by returning the credentials to the caller
 * or showing an error. The birthday is picked in DialogFragmentManager, which showMessage and
 * closeMessage show and remove under the fragment tag "dialog".
 */
package com.talrivel.biduzzapp;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class RegisterActivity extends SherlockFragmentActivity {
	/**
	 * This object is shared across threads: the UI fills it before the request thread starts, and
	 * the dialog fragment writes birthday into it through the activity.
	 */
	final RegData reg_data = new RegData();
	/**
	 * These are parallel lists filled by loadCountries, so the name at index i belongs to the code
	 * at the same index.
	 */
	List<String> countries = new ArrayList<String>();
	List<String> codes = new ArrayList<String>();
	ArrayAdapter<String> adapter_countries;

	// Google Analytics.
	  @Override
	  public void onStart() {
	    super.onStart();

	    // Start the analytics tracking
	    EasyTracker easyTracker = EasyTracker.getInstance(this);
	    easyTracker.activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();

	    // Stop the analytics tracking
	    EasyTracker.getInstance(this).activityStop(this);
	  }

	//--- Fin Google Analytics
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		TextView tv_terms = (TextView) findViewById(R.id.tv_terms);
		// Makes links inside the terms text respond to taps.
		tv_terms.setMovementMethod(LinkMovementMethod.getInstance());
        
		findViewById(R.id.button_ok).setOnClickListener(btnRegistroListener);
        
        AccountManager am = AccountManager.get(this); // "this" references the current Context
        am.getAccountsByType("com.google");
        findViewById(R.id.email);

        EditText ed_nick = (EditText) findViewById(R.id.nick);
        ed_nick.requestFocus();
        // Focus goes to nick, but the keyboard stays hidden until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        ImageView back_arrow = (ImageView) findViewById(R.id.back_arrow); 
        back_arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	finish();
            }
        });
	}
	
	private void procesarRegistro() {
		boolean cancel = false;
        View focusView = null;

        EditText ed_email = (EditText) findViewById(R.id.email);
        EditText ed_pass = (EditText) findViewById(R.id.pass);
        EditText ed_nick = (EditText) findViewById(R.id.nick);
		reg_data.email = ed_email.getText().toString();
		// An empty password stays empty so the required check below catches it; otherwise only the
		// result of Crypto.INSTANCE.getMD5 is stored and later sent.
		reg_data.pass = ed_pass.getText().toString().isEmpty() ? "" : Crypto.INSTANCE.getMD5(ed_pass.getText().toString());
        reg_data.nick = ed_nick.getText().toString();
		
		// Checks run in order and stop at the first failure: email must contain @, then the
		// password must be non-empty, then nick must be 5 to 30 characters. So nick "abcd" (length
		// 4) is rejected, while a bad email hides any nick error.
		if ((reg_data.email.contains("@") == false) ||
			(reg_data.email.isEmpty())
		) {
			ed_email.setError(getString(R.string.error_field_required));
            focusView = ed_email;
            cancel = true;
		} else {
			// Password.
			if (reg_data.pass.isEmpty()) {
				ed_pass.setError(getString(R.string.error_field_required));
	            focusView = ed_pass;
	            cancel = true;
			} else 	
			// Nick.
			if ((reg_data.nick.length() < 5) || (reg_data.nick.length() > 30)) { 
				ed_nick.setError(getString(R.string.error_nick));
	            focusView = ed_nick;
	            cancel = true;
			}
		}
        if (cancel) {
            // There was an error; don't attempt register

            // and focus the first form field with an error.
            focusView.requestFocus();
        } else {
			// Network work runs off the UI thread, and the reply is handed to
			// TalrivelXml.ParseResponse with this activity as its context.
			new Thread(new Runnable() {
				public void run() {
					
					String xml = new TalrivelXml().GenerateRequestREGISTER(reg_data);
					xml = Navegador.INSTANCE.Comunica(RegisterActivity.this,xml);
					new TalrivelXml().ParseResponse(RegisterActivity.this,xml);
				}
			}).start();
        }			    	    	
	}
	
	
	protected void loadCountries() {
		countries.clear();
		codes.clear();
		
		// The device's own country is listed first and appears again in the sorted list below.
		String pais = getResources().getConfiguration().locale.getDisplayCountry();
		countries.add(pais);
		codes.add(getResources().getConfiguration().locale.getCountry());
		
		// The TreeMap sorts ISO countries by their name in the configured locale; if two codes
		// share a name, only the last one put is kept.
		TreeMap<String,String> paises =  new TreeMap<String,String>();
		String[] paisesHashSet = Locale.getISOCountries();
	   for (String countryCode : paisesHashSet) {
	      Locale obj = new Locale("", countryCode);
	      paises.put(obj.getDisplayCountry(getResources().getConfiguration().locale), countryCode);
	   }
	   // Cargar todos los paises, ordenados por nombre.
		Iterator<String> i = paises.keySet().iterator();
		String key = "";
		while (i.hasNext()) {
			key = i.next();
			countries.add(key);
			codes.add(paises.get(key));
		}
	}
	

	public void RegisterRESULT(String code, String error) {
		// Code 0000 means success: the email and the stored password value go back to the caller,
		// and this screen closes.
		if (code.equalsIgnoreCase("0000")) {
			Intent intent = new Intent();
	        intent.putExtra("email", reg_data.email);  
	        intent.putExtra("pass", reg_data.pass);  
	        setResult(RESULT_OK, intent);
			finish();
		} else if (code.equalsIgnoreCase("0006")) {
			// Code 0006 is an email problem; the field error is set on the UI thread because views
			// may only be touched there.
			runOnUiThread(new Runnable() {
				public void run() {
    				EditText ed = (EditText) findViewById(R.id.email);
    				ed.setError(getString(R.string.reg_failed_email));
    				ed.requestFocus();	
    				Utils.showMessage(getResources().getString(R.string.reg_failed_email));
    			}
			}); 
		} else {
			// An empty error text falls back to the generic failure message.
			if ("".equals(error)) {
				error = getResources().getString(R.string.reg_failed);
			}
			Utils.showMessage(error);
		}
	}
	
	private View.OnClickListener btnRegistroListener = new View.OnClickListener() {
        public void onClick(View v) {
    		EditText ed_email = (EditText)RegisterActivity.this.findViewById(R.id.email);
    		// A quick guard before full validation: an empty email only shows a message and skips
    		// the other checks.
    		if (ed_email.getText().toString().isEmpty() == false) {
    			procesarRegistro();
    		} else {
    			Utils.showMessage("Email: " + getResources().getString(R.string.error_field_required));
    		}
        }
    };

    public void showDatePicker(View v) {
    	showMessage(getResources().getString(R.string.set_birthday), true);
    }
    
    /**
     * Removing any earlier dialog and showing the new one in the same transaction keeps at most
     * one fragment tagged "dialog"; show commits the transaction.
     */
    protected void showMessage(String message, boolean showButton) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragmentManager newFragment = DialogFragmentManager.newInstance(message, showButton);
        newFragment.show(ft, "dialog");
    }

    /**
     * Does the same removal as showMessage but adds no new dialog, so the commit here is explicit.
     */
    protected void closeMessage() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * A dialog with a message, a date picker and an optional continue button; its settings come
     * from the arguments so they survive recreation.
     */
    public static class DialogFragmentManager extends SherlockDialogFragment {
        String mMessage = "";
        boolean mShowButton = true;
        
        static DialogFragmentManager newInstance(String Message, boolean showButton) {
        	DialogFragmentManager f = new DialogFragmentManager();

            // Supply the message and button flag as arguments.
            Bundle args = new Bundle();
            args.putString("message", Message);
            args.putBoolean("showbutton", showButton);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedIntanceState) {
           super.onCreate(savedIntanceState);
           // The arguments are read here, before onCreateView uses these fields.
           mMessage = getArguments().getString("message");
           mShowButton = getArguments().getBoolean("showbutton");
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedIntanceState) {
            // Inflate the layout in android/res/layout
            View v = inflater.inflate(R.layout.datepicker, container, false);
            View tv = v.findViewById(R.id.message);
        	((TextView) tv).setText(mMessage);
        	final DatePicker dp = (DatePicker) v.findViewById(R.id.selectorFecha);
        	
        	new SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault());
 	
            Button button = (Button)v.findViewById(R.id.continuar);
            // When the flag is false the button is hidden, which leaves no way inside the dialog
            // to store a date.
            if (mShowButton == false) {
            	button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", java.util.Locale.getDefault());
    	             // DatePicker months start at 0, hence the +1. For 5 March 1990 this gives
    	             // 5-3-1990, which parsing and formatting turn into 05-03-1990 for display and
    	             // 1990-03-05 for reg_data.birthday.
    	             String fb = dp.getDayOfMonth() + "-" + (dp.getMonth() + 1) + "-" + dp.getYear();
        	         try {
						Date fecha = sdf.parse(fb);
						fb = sdf.format(fecha);
						((RegisterActivity) getActivity()).reg_data.birthday = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(fecha);
					} catch (ParseException e) {
						// If parsing fails, the unpadded text is still shown and birthday keeps
						// its previous value.
						e.printStackTrace();
					}
					((TextView) getActivity().findViewById(R.id.birthday)).setText(fb);
                	((RegisterActivity) getActivity()).closeMessage();
                	dismiss();
                	onDestroy();
                	onDestroyView();
                }
            });
        	
            return v;
        }
     }


}
