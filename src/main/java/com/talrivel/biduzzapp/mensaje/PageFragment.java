/*
 * A welcome slider page whose content is chosen by an index into three static arrays in
 * MensajeActivity. The index comes either from newInstance's argument bundle or from setIndice.
 * When an argument bundle exists, onCreateView reads the index from it, replacing any value given
 * through setIndice.
 */
package com.talrivel.biduzzapp.mensaje;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.biduzzapp.R;

/**
 * One page of the welcome slider: page i shows MensajeActivity's backgrounds[i], titulos[i] and
 * textos[i].
 */
public class PageFragment extends Fragment {

	/**
	 * Defaults to 0, the first page, when neither source sets it. It must stay below the length of
	 * all three arrays.
	 */
	private int indice = 0;

	/**
	 * Keeping the index in the arguments lets it survive when the framework recreates the
	 * fragment, which a field set through setIndice does not.
	 */
	public static PageFragment newInstance(int indice) {
		PageFragment f = new PageFragment();
		Bundle args = new Bundle();
		args.putInt("indice", indice);
		f.setArguments(args);
		return f;
	}

	public void setIndice(int indice) {
		this.indice = indice;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			indice = getArguments().getInt("indice");
		}
		View v = inflater.inflate(R.layout.fragment_page, container, false);
		((ImageView) v.findViewById(R.id.page_background)).setImageResource(MensajeActivity.backgrounds[indice]);
		((TextView) v.findViewById(R.id.page_title)).setText(MensajeActivity.titulos[indice]);
		((TextView) v.findViewById(R.id.page_text)).setText(MensajeActivity.textos[indice]);
		return v;
	}
}
