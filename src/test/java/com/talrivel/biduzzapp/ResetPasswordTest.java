/*
 * Checks the reset-password screen. send types an email, taps OK and idles the main looper so the
 * request and any dialog complete; lastDialogMessage reads the latest alert dialog. An empty email
 * gets the invalid-email message, a known email opens ResultActivity, and an unknown email shows
 * the server's error text.
 */
package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	private ResetPasswordActivity send(String email) {
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		((TextView) reset.findViewById(R.id.reset_email)).setText(email);
		reset.findViewById(R.id.button_ok).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return reset;
	}

	private static String lastDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void emptyEmailShowsTheMessage() {
		ResetPasswordActivity reset = send("");
		// The empty email is refused with the same error_invalid_email string the login form uses.
		assertEquals(reset.getString(R.string.error_invalid_email), lastDialogMessage());
	}

	@Test
	public void knownEmailOpensTheResultScreen() {
		ResetPasswordActivity reset = send("demo@example.com");
		assertEquals(ResultActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unknownEmailShowsTheServerError() {
		send("nobody@example.com");
		assertEquals("There is no account with this email", lastDialogMessage());
	}
}
