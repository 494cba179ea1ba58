/*
 * Stand-in for Google Maps' map: it writes each marker and the camera target into its view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	private final TextView view;

	GoogleMap(TextView view) {
		this.view = view;
	}

	public void addMarker(MarkerOptions options) {
		LatLng p = options.getPosition();
		view.append(options.getTitle() + " (" + p.latitude + ", " + p.longitude + ")\n");
	}

	public void animateCamera(CameraUpdate update) {
		view.setTag(update);
	}
}
