/*
 * Builds a Yes/No confirmation dialog whose behaviour depends on a layout key kept in the fragment
 * arguments. newInstance stores the key, and onCreateDialog reads it back to set the message and
 * to decide what Yes does. Only "logout" gets a message and an action; any other key gives a
 * titled dialog whose buttons just close it.
 */
package com.talrivel.biduzzapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MyDialogFragment extends DialogFragment {
	String layout = "";
	
    public static MyDialogFragment newInstance(String layout) {
    	MyDialogFragment f = new MyDialogFragment();

        // Supply the layout name as an argument.
        Bundle args = new Bundle();
        // The key is kept in the arguments rather than only in the field, so it is restored if the
        // fragment is recreated.
        args.putString("layout", layout);
        f.setArguments(args);

        return f;
    }
    
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        layout = getArguments().getString("layout");
        
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logout clears the session and stops threads on the host, which must be a
				// MainActivity for these casts. It then finishes that activity and launches a
				// fresh MainActivity.
				if ("logout".equals(layout)) {	
					((MainActivity)getActivity()).removeSession();
					((MainActivity)getActivity()).finishThreads();
					((MainActivity)getActivity()).finish();
					
		        	Intent intent = new Intent((MainActivity)getActivity(),MainActivity.class);
		        	startActivity(intent);
				}
			}
		};
		
		// Does nothing, because the dialog closes on its own after any button press.
		DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if ("logout".equals(layout)) {
			builder.setMessage( getResources().getString(R.string.sesion_texto_cerrar) + "\n\n" + getResources().getString(R.string.disabled_notifications));
		}

		builder.setNegativeButton("No", negativeClick);
		builder.setPositiveButton("Yes", positiveClick);
		builder.setTitle(getResources().getString(R.string.confirmation));
		Dialog dialog = builder.create();
		return dialog;

    }

}
