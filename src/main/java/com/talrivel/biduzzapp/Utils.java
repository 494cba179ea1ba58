package com.talrivel.biduzzapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.talrivel.biduzzapp.tools.DialogFragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared state and helpers: the application context, the activity on screen, the graphic
 * settings the server sends, and small view helpers.
 */
public class Utils {

	public static Context context;
	private static Activity currentActivity;
	private static final HashMap<String, String> cfg = new HashMap<String, String>();

	/** Keeps the given activity, and from then on whichever activity comes to the front. */
	public static void setActivity(Activity activity) {
		currentActivity = activity;
		if (context != activity.getApplicationContext()) {
			activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
				public void onActivityResumed(Activity resumed) { currentActivity = resumed; }
				public void onActivityCreated(Activity a, Bundle state) { }
				public void onActivityStarted(Activity a) { }
				public void onActivityPaused(Activity a) { }
				public void onActivityStopped(Activity a) { }
				public void onActivitySaveInstanceState(Activity a, Bundle state) { }
				public void onActivityDestroyed(Activity a) { }
			});
		}
		context = activity.getApplicationContext();
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Sends the screen's density and size with grafic_conf and waits for the answer, which
	 * ParseResponse hands to loadCfg.
	 */
	public static void configuracionGrafica() {
		DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();
		String xml = new TalrivelXml().GenerateRequestGRAPHICCONFIG(metrics.densityDpi,
				metrics.widthPixels, metrics.heightPixels);
		xml = Navegador.INSTANCE.Comunica(context, xml);
		new TalrivelXml().ParseResponse(currentActivity, xml);
	}

	/**
	 * Sends the request on a worker thread and hands the answer to ParseResponse with the
	 * activity on the UI thread, as the parse fills the activity's views.
	 */
	public static void comunicaEnSegundoPlano(final Activity activity, final String xml) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String respuesta = Navegador.INSTANCE.Comunica(activity.getApplicationContext(), xml);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new TalrivelXml().ParseResponse(activity, respuesta);
					}
				});
			}
		}).start();
	}

	public static void loadCfg(HashMap<String, String> tabla) {
		synchronized (cfg) {
			cfg.putAll(tabla);
		}
	}

	/** A setting that is missing or not a whole number reads as 0. */
	public static int getCfg(String key) {
		synchronized (cfg) {
			try {
				return Integer.parseInt(cfg.get(key));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	public static int getDensidad() {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/** True for the action bar's home item. */
	public static boolean have2ShowMenu(int itemId) {
		return itemId == android.R.id.home;
	}

	public static void hideKeyboard() {
		View focus = currentActivity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void showMessage(String message) {
		showMessage(message, currentActivity);
	}

	/**
	 * Shows the message in a dialog over the given activity, on the UI thread, as callers often
	 * run on worker threads. An empty message shows nothing.
	 */
	public static void showMessage(final String message, final Activity activity) {
		if (message == null || message.isEmpty() || activity == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity instanceof SherlockFragmentActivity) {
					DialogFragmentManager.showMessage(message)
							.show(((SherlockFragmentActivity) activity).getSupportFragmentManager(), "dialog");
				} else {
					new AlertDialog.Builder(activity).setMessage(message)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		});
	}

	public static void disableButton(final Button button, final int colorResource) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setOnClickListener(null);
				button.setEnabled(false);
				button.setBackgroundColor(button.getResources().getColor(colorResource));
			}
		});
	}

	public static void enableButton(final Button button, final View.OnClickListener listener,
			final int colorResource) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.setEnabled(true);
				button.setOnClickListener(listener);
				button.setBackgroundColor(button.getResources().getColor(colorResource));
			}
		});
	}

	/** A toggle that shows no text in either state. */
	public static void disableToggleText(ToggleButton toggle) {
		toggle.setText("");
		toggle.setTextOn("");
		toggle.setTextOff("");
	}

	public static void registraAnalytics(EasyTracker tracker, String category, String action,
			String label, Long value) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("category", category);
		hit.put("action", action);
		hit.put("label", label);
		hit.put("value", value == null ? null : String.valueOf(value));
		tracker.send(hit);
	}

	private static void runOnUiThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
