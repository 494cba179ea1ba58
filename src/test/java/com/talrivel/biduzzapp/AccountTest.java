package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void accountShowsTotalsAndPassesTheGoToAuctionsLinkBack() {
		stub.signIn();
		MiCuentaActivity account = Robolectric.buildActivity(MiCuentaActivity.class).setup().get();
		assertEquals("1", ((TextView) account.findViewById(R.id.md_total_adjudicadas)).getText().toString());
		assertEquals("25€", ((TextView) account.findViewById(R.id.md_total_acumulados)).getText().toString());

		account.findViewById(R.id.md_reservas).performClick();
		Intent list = shadowOf(account).getNextStartedActivity();
		shadowOf(account).receiveResult(list, 89, null);
		assertTrue(account.isFinishing());
		assertEquals(89, shadowOf(account).getResultCode());
	}

	@Test
	public void personalDataIsCheckedPickedAndSaved() throws Exception {
		stub.signIn();
		final Md_personal_data form = Robolectric.buildActivity(Md_personal_data.class).setup().get();
		EditText nick = (EditText) form.findViewById(R.id.mi_cuenta_nick);
		TextView birthday = (TextView) form.findViewById(R.id.mi_cuenta_birthday);
		assertEquals("demouser", nick.getText().toString());
		assertEquals("12-04-1985", birthday.getText().toString());

		nick.setText("abc");
		((EditText) form.findViewById(R.id.mi_cuenta_new_password)).setText("newpass1");
		form.findViewById(R.id.button_ok).performClick();
		assertEquals(form.getString(R.string.error_nick), nick.getError().toString());
		assertEquals(form.getString(R.string.request_old_password),
				((EditText) form.findViewById(R.id.mi_cuenta_password)).getError().toString());

		birthday.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View picker = form.getSupportFragmentManager().findFragmentByTag("datePicker").getView();
		((DatePicker) picker.findViewById(R.id.selectorFecha)).updateDate(1990, 0, 2);
		picker.findViewById(R.id.continuar).performClick();
		assertEquals("02-01-1990", birthday.getText().toString());

		nick.setText("demouser2");
		((EditText) form.findViewById(R.id.mi_cuenta_new_password)).setText("");
		form.findViewById(R.id.button_ok).performClick();
		StubServerRule.await(() -> "demouser2".equals(User.INSTANCE.getNick()));
		assertEquals(form.getString(R.string.update_user_data_ok), StubServerRule.messageShown(form));
		assertEquals("1990-01-02", stub.server.users.get("1").birthday);
	}
}
