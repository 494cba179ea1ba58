/*
 * Runs the entry screen, where a user can log in with email, through Facebook or by registering
 * first. onCreate places an FBFragment over the content area. iniciaComponentes takes the view it
 * is given and wires the email button to LoginEmail, the register link to RegisterActivity for a
 * result, and a six-page slider with page dots. A login runs in UserLoginTask, started when
 * registration returns OK or through attemptFBLogin. mAuthTask stays non-null while a task runs,
 * so a second attempt is ignored. On success the credentials go to shared preferences and
 * MainActivity opens with the notification extras passed on.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivel.biduzzapp.mensaje.MensajeActivity;
import com.google.analytics.tracking.android.EasyTracker;

public class LoginActivity extends FragmentActivity {

	/**
	 * Taken from the fragment manager after recreation so the restored instance is reused.
	 */
	private FBFragment fbFragment;
	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;

	// Values for email and password at the time of the login attempt.
	private UserLoginTask mAuthTask = null;
	/**
	 * These are set on the UI thread before the task starts and read by doInBackground on the
	 * worker thread.
	 */
	public String mEmail = "";
	public String mPassword = "";
	public String facebook_logged = "";
	/**
	 * Sent with each login request and saved with the credentials on success.
	 */
	public String GCM_id = "";
	/**
	 * Request code that matches the registration result in onActivityResult.
	 */
	private static final int REGISTRATION_ACTIVITY = 80;
	/**
	 * Parallel arrays of six entries; the length of backgrounds sets how many page dots are drawn.
	 */
	public static final Integer[] backgrounds = {R.drawable.mi_bg_help_01, R.drawable.mi_bg_help_02, R.drawable.mi_bg_help_03, R.drawable.mi_bg_help_04,
			R.drawable.mi_bg_help_05, R.drawable.mi_bg_help_06};

	public static final Integer[] titulos = {R.string.msg_title_inicio_0, R.string.msg_title_inicio_1, R.string.msg_title_inicio_2,
			R.string.msg_title_inicio_3, R.string.msg_title_inicio_4, R.string.msg_title_inicio_5};

	public static final Integer[] textos = {R.string.msg_inicio_0, R.string.msg_inicio_1, R.string.msg_inicio_2, R.string.msg_inicio_3,
			R.string.msg_inicio_4, R.string.msg_inicio_5};

	String xml_categories = "";
	private EditText email;
	private EditText pass;
	private String FBData;
	private ViewPager mPager;
	private MensajeActivity.MensajePagerAdapter mPagerAdapter;
	/**
	 * Page count passed to the slider adapter; it equals the length of the arrays above.
	 */
	private int NUM_PAGES = 6;
	public int current_image = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setActivity(this);

		// Only a fresh start adds the fragment; after recreation the manager has already restored
		// it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			fbFragment = new FBFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fbFragment).commit();
		} else {
			fbFragment = (FBFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	private View.OnClickListener registerActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(intent, REGISTRATION_ACTIVITY);
		}
	};

	protected void iniciaComponentes(final View v) {
		Button lb = (Button) v.findViewById(R.id.btnEntrar);
		if (lb != null) {
			lb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LoginActivity.this, LoginEmail.class);
					// The notification extras are passed on to the next screen; getString gives
					// null for any that are absent.
					intent.putExtra("id_notificacion", getIntent().getExtras().getString("id_notificacion"));
					intent.putExtra("id_auction", getIntent().getExtras().getString("id_auction"));
					intent.putExtra("winners", getIntent().getExtras().getString("winners"));
					startActivity(intent);

				}
			});
		}

		TextView createAccount = (TextView) v.findViewById(R.id.btnRegistro);
		if (createAccount != null) {
			createAccount.setOnClickListener(registerActionListener);

		}

		// ponemos las imagenes del slider
		mPagerAdapter = new MensajeActivity.MensajePagerAdapter(getSupportFragmentManager(), NUM_PAGES);
		// The pager is looked up in the given view, so this method depends on that view already
		// holding the slider layout.
		mPager = (ViewPager) v.findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				showImagePositionItems(index, v);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Draws the dots for the first page, since no page-change event fires on setup.
		showImagePositionItems(0, v);

	}

	/**
	 * Rebuilds every dot on each call; for position 2, the third of six dots uses the selected
	 * icon and the rest the unselected one.
	 */
	public void showImagePositionItems(int position, View view) {

		LinearLayout frm = (LinearLayout) view.findViewById(R.id.items_page_indicator);
		frm.removeAllViews();
		for (int in = 0; in < backgrounds.length; in++) {
			ImageView indicador = new ImageView(getApplicationContext());
			if (in == position) {
				indicador.setImageResource(R.drawable.selected_icon);
			} else {
				indicador.setImageResource(R.drawable.unselected_icon);
			}
			frm.addView(indicador);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The email and password come back from registration as they are and are used unchanged;
		// only attemptFBLogin hashes its password argument here.
		case REGISTRATION_ACTIVITY:
			if (resultCode == RESULT_OK) {
				mEmail = data.getStringExtra("email");
				mPassword = data.getStringExtra("pass");
				mAuthTask = new UserLoginTask();
				mAuthTask.execute((Void) null);
			}
			break;
		}
	}

	/**
	 * Starts a login with the data obtained from Facebook, unless a login is already running or there is no connection.
	 */
	public void attemptFBLogin(String email, String passmd5, String datosFB) {
		// Does nothing while a task is running or when there is no connection, with no message
		// shown.
		if (mAuthTask == null && Navegador.INSTANCE.checkInternet(LoginActivity.this)) {

			// Store values at the time of the login attempt.
			mEmail = email;
			// The argument is hashed again here, so the stored and sent password is the MD5 of
			// what the caller passes.
			mPassword = Crypto.INSTANCE.getMD5(passmd5);
			FBData = datosFB;

			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}

	}

	/**
	 * Represents an asynchronous login task used to authenticate the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		// True when the server's answer could not be had or read, not when it refused the login.
		private boolean fallo = false;

		/**
		 * A non-empty FBData picks the Facebook request; otherwise a plain login is built. Success
		 * is read from the User singleton's id after parsing, so an empty id means the login was
		 * refused.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean response = false;
			try {
				String xml = "";
				if (FBData != null && !FBData.isEmpty()) {
					xml = new TalrivelXml().GenerateRequestFACEBOOKLOGIN(mEmail, mPassword, GCM_id, FBData);
				} else {
					xml = new TalrivelXml().GenerateRequestLOGIN(mEmail, mPassword, GCM_id);
				}

				String xml_login = Navegador.INSTANCE.Comunica(LoginActivity.this, xml);
				// An empty reply marks a failure to reach the server, which is not the same as a
				// refused login.
				fallo = xml_login.isEmpty();
				new TalrivelXml().ParseResponse(LoginActivity.this, xml_login);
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
			// Clearing the guard lets a new attempt start, whatever the outcome.
			mAuthTask = null;

			if (success) {
				// Mode 0 is private mode; the id, email, password hash and registration id are
				// saved for later sessions.
				SharedPreferences settings = getSharedPreferences("MyTalrivelData", 0);
				SharedPreferences.Editor editor = settings.edit();

				editor.putString("userId", User.INSTANCE.getId());
				editor.putString("email", mEmail);
				editor.putString("pass", mPassword);
				editor.putString("GCM_id", GCM_id);

				// The Facebook flag and data are saved only for Facebook logins.
				if (FBData != null && !FBData.isEmpty()) {
					User.INSTANCE.setFBLog("1");
					editor.putString("facebookLogin", FBData);
				}
				// commit writes synchronously before the next screen opens.
				editor.commit();
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.putExtra("id_notificacion", getIntent().getExtras().getString("id_notificacion"));
				intent.putExtra("id_auction", getIntent().getExtras().getString("id_auction"));
				intent.putExtra("winners", getIntent().getExtras().getString("winners"));
				startActivity(intent);
				finish();
			} else {
				// A server or parse failure shows the generic login error; otherwise the login was
				// refused and a wrong-password text is shown.
				Utils.showMessage(fallo ? getString(R.string.error_login) : "password incorrecto", LoginActivity.this);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task also clears the guard, so login stays possible.
			mAuthTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and stops in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

}
