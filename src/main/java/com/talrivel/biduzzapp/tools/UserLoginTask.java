/*
 * Logs a user in off the main thread and, on success, saves the credentials and opens
 * MainActivity. doInBackground builds a login request, sends it through Navegador, hands the reply
 * to TalrivelXml for parsing, and treats a non-empty User.INSTANCE id as success, in which case it
 * also fetches the category list. onPostExecute runs on the UI thread: it stores email, password
 * and GCM id and forwards selected extras from the caller's intent, or it shows an error. The
 * fallo flag carries the kind of failure from the background step to onPostExecute.
 */
package com.talrivel.biduzzapp.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talrivel.biduzzapp.TalrivelXml;
import com.talrivel.biduzzapp.MainActivity;
import com.talrivel.biduzzapp.Navegador;
import com.talrivel.biduzzapp.R;
import com.talrivel.biduzzapp.User;
import com.talrivel.biduzzapp.Utils;

public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
	

    public String mEmail;
    public String mPassword;
    public String GCM_id;
    /**
     * Stays empty unless login succeeds; it is passed to MainActivity as the "category_list"
     * extra.
     */
    public String xml_categories;
    private Activity actividad;	
    // True when the server's answer could not be had or read, not when it refused the login.
    private boolean fallo = false;
    
    

    public UserLoginTask(Activity actividad,String mEmail, String mPassword, String GCM_id ) {
    	this.actividad = actividad;
    	xml_categories = "";
        this.mEmail = mEmail;
        this.mPassword = mPassword; 
        this.GCM_id = GCM_id;
    }

    protected Boolean doInBackground(Void... params) {
    	 Boolean resultado = false;
       	
         try{
            String xml = new TalrivelXml().GenerateRequestLOGIN(mEmail,mPassword,GCM_id);          
            String xml_login = Navegador.INSTANCE.Comunica(Utils.context,xml);
            // An empty reply marks a failed exchange, but the reply is still handed to the parser
            // afterwards.
            fallo = xml_login.isEmpty();
     			
     			
            new TalrivelXml().ParseResponse(this.actividad,xml_login);
     			
     		// si se pudo leer bien
            if (!User.INSTANCE.getId().isEmpty()){

          			// The category request is sent only after the id check passes, and resultado
          			// becomes true even if the category reply is empty.
          			xml_categories= Navegador.INSTANCE.Comunica(Utils.context,new TalrivelXml().GenerateRequestCATEGORIES());
          			resultado = true;
     			}
         } catch (Exception e) {
            e.printStackTrace();
            // Any exception during the request, parsing or category fetch counts as fallo, and the
            // result stays false.
            fallo = true;
         }	
        
         return resultado;
    }

    @Override
    protected void onPostExecute(final Boolean success) {

        if (success) {
        	// Mode 0 is MODE_PRIVATE.
        	SharedPreferences settings = actividad.getSharedPreferences("MyTalrivelData", 0);
          	SharedPreferences.Editor editor = settings.edit();

          	   editor.putString("email", mEmail);
         	   editor.putString("pass", mPassword);
         	 
         	   editor.putString("GCM_id", GCM_id);
         	   // commit writes synchronously, so the credentials are stored before MainActivity is
         	   // started.
         	   editor.commit();
         	   
          	   Intent intent = new Intent(Utils.context, MainActivity.class); 	          
          	   // si ha vuelto de un login en el lugar en el que había estado ... 
          	   // sacamos los datos para mostrarlos a posteriori si debe 
          	   // Enviaamos los datos para obtener lo que ha pedido tras hacer login ...
       			if ( actividad.getIntent().getExtras() != null){
       			    // Extras are copied only when the caller's intent has extras; a missing key is
       			    // passed on as a null extra.
       			    intent.putExtra("id_notificacion" , (String) actividad.getIntent().getExtras().getString("id_notificacion"));
       			    intent.putExtra("id_auction" , (String) actividad.getIntent().getExtras().getString("id_auction"));
       			    intent.putExtra("winners", (String) actividad.getIntent().getExtras().getString("winners"));
       			}
          	   intent.putExtra("category_list",xml_categories);	 
          	// FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from Utils.context
          	// instead of an Activity.
          	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
      		Utils.context.startActivity(intent);  
          	   actividad.finish();   
        } else {
        	// When fallo is true, the error_login string is shown; when it is false, the server
        	// replied but gave no user id, and a fixed wrong-password text is shown instead.
        	Utils.showMessage(fallo ? actividad.getString(R.string.error_login) : "password incorrecto", actividad);
        }
    
   }

    @Override
    protected void onCancelled() {
    }
}
