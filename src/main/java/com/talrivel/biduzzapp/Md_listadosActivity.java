/*
 * Lists the user's awarded auctions, bookings or active auctions as cards, picked by the
 * "tipo_listado" extra ("award", "booking" or "active") from User.INSTANCE lists of string maps.
 * onCreate checks the connection, may send a direct booking request, then lets layoutControl
 * choose an empty-state layout or the list layout that loadAuctions fills. Award cards send a
 * booking-init request, and startBooking turns an accepted result into a ReservaActivity launch
 * whose result onActivityResult reports. Each active card runs a Temporizador posted on
 * handler_details and kept in temps by auction id. subastaFinalizada stops one timer and asks for
 * bidders, setAuctionWinner rewrites a finished card, and onDestroy stops every timer.
 */
package com.talrivel.biduzzapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrivel.biduzzapp.util.Book;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class Md_listadosActivity extends SherlockFragmentActivity {
    private ActionBar ab;
    /**
     * Request code for ReservaActivity, matched again in onActivityResult.
     */
    private static final int BOOKING_CONFIG = 6967;
    private Handler handler_details;
    /**
     * One countdown per active card, keyed by the auction id string, so subastaFinalizada and
     * onDestroy can stop them.
     */
    private HashMap<String, Temporizador> temps;
    /**
     * Whether each active auction has several winners, keyed like temps; setAuctionWinner reads it
     * to choose how to show the result.
     */
    private HashMap<String, Boolean> listadoMultiganadoras;
    String tipo_listado;
    String titulo;
    String descripcion;
    /**
     * Parses the card "end_time" and "servertime" values; kk is the 1-24 hour field.
     */
    static final DateFormat df = new SimpleDateFormat("dd-MM-yyyy kk:mm:ss");
	/**
	 * Data of the card whose booking is being started, set in the card click handlers and copied
	 * into the ReservaActivity intent by startBooking.
	 */
	private String active_image;
	private String active_title;
	private String active_subtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On no connection the error screen is opened and the activity finishes.
        if (Navegador.INSTANCE.checkInternet(getApplicationContext()) == false) {

            Intent intent = new Intent(getApplicationContext(), ResultActivity.class);

            // Envio los datos por extras al activity.
            intent.putExtra("datos_title", getResources().getString(R.string.error_short));

            intent.putExtra("icono", false);

            intent.putExtra("short_msg", getResources().getString(R.string.error_short));

            intent.putExtra("long_msg", getResources().getString(R.string.no_internet));

            startActivity(intent);
            finish();
            return;
        }
    	
    	// Inicio un proceso de compra directa si llega el codigo de subasta.
        
        final String compra_directa=getIntent().getExtras().getString("compra_directa");
        
       
        
        // A present, non-empty code starts a booking-init request for that auction before the list
        // is built; Integer.parseInt throws on a non-numeric code.
        if (compra_directa!=null && compra_directa!="" && compra_directa.isEmpty()==false) {
        	      

        	active_image=getIntent().getExtras().getString("img_url");
        	
    	 
        	String xml=new TalrivelXml().generateRequestBOOKINGINIT(Integer.parseInt(compra_directa));
        	xml=Navegador.INSTANCE.Comunica(Utils.context, xml);
        	
        
        	new TalrivelXml().ParseResponse(this, xml);		
        }

        Utils.setActivity(this);

        // The handler and both maps must exist before loadAuctions, because every active card
        // writes into them.
        handler_details = new Handler();

        temps=new HashMap<String,Temporizador>();

        listadoMultiganadoras=new HashMap<String, Boolean>();

        // descripcion must be present, since it is compared with equals below.
        descripcion=getIntent().getExtras().getString("descripcion");
        titulo=getIntent().getExtras().getString("titulo");

        tipo_listado=getIntent().getExtras().getString("tipo_listado");


        // layoutControl returns false after setting an empty-state layout, so the list layout and
        // loadAuctions are skipped only when the chosen list is empty.
        if (layoutControl()) {
            setContentView(R.layout.activity_md_listados);
            
           
            
            if (descripcion.equals("")==false) {
            	((TextView)findViewById(R.id.lst_descripcion)).setText(descripcion);
            }
            else {
            	findViewById(R.id.lst_descripcion).setVisibility(View.GONE);
            }            	
            
            loadAuctions();
        }

        // The toolbar is set up after either layout, so back_arrow and datos_title exist in every
        // case.
        ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.endpoint_listado_toolbar);

        setTitle(titulo);


        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish(); // Menu anterior

            }
        });

    }
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

   		 super.onActivityResult(requestCode, resultCode, data);

   		 // Only results from ReservaActivity are handled; RESULT_OK counts as paid and any other
   		 // code, cancel included, as incomplete.
   		 if (requestCode==BOOKING_CONFIG) {
   			
   			 if (resultCode==Activity.RESULT_OK) {   				 
 			  		Utils.showMessage("Pago efectuado de forma correcta");
   			 } else {
   				 Utils.showMessage("Proceso de pago incompleto");
   			 }
   		 }
    }//end onActivityResult
    	
    
    
    /**
     * Builds an awarded-auction card; datos must hold "colectiva" and "estado", which are compared
     * with equals.
     */
    private View getAwardCard(LayoutInflater inflater,final HashMap<String, String> datos) {
        View card = inflater.inflate(R.layout.md_award_card,  null);

        ((TextView) card.findViewById(R.id.title)).setText(datos.get("titulo"));
        
        ((TextView) card.findViewById(R.id.subtitle)).setText(datos.get("subtitulo"));
        
        final String auctionId=datos.get("id");

        if (datos.get("colectiva").equals("1")) {
            card.findViewById(R.id.rotuloMultiWinner).setVisibility(View.VISIBLE);
        }
        // State "6" hides the booking controls and the image, and shows the unpaid panel, whose
        // click only logs the auction id.
        if (datos.get("estado").equals("6")) {
            card.findViewById(R.id.layout_comenzar_reserva).setVisibility(View.GONE);
            card.findViewById(R.id.listImageContainer).setVisibility(View.GONE);
            card.findViewById(R.id.layout_reserva_impagada).setVisibility(View.VISIBLE);
            
            card.findViewById(R.id.layout_reserva_impagada).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    System.out.println("Gestión de impagadas.. id de subasta:"+auctionId);
                }
            });
        } else {

            // The booking button and the image send the same booking-init request; the card data
            // is kept in the active_ fields first so startBooking can pass it on.
            card.findViewById(R.id.layout_comenzar_reserva).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    System.out.println("Gestión de reserva.. id de subasta:"+auctionId);
                    
                    active_image=datos.get("img");
                    active_title=datos.get("titulo");
                    active_subtitle=datos.get("subtitulo");


                    String xml = new TalrivelXml().generateRequestBOOKINGINIT(Integer.parseInt(auctionId));
                
                    xml = Navegador.INSTANCE.Comunica(Utils.context, xml);
               
                    // The response is parsed against the current activity as reported by Utils
                    // rather than against this card's activity.
                    new TalrivelXml().ParseResponse(Utils.getCurrentActivity(), xml);
                }
            });

            card.findViewById(R.id.listImageContainer).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    System.out.println("Gestión de reserva.. id de subasta:"+auctionId);
                    
                    active_image=datos.get("img");
                    active_title=datos.get("titulo");
                    active_subtitle=datos.get("subtitulo");


                    String xml = new TalrivelXml().generateRequestBOOKINGINIT(Integer.parseInt(auctionId));
                
                    xml = Navegador.INSTANCE.Comunica(Utils.context, xml);
               
                    new TalrivelXml().ParseResponse(Utils.getCurrentActivity(), xml);
                }
            });
        }
        ((TextView) card.findViewById(R.id.last_bid)).setText(datos.get("puja_actual") + "€");
        
        ImageView img = (ImageView) card.findViewById(R.id.picture);

        // default_pic stays in place until the image from the "img" URL loads; the long argument,
        // 604800000 ms, is seven days.
        UrlImageViewHelper.setUrlDrawable(img, datos.get("img"), R.drawable.default_pic, 604800000L, null);

        ((TextView) card.findViewById(R.id.last_bid)).setText(datos.get("puja_actual") + "€");


        return card;
    }

    
    	
   	 	// Un codigo 0 indica que el servidor ha aceptado la reserva; objBook contiene los datos necesarios
   		public void startBooking(final int codigo,final Book objBook, final String msg) {

   			// Code 0 means the server accepted the booking init and objBook holds the booking; any
   			// other code only shows msg.
   			if (codigo==0) {
   				
   				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());				
   				// El servidor ha procesado la petición Booking Init
   			
					 Intent intentus = new Intent(getApplicationContext(),
								ReservaActivity.class);
					 
					// Envio como extras lo parametros necesarios. 
					 intentus.putExtra("id_reserva", objBook.id_book);
					 intentus.putExtra("id_auction", objBook.id_auction);
					 intentus.putExtra("cantidad_a_seleccionar", objBook.dates_to_select);
  					 intentus.putExtra("cantidad_adicional_a_seleccionar", objBook.additional_dates_to_select);
   					 intentus.putExtra("cantidad_a_ampliar",objBook.extension_amount);
  					 intentus.putExtra("cantidad_euros",objBook.euros_amount);
					 intentus.putExtra("precio_reserva",String.valueOf(objBook.price));
					 // from and to are sent as yyyy-MM-dd strings; the price goes as text.
					 intentus.putExtra("desde",sdf.format(objBook.from.getTime()));
					 intentus.putExtra("hasta",sdf.format(objBook.to.getTime()));
					 intentus.putExtra("showDatosEnvio",objBook.isDelivery);
					 intentus.putExtra("excepciones",objBook.excluded_dates);
					 intentus.putExtra("inclusiones",objBook.mandatory_dates);
					 intentus.putExtra("codigo_orden",objBook.localizador);
					 intentus.putExtra("img", active_image);
					 intentus.putExtra("titulo", active_title);
					 intentus.putExtra("subtitulo", active_subtitle);
					 
					 // Cleared after copying so a later booking can't carry this card's image or
					 // titles.
					 active_image="";
					 active_title="";
					 active_subtitle="";
				
  				 
					 startActivityForResult(intentus, BOOKING_CONFIG);
					 
   		} else {
   				Utils.showMessage(msg);
   				
   		}
   				
   		

   		}
    
    
    
    
    
    /**
     * Builds a booking card; a click opens DetallesReservaActivity for that booking.
     */
    private View getBookingCard(LayoutInflater inflater,final HashMap<String, String> datos) {
        View card = inflater.inflate(R.layout.md_booking_card,  null);
        
        final String bookingId=datos.get("id");
        final String img_url=datos.get("img");

        ((TextView) card.findViewById(R.id.title)).setText(datos.get("titulo"));
        ((TextView) card.findViewById(R.id.subtitle)).setText(datos.get("subtitulo"));
        ((TextView) card.findViewById(R.id.last_bid)).setText(datos.get("precio") + "€");
        ImageView img = (ImageView) card.findViewById(R.id.picture);

        UrlImageViewHelper.setUrlDrawable(img, datos.get("img"), R.drawable.default_pic, 604800000L, null);

        card.findViewById(R.id.container_bid_card).setOnClickListener(new View.OnClickListener() {

           

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Md_listadosActivity.this, DetallesReservaActivity.class);

                // "idReserva" and "id" are parsed with Integer.valueOf, so a missing or
                // non-numeric value throws when the card is tapped.
                intent.putExtra("id_reserva", Integer.valueOf(datos.get("idReserva")));

                intent.putExtra("id_user", User.INSTANCE.getId());

                intent.putExtra("id_auction", Integer.valueOf(bookingId));

                intent.putExtra("titulo", datos.get("titulo"));
                intent.putExtra("subtitulo", datos.get("subtitulo"));
                intent.putExtra("amount", datos.get("precio"));
                intent.putExtra("img", String.valueOf(img_url));
                // hide_payment is true so the booking details screen shows no unpaid-payment
                // button.
                intent.putExtra("hide_payment", true); // No mostraremos el botón de impagos

                Md_listadosActivity.this.startActivity(intent);
			} 
        });

        return card;
    }

    /**
     * Builds an active-auction card, starts its countdown and records whether the auction is
     * multi-winner.
     */
    private View getActiveCard(LayoutInflater inflater,final HashMap<String, String> datos) {
        View card = inflater.inflate(R.layout.md_active_card,  null);

        FrameLayout boton=(FrameLayout) card.findViewById(R.id.layout_ir_a_subasta); 
        final String auctionId=datos.get("id");
        final boolean isMW;
        
        
        
        // The crown starts hidden and is shown only on the single-winner path when the user holds
        // the current bid.
        card.findViewById(R.id.activeCrown).setVisibility(View.GONE);
        
        // The null check comes first so a card without "multiwinner" falls into the single-winner
        // path instead of throwing.
        if ((datos.get("multiwinner")==null)==false && datos.get("multiwinner").equals("1")) {

            card.findViewById(R.id.equis).setVisibility(View.VISIBLE);
            // A missing "amount_mw" shows "0".
            String amnt="0";
            card.findViewById(R.id.mw_amount).setVisibility(View.VISIBLE);
            
            if ((datos.get("amount_mw")==null)==false) {
            	amnt=datos.get("amount_mw");
            } 
           ((TextView) card.findViewById(R.id.mw_amount)).setText(amnt);
            
           
            boton.setBackgroundColor(getResources().getColor(R.color.background_mw));
            isMW=true;
        } else {
            card.findViewById(R.id.mw_amount).setVisibility(View.GONE);
            card.findViewById(R.id.equis).setVisibility(View.GONE);

            // Equal "mi_puja" and "puja_actual" strings mean the user's bid is the current one, so
            // the crown is shown.
            if ( datos.get("mi_puja").equals(datos.get("puja_actual"))) {
                card.findViewById(R.id.activeCrown).setVisibility(View.VISIBLE);
            }
            
            isMW=false;
        }


        ((TextView) card.findViewById(R.id.title)).setText(datos.get("titulo"));
        ((TextView) card.findViewById(R.id.last_bid)).setText(datos.get("mi_puja") + "€");
        
        Calendar endTime =Calendar.getInstance();
        Calendar serverTime=Calendar.getInstance();

        // If either time fails to parse, that calendar keeps the current time set by getInstance.
        try {
            endTime.setTime(df.parse(datos.get("end_time")));
            serverTime.setTime(df.parse(datos.get("servertime")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        long timestamp = Calendar.getInstance().getTimeInMillis(); 
        
        // The countdown writes into the card's "remaining" view, using the server time, the end
        // time and the local clock reading taken just above.
        Temporizador updateTimer=new Temporizador((TextView)card.findViewById(R.id.remaining),serverTime,endTime,1000,timestamp,Integer.parseInt(auctionId),Calendar.getInstance());
        
        // A repeated auction id replaces the earlier map entry.
        temps.put(auctionId, updateTimer);
        
        // Posting on handler_details lets onDestroy and subastaFinalizada drop pending runs with
        // removeCallbacksAndMessages.
        handler_details.post(temps.get(auctionId));
        
        
        listadoMultiganadoras.put(auctionId, isMW);
        
       

        boton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent in=new Intent(Md_listadosActivity.this, DetailActivity.class);
                // The auction id is passed as a String together with the multi-winner flag.
                in.putExtra("id_auction", auctionId);
                in.putExtra("multiwinner", isMW);
                
                Md_listadosActivity.this.startActivity(in);
                
            }
        });

        return card;
    }





    /**
     * Picks the list matching tipo_listado and rebuilds the container from it, one card per entry;
     * an unknown type leaves listado null and adds nothing.
     */
    private void loadAuctions() {
        ArrayList<HashMap<String, String>> listado=null;

        if (tipo_listado.equals("award")) {
            listado=User.INSTANCE.getAwardAuctions();
        }

        if (tipo_listado.equals("booking")) {
            listado=User.INSTANCE.getBookings();
        }
        
        if (tipo_listado.equals("active")) {
            listado=User.INSTANCE.getActiveAuctions();
        }


        if(listado!=null) {

        	
            LinearLayout contenedor = (LinearLayout)findViewById(R.id.lst_contenedor);

            // Clearing first keeps cards from piling up if the list is loaded again.
            contenedor.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for(HashMap<String, String> datos:listado) {
                View card=null;
                if (tipo_listado.equals("award")) {
                    card=getAwardCard(inflater, datos);
                }
                if (tipo_listado.equals("booking")) {
                    card=getBookingCard(inflater, datos);
                }
                if (tipo_listado.equals("active")) {
                    card=getActiveCard(inflater, datos);
                }


                if(card!=null){
                    
                	// The tag is the auction id string; setAuctionWinner finds the card by this
                	// tag with findViewWithTag.
                	card.setTag(datos.get("id"));

                    contenedor.addView(card);

                    contenedor.postInvalidate();
                }
            }

        }
    }


    /**
     * For an empty chosen list, sets that type's empty-state layout, wires its link to the auction
     * list and returns false; otherwise returns true and sets no layout.
     */
    private boolean layoutControl() {
        boolean ret=true;
        
        System.out.println("tipo_listado:"+tipo_listado);
        // All three User lists must be non-null, since their sizes are logged whatever the type.
        System.out.println("awarded:"+User.INSTANCE.getAwardAuctions().size());
        System.out.println("active:"+User.INSTANCE.getActiveAuctions().size());
        System.out.println("bookings:"+User.INSTANCE.getBookings().size());
        

        if (tipo_listado.equals("award") && User.INSTANCE.getAwardAuctions().size()==0) {

            setContentView(R.layout.sin_subastas_adjudicadas);
            ret=false;
            
			findViewById(R.id.link2auctions).setOnClickListener(goToAuctionsAction);

        }



        if (tipo_listado.equals("active") && User.INSTANCE.getActiveAuctions().size()==0) {

            setContentView(R.layout.sin_subastas_activas);

            ret=false;
            
			findViewById(R.id.link2auctions).setOnClickListener(goToAuctionsAction);

        }


        if (tipo_listado.equals("booking") && User.INSTANCE.getBookings().size()==0) {
            setContentView(R.layout.sin_subastas_reservas);

            ret=false;
            
			findViewById(R.id.link2auctions).setOnClickListener(goToAuctionsAction);

        }

        return ret;
    }

    private View.OnClickListener goToAuctionsAction=new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            goToAuctions();

        }            
            
    };
    
	/**
	 * Returns result code 89 to the caller and closes this screen.
	 */
	private void goToAuctions() {

		this.setResult(89); 
    	this.finish();
	}


    /**
     * Writes into the datos_title view of the custom toolbar, which exists only after
     * setCustomView.
     */
    public void setTitle(String texto) {

        ((TextView)findViewById(R.id.datos_title)).setText(texto);
    }


    /**
     * Stops and forgets the timer for a finished auction, then, if this activity is the current
     * one, asks for its bidders on a background thread.
     */
    public void subastaFinalizada(final int id_auction) {

        // A timer must exist for id_auction; a second call for the same id finds no entry in
        // temps.
        temps.get(String.valueOf(id_auction)).setRunning(false);
        temps.get(String.valueOf(id_auction)).stop();
        // Removing the handler's queued runs for this timer keeps it from being called after it is
        // stopped.
        handler_details.removeCallbacksAndMessages(temps.get(String.valueOf(id_auction)));
        temps.remove(String.valueOf(id_auction));

        if(Utils.getCurrentActivity()==this){
            // The network request and parsing run off the UI thread; parsing is given this
            // activity.
            new Thread(new Runnable() {  
                public void run() { 

                    String xml=new TalrivelXml().GenerateRequestBIDDERS(id_auction);
                xml=Navegador.INSTANCE.Comunica(Md_listadosActivity.this, xml);
                new TalrivelXml().ParseResponse(Md_listadosActivity.this, xml);


                }                            
            }).start( ); 
        }

    }


    /**
     * Turns a finished active card into a result card; it posts to the UI thread, so it can be
     * called from a background thread.
     */
    public void setAuctionWinner(final Bid bid,final int id_auction,final int nwinners,final boolean isWinner) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                LinearLayout  panel=(LinearLayout) findViewById(R.id.lst_contenedor);

                // A card that is not in the list, for example after a type change, makes the call
                // do nothing.
                final View card=panel.findViewWithTag(String.valueOf(id_auction));

                if (card!=null) {
                    card.findViewById(R.id.layout_ir_a_subasta).setVisibility(View.GONE);

                    card.findViewById(R.id.activeCrown).setVisibility(View.GONE);
                    card.findViewById(R.id.equis).setVisibility(View.GONE);

                    card.findViewById(R.id.mw_amount).setVisibility(View.GONE);


                    // The auction must have an entry in listadoMultiganadoras, or unboxing the
                    // missing value throws.
                    if (listadoMultiganadoras.get(String.valueOf(id_auction)) == false) {
                        ((TextView) card.findViewById(R.id.texto_bid)).setText(getResources().getString(R.string.puja_ganadora));

                        ((TextView) card.findViewById(R.id.last_bid)).setText(bid.amount + "€");

                        ((TextView) card.findViewById(R.id.remaining)).setText(bid.user);
                    } else {
                        // A multi-winner card hides the bid and shows the count, for example
                        // nwinners 3 gives "3 " followed by the nwinners string.
                        card.findViewById(R.id.texto_bid).setVisibility(View.GONE);
                        card.findViewById(R.id.last_bid).setVisibility(View.GONE);
                        ((TextView) card.findViewById(R.id.remaining)).setText(nwinners+" "+getResources().getString(R.string.nwinners));
                    }

                    card.setVisibility(View.VISIBLE);
                    ((ImageView) card.findViewById(R.id.iconoCalendario)).setImageResource(R.drawable.little_crown);
                }

            }

        });
    }


    /**
     * Stops every countdown, then removes all callbacks and messages on the handler, since a null
     * token matches all of them.
     */
    public void onDestroy() {
        super.onDestroy();

        for(String key:temps.keySet()) {
            temps.get(key).setRunning(false);
            temps.get(key).stop();
        }

        handler_details.removeCallbacksAndMessages(null);
    }

}
