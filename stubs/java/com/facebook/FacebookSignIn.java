/*
 * Stand-in for Facebook sign-in (a sign-in service, not rebuilt): it signs in at once as the
 * account it holds, which the facebook.email, facebook.id, facebook.first_name and
 * facebook.last_name system properties can set.
 */
package com.facebook;

import android.app.Activity;

public final class FacebookSignIn {

	public interface Callback {
		void onSignedIn(String id, String email, String firstName, String lastName);
	}

	private FacebookSignIn() {
	}

	public static void signIn(Activity activity, Callback callback) {
		callback.onSignedIn(System.getProperty("facebook.id", "100001"),
				System.getProperty("facebook.email", "fb.user@example.com"),
				System.getProperty("facebook.first_name", "Facebook"),
				System.getProperty("facebook.last_name", "User"));
	}
}
