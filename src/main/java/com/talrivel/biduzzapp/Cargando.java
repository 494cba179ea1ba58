package com.talrivel.biduzzapp;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Enum singleton; holds at most one dialog at a time through the static pd.
 */
public enum Cargando {  
    INSTANCE;
    /* Singleton que permite mostrar un ProgresDialog en cualquier punto de la aplicacion. La llamada
     * es asumida como sincrona ya que mientras la clase devuelve el control, el dialogo ya habrá sido
     * mostrado.
     */
    static ProgressDialog pd = null;
    
    /**
     * A second START while a dialog is showing does nothing; a null context shows nothing.
     */
    public static synchronized void START(Context c){
    	if (pd==null){
    		if (c != null){
	    		pd = ProgressDialog.show(c, "", c.getString(R.string.loading));
	    	}
    	}
    }
    
    public static synchronized void STOP(){
    	if (pd!=null){
    		try{
    			// Errors on dismiss are ignored so pd is always cleared and the next START can
    			// show again.
    			pd.dismiss();
    		}catch(Exception e){
    		}
    		pd=null;
    	}
    }
    
}
