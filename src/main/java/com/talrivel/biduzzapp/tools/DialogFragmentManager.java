/*
 * Implements one dialog fragment that draws one of four views, chosen by the factory that built
 * it: a plain message with an OK button, a birthday date picker, a spinner for picking an
 * extension count, or a logout confirmation. The factories put their inputs in the arguments
 * bundle. onCreate copies those arguments into fields, and onCreateView chooses the view from tipo
 * first, then from layout. The buttons call back into the hosting activity through a cast to a
 * specific class (Md_personal_data, ReservaActivity or MainActivity), so each variant has to be
 * shown from that activity.
 */
package com.talrivel.biduzzapp.tools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talrivel.biduzzapp.MainActivity;
import com.talrivel.biduzzapp.Md_personal_data;
import com.talrivel.biduzzapp.R;
import com.talrivel.biduzzapp.ReservaActivity;
import com.talrivel.biduzzapp.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DialogFragmentManager extends SherlockDialogFragment{
	
   String mMessage = "";
   boolean mShowButton = true;
   /**
    * Bundle.getString returns null when the key is absent, so this field is null for every factory
    * except the layout one; onCreateView checks for null before using it.
    */
   String layout = "";
   /**
    * Stays empty unless the arguments carry "tipo"; an empty value sends onCreateView to the
    * layout or date-picker branch.
    */
   String tipo = "";
    int maximo;
   String ampliacion;
   
   /**
    * Sets no tipo and no layout, so the dialog shows the date picker, with the message as its text
    * and the button visibility taken from showButton.
    */
   public static DialogFragmentManager newInstance( String Message, boolean showButton ) {
	   
       DialogFragmentManager f = new DialogFragmentManager();
       Bundle args = new Bundle();
       args.putString("message", Message);
       args.putBoolean("showbutton", showButton);
       f.setArguments(args);

       return f;
   }
   /**
    * Sets only the layout name; showLayout recognises "cerrar" and "logout".
    */
   public static DialogFragmentManager newInstance( String layout ) {
	   
       DialogFragmentManager f = new DialogFragmentManager();
       Bundle args = new Bundle();
       args.putString("layout", layout);
       f.setArguments(args);

       return f;
   }

   /**
    * Sets tipo to "mensaje", which onCreateView sends to showMsg.
    */
   public static DialogFragmentManager showMessage(String Message) {
	   
       DialogFragmentManager f = new DialogFragmentManager();
       Bundle args = new Bundle();
       args.putString("tipo", "mensaje");
       args.putString("message", Message);
       f.setArguments(args);

       return f;
   }
   

	public static DialogFragmentManager newInstance(int confirmacionSalida) {
		return null;
	}
	   /**
	    * maximo is the highest count offered after the "none" entry, and ampliacion is the
	    * currently chosen count as a string, which becomes the spinner's initial selection.
	    */
	   public static DialogFragmentManager ampliacionPicker(  int maximo, String ampliacion ) {
		   
	       DialogFragmentManager f = new DialogFragmentManager();
	       Bundle args = new Bundle();
	       args.putString("tipo","ampliacion");
	       args.putInt("maximo", maximo);
	       args.putString("ampliacion", ampliacion);
	       f.setArguments(args);

	       return f;
	   }

   @Override
   public void onCreate(Bundle savedIntanceState){
       super.onCreate(savedIntanceState);
       
       // With STYLE_NO_FRAME the dialog draws no frame of its own, so the inflated layout provides
       // the whole appearance.
       setStyle(SherlockDialogFragment.STYLE_NO_FRAME, 0);
       
       mMessage = getArguments().getString("message");
       // getBoolean defaults to false when the key is absent; only the date picker reads this
       // flag.
       mShowButton = getArguments().getBoolean("showbutton");
       layout = getArguments().getString("layout");
       // maximo and ampliacion are read only when tipo is present; otherwise maximo stays 0 and
       // ampliacion stays null.
       if( getArguments().getString("tipo")!=null ){
	       tipo = getArguments().getString("tipo");
    	   maximo= getArguments().getInt("maximo");
    	   ampliacion=getArguments().getString("ampliacion");
       }
   }

   protected View showMsg( LayoutInflater inflater, ViewGroup container){
		View v = inflater.inflate(R.layout.mensaje_simple, container, false);

		TextView tv = (TextView) v.findViewById(R.id.message);
		tv.setText(mMessage);
		
		
		// boton OK!
		Button button = (Button) v.findViewById(R.id.salir_ok );
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dismiss();
				onDestroy();
				onDestroyView();
			}
		}); 		
		
       return  v;
   }
   
   protected View showAmpliacionPicker( LayoutInflater inflater, ViewGroup container){
		View v = inflater.inflate(R.layout.ampliacionpicker, container, false);

		v.findViewById(R.id.message_ampliacion);
		int defecto=0;
		
		
		final List<String> valores_ampliacion = new ArrayList<String>();
		valores_ampliacion.add(this.getResources().getString(R.string.ninguna));
		Log.e("ampliacion",ampliacion);
		// Index 0 holds the "none" string and index i holds the text of i, so a list position
		// equals its numeric value and defecto can be used directly as the selection. Example:
		// maximo 3 and ampliacion "2" give ["none","1","2","3"] with selection 2. A value outside
		// 1..maximo leaves defecto at 0, which selects "none".
		for (int i=1; i<= maximo; i++){
		    if(ampliacion.equals(Integer.toString(i))){
		    	defecto=i;
		    }
			valores_ampliacion.add(""+i);
			
		}
		ArrayAdapter<String> adaptadorAmp = new ArrayAdapter<String>(
				Utils.context,
				R.drawable.spinner_item,
				valores_ampliacion);
		adaptadorAmp.setDropDownViewResource(R.drawable.spinner_dropdown_item_ampliacion);
		
		// Instalar el adaptador
		final Spinner ampliacion = (Spinner) v.findViewById(R.id.selectorAmpliacion);
		ampliacion.setAdapter(adaptadorAmp);
		ampliacion.setSelection(defecto);
		
		
		// boton OK!
		Button button = (Button) v.findViewById(R.id.continuar_ampliacion );
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
				
				// The selected entry, either the "none" text or a number string, is passed to
				// ReservaActivity.setExtensionsAmount.
				String fb =valores_ampliacion.get(ampliacion.getSelectedItemPosition());
				ReservaActivity n = ((ReservaActivity)getActivity());
				n.setExtensionsAmount(fb);
				
				
				onDestroy();
				onDestroyView();
				System.out.println("end of the dialog!");
			}
		}); 		
		
       return  v;
   }
   
   /**
    * Pre-fills the picker from the host's getBirthday, parsed as dd-MM-yyyy; if parsing fails, the
    * exception is swallowed and the picker keeps its own initial date.
    */
   protected View showDatePicker( LayoutInflater inflater, ViewGroup container){
       View v = inflater.inflate(R.layout.datepicker, container, false);

       View tv = v.findViewById(R.id.message);
       ((TextView)tv).setText(mMessage);               
      
       final DatePicker dp = (DatePicker) v.findViewById(R.id.selectorFecha);
       
       SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
       
       
       
       String actualDate = ((Md_personal_data)getActivity()).getBirthday();
       
       try {
    	   Calendar c = Calendar.getInstance();
    	   c.setTime(sdf.parse(actualDate));
    	   
    	    dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
       } catch (ParseException e1) {
       }
       
       // boton OK!
       Button button = (Button) v.findViewById(R.id.continuar);
       // When the factory passed showButton false, the confirm button is hidden.
       if ( mShowButton == false )
    	   button.setVisibility(View.GONE);
       button.setOnClickListener(new View.OnClickListener() {

           public void onClick(View arg0) {
        	    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy",Locale.getDefault());
        	    
        	    // DatePicker months are zero-based, hence the +1. The string is built without zero
        	    // padding and then parsed and re-formatted to get two-digit fields: 5 March 1990
        	    // becomes "5-3-1990" and then "05-03-1990". If parsing fails, the unpadded string
        	    // is kept. The host receives the date and closeMessage before the dialog is
        	    // dismissed.
        	    String fb = dp.getDayOfMonth() + "-" + (dp.getMonth()+1)+ "-" + dp.getYear();
        	    try {
        	         Date tempDate = sdf.parse(fb);
        	         fb = sdf.format(tempDate);
        	    } catch (ParseException e) {
        	            e.printStackTrace();
        	    }
        	    
        	    
        	    ( (Md_personal_data)getActivity() ).setBirthday(fb);
                ( (Md_personal_data)getActivity() ).closeMessage();
                dismiss();
                onDestroy();
                onDestroyView();
           }
       });

       return  v;
   }
   
   
   /**
    * Only "cerrar" and "logout" set a layout; both use the same confirmation layout and button
    * ids.
    */
   protected View showLayout( LayoutInflater inflater, ViewGroup container){
	int layout_id = 0;
	int id_btn_salir = 0;
	int id_btn_cancelar = 0;
	
    if (layout.equals("cerrar")){
    	layout_id = R.layout.confirmacion_logout;
    	id_btn_salir = R.id.sesion_salir_ok;
    	id_btn_cancelar = R.id.sesion_salir_cancelar;
    }
    
    if (layout.equals("logout")){
    	layout_id = R.layout.confirmacion_logout;
    	id_btn_salir = R.id.sesion_salir_ok;
    	id_btn_cancelar = R.id.sesion_salir_cancelar;
    }
    
       View v = inflater.inflate(layout_id, container, false);
       

              if (id_btn_salir != -1){
       Button btn_salir = (Button) v.findViewById(id_btn_salir );
       btn_salir.setOnClickListener(new View.OnClickListener() {

           public void onClick(View arg0) {
           	
           	    // closeFragment first tells MainActivity to close the message and dismisses the
           	    // dialog. Both branches then remove the session, stop threads, finish MainActivity
           	    // and start a new MainActivity.
           	    closeFragment();
           
               if (layout.equals("logout")){
             	  // Cerramos la sesion ...
             	  ( (MainActivity)getActivity() ).removeSession();
         	      // para todos los threads
             	  ( (MainActivity)getActivity() ).finishThreads();
                  ( (MainActivity)getActivity() ).finish();
                 
                  Intent intent = new Intent(  (MainActivity)getActivity(), MainActivity.class);	                          
                  startActivity(intent); 
                 
               }
             if (layout.equals("cerrar")){
                   // Cerramos la sesion ...
                   ( (MainActivity)getActivity() ).removeSession();
            	   // para todos los threads
               	  ( (MainActivity)getActivity() ).finishThreads();
                   ( (MainActivity)getActivity() ).finish();
                  

                   Intent intent = new Intent(  (MainActivity)getActivity(), MainActivity.class);	                          
                   startActivity(intent); 
            }


               
           }
       }); 
       	}
       // cancelar
       Button btn_cancelar = (Button) v.findViewById(id_btn_cancelar );
       // Cancel only closes the dialog and leaves the session alone.
       btn_cancelar.setOnClickListener(new View.OnClickListener() {

           public void onClick(View arg0) {
           	closeFragment(); 
           }
       }); 
       
       return  v;
   }
   
   /**
    * Requires the host to be MainActivity, because of the cast used to call closeMessage.
    */
   protected void closeFragment(){

	    ( (MainActivity)getActivity() ).closeMessage();
       dismiss();
       onDestroy();
       onDestroyView();
   }
   
   
   /**
    * With tipo empty, a non-empty layout selects showLayout and anything else selects
    * showDatePicker. With tipo "ampliacion" or "mensaje", the matching picker or message view is
    * built. Any other tipo leaves v null.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIntanceState){
       View v = null;

       System.out.println("YYT: " + this.tipo);
       if ( this.tipo.isEmpty()){
	       // mostrar o datepicker o layout
	       if ( this.layout != null && !this.layout.isEmpty()){
	    	   	System.out.println("A");
	    	   v = showLayout(inflater, container);
	    	   
	    	   	System.out.println("B");
	       }
	       else{	           
	    	   v = showDatePicker(inflater, container);
	       }
       }
       else{

    	   if ( this.tipo.equals("ampliacion")){
    		   v= showAmpliacionPicker(inflater, container); 
    	   }
    	   
    	   if ( this.tipo.equals("mensaje")){
    		   System.out.println("YYT");
    		   v= showMsg(inflater, container); 
    	   }
       }
       
            
       return v;        
   }        
 
}
