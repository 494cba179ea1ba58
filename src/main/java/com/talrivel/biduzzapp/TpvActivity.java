/*
 * Runs a card payment inside a WebView: onCreate reads the order and merchant fields from the
 * launching Intent, postData posts them as a URL-encoded form to url_destino, and closeWebView
 * ends the flow by opening either TpvOK or TpvKO. After each page loads, inyecta runs JavaScript
 * that turns page actions and page state into navigations to URLs containing talrivelApp. The
 * WebViewClient built in postData intercepts those URLs and calls the matching public method by
 * reflection. checkPago and closeWebView share the success_op flag, so the authentication result
 * must arrive before the page closes for the activity to report RESULT_OK.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class TpvActivity extends Activity {
					
	/**
	 * Merchant fields passed in by the caller; loadDataTpv copies the recognised keys into the
	 * fields below.
	 */
	private HashMap<String, String> datos_tpv;
	
	/**
	 * Form target of postData; the POST is sent here and the pages that follow stay inside the
	 * WebView.
	 */
	String url_destino = "https://sis-t.redsys.es:25443/sis/realizarPago";
	///////////////// INICIALIZAMOS VARIABLES ///////////////////////
	String merchantAmount = "5465";
	/**
	 * These defaults are posted as they stand for any key the datosTpv map does not provide.
	 */
	String merchantOrder = "666700000001";
	String merchantCode  = "YOUR_MERCHANT_CODE";
	String merchantCurrency = "978";
	/**
	 * Stays empty unless the map supplies Ds_Merchant_MerchantSignature; this class only passes
	 * the value through and computes no signature.
	 */
	String merchantSignature = "";
	String merchantTerminal = "001";
	/**
	 * Copied from the default merchantAmount when the instance is built; a later change to
	 * merchantAmount does not update it.
	 */
	String merchantSumTotal = merchantAmount;
	String merchantTransactionType = "0";
	String merchantURL = "http://www.auctions.example/class/TPV/ipn.php?type=1";
	String merchantProductDescription = "AuctionShop";
	String merchantName = "AuctionShop";
	String merchantConsumerLanguage = "001";
	
	// Indica si la operación financiera fue exitosa
	boolean success_op = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The offline branch returns before setContentView, so no layout or payment form is built
		// without a connection.
		if( !Navegador.INSTANCE.checkInternet( getApplicationContext() ) ){
			// Sin conexión: mostramos la pantalla de error y cerramos la actividad
			Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
			intent.putExtra("datos_title", getResources().getString(R.string.error_short));
			intent.putExtra("icono", false);
			intent.putExtra("short_msg", getResources().getString(R.string.error_short));    	
			intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
			startActivity(intent);
			finish(); // Cerramos la actividad
			return;
		}

		setContentView(R.layout.activity_tpv);

		// Without extras postData is never called, so the WebView is never loaded.
		if( getIntent().getExtras() != null ){
			
			// Extraemos los parametros de entrada
			String codigo_orden = getIntent().getExtras().getString("codigo_orden");
			String cantidad = getIntent().getExtras().getString("cantidad");
			String titulo = getIntent().getExtras().getString("titulo_subasta");

			// Precondition: the extras must include datosTpv, because loadDataTpv iterates the map
			// without a null check.
			datos_tpv = (HashMap<String, String> ) getIntent().getExtras().getSerializable("datosTpv");

			this.loadDataTpv(datos_tpv);

			// Runs after loadDataTpv, so a non-empty auction title replaces any
			// Ds_Merchant_ProductDescription that came from the map.
			if( titulo != null && !titulo.isEmpty() ){
				this.merchantProductDescription = titulo + " " + getResources().getString( R.string.auction_award );
			}						

			((TextView)findViewById(R.id.orden)).setText(codigo_orden);
			((TextView)findViewById(R.id.cantidad)).setText(cantidad);		
			
			System.out.println("AMOUNT ON TPV ACTIVITY:" + cantidad );

			// The merchant fields are settled at this point; postData reads each of them once when
			// it builds the form.
			postData(); // Realizamos el post, para pasar por el TPV
			
		}
					
	}
	
	/**
	 * Copies each recognised Ds_Merchant_* key onto its field; unknown keys are ignored and absent
	 * keys leave the default in place. String.valueOf turns a null map value into the text "null"
	 * rather than null.
	 */
	private void loadDataTpv( HashMap<String, String> datos_tpv ){
		
		Iterator<String> k_datos_titular = datos_tpv.keySet().iterator();
		while( k_datos_titular.hasNext() ){
			String key  =  k_datos_titular.next() ;
			String value = datos_tpv.get( key );
						
			if( "Ds_Merchant_Amount".equals(key) ){
				this.merchantAmount = String.valueOf( value );
			}else if( "Ds_Merchant_Order".equals(key) ){
				this.merchantOrder = String.valueOf( value );
			}else if( "Ds_Merchant_MerchantCode".equals(key) ){
				this.merchantCode = String.valueOf( value );
			}else if( "Ds_Merchant_Currency".equals(key) ){
				this.merchantCurrency = String.valueOf( value );
			}else if( "Ds_Merchant_MerchantSignature".equals(key) ){
				this.merchantSignature = String.valueOf( value );
			}else if( "Ds_Merchant_Terminal".equals(key) ){
				this.merchantTerminal = String.valueOf( value );
			}else if( "Ds_Merchant_SumTotal".equals(key) ){
				this.merchantSumTotal = String.valueOf( value );
			}else if( "Ds_Merchant_TransactionType".equals(key) ){
				this.merchantTransactionType = String.valueOf( value );
			}else if( "Ds_Merchant_MerchantURL".equals(key) ){
				this.merchantURL = String.valueOf( value );
			}else if( "Ds_Merchant_MerchantName".equals(key) ){
				this.merchantName = String.valueOf( value );
			}else if( "Ds_Merchant_ProductDescription".equals(key) ){
				this.merchantProductDescription = String.valueOf( value );
			}else if( "Ds_Merchant_ConsumerLanguage".equals(key) ){
				this.merchantConsumerLanguage = String.valueOf( value );
			}
		}

	}
	
	/**
	 * Reached from page JavaScript through the talrivelApp bridge, so the text shown is the raw
	 * parameter with its trailing colon, e.g. not_available: for imprimir.
	 */
	public void showToast( String toast ) {
	    Toast.makeText( getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Whitelist for the reflective bridge: only these four names may be invoked from a talrivelApp
	 * URL, and any other name is consumed without a call.
	 */
	private static boolean isAppFunction( String function ){
		return "closeWebView".equals( function ) || "showToast".equals( function )
				|| "getSourceHTML".equals( function ) || "checkPago".equals( function );
	}
	
	/**
	 * Called from onPageFinished, so it reruns on every page the WebView finishes; each
	 * javascript: URL passed to loadUrl runs in the current page.
	 */
	public void inyecta( WebView view ){
		
		// Automatizamos los enlaces del TPV para que se realicen desde nuestra aplicación
		String codigoInyectado = "javascript:window.close = function(){";
		// Replacing window.close sends the page's own close action to closeWebView, which ends the
		// activity.
		codigoInyectado += "window.location='http://talrivelApp:closeWebView:1';";
		codigoInyectado += "};";
		view.loadUrl(codigoInyectado);
		
		// imprimir becomes a toast request carrying the parameter not_available.
		codigoInyectado = "javascript:imprimir = function(){";
		codigoInyectado += "window.location='http://talrivelApp:showToast:not_available';";
		codigoInyectado += "};";
		view.loadUrl(codigoInyectado);
		
		// cerrarVentana now steps back in the WebView history instead of closing anything.
		codigoInyectado = "javascript:cerrarVentana = function(){";
		codigoInyectado += "window.history.back();";
		codigoInyectado += "};";
		view.loadUrl(codigoInyectado);
		
		// Capturamos el código HTML
		codigoInyectado = "javascript:window.location='http://talrivelApp:getSourceHTML:'+document.documentElement.outerHTML;";
		// Sends the whole document HTML as the parameter; getSourceHTML receives it as its
		// argument.
		view.loadUrl(codigoInyectado);
		
		// Capturamos el estado del pago
		codigoInyectado = "javascript:window.location='http://talrivelApp:checkPago:'+document.respuesta.Sis_Resultado_Autenticacion.value+':'+document.respuesta.Sis_Signature.value;";    	
		// Only a page with a form named respuesta holding these two fields produces this call;
		// elsewhere the property access throws in JavaScript and no navigation happens. On a
		// result page the URL ends in checkPago:<result>:<signature>.
		view.loadUrl(codigoInyectado);
		
	}
	
	/**
	 * Configures the WebView, hides the pre-form, shows the WebView and posts the merchant fields;
	 * it must run after loadDataTpv because it reads the fields only here.
	 */
	public void postData() {
		try {
		    
			EditText text = (EditText) findViewById(R.id.orden);
		    
		    WebView wv = (WebView) findViewById(R.id.webView);	    		    		   
		    
		    WebChromeClient wcc = new WebChromeClient() {
		    };
		    
		    // This client drives the bridge: onPageFinished injects the scripts and
		    // shouldOverrideUrlLoading decodes the talrivelApp URLs they produce.
		    WebViewClient wvc = new WebViewClient() {
		    	
		    	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		    	};
		    	
		    	public void onPageFinished( WebView view, String url ){			    		
		    		inyecta( view );
		    	}		    	

		    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) { 
		    		return null; 
		    	}
		    	
		    	public void onLoadResource(WebView view, String url){
		    	}
		    	
				// Returning true stops the WebView from loading the URL. Every URL containing
				// talrivelApp is consumed this way, even when no method runs, while every other
				// URL loads normally.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        boolean valor = false;
			        String nsp = "talrivelApp";
			        
			        // Capturamos cualquier llamada a nuestra aplicación
			        if( url.contains(nsp) ){
			        	StringTokenizer st = new StringTokenizer( url,":" );
			        	// Saltamos las dos primeras posiciones
			        	st.nextToken();
			        	st.nextToken();
			        	// Nos quedamos con el tercer parametro, que es el método java a ejecutar
			        	String function = st.nextToken();
			        	// Capturamos el parametro que se le ha pasado, si hubiera varios :, hay que volver a concatenarlos con los ":"
			        	String parameter = "";
			        	// Each remaining token is appended with a colon, so the example gives
			        	// AUTENTICADA:abc: with a trailing colon; StringTokenizer drops empty
			        	// segments between consecutive colons.
			        	while( st.hasMoreTokens() ){
			        		parameter += st.nextToken() + ":";
			        	}
			        	boolean parameter0 = false;
			        	Method sMethod = null;
						// getMethod finds only public methods, so every bridge target must stay
						// public and take exactly one String.
						try {
							if( !isAppFunction( function ) )
								return true;
							if( !parameter0 )
								sMethod = (TpvActivity.class).getMethod( function, new Class[] { String.class } );
							
							// Invokes the method on the running activity; reflection failures are
							// only printed, and the URL is still consumed.
							sMethod.invoke( TpvActivity.this, parameter );
						} catch (SecurityException e) {		
							e.printStackTrace();
						} catch (NoSuchMethodException e) {		
							e.printStackTrace();
						} catch (IllegalArgumentException e) {	
							e.printStackTrace();
						} catch (IllegalAccessException e) {	
							e.printStackTrace();
						} catch (InvocationTargetException e) {								
							e.printStackTrace();
						}										        	
			            return true;
			        }
			        return valor;
			    }
			    
			};					
										    
		    wv.setWebViewClient(wvc);
		    wv.setWebChromeClient(wcc);
		    // Cache and history are cleared before the first load, so pages from an earlier
		    // session are neither reused nor reachable through history.back.
		    wv.clearCache(true);
		    wv.clearHistory();
		    // Required for inyecta: with JavaScript off, the bridge URLs are never produced.
		    wv.getSettings().setJavaScriptEnabled(true);	    
		    
		    // Ocultamos el Preformulario
		    findViewById(R.id.preform).setVisibility( View.GONE );
		    // Mostramos el formulario de pago
		    wv.setVisibility( View.VISIBLE );	    		   

		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    // The order of these pairs is the order of the fields in the encoded body.
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_Amount", this.merchantAmount) );    		 
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_Currency", this.merchantCurrency) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_Order", this.merchantOrder) );  
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_MerchantCode", this.merchantCode) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_MerchantURL", this.merchantURL) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_MerchantSignature", this.merchantSignature) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_Terminal", this.merchantTerminal) );
		    // SumTotal is filled from merchantAmount, not from merchantSumTotal, so it always
		    // matches Ds_Merchant_Amount.
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_SumTotal", this.merchantAmount) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_TransactionType", this.merchantTransactionType) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_ProductDescription", this.merchantProductDescription) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_MerchantName", this.merchantName) );
		    nameValuePairs.add( new BasicNameValuePair("Ds_Merchant_ConsumerLanguage", this.merchantConsumerLanguage) );
		    		    				    
		    // The entity URL-encodes the pairs into a single name=value&name=value string; reading
		    // its content back gives the POST body as text.
		    UrlEncodedFormEntity encoder = new UrlEncodedFormEntity(nameValuePairs);
		    String parametros = getStringFromInputStream( encoder.getContent() );		    
		    // getBytes uses the platform default charset to turn the body back into bytes for
		    // postUrl.
		    wv.postUrl(url_destino, parametros.getBytes());		    		    
		    		    		    		    		     		    
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}	
	
	/**
	 * Returns the SHA-1 of the string's default-charset bytes as lowercase hex, padding each byte
	 * to two digits, so a result is always 40 characters; if SHA1 is unavailable it returns an
	 * empty string.
	 */
	String getSHA1(String password) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA1");
            crypt.reset();
            crypt.update(password.getBytes());
            byte[] md5 = crypt.digest();
            for( int i=0; i<md5.length; i++ ){
                // Masking with 0xff maps a negative byte into 0..255; e.g. byte -1 gives ff, and
                // 10 gives a, which the next lines pad to 0a.
                String s = Integer.toHexString(md5[i]&0xff);
                if(s.length()==1)
                    sha1=sha1+"0"+s;
                else
                    sha1=sha1+s;
            }
        }
        catch(NoSuchAlgorithmException e)   {
            sha1="";
        }
        return sha1;
    }
	
	/**
	 * Reads the stream line by line and joins the lines with no separator, so any line breaks are
	 * lost; on an IOException it prints the error and returns whatever was read so far.
	 */
	private static String getStringFromInputStream( InputStream is ){
		 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
 
		String line;
		try {
 
			br = new BufferedReader(new InputStreamReader( is ));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
 
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
 
		return sb.toString();
 
	}
	
	/**
	 * Returning true lets the inflated menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Bridge target for the page HTML sent by inyecta; the argument is not used.
	 */
	public void getSourceHTML( String codigo ){
		
	}
	
	/**
	 * Bridge target for the authentication result. It can only set success_op to true and never
	 * resets it.
	 */
	public void checkPago( String codigo ){
		// Example: AUTENTICADA:abc: splits into AUTENTICADA and abc (the trailing empty piece is
		// dropped), so the flag is set; AUTENTICADA: alone gives one slot and leaves the flag
		// unchanged.
		String[] slots = codigo.split(":");
		if( slots.length > 1 ){
			if( (slots[0].trim()).equals( "AUTENTICADA" ) ){
				success_op = true;
			}
		}		
	}
		
	/**
	 * Bridge target for the page's window.close. It blanks the WebView, reports the outcome to the
	 * launching activity through setResult, opens TpvOK or TpvKO according to success_op, and
	 * finishes.
	 */
	public void closeWebView( String parametro ){		
		// Cerramos el WebView
		WebView wv = (WebView) findViewById(R.id.webView);
		wv.setVisibility( View.GONE );
		wv.clearCache(true);
		wv.clearHistory();
		wv.loadUrl("about:blank");
		
		// success_op is set only by checkPago, so unless an authenticated result arrived first,
		// the failure branch runs.
		if( success_op ){			
			// Generamos un código de éxito
			setResult( RESULT_OK );
			// Lanzamos un mensaje de éxito
			Intent intent = new Intent(getApplicationContext(), TpvOK.class);        	
        	startActivityForResult(intent, RESULT_OK );
		}else{
			// Generamos un código de error
			setResult(RESULT_CANCELED); 
			// Lanzamos un mensaje de error
			Intent intent = new Intent(getApplicationContext(), TpvKO.class);        	
        	startActivityForResult(intent, RESULT_CANCELED );
		}
		
		finish();
	}
	
	/**
	 * Puts a line break after each message, e.g. a and b give a, break, b, break; an empty list
	 * passes an empty string to Utils.showMessage.
	 */
	public void showError( ArrayList<String> errores ){
		String msg = "";
		for( String m : errores )
			msg += m + "\n";
		
		Utils.showMessage( msg );
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);        
    }

}
