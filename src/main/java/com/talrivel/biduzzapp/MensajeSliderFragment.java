/*
 * Shows an HTML page in a WebView. onCreateView inflates the layout and, when contenido is
 * non-null, fetches the page on a new thread through Navegador.getHTMLContent, then posts loadData
 * back to the WebView's thread. setContenido must be called before the view is created for its
 * value to take effect.
 */
package com.talrivel.biduzzapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MensajeSliderFragment extends Fragment {
	private String contenido = "";
	public MensajeSliderFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_mensaje_inicio, container, false);
		final WebView wb = (WebView) rootView.findViewById(R.id.fragment_contenidos);
		if (contenido != null) {
			// The page is fetched on a worker thread and shown on the UI thread.
			final Context c = getActivity();
			new Thread(new Runnable() {
				public void run() {
					// Appending "" turns a null result into the text "null" instead of passing
					// null to loadData.
					final String html = Navegador.INSTANCE.getHTMLContent(c,"",contenido)+"";
					wb.post(new Runnable() {
						public void run() {
							wb.loadData(html, "text/html", "utf-8");
						}
					});
				}
			}).start();
		}
		return rootView;
	}

	public String getContenido() {
		return contenido;
	}

	public void setContenido(String contenido) {
		this.contenido = contenido;
	}
}
