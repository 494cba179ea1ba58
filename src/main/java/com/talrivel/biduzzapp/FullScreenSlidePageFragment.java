/*
 * One page of an image slider. The caller sets src_imagen before the view is created, and
 * onCreateView then loads that URL into the page's image with a default placeholder and a one-week
 * cache. Tapping the image finishes the host activity. The index, total-count and array setters
 * only store values that the code here does not read.
 */
package com.talrivel.biduzzapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

public class FullScreenSlidePageFragment extends Fragment {

	private int indice = 0;
	private int total_imagenes = 0;
	private String[] imagenes;
	/**
	 * While this stays "", onCreateView loads nothing and leaves the layout's own image.
	 */
	private String src_imagen = "";

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout resource that'll be returned
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);

		if(!src_imagen.equals("")) {
			ImageView img = (ImageView) rootView.findViewById(R.id.icono_activo);
			UrlImageViewHelper.setUrlDrawable(img, src_imagen, R.drawable.default_pic, UrlImageViewHelper.CACHE_DURATION_ONE_WEEK, null);
			// CENTER_CROP fills the page and crops any overflow instead of letterboxing.
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().finish();
					
				}
			});
		}
		
		return rootView;
	}

	protected int getIndice() {
		return indice;
	}
	public void setIndice(int indice) {
		this.indice = indice;
	}
	public String getSrc_imagen() {
		return src_imagen;
	}
	public void setSrc_imagen(String src_imagen) {
		this.src_imagen = src_imagen;
	}
	public int getTotal_imagenes() {
		return total_imagenes;
	}
	public void setTotal_imagenes(int total_imagenes) {
		this.total_imagenes = total_imagenes;
	}
	/**
	 * Copies the list into a fresh array sized to it, so later changes to the list do not affect
	 * the array.
	 */
	public void setImagesArray(List<String> lista_imagenes) {
		imagenes = new String[lista_imagenes.size()];
		lista_imagenes.toArray(imagenes);
	}
}
