/*
 * Sends XML requests to a server by HTTP POST and returns the response body as one string, and
 * offers a connectivity check that also hides the main screen's loading indicator when offline.
 * The single enum instance holds no state beyond the static server URL, which comes from the
 * biduzz.server system property when it is set. Comunica posts to that URL or to a given one and
 * returns an empty string on failure. getHTMLContent checks connectivity first and posts only to
 * the URL it is given.
 */
package com.talrivel.biduzzapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public enum Navegador {
	INSTANCE;
	
	static String URL_COMUNICACION = System.getProperty("biduzz.server", "http://www.auction-service.example/xml-serv/serv.php");
	
	public boolean checkInternet(Context c) {
		boolean salida = false;
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network counts as offline; a network that is still connecting counts as
		// online.
		if (activeNetwork != null) {
			salida = activeNetwork.isConnectedOrConnecting();
		}
		if (salida == false) {
			// The current activity is cast and told to hide loading only when its class name
			// contains MainActivity, so other screens are left alone.
			if ((Utils.getCurrentActivity() != null) &&
				(Utils.getCurrentActivity().getClass().getName().indexOf("MainActivity") != -1)) {
				((MainActivity)Utils.getCurrentActivity()).hideLoading();
			}
		}

		return salida;
	}
	
	public String Comunica(Context c, String elxml, String custom_url) {
		StringBuilder salida = new StringBuilder();
		StringBuilder postdata = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			// The body is form-encoded with a single field, xml_request, holding the URL-encoded
			// XML; for example, <a/> is sent as xml_request=%3Ca%2F%3E.
			postdata.append("xml_request=" + URLEncoder.encode(elxml, "UTF-8"));
			URL url;
			if ((custom_url == null) || (custom_url.isEmpty()))
				url = new URL(URL_COMUNICACION);
			else
				url = new URL(custom_url);
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10*1000);
			
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	        wr.write(postdata.toString());
	        wr.flush();
	         
	        InputStream myInputStream = conn.getInputStream();

	        wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
	                myInputStream),4096);
			
	        String line;
	        salida = new StringBuilder();
	        // readLine drops line breaks, so a multi-line reply comes back joined into one line.
	        while ((line = rd.readLine()) != null) {
	          System.out.println("Receiving: " + line);
	          salida.append(line);
	        }
	        rd.close();
	    }
	    catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }
	    catch (Exception e) {
	      // Any failure, including hitting the 10 second connect timeout, resets the result so the
	      // caller receives an empty string.
	      e.printStackTrace();
	      salida = new StringBuilder();
	    }
		if (conn != null) conn.disconnect();
		return salida.toString();
	}
	
	public String Comunica(Context c, String elxml) {
		return Comunica(c, elxml, null);
	}

	
	public String getHTMLContent(Context c, String elxml, String _url) {
		String html = "";
		if (checkInternet(c) == false) {
			return html;
		}
		
		StringBuilder postdata = new StringBuilder();

		try {
			postdata.append("xml_request=" + URLEncoder.encode(elxml, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
			
		// A URL that cannot be parsed, including null, throws here and is caught below, which
		// leaves html empty.
		try {
			URL url = new URL(_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10*1000);
			
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	        wr.write(postdata.toString());
	        wr.flush();
	         
	        InputStream myInputStream = conn.getInputStream();

	        wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(
	                myInputStream),4096);
			
	        String line;
	        StringBuilder salida = new StringBuilder();
	        while ((line = rd.readLine()) != null) {
	          salida.append(line);
	          System.out.println( "json:" + line );
	        }
	        rd.close();
	        html = salida.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return html;
	}

	

}
