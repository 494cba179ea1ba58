/*
 * Receives Google Play services client connection callbacks and only prints a line to standard
 * output on connect, connection failure and disconnect, keeping no state between calls.
 */
package com.talrivel.biduzzapp.util;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class wallet implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener{

	@Override
	public void onConnected(Bundle connectionHint) {
		System.out.println("conectado!");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		System.out.println("conectado- FALLO!");
		
	}

	@Override
	public void onDisconnected() {
		System.out.println("conectado-DES!");
		
	}

}
