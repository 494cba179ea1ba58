package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	private LoginEmail loginWith(String email, String pass) {
		Intent in = new Intent().putExtra("GCM_id", "");
		LoginEmail login = Robolectric.buildActivity(LoginEmail.class, in).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		EditText passView = (EditText) login.findViewById(R.id.pass);
		passView.setText(pass);
		shadowOf(login).setCurrentFocus(passView);
		login.findViewById(R.id.button_ok).performClick();
		return login;
	}

	@Test
	public void goodCredentialsOpenTheListAndStoreTheSession() throws Exception {
		final LoginEmail login = loginWith("demo@example.com", "demo1234");
		final ShadowActivity shadow = shadowOf(login);
		StubServerRule.await(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = login.getSharedPreferences("MyTalrivelData", 0);
		assertEquals("1", prefs.getString("userId", ""));
		assertEquals(Crypto.INSTANCE.getMD5("demo1234"), prefs.getString("pass", ""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		final LoginEmail login = loginWith("demo@example.com", "wrong");
		final EditText pass = (EditText) login.findViewById(R.id.pass);
		StubServerRule.await(() -> pass.getError() != null);
		assertEquals("password incorrecto", pass.getError().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void malformedEmailIsRefusedOnTheForm() {
		LoginEmail login = loginWith("not-an-email", "demo1234");
		assertEquals(login.getString(R.string.error_invalid_email),
				((EditText) login.findViewById(R.id.email)).getError().toString());
	}
}
