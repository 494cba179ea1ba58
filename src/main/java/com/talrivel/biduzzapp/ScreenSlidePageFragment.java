/*
 * Shows one image of a swipeable set. The host fills in the index, the image URL and the URL list
 * through setters before the view is built. onCreateView then loads the URL into the image and, on
 * a tap, opens BidImageActivity with the full list and this page's index. These values live only
 * in fields, not in the arguments, so a fragment the system re-creates starts with the defaults.
 */
package com.talrivel.biduzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

public class ScreenSlidePageFragment extends Fragment {
    private int indice = 0;
    private String[] imagenes;
    private int total_imagenes = 0;
    private String src_imagen = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
    	// First get the root view
    	ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_screen_slide_page, container, false);
        
        //  actualizamos la imagen por defecto
        if (!src_imagen.equals("")){
        	// With an empty src_imagen, the layout's own image stays and no click action is set.
        	ImageView img = (ImageView) rootView.findViewById(R.id.icono_activo);
        	// default_pic shows until the download is done; 604800000 ms is a seven-day cache
        	// time.
        	UrlImageViewHelper.setUrlDrawable(img, src_imagen, R.drawable.default_pic, 604800000L, null);
        	img.setScaleType(ScaleType.CENTER_CROP);
        	img.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				Intent imgv = new Intent(getActivity(), BidImageActivity.class);//llamada al intent de ir a la siguiente actividad
					imgv.putExtra("image_src",  src_imagen);
					imgv.putExtra("imagenes", imagenes);
					imgv.putExtra("current_image", indice);
					startActivityForResult(imgv, 0);
    				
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
	
	public void setImagesArray(List<String> images){
		// The array is sized to the list, so toArray fills this exact array.
		this.imagenes = new String[images.size()];
		images.toArray(this.imagenes);
	}
}
