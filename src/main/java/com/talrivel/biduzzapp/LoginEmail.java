package com.talrivel.biduzzapp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class LoginEmail extends FragmentActivity {

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;

	// Values for email and password at the time of the login attempt.
	private UserLoginTask mAuthTask = null;
	public String mEmail = "";
	public String mPassword = "";
	public String GCM_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_email);

		findViewById(R.id.button_ok).setOnClickListener(btnLoginOk);
		findViewById(R.id.back_arrow).setOnClickListener(btnLoginKO);
		findViewById(R.id.forgot_password).setOnClickListener(btnForgotPassword);

	}

	private View.OnClickListener btnLoginOk = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			login_standar();
		}
	};
	private View.OnClickListener btnLoginKO = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener btnForgotPassword = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginEmail.this, ResetPasswordActivity.class);
			startActivity(intent);
		}
	};

	private void login_standar() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

		if (mEmailView == null) {
			mEmailView = (EditText) findViewById(R.id.email);
		}
		if (mPasswordView == null) {
			mPasswordView = (EditText) findViewById(R.id.pass);
		}
		String email = mEmailView.getText().toString();
		String pass = mPasswordView.getText().toString().trim();
		String passmd5 = pass.isEmpty() ? "" : Crypto.INSTANCE.getMD5(pass).trim();

		attemptLogin(email, passmd5, GCM_id);
	}

	/**
	 * Attempts to sign in the account specified by the login form. If there are form errors (invalid email, missing fields, etc.), the 
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin(String email, String passmd5, String GCM_id) {
		if (mAuthTask == null && Navegador.INSTANCE.checkInternet(LoginEmail.this)) {

			// Reset errors.
			mEmailView.setError(null);
			mPasswordView.setError(null);

			// Store values at the time of the login attempt.
			mEmail = email;
			mPassword = passmd5;

			boolean cancel = false;
			View focusView = null;

			// Check for a valid password, if the user entered one.
			if (TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;
				cancel = true;
			}

			// Check for a valid email address.
			if (TextUtils.isEmpty(mEmail)) {
				mEmailView.setError(getString(R.string.error_field_required));
				focusView = mEmailView;
				cancel = true;
			} else if (!mEmail.matches("[a-zA-Z0-9._-]++@[a-zA-Z0-9-]++(\\.[a-zA-Z0-9-]++)++")) {
				mEmailView.setError(getString(R.string.error_invalid_email));
				focusView = mEmailView;
				cancel = true;
			}

			if (cancel) {
				// There was an error; don't attempt login and focus the first
				// form field with an error.
				focusView.requestFocus();
			} else {
				mAuthTask = new UserLoginTask();
				mAuthTask.execute((Void) null);
			}
		}
	}

	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		// True when the server's answer could not be had or read, not when it refused the login.
		private boolean fallo = false;

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean response = false;
			try {
				String xml = new TalrivelXml().GenerateRequestLOGIN(mEmail, mPassword, GCM_id);
				String xml_login = Navegador.INSTANCE.Comunica(LoginEmail.this, xml);
				fallo = xml_login.isEmpty();
				new TalrivelXml().ParseResponse(LoginEmail.this, xml_login);
				if (User.INSTANCE.getId().isEmpty()) {
					response = false;
				} else {
					response = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				fallo = true;
				response = false;
			}
			return response;

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			if (success) {
				SharedPreferences settings = getSharedPreferences("MyTalrivelData", 0);
				SharedPreferences.Editor editor = settings.edit();

				editor.putString("userId", User.INSTANCE.getId());
				editor.putString("email", mEmail);
				editor.putString("pass", mPassword);
				editor.putString("GCM_id", GCM_id);

				editor.commit();

				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("id_notificacion", getIntent().getExtras().getString("id_notificacion"));
				intent.putExtra("id_auction", getIntent().getExtras().getString("id_auction"));
				intent.putExtra("winners", getIntent().getExtras().getString("winners"));
				startActivity(intent);
				finish();
			} else if (fallo) {
				Utils.showMessage(getString(R.string.error_login), LoginEmail.this);
			} else {
				mPasswordView.setError("password incorrecto");
				mPasswordView.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}
}
