package com.talrivel.biduzzapp;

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
		WebView wb = (WebView) rootView.findViewById(R.id.fragment_contenidos);
		if (contenido != null) {

			wb.loadData(Navegador.INSTANCE.getHTMLContent(getActivity(),"",contenido)+"", "text/html", "utf-8");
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
