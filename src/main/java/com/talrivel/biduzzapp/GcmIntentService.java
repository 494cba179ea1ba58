package com.talrivel.biduzzapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // Empty extras mean nothing is handled, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
        	System.out.println("Mensaje entrante: " + extras.toString());
        	
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(),"");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString(),"");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
            	
            	//TODO - ENTRADA DE LAS NOTIFICACIONES
            	String accion = extras.getString("accion");
            	if(!accion.equals("")) {
            		String data = extras.getString("data");
            		// Only actions listed in notificationAction reach the status bar; all others
            		// are broadcast in-app.
            		if (notificationAction(accion)) {
            				sendNotification(data, accion);
            		}
            		else { //envia información al broadcast
            			Intent intentBroad = new Intent();
            			intentBroad.putExtra("accion", accion);
        				intentBroad.putExtra("data", data);
            			// Actions other than these two are broadcast with no action set.
            			if (accion.equals("update_auction_list")) {
            				intentBroad.setAction("talrivelUpdating");
        
	    				}
            			if (accion.equals("update_auction")) {
            				intentBroad.setAction("talrivelDetailsUpdate");
            				
            			}
    					getApplicationContext().sendBroadcast(intentBroad);
            		}
            	}
                
                
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Add new notification types here together with the fields they need in getNotificationMap.
     */
    private boolean notificationAction(String accion) {
            boolean muestra_notif = false;
        if (accion.equals("higher_bid")) {
        	muestra_notif = true;
        }
        
        //TODO - AÑADIR AQUI MAS TIPOS DE NOTIFICACIONES
        if (accion.equals("winner")) {
        	muestra_notif = true;
        }
        return muestra_notif ;
    }
    
    /**
     * On malformed JSON the map keeps whatever keys were read before the failure, so later lookups
     * may return null.
     */
    private HashMap<String,String> getNotificationMap (String data, String accion) {
    	HashMap<String,String> notif = new HashMap<String,String>();
        try {
			JSONObject json = new JSONObject(data);
			notif.put("titulo", json.getString("nombre"));
			
			String id_subasta = json.getString("id_auction");
			notif.put("id_auction", id_subasta );
			
			String id_user = json.getString("id_user");
			notif.put("user_id", id_user );
			
			if ( json.has("isMultiWinner") )
			 notif.put("isMultiWinner", json.getString("isMultiWinner") );
			
			//TODO - AÑADIR AQUI LOS ELEMENTOS NECESARIOS PARA TODOS LOS TIPOS DE MENSAJE DEL PUSH
        	if (accion.equals("higher_bid") || accion.equals("winner")) {
        		notif.put("texto", json.getString("texto"));
        	}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notif;
    }

    // Put the notification into the notification bar.
    private void sendNotification(String data, String accion) {
    	HashMap<String,String> mapa = getNotificationMap(data, accion);
    	
    	// The notification is shown only when "id_user" is the current user's id. Send-error and
    	// deleted messages pass no valid JSON, so they have no "user_id" and show nothing.
    	String mirror = mapa.get("user_id");
    	if ( User.INSTANCE.getId().equals( mirror ) ) {
		        mNotificationManager = (NotificationManager)
		            this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		        Intent intento = new Intent(this, MainActivity.class);
		        intento.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						   Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        // A fixed id means each notification replaces the previous one.
		        intento.putExtra("id_notificacion", String.valueOf(NOTIFICATION_ID));
		        
		        intento.putExtra("id_auction", String.valueOf(mapa.get("id_auction")));
		        int icono = R.drawable.talrivel_launcher; //TODO - PONER LA RUTA DE LA IMAGEN A MOSTRAR
		       
		        String titulo = mapa.get("titulo"); // TODO - cargar esto a partir del recurso
		        if (accion.equals("higher_bid")) {
		        	titulo = this.getResources().getString(R.string.higher_bid);
		        }
		        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras
		        // are overwritten by the newest notification.
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		                intento , PendingIntent.FLAG_UPDATE_CURRENT);
		        
		        String contenido = "";
		        if( mapa.get("texto") != null) {
			        String aux_texto = mapa.get("texto");
			        contenido = aux_texto;
			        // "{%nombre%}" in the text is replaced by the user's nick.
			        if (aux_texto.indexOf("{%nombre%}") != -1) {
			        	contenido = aux_texto.replace("{%nombre%}", User.INSTANCE.getNick()); 
			        }
		        }
		        
		       		       
		        //TODO - preparar segun tipo de notificación
		
		        NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(icono)
		        .setContentTitle(titulo.replace("{%nombre%}", User.INSTANCE.getNick() ) )
		        .setStyle(new NotificationCompat.BigTextStyle()
		        .bigText(titulo.replace("{%nombre%}", User.INSTANCE.getNick() ) ) )
		        .setContentText(contenido);
		
		        mBuilder.setContentIntent(contentIntent);
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
    }
}
