package com.talrivel.biduzzapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start example: runs the launcher in Robolectric against the stub server and prints the screens. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void start() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent toLogin = shadowOf(launcher).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		System.out.println("== " + login.getClass().getSimpleName() + ": " + texts(login.getWindow().getDecorView()));

		final LoginEmail email = Robolectric.buildActivity(LoginEmail.class, toLogin).setup().get();
		((EditText) email.findViewById(R.id.email)).setText("demo@example.com");
		((EditText) email.findViewById(R.id.pass)).setText("demo1234");
		shadowOf(email).setCurrentFocus(email.findViewById(R.id.pass));
		email.findViewById(R.id.button_ok).performClick();
		StubServerRule.await(() -> email.isFinishing());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(email).getNextStartedActivity()).setup().get();
		StubServerRule.await(() -> {
			LinearLayout list = (LinearLayout) main.findViewById(R.id.auction_list);
			return list != null && list.getChildCount() > 0;
		});
		System.out.println("== " + main.getClass().getSimpleName() + ": " + texts(main.findViewById(R.id.auction_list)));
	}

	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().trim();
			return t.isEmpty() ? "" : t + " | ";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
