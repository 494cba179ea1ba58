/*
 * Exercises signing in, registering and signing out against the stub server. loginWith drives the
 * email login form, and register drives the registration form including its birthday picker. The
 * tests check the screens started, field errors, messages, the session stored in the
 * MyTalrivelData preferences, and the User singleton. Results between screens are handed over by
 * hand through the shadows, because the test starts no activity on its own.
 */
package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.talrivel.biduzzapp.mensaje.MensajeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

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
		// Focus is left on the password field, as it would be after typing it.
		shadowOf(login).setCurrentFocus(passView);
		login.findViewById(R.id.button_ok).performClick();
		return login;
	}

	@Test
	public void goodCredentialsOpenTheListAndStoreTheSession() throws Exception {
		final LoginEmail login = loginWith("demo@example.com", "demo1234");
		final ShadowActivity shadow = shadowOf(login);
		// The login screen finishes once the server accepts the credentials, and only then is the
		// next started activity read.
		StubServerRule.await(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = login.getSharedPreferences("MyTalrivelData", 0);
		assertEquals("1", prefs.getString("userId", ""));
		// The password is stored as its MD5 from Crypto, not as typed.
		assertEquals(Crypto.INSTANCE.getMD5("demo1234"), prefs.getString("pass", ""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		final LoginEmail login = loginWith("demo@example.com", "wrong");
		final EditText pass = (EditText) login.findViewById(R.id.pass);
		StubServerRule.await(() -> pass.getError() != null);
		// The error shown on the password field is the server's own text.
		assertEquals("password incorrecto", pass.getError().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAndAMalformedEmailAreRefusedOnTheFormAndForgotPasswordOpensTheReset() {
		LoginEmail login = loginWith("", "");
		// With both fields empty, the required-field error appears on the password field.
		assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.pass)).getError().toString());
		login = loginWith("not-an-email", "demo1234");
		assertEquals(login.getString(R.string.error_invalid_email),
				((EditText) login.findViewById(R.id.email)).getError().toString());
		// Upper case, digits, hyphens and a subdomain all pass the email check.
		login = loginWith("Demo-1@Mail-2.Example.com", "demo1234");
		assertNull(((EditText) login.findViewById(R.id.email)).getError());
		login.findViewById(R.id.forgot_password).performClick();
		assertEquals(ResetPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookSignInLogsInAndRemembersTheFacebookLogin() throws Exception {
		Intent in = new Intent().putExtra("GCM_id", "");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, in).setup().get();
		login.findViewById(R.id.authButton).performClick();
		StubServerRule.await(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("facebookuser", User.INSTANCE.getNick());
		assertEquals("1", User.INSTANCE.getFBLog());
		// The raw Facebook login answer is kept in preferences; here it is checked by its fb_id
		// element.
		assertTrue(login.getSharedPreferences("MyTalrivelData", 0).getString("facebookLogin", "").contains("<fb_id>100001</fb_id>"));
	}

	@Test
	public void aFailedLoginAfterRegisteringIsShownAsAMessage() throws Exception {
		// The registration result carries the email and an already hashed password, here the MD5
		// of a wrong one, so the login that follows fails.
		Intent registered = new Intent().putExtra("email", "demo@example.com").putExtra("pass", Crypto.INSTANCE.getMD5("wrong"));
		final MensajeActivity welcome = Robolectric.buildActivity(MensajeActivity.class).setup().get();
		welcome.findViewById(R.id.btnRegistro).performClick();
		// No registration screen is built; its RESULT_OK is fed to the welcome screen directly
		// with the prepared extras.
		shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivity(), Activity.RESULT_OK, registered);
		StubServerRule.await(() -> StubServerRule.messageShown(welcome) != null);
		assertEquals("password incorrecto", StubServerRule.messageShown(welcome));
		assertFalse(welcome.isFinishing());

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("GCM_id", "")).setup().get();
		login.findViewById(R.id.btnRegistro).performClick();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, registered);
		StubServerRule.await(() -> StubServerRule.messageShown(login) != null);
		assertEquals("password incorrecto", StubServerRule.messageShown(login));
	}

	private RegisterActivity register(LoginActivity login, String email, String nick) {
		login.findViewById(R.id.btnRegistro).performClick();
		Intent form = shadowOf(login).getNextStartedActivity();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, form).setup().get();
		((EditText) reg.findViewById(R.id.email)).setText(email);
		((EditText) reg.findViewById(R.id.pass)).setText("secret12");
		((EditText) reg.findViewById(R.id.nick)).setText(nick);
		reg.findViewById(R.id.birthday).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The date picker is a dialog fragment tagged dialog that appears only after the main
		// looper idles. DatePicker months count from 0, so month 0 below is January.
		View picker = reg.getSupportFragmentManager().findFragmentByTag("dialog").getView();
		((DatePicker) picker.findViewById(R.id.selectorFecha)).updateDate(1990, 0, 2);
		picker.findViewById(R.id.continuar).performClick();
		reg.findViewById(R.id.button_ok).performClick();
		return reg;
	}

	@Test
	public void registeringLogsTheNewUserIn() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("GCM_id", "")).setup().get();
		final RegisterActivity reg = register(login, "new@example.com", "newbidder");
		// The field shows the date as day-month-year, while the server stores it as
		// year-month-day.
		assertEquals("02-01-1990", StubServerRule.text(reg, R.id.birthday));
		StubServerRule.await(() -> reg.isFinishing());
		// The login's pending request is answered with the registration screen's own result
		// intent, which logs the new user in.
		ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		StubServerRule.await(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("newbidder", User.INSTANCE.getNick());
		assertEquals("1990-01-02", stub.server.users.get(User.INSTANCE.getId()).birthday);
	}

	@Test
	public void registrationChecksTheNickAndATakenEmail() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("GCM_id", "")).setup().get();
		RegisterActivity reg = register(login, "new@example.com", "abc");
		// A three-letter nick is refused with error_nick. Clearing the password afterwards gives
		// the required-field error.
		assertEquals(reg.getString(R.string.error_nick), ((EditText) reg.findViewById(R.id.nick)).getError().toString());
		((EditText) reg.findViewById(R.id.nick)).setText("newbidder");
		((EditText) reg.findViewById(R.id.pass)).setText("");
		reg.findViewById(R.id.button_ok).performClick();
		assertEquals(reg.getString(R.string.error_field_required), ((EditText) reg.findViewById(R.id.pass)).getError().toString());

		final RegisterActivity taken = register(login, "demo@example.com", "another");
		final EditText email = (EditText) taken.findViewById(R.id.email);
		// The taken-email error arrives after a server reply. It appears on the email field and as
		// a message, and the form stays open.
		StubServerRule.await(() -> email.getError() != null);
		assertEquals(taken.getString(R.string.reg_failed_email), StubServerRule.messageShown(taken));
		assertFalse(taken.isFinishing());
	}

	@Test
	public void loggingOutFromTheSlideMenuClearsTheSessionAndShowsTheLogin() throws Exception {
		stub.storeSession();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServerRule.await(() -> "1".equals(User.INSTANCE.getId()));
		// The slide menu's bottom layout starts the log out; button1 is the confirm dialog's
		// positive button.
		main.findViewById(R.id.bottomLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// The default x tells a missing key from an empty one, so this checks that the user id is
		// stored as an empty string.
		assertEquals("", main.getSharedPreferences(MainActivity.PREFS_NAME, 0).getString("userId", "x"));
		assertEquals("", User.INSTANCE.getId());
		Intent again = shadowOf(main).getNextStartedActivity();
		// The relaunch intent, run only through create, goes to the login because no session is
		// left.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, again).create().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());

		stub.storeSession();
		final MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		StubServerRule.await(() -> "1".equals(User.INSTANCE.getId()));
		// The close_session item of the options menu leads to the same confirm dialog.
		other.onMenuItemSelected(0, new MenuItemWrapper(new RoboMenuItem(R.id.close_session)));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = other.getSharedPreferences(MainActivity.PREFS_NAME, 0);
		// Both the id and the password are emptied, so the joined string is empty.
		assertEquals("", prefs.getString("userId", "x") + prefs.getString("pass", "x"));
	}
}
