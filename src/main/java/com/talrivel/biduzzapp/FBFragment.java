/*
 * Inflates the login layout and lets the hosting LoginActivity wire up its views. A click on the
 * Facebook button starts FacebookSignIn. On success, the id and names are packed into escaped fb_
 * tags and passed to the activity together with the email and id.
 */
package com.talrivel.biduzzapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSignIn;

/**
 * LoginActivity's content: the login screen with its slider, and the Facebook button, whose
 * account goes to LoginActivity.attemptFBLogin.
 */
public class FBFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without attaching it. The host must be a LoginActivity, or the cast
		// on the next line fails.
		View view = inflater.inflate(R.layout.activity_mensaje, container, false);
		((LoginActivity) getActivity()).iniciaComponentes(view);
		view.findViewById(R.id.authButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FacebookSignIn.signIn(getActivity(), new FacebookSignIn.Callback() {
					// The callback looks up the activity when it fires, so it relies on the
					// fragment still being attached. Each value is escaped with htmlEncode, so a
					// name like "A&B" becomes "A&amp;B" inside its tag.
					@Override
					public void onSignedIn(String id, String email, String firstName, String lastName) {
						// Datos de Facebook en etiquetas fb_ para GenerateRequestFACEBOOKLOGIN
						String datosFB = "<fb_id>" + TextUtils.htmlEncode(id) + "</fb_id>"
								+ "<fb_first_name>" + TextUtils.htmlEncode(firstName) + "</fb_first_name>"
								+ "<fb_last_name>" + TextUtils.htmlEncode(lastName) + "</fb_last_name>";
						((LoginActivity) getActivity()).attemptFBLogin(email, id, datosFB);
					}
				});
			}
		});
		return view;
	}
}
