package com.talrivel.biduzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
}
