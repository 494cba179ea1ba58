/*
 * Runs the main screen of an auction client: it checks connectivity, restores the stored session,
 * and either hands off to LoginActivity or loads user data, registers for GCM push messages and
 * shows a paged list of auction cards inside a sliding-menu layout. Listings (all active, one
 * category, a text search, or the winners club) are requested on plain background threads, and
 * each request first passes gestionaPaginacion, which moves the shared page counter. Parsed
 * listings arrive through loadAuctionList, which merges them into auction_list, trims it, renders
 * cards and restarts countdown timers on the UI thread. The fields page, paginacion_up, paginando,
 * auction_list, categoria_activa, texto_busqueda and showingWinners are shared by all these paths,
 * so each new listing resets them together before its first request. Overlay layers for loading
 * and "no results" slide in and out through TranslateAnimations whose listeners set their
 * visibility.
 */
package com.talrivel.biduzzapp;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talrivel.biduzzapp.tools.DialogFragmentManager;
import com.talrivel.biduzzapp.util.CustomScrollView;
import com.talrivel.biduzzapp.util.ScrollViewListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.CustomViewBehind;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScrollViewListener so that onScrollChanged on the main CustomScrollView can trigger
 * loading the next or previous page.
 */
public class MainActivity extends SlidingFragmentActivity implements ScrollViewListener {

	/**
	 * Once showPopupWinner has changed the stored countdown, this flag stops it from changing
	 * again during the life of this activity instance.
	 */
	private boolean showPopupUpdated = false;
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private int SEARCH_TOOLBAR_MAX_WIDTH = 400;
	/**
	 * Height in pixels given to each card's image container; ajustes_visuales sets it from
	 * configuration, and both card builders apply it.
	 */
	private int LIST_IMAGES_SIZE = 226; // px 
	private String GCM_id = "";
	/**
	 * ajustarCantidadSubastas starts dropping cards once auction_list holds more than ten times
	 * this value, that is more than 100 auctions.
	 */
	static final int AUCIONS_2SHOW_MAX = 10;
	private boolean showingWinners = false;
	/**
	 * Taken in milliseconds just before a listing or search request and handed to every
	 * Temporizador that updateTimers creates.
	 */
	long timestamp_solicitud = 0; 	// Momento en el cual se solicitó el listado de subastas
	/**
	 * Filled by setTimestampServer; updateTimers uses it as the server clock when it builds a
	 * Temporizador.
	 */
	long timestamp_server = 0;
	
	private ActionBar ab;
	
	/** Manejo de paginación **/
	private int amount_per_page;
	/**
	 * Filled from each non-empty response in loadAuctionList and used with amount_per_page to
	 * compute total_pages.
	 */
	private int total_auctions;
	private int total_pages;	
	/**
	 * onScrollChanged only pages while this is true; each path that starts a new listing sets it
	 * back to true.
	 */
	private boolean paginar = true;					// Indica si debe paginarse la información o no
	/**
	 * True means the next page is appended below the cards already shown; false means it is
	 * inserted above them.
	 */
	private boolean paginacion_up = true;			// Indica si el scroll se realiza hacia arriba o abajo 
	/**
	 * Guards against overlapping page loads: request threads set it before sending, and
	 * loadAuctionList or noAuctionsInList clear it when a response is handled.
	 */
	private boolean paginando = false;				// Indica si se está paginando actualmente - true=si está paginando
	/**
	 * Remembers whether the last page move was forward, so gestionaPaginacion knows when a change
	 * of direction must jump two pages.
	 */
	private boolean ultima_direccion = true;		// Sirve para saber si hay que retroceder la página o dejarla 
	private String categoria_activa = "";			// Sirve para saber de qué categoría se está mostrando
	private String texto_busqueda = "";				// Indica el último texto de búsqueda
	/**
	 * Loaded from R.anim.rotate in onCreate and played on the loading icon while the loading layer
	 * is up.
	 */
	public Animation animFadein;
    /**
     * The slide animations here are built in ajustes_visuales from the screen height, so they are
     * null until that method runs.
     */
    Animation trans_up;
	Animation trans_down;
	
	Animation trans_no_results_up;
	Animation trans_no_results_down;
	/**
	 * True from the moment a text search is started until another listing starts or an empty
	 * result restores the cached listing; noAuctionsInList and inicioCondicional branch on it.
	 */
	private boolean isSearching;
	/**
	 * Created in onCreate only on the logged-in path; updateTimers and each Temporizador are
	 * posted to it, so the methods that touch it check for null.
	 */
	private Handler handler;
	
	
	/**
	 * Sent with each RUNNING request in requestByCategory.
	 */
	private int resolution = 960;
	/**************************************/
	
	
	/** Manejo de caché de datos **/
	protected List<Auction> previous_au_list;	// Sirve para guardar el listado anterior de subastas vistas
	/**
	 * Together with previous_au_list and previous_categoria this caches the listing shown before a
	 * search, so noAuctionsInList can put it back when the search finds nothing.
	 */
	protected int previous_page;
	protected String previous_categoria;
	
	/**
	 * Null means no listing is loaded yet; every path that starts a new listing sets it to null so
	 * that loadAuctionList rebuilds the card panel.
	 */
	private List<Auction> auction_list = null;
	
	
	/***************** GCM *********************/
	
	GoogleCloudMessaging gcm;
	/**
	 * Copied from Utils.context in onCreate and used for GCM registration and its preferences.
	 */
	Context context;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	
    String regid;
	TextView mDisplay;
	/**
	 * Built in GcmConfiguration with the two actions internalReceiver listens for; onResume
	 * registers the receiver with it.
	 */
	private IntentFilter gcmFilter;
	private static final String PROPERTY_EXPIRATION_TIME ="onServerExpirationTimeMs";
	
	public GooglePlayServicesClient.ConnectionCallbacks connectionCallbackListener;
	public GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;

	/***************************************/
	
	
	public static final String PREFS_NAME = "MyTalrivelData";
	/**
	 * Preference key under which the GCM registration id is stored in the preferences file
	 * returned by getGCMPreferences.
	 */
	public static final String PROPERTY_REG_ID = "43";
	/**
	 * The stored id is treated as stale when the version saved under this key differs from the
	 * installed version code.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_USER = "user";
	static final String TAG = "GCM";
	public static final String EXTRA_MESSAGE = "message";


	/**
	 * The SlidingMenu fetched in ajustes_visuales; cargaCategorias later fills its category list.
	 */
	SlidingMenu menu;
	
	/**
	 * Only when a user id is set, this sends the current GCM_id to the server and parses the reply
	 * on this activity; it is called from the background registration task.
	 */
	private void sendRegistrationIdToBackend() {
		if(!User.INSTANCE.getId().equals(""))	// Si hay usuario agrega el id de registro GCM "on server"
		{
			String xml = new TalrivelXml().generateRequestUPDATE_GCM_ID(GCM_id);
			xml = Navegador.INSTANCE.Comunica(MainActivity.this, xml);
			new TalrivelXml().ParseResponse(MainActivity.this, xml);
		}
	}
	
	// Recibe las actualizaciones enviadas por GCM
	private BroadcastReceiver internalReceiver = new BroadcastReceiver()
	{
		// Broadcasts arrive here on the main thread while the activity is resumed, because
		// onResume registers the receiver and onPause unregisters it.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// "accion" picks the update to apply; "data" carries the JSON used by update_auction.
			String accion = intent.getExtras().getString("accion");
			String data = intent.getExtras().getString("data");
			
			// A null or empty action, or any action other than the two below, is ignored.
			if(accion != null && !accion.equals(""))
			{
				// Refreshes the last bid of every card currently listed.
				if(accion.equals("update_auction_list"))
					updateLastBids();
				
				// Applies a single bid update described by the JSON in data.
				if(accion.equals("update_auction"))
					update_Auction(data);
			}
		}
	};
	
	/**
	 * Runs after onCreate and again each time the user comes back from another screen; it restores
	 * what onPause and onStop tore down.
	 */
	@Override
    public void onResume() {
        super.onResume();
        Utils.setActivity(this);
        
        // The auction_list panel exists only once a listing layout has been loaded into the main
        // scroll view.
        LinearLayout ls = (LinearLayout) findViewById(R.id.auction_list);
        
        if(ls!=null)
        {
        	activarSearchToolBar();
        }
        // May call finish() when the device cannot use Play Services at all.
        checkPlayServices();
        // Paired with the unregisterReceiver call in onPause, so the receiver is only active while
        // the screen is in front.
        registerReceiver(internalReceiver, gcmFilter);
        
        LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
		if (panel != null)
		{
			// Timers are only restarted for a non-empty active listing, because winners cards have
			// no countdown; onStop stopped them through finishThreads.
			if(!showingWinners)
				if(auction_list!=null)
					if(!auction_list.isEmpty())
						handler.post(updateTimers);
		}
		
        // Handles a notification that opened or re-delivered this activity, which may start
        // DetailActivity.
        checkNotificaciones();
        Log.v("onResume MainActivity","volviendo a la actividad MainActivity");        
    }
	
	
	
	/**
	 * Asks the server for the latest bids of every listed auction; nothing is sent when the list
	 * is null or empty.
	 */
	protected void updateLastBids() {
		if((auction_list != null) && (auction_list.size()>0))
		{
			// Builds a comma-separated id list; for ids 12, 15 and 20 the loop gives "12,15,20,"
			// and the substring below cuts the trailing comma to "12,15,20".
			String ids = "";
			
			for (Auction au : auction_list) 
				ids += au.id + ",";
			
			// Safe only because the list is known to be non-empty here, so ids has at least one
			// character.
			ids = ids.substring(0,ids.length()-1);
			
			// The request is sent from whatever thread calls this; from internalReceiver that is
			// the main thread.
			String xml = new TalrivelXml().GenerateRequestRELOADBIDS(ids); 
			xml = Navegador.INSTANCE.Comunica(Utils.context, xml);
			new TalrivelXml().ParseResponse(MainActivity.this, xml);
		}
	}



	@Override
	public void onStart()
	{        
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
    public void onPause() {
            unregisterReceiver(internalReceiver);
            super.onPause();
    }
	
	@Override
	public void onStop()
	{
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	  // Stops all countdown timers while the screen is hidden; onResume posts updateTimers again
	  // to restart them.
	  finishThreads();
	}
	
	@Override
	public void onDestroy()
	{
	  super.onDestroy();
	  // Also stops timers on destroy, because onStop is not always the last callback to run.
	  finishThreads();
	}
	
	/**
	 * Stops each auction's timer through pararTemporizadores and then empties the handler's queue
	 * of pending runnables.
	 */
	public void finishThreads()
	{
	  pararTemporizadores();
	  if(handler!=null)
		  handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Shows the search area and attaches its listeners; called on resume and at the start of every
	 * non-search listing so the toolbar always has live handlers.
	 */
	private void activarSearchToolBar()
	{
		findViewById(R.id.linSearch).setVisibility(View.VISIBLE);
		// Tapping the search area opens the box or, when it is open, searches or closes it.
		findViewById(R.id.linSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				performSearch();
			}
		});
		
		// Clears the typed text without searching or closing the box.
		findViewById(R.id.delEditButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				((EditText) findViewById(R.id.searchString)).setText("");
			}
		});
		
		// Clearing the text first makes performSearch take its empty-text branch, which collapses
		// the box.
		findViewById(R.id.cancelSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				((EditText) findViewById(R.id.searchString)).setText("");
				performSearch();
			}
		});
		
		((EditText) findViewById(R.id.searchString)).setOnEditorActionListener(new EditText.OnEditorActionListener() {

			// Decides whether Enter or Done should start a search.
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				
				// A hardware key event needs KEYCODE_ENTER; a soft-keyboard action with a null
				// event needs IME_ACTION_DONE.
				boolean procesar = false;
				
				if(event != null)	// Cuando es vía teclado funciona con ENTER 
				{
					if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER)	// Setea procesar a true sólo si fue via teclado
						procesar = true;
				}
				else
					if(actionId == EditorInfo.IME_ACTION_DONE)	// Cuando es por click allí funciona solamente con DONE
						procesar = true;
				
				if(procesar)
				{
					hideKeyboard((EditText) v);
					performSearch();
				}
					
				// Returning false lets the default editor handling run as well.
				return false;
			}
		});
	}

	
	/**
	 * Direction flag read by the ani animation on every frame: true widens the search box, false
	 * shrinks it, so changing it mid-animation changes the direction.
	 */
	public boolean toolbar_incremental = true;
	
	/**
	 * Acts as a three-way toggle for the search box: a hidden box opens; an open box with empty
	 * text closes; an open box with text saves the current listing, resets paging, starts the
	 * search and closes the box.
	 */
	protected void performSearch()
	{
		paginar = true;
		toolbar_incremental = true;
		
		boolean animacion = false;
		boolean busqueda = false;
		 
		// searchLayout being INVISIBLE is the closed state; ani sets that visibility when a shrink
		// finishes.
		LinearLayout fst = (LinearLayout) findViewById(R.id.searchLayout);
		EditText tt = (EditText) findViewById(R.id.searchString);
		
		// In the winners view the hint changes to searching finished auctions.
		if(showingWinners)
		{
			tt.setHint(getResources().getString(R.string.finalizadas_buscar_subastas));
		}
		
		
		// Opening the box also hides the loading and no-results layers so they do not cover the
		// search field.
		if(fst.getVisibility() == View.INVISIBLE)
		{
			//Debe abrirse la caja haciendo la animación de incremento
			
			fst.setVisibility(View.VISIBLE);
			toolbar_incremental = true;
			animacion = true;
			
			if(findViewById(R.id.notificaciones_layer).getVisibility()==View.VISIBLE)	// Si se ve la capa de notificaciones la oculta
				hideLoading();
			if(findViewById(R.id.no_search_results_layer).getVisibility()==View.VISIBLE)
				hideNoResultsSearchLayer();
			
		}
		else //Modo está abierto
		{
			// Leer texto
			String texto_a_buscar = tt.getText().toString();		
			// The keyboard is hidden in both open-box branches before anything else happens.
			hideKeyboard(tt);
			
			// si el texto no está vacío hacer una búsqueda
			if(texto_a_buscar.equals(""))	// Debe cerrarse la caja de texto
			{
				// Empty text closes the box without any request.
				toolbar_incremental = false;
				animacion = true;
			}
			else	// Efectuar la búsqueda
			{
				// Stops the timers of the listing that is about to be cached, so they do not keep
				// ticking while search results are shown.
				finishThreads();
				// Variables para el manejo de caché
				previous_page = page;
				// Saved before the fields are reset, so noAuctionsInList can bring back exactly
				// this listing when the search is empty.
				previous_au_list = auction_list;
				previous_categoria = categoria_activa;
				
				isSearching = true;
				// Page 0 makes gestionaPaginacion start the search at page 1.
				page = 0;
				paginacion_up = true;
				paginando = false;
				auction_list = null;
				texto_busqueda = "";
				categoria_activa = "";
				
				
				texto_busqueda = tt.getText().toString();
				// The request runs on its own thread; showLoading below covers the list until the
				// results arrive.
				searchAuctions(texto_busqueda);	// Hace búsqueda de subastas
				busqueda = true;
				toolbar_incremental = false;
				animacion = true;
			}
		}
		
		// One ani instance handles opening and closing; toolbar_incremental, set above, chooses
		// which.
		if(animacion)
		{
			if(toolbar_incremental)					// Animación de incremento de la caja
				if(fst.getVisibility()==View.INVISIBLE)
					fst.setVisibility(View.VISIBLE);
			
			// Takes 300 ms; when it ends ani also swaps the magnifier and cancel icons and shows
			// or hides the keyboard.
			ani au = new ani();
			au.setDuration(300);
			fst.startAnimation(au);
		}
		if(busqueda)
			showLoading();
	}

	
	/**
	 * Hides the soft keyboard using the window token of the given field.
	 */
	protected void hideKeyboard(EditText texto)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(texto.getWindowToken(), 0);
	}
	
	
	/**
	 * Requests the soft keyboard for the given field; ani calls this when the box finishes
	 * opening.
	 */
	protected void showKeyboard(EditText texto)
	{
		InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(texto, 2);
		
	}
	
	/**
	 * Sets up everything that depends on screen size or on views created before the layout: the
	 * slide animations, the sliding menu, the action bar custom view, the menu button and the card
	 * and toolbar sizes.
	 */
	protected void ajustes_visuales()
	{
		
		// The screen height in pixels is the travel distance of every slide animation built below.
		DisplayMetrics metrics = new DisplayMetrics(); 
 		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
 		
 		// Manejo animación para notificación de lanzamiento / búsqueda 
 		
		 trans_up = new TranslateAnimation(0, 0, metrics.heightPixels, 0);
		 // trans_up slides a layer from one full screen height below into place; on a 1280 px tall
		 // screen it starts 1280 px down, and trans_down moves it the same distance back.
		 trans_up.setDuration(500);		// duración: medio segundo
		 trans_down = new TranslateAnimation(0, 0, 0, metrics.heightPixels);
		 trans_down.setDuration(500);	// duración: medio segundo
		 // Both slides share animation_listener, which sets the notifications layer visibility at
		 // their start and end.
		 trans_up.setAnimationListener(animation_listener);
		 trans_down.setAnimationListener(animation_listener);
		 
		 trans_no_results_up = new TranslateAnimation(0, 0, metrics.heightPixels, 0);
		 trans_no_results_up.setDuration(500);		// duración: medio segundo
		 trans_no_results_down = new TranslateAnimation(0, 0, 0, metrics.heightPixels);
		 trans_no_results_down.setDuration(500);	// duración: medio segundo
		 // The no-results slides use their own listener, so they only affect
		 // no_search_results_layer.
		 trans_no_results_up.setAnimationListener(animation_no_results);
		 trans_no_results_down.setAnimationListener(animation_no_results);
		
 		// Manejo de Densidades de Pantalla para cálculo dinámico de tamaño de imágenes y miniaturas
		 
 		int default_height = 170; // alto por defecto en dp
		 
 		resolution = 960;
 		
 		int densidad = metrics.densityDpi; 
 		switch(densidad)
 		{
 			case DisplayMetrics.DENSITY_LOW:
 				Log.v("DENSIDAD:","densidad baja");
 				default_height = 90;
 				resolution = 480;
 				break;
 				
 			case DisplayMetrics.DENSITY_MEDIUM:
 				Log.v("DENSIDAD:","densidad media");
 				resolution = 780;
 				break;
 				
 			case DisplayMetrics.DENSITY_HIGH:
 				Log.v("DENSIDAD:","densidad alta");
 				resolution = 720;
 				break;
 				
 			case DisplayMetrics.DENSITY_XHIGH:
 				Log.v("DENSIDAD:","densidad xhigh");
 				resolution = 720;
 				break;
 				
 			case DisplayMetrics.DENSITY_XXHIGH:
 				Log.v("DENSIDAD:","densidad xxhigh");
 				resolution = 720;
 				break;
 				
 			case DisplayMetrics.DENSITY_XXXHIGH:
 				Log.v("DENSIDAD:","densidad xxxhigh");
 				resolution = 720;
 				break;
 				
 			case 213:
 				Log.v("DENSIDAD:","densidad TV");
 				resolution = 960;	// 960 px
 				break;
 		}

		int percent_view = 60;
 		SEARCH_TOOLBAR_MAX_WIDTH = metrics.widthPixels * percent_view / 100;
 		int p = default_height * 100 / metrics.heightPixels;	// porcentaje de 170px en un mobile xhdpi = 11%
 		LIST_IMAGES_SIZE = dpToPx(metrics.heightPixels * p / 100); // 11% de 1288px height (menos la toolbar) = 141 px
 		
 			
		// Full-screen touch mode lets the menu be dragged open from anywhere on the screen.
		menu = getSlidingMenu(); 
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); 
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset); 
		menu.setFadeEnabled(false); 
		menu.setBehindScrollScale(0.0f);
		
				
		// The action bar shows only the search_toolbar custom view, which holds the main_menu
		// button, the search field and the title view.
		ab = getSupportActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.search_toolbar);
		
		
		// Before opening the sliding menu, any overlay is hidden and an open search box is
		// collapsed.
		findViewById(R.id.main_menu).setOnClickListener(
				new View.OnClickListener() {
				    public void onClick(View v) {
				    	
				    	if(findViewById(R.id.no_search_results_layer).getVisibility()==View.VISIBLE)	// Si el cartel de NoSeachResultsLayer está mostrándose lo oculta
							hideNoResultsSearchLayer();
				    	
				    	if(findViewById(R.id.notificaciones_layer).getVisibility()==View.VISIBLE)	// Si se ve la capa de notificaciones la oculta
							hideLoading();
				    	// toolbar_incremental is true whenever the box was last opened, so the
				    	// shrink animation runs only in that case.
				    	if (toolbar_incremental)
				    	{
				    		toolbar_incremental=false;
							LinearLayout fst = (LinearLayout) findViewById(R.id.searchLayout);
							ani au = new ani();
							au.setDuration(300);
							fst.startAnimation(au);
				    	}
				    		
				    	toggle();
				    }
				}
		);
		
		// Image resolution sent with each listing request, read from configuration.
		resolution = Utils.getCfg("resolution");	// Resolución de la imagen
		
		LIST_IMAGES_SIZE = Utils.getCfg("list_images_size");	// Tamaño de las imágenes de la lista
		
		// Scales the configured size by 1.33; a configured 100 gives 133.0, and Math.round turns
		// it back into an integer through its string form.
		Double db = LIST_IMAGES_SIZE * 1.33;
		LIST_IMAGES_SIZE = Integer.parseInt( String.valueOf(Math.round(db)) ) ;
		
		SEARCH_TOOLBAR_MAX_WIDTH = Utils.getCfg("search_tool_bar_max_width");
		// Scales the configured width by 1.1 and subtracts 10; a configured 400 gives 440, then
		// 430 pixels.
		db = SEARCH_TOOLBAR_MAX_WIDTH * 1.1;
		SEARCH_TOOLBAR_MAX_WIDTH = Integer.parseInt( String.valueOf(Math.round(db)) ) - 10 ;
		
		
		
		// LIST_IMAGES_SIZE hay que repensarlo para el caso de subclass EXTRA-HIGH. Por ahora funciona muy bien asi 1.33 
		
		// DENSITY_LOW = 120  Low-density (ldpi) screen  
		// DENSITY_MEDIUM = 160  //Standard medium-density (mdpi) screen  
		// DENSITY_HIGH = 240 // High-density (hdpi) screen 
		
  	}
	
	/**
	 * Reacts to extras put on the launching intent by a notification and returns true only when it
	 * opened DetailActivity.
	 */
	protected boolean checkNotificaciones()
	{
		boolean ret=false;
		if(getIntent().getExtras() != null)
		{
			String idnotificacion = getIntent().getExtras().getString("id_notificacion");
			String idau = getIntent().getExtras().getString("id_auction");
			String winners = getIntent().getExtras().getString("winners");
			
			// The notification id must be numeric; a non-numeric value throws
			// NumberFormatException from parseInt.
			if( ((idnotificacion != null) && (!idnotificacion.equals(""))) )
			{
				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.cancel(Integer.parseInt(idnotificacion)); 
				// Each extra is removed once handled so that the next onResume does not act on it
				// again.
				getIntent().removeExtra("id_notificacion");
			}
			
			// Opens the detail screen for the notified auction, adding the image and multiwinner
			// flag when that auction is in the loaded list.
			if((idau != null) && (!idau.equals("")))
			{
			
				getIntent().removeExtra("id_auction");
				Intent intentd = new Intent(this, DetailActivity.class);
				intentd.putExtra("id_auction", idau );
				
				Auction au=getAuction(idau);
				if(au!=null)
				{
					intentd.putExtra("img_url", au.image_url);
					intentd.putExtra("multiwinner", au.isMultiWinner);
				}
				
				// Only the value "1" marks a winners-club auction.
				if(winners!=null)
					if(winners.equals("1"))
					{
						intentd.putExtra("winnersclub", 1);
						getIntent().removeExtra("winnersclub");
					}
				// Started with BID_EXECUTED so that onActivityResult handles what the detail
				// screen returns.
				startActivityForResult(intentd,BID_EXECUTED);
				ret=true;	
			}
		}
		return ret;
	}
	
	/**
	 * Request code used for the detail screen and for the account screen; onActivityResult tells
	 * them apart by result code.
	 */
	static final int BID_EXECUTED = 23;
	/**
	 * Holds the auction id returned with result code 88, once MiCuentaActivity has been started.
	 */
	public int return_to_auction=0;
	
	/**
	 * Handles results from DetailActivity and MiCuentaActivity, both started with BID_EXECUTED.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == BID_EXECUTED)
		{
			// RESULT_OK with extras carries a new bid ("puja") for auction "id"; without extras
			// the detail screen came from the winners list.
			if (resultCode == RESULT_OK)
			{
				if(data.getExtras() != null)
				{
					String amount = data.getExtras().getString("puja");
					String id_auction = data.getExtras().getString("id");
					
					// Cards use the auction id as their view id, so the card for auction 57 is the
					// view with id 57.
					View v = findViewById(Integer.parseInt(id_auction));		// Recojo la ficha identificada con el id de la subasta
					if(v!=null)
					{
						Auction au = getAuction(id_auction);
						if(au != null)
						{
							boolean ejecutandose = au.isRunning;
							if(ejecutandose)
							{
								TextView lb = (TextView) v.findViewById(R.id.last_bid);
								// The card text ends in "€", which is stripped before comparing;
								// if the card shows "12.5€" and puja is "13", 13 is greater, so it
								// becomes "13€".
								String pujaActual = lb.getText().toString().replace("€", "");
								// Only higher bids are written, so a late or stale result never
								// lowers the shown value.
								if(Double.parseDouble(amount) > Double.parseDouble(pujaActual))	// Si el amount es mayor a la puja actual setearlo
								{
									lb.setText(amount + "€");
								}
							}
						}
					}
				}
				else
				{
					System.out.println("VOLVEMOS AL LISTADO DE WINNERS");
				}

				
				// The notification extras are cleared so that checkNotificaciones does not reopen
				// the detail on the next onResume.
				getIntent().removeExtra("id_auction");
				getIntent().removeExtra("winners");
				
			}
			else if (resultCode == 88)
			{ 
				// Result code 88 opens the account screen and remembers which auction to return
				// to.
				Intent intent = new Intent(this, MiCuentaActivity.class);
				startActivity(intent);
				return_to_auction = data.getExtras().getInt("id_subasta");
			}
			else if (resultCode == 89)	
			{
				// Result code 89 resets everything and reloads the active auctions.
				init2CurrentAuctions();	// Volver a las subastas activas
			}
		}
		
		
	}
	

	
	/**
	 * Waits on a background thread until trans_up has finished, polling once per second, then
	 * slides the layer down; if trans_up has never started nothing happens.
	 */
	protected void hideLoading() 
	{
		Thread hiloAnimacion = new Thread(new Runnable() {
			@Override
			public void run() {
				if(trans_up.hasStarted())
				{
					// Because the poll sleeps a whole second, the hide can start up to one second
					// after the slide-up ends.
					while(trans_up.hasEnded() != true)
						try {
							// Espera un segundo hasta que termine la animación
							System.out.println(".");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					// hideNotificationLayer moves the work back to the UI thread itself.
					hideNotificationLayer();
				}
			}
		});
		hiloAnimacion.start();
		
	}
	
	
	/**
	 * Makes the list visible again and slides the notifications layer down; animation_listener
	 * sets it INVISIBLE and stops the spinner when trans_down ends.
	 */
	protected void hideNotificationLayer() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ScrollView sv = (ScrollView) findViewById(R.id.main_scroll); 
				if(sv != null)
				{
					sv.setVisibility(View.VISIBLE);
					RelativeLayout rel = (RelativeLayout) findViewById(R.id.notificaciones_layer);
					rel.startAnimation(trans_down);
				}
				
				// After each loading cycle, the complete-data popup is checked again.
				showPopupCompleteDataUser();
				
			}
		});
	}
	
	/**
	 * Replaces the notifications layer content with the loading view and slides it up;
	 * animation_listener makes the layer visible at the start and starts the spinner.
	 */
	protected void showLoading() 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View rel = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_animation, null);		 
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				llp.gravity= Gravity.CENTER;			
				
				rel.setLayoutParams(llp);
				
				RelativeLayout nl = (RelativeLayout) findViewById(R.id.notificaciones_layer);
				// Old content is removed first, so the layer holds one view at a time.
				nl.removeAllViews();
				nl.addView(rel);				
				nl.startAnimation(trans_up);
			}
		});
	} 
	
	/**
	 * Starts the rotate animation on the loading icon when the icon exists.
	 */
	private void loading_animate(ImageView imgView)
	{
		if(imgView != null)
		{
			imgView.startAnimation(animFadein);
		}
	}
	
	/**
	 * Prepares the broadcast filter and the GCM registration id: a stored id that is still valid
	 * is reused, otherwise a new one is requested in the background.
	 */
	private void GcmConfiguration()
	{
		// These two actions are the broadcasts internalReceiver is registered for in onResume.
		gcmFilter = new IntentFilter();
        gcmFilter.addAction("talrivelUpdating");
        gcmFilter.addAction("talrivelDetailsUpdate");
		
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices())        
        {
        	gcm = GoogleCloudMessaging.getInstance(this);
            // An empty result means no usable stored id (missing, other app version, expired or
            // other user), which triggers a new registration.
            regid = getRegistrationId(context);
            GCM_id = regid;
            
            if (regid.equals(""))
            {
                registerInBackground();
            }
        } 
        else
        {
            // Play Services are missing but recoverable here, so the app only informs the user
            // that notifications are off.
            Utils.showMessage(getResources().getString(R.string.notifications_disabled));
        }
	}
	
	/**
	 * Entry point: without internet it shows ResultActivity and finishes; without a stored user id
	 * it goes to LoginActivity; otherwise it builds the screen and loads the first listing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
		// The same no-internet redirect is repeated in each slide-menu listener below.
		if (!Navegador.INSTANCE.checkInternet(getApplicationContext())) 
		{        	
        	Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
        	intent.putExtra("datos_title", getResources().getString(R.string.error_short));
        	intent.putExtra("icono", false);
        	intent.putExtra("short_msg", getResources().getString(R.string.error_short));
        	intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
        	startActivity(intent);
        	finish();
		}
		else
		{
			// Registers this activity with Utils, which other code uses through
			// Utils.getCurrentActivity and Utils.context.
			Utils.setActivity(this);

			if (Build.VERSION.SDK_INT > 9) 
			{
				// Lifts every StrictMode check on the main thread, so blocking work done there is
				// not flagged.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		
			Utils.configuracionGrafica();
			
			// Utils.context is read after Utils.setActivity and Utils.configuracionGrafica have
			// run.
			context = Utils.context;
			// Runs before setContentView because it sets up the action bar custom view and sliding
			// menu that the later code uses.
			ajustes_visuales();
			
			// The user's language comes from the device locale.
			User.INSTANCE.setLang(getResources().getConfiguration().locale.getLanguage());
				
			// 1) ver si hay sesión creada
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			// Session values stored at login; missing keys read as empty strings.
			String userId = settings.getString("userId", "").trim();
			String email = settings.getString("email", "").trim();
			String passmd5 = settings.getString("pass", "").trim();
			String FBData = settings.getString("facebookLogin","");
			
			// Copies the stored id into User.INSTANCE, which decides the branch below.
			loadSessionUser(userId, email, passmd5, FBData);
		
			// Without a user id, the login screen takes over and this activity finishes.
			if(User.INSTANCE.getId().isEmpty())
			{
				// Si tampoco tiene datos de usuario y contraseña mandar al LoginActivity sino mandar a comprobar la información
				Intent intent = new Intent(this, LoginActivity.class);
				
				// When a stored email and password exist, the hashed password and login type are
				// passed on so the login screen can use them.
				if(!email.isEmpty() && !passmd5.isEmpty())	// Si encuentra email y contraseña paso la contraseña al Login
				{
					intent.putExtra("passmd5", passmd5);
					intent.putExtra("facebook_logged", User.INSTANCE.getFBLog());
				}
				// Notification extras are forwarded so the notified auction can still be opened
				// after logging in.
				if(getIntent().getExtras() != null)
				{
					intent.putExtra("id_notificacion", getIntent().getExtras().getString("id_notificacion"));
					intent.putExtra("id_auction", getIntent().getExtras().getString("id_auction"));
					intent.putExtra("winners", getIntent().getExtras().getString("winners"));
					getIntent().getExtras().remove("id_notificacion");
					getIntent().getExtras().remove("id_auction");
					getIntent().getExtras().remove("winners");
				}
				intent.putExtra("GCM_id", GCM_id);
				startActivity(intent);
				finish();
			}
			else
			{
				// 1) Si tiene datos de usuario y contraseña debe comprobar la información 
				requestUserData();

				// Configuramos GCM
				GcmConfiguration();
				
				// pongo el layout markup
				setContentView(R.layout.activity_main);
				
				// pongo el layout del slidemenu
				setBehindContentView(R.layout.slide_menu); 
				
				findViewById(R.id.menu_homee).setOnClickListener(this.menuInicioListener);
				findViewById(R.id.menu_mi_cuenta).setOnClickListener(this.miCuentaListener);
				findViewById(R.id.menu_winners_club).setOnClickListener(this.winnersClubListener);
				findViewById(R.id.bottomLayout).setOnClickListener(this.logoutListener);
				
				
				// Inicializa el listado de subastas activas
				page = 0;
				// Paging state is reset so gestionaPaginacion treats the first request as a new
				// listing starting at page 1.
				paginacion_up = true;
				paginando = false;
				auction_list = null;
				
				showingWinners = false;
				categoria_activa = "";
				texto_busqueda = "";
				
				
				// Created before requestByCategory, because loadAuctionList posts updateTimers to
				// it when the first page arrives.
				handler = new Handler();
				
				// An empty category means all active auctions.
				requestByCategory("");

				
			}	
		}
        // Loaded on every path, including the ones that have already called finish().
        animFadein = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate);
        animFadein.setAnimationListener(animation_listener);
	}
	
	/**
	 * Shows a tappable banner that opens Md_personal_data while the user's profile is incomplete,
	 * and hides it otherwise.
	 */
	public void showPopupCompleteDataUser()
	{
		
		// Null when the current layout has no banner; only the hide branch checks for that.
		LinearLayout popup_complete_data = (LinearLayout) findViewById(R.id.complete_data_popup);
		
		if(!User.INSTANCE.isUserDataComplete())
		{
			popup_complete_data.setVisibility(View.VISIBLE);
				
			popup_complete_data.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
						Intent intent = new Intent(MainActivity.this, Md_personal_data.class);
						startActivity(intent);
				}
			});
		}
		else{
			if (popup_complete_data != null){
				popup_complete_data.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Copies the stored session into User.INSTANCE and, for an email and password login, builds a
	 * LOGIN request which it returns without sending; it returns "" in every other case.
	 */
	protected String loadSessionUser(String userId, String email, String passmd5, String FBData) {
		/// si tiene, cargo los datos
		String xml = "";
		if(!userId.isEmpty())
		{
			User.INSTANCE.setId(userId);	// id
			// Non-empty FBData marks a login through that service, which needs no password.
			if(!FBData.isEmpty())			// Facebook Login
			{
				User.INSTANCE.setFBLog("1");	// Pones un valor porque debe diferenciar entre un login facebook y otro normal
				User.INSTANCE.setEmail(email);
			}
			else
			{
				if(!email.isEmpty() && !passmd5.isEmpty())	// email, pass 
					xml = new TalrivelXml().GenerateRequestLOGIN(email, passmd5, GCM_id);
			}
		}
		return xml;
	}

	/**
	 * Fetches user data through getDataAsync, which then also loads the categories.
	 */
	protected void requestUserData() 
	{
		new getDataAsync().execute("get_user_data");
	}
	
	/**
	 * Fills User.INSTANCE and the slide-menu header from a parsed reply; any code other than
	 * "0000" clears the session and closes the screen.
	 */
	protected void loadUserData(HashMap<String, String> tabla) 
	{
		if(tabla.get("code").equals("0000"))
		{
			User.INSTANCE.setNick(tabla.get("nick"));	
			User.INSTANCE.setNombre(tabla.get("name"));
			User.INSTANCE.setApellidos(tabla.get("surname"));
			User.INSTANCE.setTelefono(tabla.get("mobile"));
			User.INSTANCE.setCp(tabla.get("postal"));
			User.INSTANCE.setDireccion(tabla.get("address"));
			User.INSTANCE.setCountry(tabla.get("country"));	
			User.INSTANCE.setBday(tabla.get("birthday"));
			
			((TextView) findViewById(R.id.slide_nombre)).setText(tabla.get("name")+" "+tabla.get("surname"));
			((TextView) findViewById(R.id.slide_nick)).setText(tabla.get("nick"));
		}
		else
		{
			// Clears stored credentials first, so the next launch goes to the login screen.
			removeSession();
			finishThreads();
			finish();
		}
	}
	
	// Para deslizarse en el menú
	private View.OnClickListener menuInicioListener = new View.OnClickListener()
	{
		// Re-checks the connection before every menu action, and on failure shows the same error
		// screen as onCreate.
		@Override
		public void onClick(View v)
		{
			if(!Navegador.INSTANCE.checkInternet(getApplicationContext())) 
			{
	        	Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
	        	intent.putExtra("datos_title", getResources().getString(R.string.error_short));
	        	intent.putExtra("icono", false);
	        	intent.putExtra("short_msg", getResources().getString(R.string.error_short));
	        	intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
	        	startActivity(intent);
	        	finish();
			}
			else
			{
				// Resets to the full active listing, then toggle() closes the slide menu.
				init2CurrentAuctions();
				toggle();
			}
		}			
	};
	
	// Inicio 2 current auctions = Resetea todo. Se usa cuando se quiere ver subastas activas
	private void init2CurrentAuctions()
	{
		// Clears search, category and winners state so the request below starts a fresh listing at
		// page 1.
		paginar = true;
		page = 0;
		paginacion_up = true;
		paginando = false;
		categoria_activa = "";
		texto_busqueda = "";
		auction_list = null;
		showingWinners = false;
		
		// The full-screen loading layer covers the old list until loadAuctionList or
		// noAuctionsInList hides it.
		showLoading();
		requestByCategory("");
	}

	private View.OnClickListener logoutListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(!Navegador.INSTANCE.checkInternet(getApplicationContext()))
			{
	        	Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
	        	intent.putExtra("datos_title", getResources().getString(R.string.error_short));
	        	intent.putExtra("icono", false);
	        	intent.putExtra("short_msg", getResources().getString(R.string.error_short));
	        	intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
	        	startActivity(intent);
	        	finish();
			}
			else
			{
				// Shows the logout confirmation dialog.
				closeApp("logout");
			}
		}		
	};
	
	private View.OnClickListener winnersClubListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			if(!Navegador.INSTANCE.checkInternet(getApplicationContext()))
			{
	        	Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
	        	intent.putExtra("datos_title", getResources().getString(R.string.error_short));
	        	intent.putExtra("icono", false);
	        	intent.putExtra("short_msg", getResources().getString(R.string.error_short));
	        	intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
	        	startActivity(intent);
	        	finish();
			}
			else
			{
				// showingWinners must be true before the request so that getAuctionCard builds
				// winners cards for the results.
				paginar = true;
				showingWinners = true;
				page = 0;
				paginacion_up = true;
				paginando = false;
				auction_list = null;
				categoria_activa = "";
				texto_busqueda = "";

				showLoading();
				auction_list = null;
				// requestWinnersClub also stops the active timers before paging.
				requestWinnersClub("");
				toggle();
			}
		}		
	};
	
	private View.OnClickListener miCuentaListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if(!Navegador.INSTANCE.checkInternet(getApplicationContext())) 
			{
	        	Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
	        	intent.putExtra("datos_title", getResources().getString(R.string.error_short));
	        	intent.putExtra("icono", false);
	        	intent.putExtra("short_msg", getResources().getString(R.string.error_short));
	        	intent.putExtra("long_msg", getResources().getString(R.string.no_internet));
	        	startActivity(intent);
	        	finish();
			}
			else
			{
				Intent intent = new Intent(MainActivity.this, MiCuentaActivity.class);
				// Uses BID_EXECUTED so that result codes 88 and 89 from the account screen reach
				// onActivityResult.
				startActivityForResult(intent, BID_EXECUTED);
				
				toggle();
			}
		}			
	};
	
	private void registerInBackground()
	{
		// GCM registration blocks, so it runs in an AsyncTask.
		new AsyncTaskExtension().execute(null, null, null);
	}
	
	/**
	 * Registers with GCM on a background thread, sends the new id to the server when a user is
	 * logged in, and stores it with version, expiry and user.
	 */
	private final class AsyncTaskExtension extends AsyncTask<Object, Object, Object>{
		@Override
		protected Object doInBackground(Object... arg0) {
    		String msg = "";
    		
    		try
    		{
    			// Falls back to the shared context when GcmConfiguration did not create the
    			// client.
    			if (gcm == null)
    			{
    				gcm = GoogleCloudMessaging.getInstance(context);
    			}
    			// Blocks until GCM answers; a failure throws IOException, which skips the send and
    			// the store.
    			regid = gcm.register(SENDER_ID);	// SENDER_ID es el número de proyecto obtenido de Google API CONSOLE
    			msg = "Device registered, registration ID=" + regid;
    			
    			GCM_id = regid;
    			
    			// An empty id is not sent to the server, though it is still stored below.
    			if(!regid.isEmpty())
    			{
    				sendRegistrationIdToBackend();
    			}
    			
    			// Persist the regID - no need to register again.
    			storeRegistrationId(context, regid);
    			
    		}
    		catch(IOException ex)
    		{
    			// The error text is returned as the task result.
    			msg = "Error :" + ex.getMessage();
    		}
    		
    		return msg;
		}
		
		@Override
		protected void onPostExecute(Object msg) {
		}
	}
	
	// Se implementa el listener
    private Animation.AnimationListener animation_listener = new Animation.AnimationListener(){
		// Visibility of the notifications layer is set at the start and end of each slide. After
		// the layer has slid down, it is made INVISIBLE, which is the state the getVisibility()==View.VISIBLE
		// checks elsewhere test for. The loading spin is reset for its next use.
		public void onAnimationEnd(Animation animation){
			// Only trans_up and trans_down are matched; animFadein also reports here, but none of
			// its events match either branch.
			if(animation == trans_down)
			{
				findViewById(R.id.notificaciones_layer).setVisibility(View.INVISIBLE);
				animFadein.cancel();
				animFadein.reset();
			}
			
			if(animation == trans_up)
			{
				
				findViewById(R.id.notificaciones_layer).setVisibility(View.VISIBLE);
			}
        }
        public void onAnimationRepeat(Animation animation){}
		// Making the layer visible at the start lets the slide be seen; the spinner starts at the
		// same moment.
		public void onAnimationStart(Animation animation){
			if(animation==trans_up)
			{
				findViewById(R.id.notificaciones_layer).setVisibility(View.VISIBLE);
				loading_animate((ImageView) findViewById(R.id.iconoLoading));
			}
		}
	};
	
	// Se implementa el listener
    private Animation.AnimationListener animation_no_results = new Animation.AnimationListener(){
		// Mirrors animation_listener for no_search_results_layer, so the layer is VISIBLE while
		// shown and INVISIBLE after trans_no_results_down.
		public void onAnimationEnd(Animation animation){
			if(animation == trans_no_results_down)
			{
				findViewById(R.id.no_search_results_layer).setVisibility(View.INVISIBLE);
			}
			
			if(animation == trans_no_results_up)
			{
				findViewById(R.id.no_search_results_layer).setVisibility(View.VISIBLE);							
			}
        }
        public void onAnimationRepeat(Animation animation){}
		public void onAnimationStart(Animation animation){
		if(animation==trans_no_results_up)
			{
				findViewById(R.id.no_search_results_layer).setVisibility(View.VISIBLE);
			}
		}
	};
	
	
	/**
	 * Animates the width of the search box, its field and its underline between 0 and
	 * SEARCH_TOOLBAR_MAX_WIDTH; toolbar_incremental, read on each frame, picks the direction.
	 */
	class ani extends Animation
	{
		  /**
		   * Captured in initialize, so a change to SEARCH_TOOLBAR_MAX_WIDTH takes effect on the
		   * next run.
		   */
		  int initialWidth;

		    public ani()
		    {
		    }

		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t)
		    {
		    	LinearLayout ril1 = (LinearLayout) findViewById(R.id.searchLayout);
		    	LinearLayout subrayado = (LinearLayout) findViewById(R.id.subrayado);
		        EditText texto = (EditText) findViewById(R.id.searchString);

		        // Growing with a 430 px maximum, interpolatedTime 0.5 gives 215 px; shrinking,
		        // 0.25 gives 430 × 0.75 = 322 px.
		        int newWidth = (int) (initialWidth * interpolatedTime);
		        
		        if(toolbar_incremental!=true)
		        	newWidth = (int) (initialWidth * (1-interpolatedTime)) ; 
		        
		        // A width of 0 is skipped, so the first frame of a grow and the last frame of a
		        // shrink keep the previous width.
		        if(newWidth>0)
		        {	        	
		            ril1.getLayoutParams().width = newWidth;
		            ril1.requestLayout();
		            
			        texto.getLayoutParams().width = newWidth;
			        texto.requestLayout();
			        
		            subrayado.getLayoutParams().width = newWidth;
		            subrayado.getLayoutParams();
		        }
		                    
		        
		        // On the last frame the box is finalised, because intermediate frames only change
		        // widths.
		        if(interpolatedTime == 1) 			// Animación finalizada
		        {
		        	// After a shrink, the box is hidden with a 1 px width and the magnifier
		        	// replaces the cancel icon, which is the state performSearch treats as closed.
		        	if(toolbar_incremental!=true)	// Si el toolbar ha sido reducido
		        	{
		        		ril1.setVisibility(View.INVISIBLE);
		        		ril1.getLayoutParams().width = 1;
		        		
		        		texto.getLayoutParams().width = 1;
				        subrayado.getLayoutParams().width = 1;
				        
		        		findViewById(R.id.search_btn).setVisibility(View.VISIBLE);
		        		findViewById(R.id.cancelSearch).setVisibility(View.GONE);		        		
		        		hideKeyboard(texto);
		        	}
		        	else
		        	{
		        		// After a grow, the cancel icon replaces the magnifier and the keyboard
		        		// opens for typing.
		        		findViewById(R.id.search_btn).setVisibility(View.GONE);		//icono lupa
		        		findViewById(R.id.cancelSearch).setVisibility(View.VISIBLE);	//cancel icon
		        		showKeyboard(texto);
		        	}
		        }
		    }

		    @Override
		    public void initialize(int width, int height, int parentWidth, int parentHeight)
		    {
		         super.initialize(width, height, parentWidth, parentHeight);
		         initialWidth = SEARCH_TOOLBAR_MAX_WIDTH;
		    }
		    

		    @Override
		    public boolean willChangeBounds()
		    {
		           return true;
		    }

	}
	
	/**
	 * Both are measured in aniLayer.initialize and kept as public fields.
	 */
	public int statusBarHeight;
    public int titleBarHeight;
	
    /**
     * Slides a RelativeLayout vertically by changing its FrameLayout topMargin and starts or stops
     * the loading spinner when the slide ends.
     */
    class aniLayer extends Animation
	{
    	  int initialHeight;
    	  RelativeLayout layer;
    	  boolean incremental;
		  
		    public aniLayer(){}
		    /**
		     * True slides the layer in from initialHeight down to a 0 margin; false slides it from
		     * 0 out to initialHeight.
		     */
		    public void setIncremental(boolean b){ incremental = b;}
		    /**
		     * Must be set before the animation starts, because applyTransformation reads the
		     * layer's layout params on every frame.
		     */
		    public void setLayer(RelativeLayout rel){ layer = rel; }
		    
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t)
		    {		    	
		        // With initialHeight 1200 and incremental true, interpolatedTime 0.25 gives a
		        // margin of 1200 × 0.75 = 900 px.
		        int newHeight = (int) (initialHeight * interpolatedTime);
		        
		        if(incremental)
		        	newHeight = (int) (initialHeight * (1-interpolatedTime));
		        
		        // The layer's parent must be a FrameLayout for this cast to hold.
		        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)layer.getLayoutParams();
		        p.topMargin = newHeight; 
		        layer.setLayoutParams(p);

		        // A layer that has slid in starts the spinner; one that has slid out stops and
		        // resets it.
		        if(interpolatedTime == 1) 			// Animación finalizada
		        {
		        	if(incremental!=true)	// Si la capa ha de reducirse
		        	{
		        		animFadein.cancel();
	                    animFadein.reset();
		        	}	
		        	else		        	
		        		loading_animate((ImageView) findViewById(R.id.iconoLoading));
		        }
		    }

		    @Override
		    public void initialize(int width, int height, int parentWidth, int parentHeight)
		    {
		         super.initialize(width, height, parentWidth, parentHeight);
		         
		         FrameLayout ril1 = (FrameLayout) findViewById(R.id.main_container);
		         // Overwritten below once the status bar and title bar heights are known.
		         initialHeight = ril1.getRootView().getHeight();
		         
		         Rect rect = new Rect();
		         Window win = getWindow(); // Get the Window
		         win.getDecorView().getWindowVisibleDisplayFrame(rect);
		         
		         // The top of the visible display frame is the status bar height.
		         statusBarHeight = rect.top; // Get the height of the status bar
		         
		         int contentViewTop = 
		             win.findViewById(Window.ID_ANDROID_CONTENT).getTop();

		         // The content view's top minus the status bar gives the title bar height.
		         titleBarHeight= contentViewTop - statusBarHeight;
		         int altura = ril1.getRootView().getHeight();
		         
		        // All densities except low use height minus status bar, e.g. 800 − 25 = 775 px;
		        // low density adds both bars instead.
		        if(tipoScreen())
		         	initialHeight = altura - statusBarHeight;
		         else
		         	initialHeight = altura + titleBarHeight + statusBarHeight;
		    }

		    @Override
		    public boolean willChangeBounds()
		    {
		           return true;
		    }
		    
		    /**
		     * True for every density other than DENSITY_LOW.
		     */
		    protected boolean tipoScreen()
			{
				boolean ret=true;
				
		 		DisplayMetrics metrics = new DisplayMetrics(); 
				
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		         
		        int densidad = metrics.densityDpi; 
		         
		        if(densidad == DisplayMetrics.DENSITY_LOW)
		        	ret = false;
		        return ret;
			}

	}

	
	/**
	 * Takes a String, so calls with a String resolve to this overload rather than Activity's
	 * setTitle(CharSequence); the text goes to the toolbar's datos_title view.
	 */
	public void setTitle(String texto) { 
		((TextView) findViewById(R.id.datos_title)).setText(texto);
	}

	
	/**
	 * Current page, shared by all listing types; 0 means a new listing that has not loaded any
	 * page.
	 */
	private int page=0;		// Número de página a recuperar en el listado de subastas
	
	/**
	 * Sets the results title, then on a background thread loads the next or previous page of
	 * search results when no page load is running and gestionaPaginacion allows it.
	 */
	public void searchAuctions(final String search_text) 
	{
		setTitle(getResources().getString(R.string.search_results_title) + " " + search_text);
		
		new Thread(new Runnable() {
		    public void run() 
		    {
		    	// paginando is checked and set on this background thread, while loadAuctionList
		    	// clears it on the UI thread.
		    	if(!paginando)
		    	{
		    		if(gestionaPaginacion()) 
		    		{
		    			paginando = true;
		    			
		    			// The pager spinner is added for forward loads past page 1 and for a
		    			// backward load that reaches page 1; a fresh search on page 1 relies on
		    			// the loading layer that performSearch shows.
		    			boolean showLoading = false;
					    if(page!=1)
					    {
					    	if(paginacion_up)
					    		showLoading = true;
					    }
					    else
					    	if(!paginacion_up)
					    		showLoading = true;
					    
					    if(showLoading)
		    				ShowLoadingPager();
		    			
		    			
		    			// The analytics action tells searches of the winners list apart from
		    			// searches of active auctions.
		    			String act = "subastas_activas";
		    			if(showingWinners)
		    				act = "subastas_winners";
		    			String label = search_text;
		    			Utils.registraAnalytics(EasyTracker.getInstance(Utils.context), "busqueda", act, label, null);
		    			
		    			// Stored before sending, so timers can account for how long the request
		    			// took.
		    			timestamp_solicitud = Calendar.getInstance().getTimeInMillis();
		    			
		    			String xml = new TalrivelXml().GenerateRequestSEARCH("", search_text, page, showingWinners);	// Hacer una constante para buscar_en_todos
		    			
		    			// The reply is parsed on this background thread with this activity as the
		    			// target.
		    			xml = Navegador.INSTANCE.Comunica(MainActivity.this, xml);
		    			new TalrivelXml().ParseResponse(MainActivity.this, xml);
		    	
		    		}
		    	}
		    }
		}).start();
		
	}
	
	/**
	 * Moves page one step in the direction given by paginacion_up and returns whether a request
	 * should go out. The page value points at one edge of the loaded window, so a change of
	 * direction jumps two pages instead of one. For example, forward loads of pages 1, 2 and 3
	 * leave page=3. A scroll to the top then sets page=1 with ultima_direccion=false. The next
	 * forward scroll jumps to page 3 again. Going back from page 2 with ultima_direccion still
	 * true loads nothing, because the jump would land below 1. A new listing (page 0) always
	 * starts at page 1.
	 */
	protected boolean gestionaPaginacion() 
	{
		// See the method comment for the page walk; this only returns true when page was changed.
		boolean continuar = false;
		
		if(paginacion_up)
		{
			// total_pages is 0 until the first non-empty listing arrives, so the first request
			// always goes out for page 1.
			if( total_pages == 0 || page == 0 )		// Primera vez que ingresa y encuentra productos, o un listado nuevo
			{
				page=1;
				ultima_direccion=true;
				continuar = true;
			}
			else
				if(page<total_pages)					// Si hay más páginas continuar y mostrarlo por UI al final
				{
					// With total_pages 3 and page 3 the condition above is false, so scrolling
					// past the last page sends nothing.
					if(ultima_direccion==false)		// Si venía retrocediendo, hay que avanzar dos casillas más
					{
						page=page+2;
						ultima_direccion=true;
					}
					else
						page++;

					continuar = true;
				}

		}
		else	// Paginación hacia atrás ( por scroll up )
		{
			if(page>1)
			{
				if(ultima_direccion==true)	// Si iba hacia adelante hay que retroceder dos páginas
				{
					// page must be above 2, since jumping back two pages from page 2 would land at
					// 0.
					if(page > 2)
					{
						page=page-2;
						ultima_direccion=false;
						continuar = true;
					}
				}
				else
				{
					page--;
					continuar = true;
				}
			}
		}
		
				
		return continuar;
	}
	
	
	/**
	 * Sets up the winners-club listing and, on a background thread, loads its next or previous
	 * page when no page load is running.
	 */
	public void requestWinnersClub(final String search) 
	{
		activarSearchToolBar();
		setTitle("Winners Club");
		
		// Leaves search mode so that an empty result does not restore the search cache.
		isSearching = false;
		
		new Thread(new Runnable() {
		    public void run() 
		    {
		    	if(!paginando)
		    	{
		    		// Countdown timers of the active listing are stopped first, because winners
		    		// cards have none.
		    		pararTemporizadores();
		    		
		    		if(gestionaPaginacion()) 
	    			{
	    				paginando = true;
	    				ShowLoadingPager();
	    				
	    				String xml = new TalrivelXml().GenerateRequestWINNERSCLUB(page);
		    			xml = Navegador.INSTANCE.Comunica(MainActivity.this, xml);
		    			new TalrivelXml().ParseResponse(MainActivity.this, xml);
	    			}
		    	}
		    }
		}).start();
		
	}
	
	
	
	/**
	 * Sets the title, then on a background thread loads the next or previous page of active
	 * auctions for categoria_activa.
	 */
	public void requestByCategory(final String category) 
	{		
		isSearching = false;
		
		activarSearchToolBar();
		
		// An empty category means all active auctions.
		if(category.isEmpty())
		{
			setTitle(getResources().getString(R.string.subastas));
			((TextView) findViewById(R.id.datos_title)).setText(getResources().getString(R.string.subastas));
		}
		else
		{
			String title = CategoryList.INSTANCE.getName(category);
			// Capitalises the category name, so "ELECTRONICA" becomes "Electronica".
			title = getResources().getString(R.string.subastas_de) + " " + title.substring(0,1).toUpperCase()  + title.substring(1).toLowerCase();
			setTitle(title);
		}
		
		
		new Thread(new Runnable() {
		    public void run() 
		    {
		    	if(!paginando)
		    	{
		    		if(gestionaPaginacion()) 
	    			{
	    				paginando = true;
	    				ShowLoadingPager();
	    				timestamp_solicitud = Calendar.getInstance().getTimeInMillis();
	    				
	    				// The request uses categoria_activa; every caller sets it to the same
	    				// value as category first.
	    				String xml = new TalrivelXml().GenerateRequestRUNNING(categoria_activa,page, resolution);
		    			xml = Navegador.INSTANCE.Comunica(MainActivity.this, xml);
		    			new TalrivelXml().ParseResponse(MainActivity.this, xml);
		    			
		    			// Analytics is recorded only for a specific category, not for the full
		    			// listing.
		    			if(!categoria_activa.isEmpty())
		    			{
		    				String act = "listado";
			    			String label = categoria_activa;
			    			Utils.registraAnalytics(EasyTracker.getInstance(Utils.context), "categorias", act, label, null);
		    			}
	    			}
   
		    	}
		    }
		}).start();
		
	}

	
	/**
	 * Adds a spinner at the end of the list the user is paging toward and scrolls to that end so
	 * it is seen.
	 */
	protected void ShowLoadingPager() 
	{
		  runOnUiThread(new Runnable() {
		        public void run() 
		        {
		        	View icono = getProgressBar();
		        	
					LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
					if (panel != null)
					{
						// Scrollbars are turned off while the spinner is shown.
						CustomScrollView sv = (CustomScrollView)findViewById(R.id.main_scroll);
						sv.setVerticalScrollBarEnabled(false);
						sv.setHorizontalScrollBarEnabled(false);
						
						// Forward paging appends the spinner at the bottom; backward paging
						// inserts it at index 0 at the top.
						if(paginacion_up)
						{
							panel.addView(icono);
							panel.postInvalidate();
							
							sv.fullScroll(ScrollView.FOCUS_DOWN);
						}
						else
						{
							panel.addView(icono, 0);
							panel.postInvalidate();
							sv.fullScroll(ScrollView.FOCUS_UP);
						}
					}	
		        }
		    });
	}
	
	
	/**
	 * Removes one view with id loadingProgressBar from the card panel, if present.
	 */
	protected void HideLoadingPager() 
	{
		  runOnUiThread(new Runnable() {
		        public void run() 
		        {
		        	LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
		        	
		        	if (panel != null)
					{
						View v = panel.findViewById(R.id.loadingProgressBar);
						if(v!=null)
							panel.removeView(v);
					}
		        }
		    });
		  	
	}
	
	
	/**
	 * Inflates a fresh spinner view, one per call.
	 */
	protected View getProgressBar() 
	{
		LayoutInflater inf = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View v = inf.inflate(R.layout.progressbar, null);
		
		return v;
	}


	/**
	 * Uses the screen's horizontal dpi against the 160 dpi baseline rather than the density
	 * bucket; with xdpi 320, 200 px gives 100 dp.
	 */
	public int pxToDp(int px){
		DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}
	
	/**
	 * The inverse: with xdpi 320 the factor is 2, so 100 dp gives 200 px.
	 */
	public int dpToPx(int dp){
		DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}
	
	
	static final int DURACION_ANIMACIONES = 500;	// Duración en milisegundos
	
	
	/**
	 * Shows the "no results" layer with a message naming the search text, and hides the loading
	 * layer.
	 */
	protected void showNoResultsLayer()
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				EditText tt = (EditText) findViewById(R.id.searchString);
				
				View contenedor = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sin_resultados, null);		 
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				contenedor.setLayoutParams(llp);
				contenedor.setVisibility(View.VISIBLE);
				
				// The resource text contains a -search- placeholder for the query.
				String texto = getResources().getString(R.string.no_results_text);
				// The query is HTML-encoded before insertion, so characters such as < and & show
				// as text in the WebView.
				texto = texto.replace("-search-", TextUtils.htmlEncode(tt.getText().toString()));
				
				WebView t = (WebView) contenedor.findViewById(R.id.mensaje_not_found);
				// Turns the euro sign and accented lowercase letters into HTML entities, e.g. "té"
				// becomes "t&eacute;".
				texto=replaceChars(texto);
				
				// Wraps the message in a small page with a fixed background and text colour.
				texto = "<html><body bgcolor='#eeeeee' style='margin:0;padding:0;'><font color='#0f86c8'><center>" + texto + "</center></font></body></html>";
				t.loadData(texto, "text/html", "utf-8");
				// The field is emptied once its text has been used in the message.
				tt.setText("");
				
				LinearLayout nfl = (LinearLayout)contenedor.findViewById(R.id.notFoundLayer);
				// A tap anywhere on the message shows the list again and hides both overlays.
				View.OnClickListener closingClick = new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.main_scroll).setVisibility(View.VISIBLE);
						
						if(findViewById(R.id.notificaciones_layer).getVisibility()==View.VISIBLE)	// Si se ve la capa de notificaciones la oculta
							hideLoading();
						
						hideNoResultsSearchLayer();		
					}
				};
				nfl.setOnClickListener(closingClick);
				
				RelativeLayout rel = (RelativeLayout) findViewById(R.id.no_search_results_layer);
				RelativeLayout relNot = (RelativeLayout) findViewById(R.id.notificaciones_layer);
				
				// Keeps the notifications layer drawn above the no-results layer.
				relNot.bringToFront();
				rel.removeAllViews();
				rel.addView(contenedor);
				rel.setVisibility(View.VISIBLE);
				
				rel.startAnimation(trans_no_results_up);
				hideLoading();
			}
		});
	}
	
	/**
	 * Slides the no-results layer away only when it is visible; animation_no_results sets it
	 * INVISIBLE at the end.
	 */
	private void hideNoResultsSearchLayer()
	{
		//Animación
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.no_search_results_layer);
		
		if(rel.getVisibility()==View.VISIBLE)
			rel.startAnimation(trans_no_results_down);
	}
	
	/**
	 * Replaces only the euro sign and the lowercase á, é, í, ó, ú and ñ; other characters are
	 * kept. "5€" becomes "5&euro;".
	 */
	private String replaceChars(String msg)
	{
		return msg.trim().replace("€", "&euro;").replace("á","&aacute;").replace("é","&eacute;").replace("í", "&iacute;").replace("ó", "&oacute;").replace("ú", "&uacute;").replace("ñ", "&ntilde;");
	}
	
	
	/**
	 * Stores the server clock reading used when new timers are built.
	 */
	public void setTimestampServer(long tss)
	{
		timestamp_server = tss;
	}
	
	/**
	 * Linear search of auction_list by string id; returns null when the list is null or no id
	 * matches.
	 */
	private Auction getAuction(String id)
	{
		Auction ret = null;
		if(auction_list==null)
		{
			System.out.println("Looking AUCTION LIST IS NULL");
			return ret;
		}
		for (Auction a : auction_list) 
		{
			System.out.println("\tLooking " + a.id + " versus " + id );
			if(a.id.equals(id))
			{
				ret = a;
				break;
			}
		}
		return ret;
	}
	
	// ///////////////////////////////////////////////////////////////////////// 

    
	@Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent() would still return the first intent and
        // checkNotificaciones would miss the new extras.
        super.onNewIntent(intent);
        setIntent(intent);
        checkNotificaciones();
    }
    
    
	
	/*	Manejo de MENUS 
	 * para poder usarlo es necesario extender la clase de ActionBarActivity y no Activity.
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items inflated, so the options menu holds no entries of its own.
		return true;
	}
	
	// Listener para el evento de menú
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
     
		boolean ret;
		
		// The menu key shows the logout dialog and then falls through to the default handling
		// below.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
         closeApp("logout");
     }
	
		if(keyCode == KeyEvent.KEYCODE_BACK) {
         // With the slide menu open, Back hides the overlays and closes the menu; otherwise it
         // finishes the activity.
         if(CustomViewBehind.slide_menu_show)
         {
        	 if(findViewById(R.id.no_search_results_layer).getVisibility()==View.VISIBLE)	// Si el cartel de NoSeachResultsLayer está mostrándose lo oculta
					hideNoResultsSearchLayer();
        	 if(findViewById(R.id.notificaciones_layer).getVisibility()==View.VISIBLE)		// Si se ve la capa de notificaciones la oculta
					hideLoading();
        	 toggle();
         }
         else
        	 finish();
         // Back is always consumed here, so the default Back handling never runs.
         ret = true;
		}
		else
			ret = super.onKeyUp(keyCode, event);
		
		return ret;
    }
	
	
	// Para detectar los eventos del menú del action bar
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Utils.have2ShowMenu decides which items open the slide menu; the keyboard is hidden and
		// overlays are cleared before showMenu.
		if(Utils.have2ShowMenu(item.getItemId()))
		{
			if(getCurrentFocus() != null)
			{
				InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			ScrollView sv = (ScrollView) findViewById(R.id.main_scroll);
			sv.setVisibility(View.VISIBLE);
			
			if(findViewById(R.id.notificaciones_layer).getVisibility()==View.VISIBLE)	// Si se ve la capa de notificaciones la oculta
				hideLoading();
			if(findViewById(R.id.no_search_results_layer).getVisibility()==View.VISIBLE)
				hideNoResultsSearchLayer();
			
			
			showMenu();
		}
		
		
		switch (item.getItemId()) {
		case R.id.close_session:
			// Asks for confirmation; "Si" clears the stored email, password and id, empties
			// User.INSTANCE and finishes.
			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.close_session) + " "
									+ User.INSTANCE.getNick() + "?")
					.setCancelable(false)
					.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									SharedPreferences settings = getSharedPreferences(
											PREFS_NAME, 0);
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putString("email", "");
									editor.putString("pass", "");
									editor.putString("userId", "");
									editor.commit();
									User.INSTANCE.setId("");
									User.INSTANCE.setEmail("");
									User.INSTANCE.setPass("");
									User.INSTANCE.setNick("");
									finish();
								}
							}).setNegativeButton("No", null).show();
			break;
		}
		// Every item, handled or not, is also passed to onOptionsItemSelected.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Makes the view visible only when it exists in the current layout.
	 */
	private void showLayout(int id) {
		
		View rel = findViewById(id);
		
		if(rel!=null)
			rel.setVisibility(View.VISIBLE);
		
	}


	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context)
	{
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0)
	    {
	        System.err.println("Registro GCM no encontrado.");
	        return "";
	    }
	    String registeredUser =
	      prefs.getString(PROPERTY_USER, "user");
	    // Integer.MIN_VALUE as the default makes a missing version differ from the installed
	    // version code.
	    int registeredVersion =
	      prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing expiry reads as -1, which counts as expired.
        long expirationTime =
        prefs.getLong(PROPERTY_EXPIRATION_TIME, -1);

        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion)
        {
            System.err.println("Nueva versi\ufffdn de la aplicaci\ufffdn.");
            return "";
        } 
        else
        	if (System.currentTimeMillis() > expirationTime)
        	{
        		// Registrations are stored with a one-month expiry, after which a new one is
        		// requested.
        		System.err.println("Registro GCM expirado." + " "+System.currentTimeMillis() + " versus " + expirationTime);
            
        		return "";
        	}
        	else 
        		if (!User.INSTANCE.getId().equals(registeredUser)) 
        		{
        			// The id was stored for another user, so it is registered again.
        			System.err.println("Nuevo nombre de usuario.");
        			return "";
        		}
	    return registrationId;
	}


	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId)
	{
	    // Stores into the same preferences file that getRegistrationId reads.
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	   
	    // El registro caduca en un mes
	    Calendar cl = Calendar.getInstance();
	    // Expiry is one calendar month after the moment of storing.
	    cl.add(Calendar.MONTH, 1);	    
	    
	    Log.i("GCM", "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.putLong(PROPERTY_EXPIRATION_TIME, cl.getTimeInMillis() );
	    // Saved so that getRegistrationId can reject the id once a different user logs in.
	    editor.putString(PROPERTY_USER,User.INSTANCE.getId()+"" );
	    editor.commit();
	}



	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
	    try
	    {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // The installed version code, compared against the stored one.
	        return packageInfo.versionCode;
	    } 
	    catch (PackageManager.NameNotFoundException e)
	    {
	        // should never happen
	        throw new RuntimeException("Error al obtener versi\ufffdn: " + e);
	    }
	}

    
	/**
	 * @return Application's {@code SharedPreferences}.
	 */
    private SharedPreferences getGCMPreferences(Context context)
    {
        // A private preferences file named after the class, separate from PREFS_NAME.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

	/**
	 * Returns true only when Play Services are available; an unrecoverable error also finishes the
	 * activity.
	 */
	private boolean checkPlayServices()
	{
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            // Recoverable errors only return false; no resolution dialog is shown here.
            return false;
        }
        return true;
	}
	
	/**
	 * Shows the logout dialog, removing any fragment tagged "dialog" in the same transaction.
	 */
	public void closeApp(String accion) 
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if(prev != null) {
			ft.remove(prev);
		}
		// Added to the back stack, so Back dismisses the dialog.
		ft.addToBackStack(null);
		
		MyDialogFragment newFragment = MyDialogFragment.newInstance("logout");
		newFragment.show(ft, "Alert_Dialog");
	}
	
	/**
	 * Clears every stored session key, including the login-type flag, and resets all profile
	 * fields of User.INSTANCE.
	 */
	public void removeSession() 
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString("email", "");
		editor.putString("pass", "");
		editor.putString("userId", "");
		editor.putString("facebookLogin", "");
		editor.commit();
		
		
		User.INSTANCE.setId("");
		User.INSTANCE.setEmail("");
		User.INSTANCE.setPass("");
		User.INSTANCE.setNick("");
		
		User.INSTANCE.setNombre("");
		User.INSTANCE.setApellidos("");
		User.INSTANCE.setBday("");
		User.INSTANCE.setCountry("");
		User.INSTANCE.setCp("");
		User.INSTANCE.setDireccion("");
		User.INSTANCE.setTelefono("");
		User.INSTANCE.setFBLog("0");
	}

	//----------------------------------------------------------------------------------------------------------
	protected void showMessage(String message, boolean showButton)
	{
		
		// Replaces any shown message dialog with a new one, with or without a button.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if(prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);		
		
		 // Create and show the dialog.
		DialogFragmentManager newFragment = DialogFragmentManager.newInstance(message, showButton);
		newFragment.show(ft, "dialog");
	}
	
	/**
	 * Removes the fragment tagged "dialog" by committing a transaction that only does that.
	 */
	public void closeMessage() {
		
		
		 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if(prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);	
		ft.commit();
	}
	
  	
	/**
	 * Only logs on success; other codes are ignored.
	 */
	public void manageUpdateGCM(HashMap<String, String> tabla) {
		if(tabla.get("code").equals("0000"))
		{
			Log.e("Talrivel", getResources().getString(R.string.notifications_enabled));
		}

	}
	
	// Solicita los datos del usuario en segundo plano y luego carga las categorías
	private class getDataAsync extends AsyncTask<Object, Void, String>
	{
		/**
		 * Runs off the UI thread and returns the raw reply; an action other than the two below
		 * sends an empty request.
		 */
		@Override
		protected String doInBackground(Object... params)
		{
			String xml = "";
			String accion = params[0].toString();

			if (accion.equals("get_user_data"))
				xml = new TalrivelXml().GenerateRequestUSERINFO();
			
			// "update_user_data" needs an EditaUsuario as the second parameter.
			if (accion.equals("update_user_data")){
				EditaUsuario fc = (EditaUsuario) params[1];
				xml = new TalrivelXml().GenerateRequestUPDATE(fc);
			}
				
			return Navegador.INSTANCE.Comunica(Utils.context, xml);
		}
		/**
		 * On the UI thread, starts loading categories and then parses the user-data reply.
		 */
		@Override
		protected void onPostExecute(String xml) {
			cargaCategoriasFromXML();
			new TalrivelXml().ParseResponse(MainActivity.this, xml);
		}
		@Override
		protected void onPreExecute() {}
		@Override
		protected void onProgressUpdate(Void... values) {}
	}
	
	/**
	 * Fetches the category list on a new thread and passes the reply to cargaCategorias.
	 */
	protected void cargaCategoriasFromXML()
	{
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				String xml_categories = Navegador.INSTANCE.Comunica(Utils.context,new TalrivelXml().GenerateRequestCATEGORIES());
		    	cargaCategorias(xml_categories);
			}
		}).start();	
		
	}
	
	/**
	 * Parses the reply on the calling thread, then rebuilds the slide menu's category rows on the
	 * UI thread from CategoryList.
	 */
	protected void cargaCategorias(String xml_categories)
	{
		new TalrivelXml().ParseResponse(MainActivity.this, xml_categories);		
		// CargaCategorias
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Old rows are removed, so repeated loads do not duplicate categories.
				LinearLayout categories = (LinearLayout) menu.findViewById(R.id.category_list);
				categories.removeAllViews();
				
				LayoutInflater inf = (LayoutInflater) menu.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
				
				int contador = 0;
				
				// Index of the last row; with 5 categories it is 4, and an empty list gives -1, so
				// no separator is hidden.
				int lastCategoryRow=CategoryList.INSTANCE.getList().size()-1;
				
				for (final Category category : CategoryList.INSTANCE.getList())
				{
					View v = inf.inflate(R.layout.slide_category, null);
					
					ImageView icon = (ImageView) v.findViewById(R.id.category_icon);
					UrlImageViewHelper.setUrlDrawable(icon, category.icon, R.drawable.icon48x48_search, 604800000l, null); // Cache por 1 semana = 604800000l;
					
					TextView txt = (TextView) v.findViewById(R.id.category_name);
					txt.setText(category.name);
					
					v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					// The category id stored as the tag is what slideCategoryOnClickListener
					// reads.
					v.setTag(category.id);
					
					v.setOnClickListener(slideCategoryOnClickListener);
					
					// The last row has no separator line under it.
					if (contador==lastCategoryRow)
					{
						v.findViewById(R.id.slide_cat_separador).setVisibility(View.GONE);
					}
					
					categories.addView(v);
					
					contador++;
				}
					 
			}
			
		});
	}
	
	/**
	 * Starts a fresh listing for the tapped category: shows the loading layer, closes the menu and
	 * resets paging.
	 */
	View.OnClickListener slideCategoryOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			paginar = true;
			showLoading();	// Pantalla de cargando de subastas
			
			toggle();
			isSearching = false;
			
			page = 0;
			paginacion_up = true;
			paginando = false;
			auction_list = null;
			showingWinners = false;
			texto_busqueda = "";
			
			// categoria_activa is set before the request because requestByCategory sends that
			// field.
			categoria_activa = (String) v.getTag();
			requestByCategory((String) v.getTag());
		}			
	};
	
	/**
	 * Empties the handler queue and stops every auction's timer; the Temporizador objects are
	 * kept, so updateTimers can restart them.
	 */
	protected void pararTemporizadores()
	{
		if(handler==null)
			return;
		
		handler.removeCallbacksAndMessages(null);
		
		if(auction_list==null)
			return;
		
		// Only auctions that already have a timer are touched.
		for (Auction auction : auction_list) 
		{
			if(auction.timer != null)
			{
				auction.timer.setRunning(false);
				auction.timer.stop();
			}
		}
	}
	
	/**
	 * On the UI thread, replaces the main scroll view's only child with a newly inflated layout
	 * and scrolls to the top.
	 */
	protected void cargaLayoutDinamico(final int layout_id)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ScrollView sv = (ScrollView) findViewById(R.id.main_scroll);
				sv.fullScroll(ScrollView.FOCUS_UP);
				// A ScrollView takes one child, so the old content is removed before the new view
				// is added.
				sv.removeAllViews();
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(layout_id, null);
				sv.addView(view);
			}
		});
	}
	
	// Actualiza la última puja de una subasta a partir del JSON recibido por GCM
	public void update_Auction(String jsonString)
	{
		// Expects JSON with id_auction and amount; missing keys or bad JSON are caught and
		// printed, but a non-numeric id throws an uncaught NumberFormatException.
		try
		{
			JSONObject jObject = new JSONObject(jsonString);
			String id_auction = jObject.getString("id_auction");
			String amount = jObject.getString("amount");
			
			boolean listado = true;
			if(listado)
			{
				View v = findViewById(Integer.parseInt(id_auction));
				if(v != null)
				{
					TextView lb = (TextView) v.findViewById(R.id.last_bid);
					if(lb != null)
					{
						String pujaActual = lb.getText().toString().replace("€", "");
						// If the card shows "14€" and amount is "14.5", 14.5 is greater, so it
						// becomes "14.5€"; equal or lower amounts leave it unchanged.
						if(Double.parseDouble(amount) > Double.parseDouble(pujaActual))	// Si el amount es mayor a la puja actual setearlo
						{
							lb.setText(amount + "€");
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Triggers backward paging at the top of the scroll and forward paging at the bottom, each
	 * time for the source being shown: search, category or winners.
	 */
	@Override
	public void onScrollChanged(CustomScrollView scrollView, int x, int y,int oldx, int oldy)
	{			
		if (paginar)
		{
			// Going back needs page above 1 and no load in progress.
			if (y <= 0)
			{
				// top reached
				if (page>1 && paginando == false)
				{
					if (page>1)
					{
						paginacion_up=false;
						
						if(texto_busqueda.isEmpty())
						{
							if(!showingWinners)
								requestByCategory(categoria_activa);
							else
								requestWinnersClub("");
						}
						else
						{
							searchAuctions(texto_busqueda);
						}
					}
				}
			}
			// The scroll view's content is its last child; diff is 0 when the bottom of the
			// content is in view, e.g. bottom 3000 − (1200 + 1800) = 0.
			View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
			int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
	 
			if (diff == 0 && paginando == false)
			{
				// Allows the request even at page == total_pages; gestionaPaginacion then returns
				// false and nothing is sent.
				if (page<=total_pages)
				{
					paginacion_up = true;
					
					if(showingWinners)
					{
						if(texto_busqueda.isEmpty())
						{
							requestWinnersClub("");
						}
						else
						{
							searchAuctions(texto_busqueda);
						}
					}
					else
					{
						if(texto_busqueda.isEmpty())
						{
							requestByCategory(categoria_activa);
						}
						else
						{
							searchAuctions(texto_busqueda);
						}
					}
				}
			}			
		}
	}


	/**
	 * Stops the ended auction's countdown and, when this screen is in front, requests its bidders
	 * on a background thread.
	 */
	public void subastaFinalizada(final int id_auction) 
	{
		Auction au = getAuction(String.valueOf(id_auction));
		if(au!=null)
			if(au.timer!=null)
				au.timer.stop();
		
		// Utils.getCurrentActivity is this activity when the screen was last set through
		// Utils.setActivity.
		if(Utils.getCurrentActivity() == this)	// Si la actividad actual es MainActivity: pedir lista de bidders
		{
			
			new Thread(new Runnable() {
			    public void run() 
			    {
			    	
			    	String xml = new TalrivelXml().GenerateRequestBIDDERS(id_auction);	
					xml = Navegador.INSTANCE.Comunica(MainActivity.this, xml);
					new TalrivelXml().ParseResponse(MainActivity.this, xml);
			    }
			}).start();
			
		}
	
	}
	

	/**
	 * On the UI thread, marks the auction as no longer running and replaces its card content with
	 * a winners card.
	 */
	public void setAuctionWinner(final int id_auction,boolean isWinner) 
	{
		runOnUiThread(new Runnable() {
	        public void run() 
	        {
	        	// isRunning false makes updateTimers skip this auction from now on.
	        	Auction au = getAuction(String.valueOf(id_auction));
	        	if(au!=null)
	        		au.isRunning=false;
	        	
	        	LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
				if (panel != null)
				{
					// Reconstruye la ficha buscándola por su tag: borra su contenido y pone la ficha de ganador
					LinearLayout view = (LinearLayout) panel.findViewWithTag(String.valueOf(id_auction));
					// The card is found by its tag, the auction id as a string, which both card
					// builders set.
					if(view != null)
					{
						// A null auction yields a bare inflated winners card.
						View wAuction = getWinnersCard(au);
						view.removeAllViews();
						view.addView(wAuction);
					}
					else
						Log.v("XXX","NO se encontró la ficha a rectificar");
				}
	        }
	       
	    });
	}
	

	/**
	 * last_bids is read by index in step with auction_list, so it needs at least as many entries
	 * as the list.
	 */
	public void upgradeBids(List<String> last_bids) 
	{
		// "#.#" with US symbols keeps one decimal with a point; 15.25 is formatted as 15.2 under
		// the default half-even rounding.
		DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
		
		for(int indice=0;indice<auction_list.size();indice++)
		{
			Auction au = auction_list.get(indice);
			
			String id_auction = au.id;
			
			View v = findViewById(Integer.parseInt(id_auction));		// Recojo la ficha identificada con el id de la subasta
			if(v!=null)
			{
				TextView lb = (TextView) v.findViewById(R.id.last_bid);
				if(lb != null)
				{
					String pujaActual = lb.getText().toString();
					
					// If the card shows "15€" and the new bid is 15.25, the card becomes "15.2€"
					// for single-winner auctions and "15.25€" for multiwinner ones.
					double amount = Double.parseDouble(last_bids.get(indice));
					
					if(amount > Double.parseDouble(pujaActual.replace("€", "")))	// Si el amount es mayor a la puja actual setearlo
					{
						String cant = String.valueOf(amount);
						if(!au.isMultiWinner)
							cant = decimalFormat.format(amount);
						
						lb.setText(cant + "€");
					}
				}
			}
		}
	}
	
	/**
	 * Keeps a countdown in PREFS_NAME: 0 becomes 5, any other value goes down by one, so it runs
	 * 5, 4, 3, 2, 1, 0, 5; it returns the value after the change.
	 */
	protected int showPopupWinner()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		int showPopup = settings.getInt("showPopup", 0);
		
		// The stored value changes at most once per activity instance.
		if(!showPopupUpdated)
		{
			if(showPopup == 0)
			{
				showPopup = 5;
				editor.putInt("showPopup", showPopup);
			}
			else
			{
				showPopup--;
				editor.putInt("showPopup", showPopup);
			}
			showPopupUpdated = true;
		}
		// Commits even when nothing changed.
		editor.commit();
		return showPopup;
	}
	

	/**
	 * Adds one card per auction: forward paging appends, backward paging inserts at 0, 1, 2… so
	 * the new cards keep their order above the old ones.
	 */
	private void visualizarSubastas(final List<Auction> subastas_list)
	{
		LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
		if (panel != null)
		{
			
			int indice_posicion=0;
			
			for (Auction auction : subastas_list) 
			{
				View card = getAuctionCard(auction);
				if(paginacion_up)
				{
					panel.addView(card);
				}
				else
				{
					// New A, B, C before existing D give A, B, C, D.
					panel.addView(card, indice_posicion);
					indice_posicion++;
				}
			}
			
			panel.requestLayout();
		}
	}
	
	/**
	 * Prepares the panel when page 1 arrives: a new search clears the old cards and their timers,
	 * and a new listing (auction_list null) loads a fresh layout.
	 */
	private void inicioCondicional()
	{
		if(isSearching && paginacion_up) // Principio de búsqueda
		{
			
			LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
			if(panel == null)
			{
				// runOnUiThread runs immediately on the UI thread, which is where this method is
				// called, so the panel exists for the findViewById below.
				cargaLayoutDinamico(R.layout.auction_list); // Carga y activa el slide
				panel = (LinearLayout)findViewById(R.id.auction_list);
			}
			
			pararTemporizadores();
			
			panel.removeAllViews();	// Esto borra cada ficha
			
		}
		
		// A null list means a new listing, so the layout is reloaded and scrolled to the top.
		if(auction_list == null)
		{
			CustomScrollView sv = (CustomScrollView)findViewById(R.id.main_scroll);
			cargaLayoutDinamico(R.layout.auction_list); // Carga y activa el slide
			LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
			sv.fullScroll(ScrollView.FOCUS_UP);
			panel.removeAllViews();
		}
	}
	 
	
	 /**
	  * Receives one parsed page; a total of 0 takes the empty path, otherwise it records paging
	  * totals and updates the cards on the UI thread.
	  */
	 public void loadAuctionList(List<Auction> subastas_list, int total_auctions_per_page, int total_number_auctions, boolean isWinners) 
	 {
		 
		 CustomScrollView sv = (CustomScrollView)findViewById(R.id.main_scroll);
		 // The listener is set here so that scrolling only triggers paging once a listing has been
		 // delivered.
		 sv.setScrollViewListener(this);
		 		 
		 if(total_number_auctions==0)
		 {
			 noAuctionsInList();		// Aca hacer todo lo que se tiene que hacer cuando no hay info de subastas
		 }
		 else
		 {
			 // Set before the cards are built, because getAuctionCard chooses the card layout from
			 // it.
			 showingWinners = isWinners;
			 
			 amount_per_page = total_auctions_per_page;
			 total_auctions = total_number_auctions;
			 // For example 25 auctions at 10 per page give 3 pages.
			 total_pages = getTotalNumberPages();
			 
			 
			 // Every view change below runs on the UI thread, in this order.
			 runOnUiThread(new Runnable()
			 {
				 public void run()
				 {
					 // Only the first page prepares or clears the panel.
					 if(page==1)
					 {
						 inicioCondicional();
					 }
					 // Runs immediately because this code is already on the UI thread, so
					 // auction_list is updated before ajustarCantidadSubastas reads its size.
					 agregarSubastas(subastas_list);
					 ajustarCantidadSubastas(subastas_list.size());
					 visualizarSubastas(subastas_list);
					 
					 //----------------------------------------------------------------------------------------------------------------
					 if(  ! showingWinners )
					 {
						 // Stops running timers and empties the queue first, so each auction has
						 // at most one timer posted.
						 finishThreads();
						 handler.post(updateTimers);
					 }
					 
					 // A first page loaded forward hides the full-screen loading layer; any other
					 // page only removes the pager spinner.
					 if(page==1 && paginacion_up)	// Se muestra debajo
					 {
						 hideLoading();
					 }
					 else
					 {
						 // Keeps the same cards in view after a backward load by scrolling down
						 // past the cards inserted above.
						 int currentPosition = sv.getScrollY();
						 HideLoadingPager();	// Hide loading visual para pager 
						 
						 int cantidad_subastas = subastas_list.size();
						 int scroll_amount = getScrollAmount(currentPosition,cantidad_subastas);
						 sv.scrollTo(0, scroll_amount);
					 }
					 
					 // Cleared last, so onScrollChanged cannot start another load before this page
					 // is shown.
					 paginando = false;
					 
					 showPopupCompleteDataUser();
				 }
			 });
		 } 	 
	 }
	 
	 /**
	  * Returns the height of the last laid-out child of the panel, or 0 when none has a height
	  * yet.
	  */
	 protected int getCardHeight()
	 {
		 int altura=0;
		 LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
		 if(panel != null)
		 {
			 for(int i = panel.getChildCount()-1 ; i>=0 ; i--)
			 {
				 View v = panel.getChildAt(i);
				 
				 if(v.getHeight()>0)
				 {
					 altura = v.getHeight();
					 break;
				 }
			 }
		 }
		 
		 return altura;
	 }

	/**
	 * When paging back, adds the height of the inserted cards plus 10 px; at y = 50 with ten 300
	 * px cards this gives 50 + 3000 + 10 = 3060.
	 */
	protected int getScrollAmount(int cposition, int cantidad) 
	{
		int height2scroll = cposition;
		
		int alturaCard = getCardHeight();
		
		if(!paginacion_up)
			height2scroll = height2scroll + (alturaCard*cantidad) + 10;	 
							//+ 10	(px)  que está entre una ficha y otra - No se puede sacar dinámicamente desde el view porque el view está oculto
		
		return height2scroll;
	}

	/**
	 * Handles a reply with no auctions: a search brings back the cached listing and shows the
	 * no-results layer, and any other listing just hides the loading layer.
	 */
	private void noAuctionsInList() 
	{
		// Cleared so that paging can continue after an empty reply.
		paginando = false;
		if(isSearching)
		{
			// Restores the page, list and category saved in performSearch.
			page = previous_page;
			auction_list = previous_au_list;
			categoria_activa = previous_categoria;
			showNoResultsLayer();
			isSearching = false;
			// The search stopped the listing's timers; they run again for the restored listing.
			if(!showingWinners && auction_list != null)
				handler.post(updateTimers);
			
		}
		else
		{
			hideLoading();
		}
		
		// Clearing the search text sends later scroll paging back to the category or winners
		// listing.
		texto_busqueda = "";
	}
	
	/// CARDS ////
	protected View getAuctionCard(final Auction auction)
	{
		// Winners cards show results; bid cards show live countdowns.
		View vo;
		
		if(showingWinners)
			vo = getWinnersCard(auction);
		else
			vo = getBidCard(auction);		
		
		return vo;
	}
	
	/**
	 * Builds a winners card; a null auction or id returns a bare inflated card.
	 */
	protected View getWinnersCard(Auction auction)
	{	
		View v = ((LayoutInflater)getSystemService (LAYOUT_INFLATER_SERVICE)).inflate(R.layout.winnersclub_card, null);
		
		if( (auction!=null) && (auction.id!=null) )
		{
			// The view id is the auction id so that findViewById can locate this card.
			v.setId(Integer.parseInt(auction.id));
			
			FrameLayout flo = (FrameLayout) v.findViewById(R.id.listImageContainer);
			LinearLayout.LayoutParams ff = ((LinearLayout.LayoutParams)flo.getLayoutParams());
			ff.height = LIST_IMAGES_SIZE;
			flo.setLayoutParams(ff);
			
			// Multiwinner auctions show their label; others hide the multiwinner detail.
			if(auction.isMultiWinner)
				v.findViewById(R.id.rotuloMultiWinner).setVisibility(View.VISIBLE);
			else
				v.findViewById(R.id.detalle_multiwinner).setVisibility(View.GONE);
			
			ImageView picture = (ImageView) v.findViewById(R.id.picture);
			UrlImageViewHelper.setUrlDrawable(picture, auction.image_url, R.drawable.default_pic, 604800000l, null); // Cache por 1 semana = 604800000l
			
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(Html.fromHtml(auction.title));
			
			TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
			subtitle.setText(Html.fromHtml(auction.subtitle));
			
			TextView winners_name = (TextView) v.findViewById(R.id.winners_name);
			// Multiwinner cards show the winner count and hide the bid fields; others show the
			// last bidder and last bid.
			if(auction.isMultiWinner) 	// Yo diría que las subastas multiwinner tomen otra ficha XML. Creo que es necesario un arreglo a esto
			{
				winners_name.setText(auction.nwinners + " " + getResources().getString(R.string.nwinners));
				
				// Ocultar texto_bid y last_bid
				
				TextView texto_bid = (TextView) v.findViewById(R.id.texto_bid);
				TextView last_bid = (TextView) v.findViewById(R.id.w2w2_last_bid);
				texto_bid.setVisibility(View.GONE);
				last_bid.setVisibility(View.GONE);
			}
			else
			{
				winners_name.setText(auction.last_bidder);
				String tlast_bid = auction.last_bid;
				
				TextView last_bid = (TextView) v.findViewById(R.id.w2w2_last_bid);
				last_bid.setText(Html.fromHtml(String.valueOf(tlast_bid)));
			}
			
			// The tag carries the id as a string for the click handler and for setAuctionWinner.
			v.setTag(auction.id);
			v.setOnClickListener(winnersPreviewOnClickListener);
		}
		return v;
	}
	
	/**
	 * Builds a bid card: a running auction shows its last bid and a placeholder countdown that
	 * Temporizador later replaces; one not yet running shows its start date and starting bid.
	 */
	protected View getBidCard(Auction auction)
	{
		LayoutInflater inf = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// "kk" is the 1–24 hour, so midnight shows as 24:00.
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy kk:mm",Locale.getDefault());
		
		View v = inf.inflate(R.layout.bid_card, null);
		// The view id equals the auction id so that updates can find this card.
		v.setId(Integer.parseInt(auction.id));
		
		if(auction.isMultiWinner)
			v.findViewById(R.id.rotuloMultiWinner).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.detalle_multiwinner).setVisibility(View.GONE);
		
		// The direct-purchase label is shown only when direct_purchase is set.
		if(auction.direct_purchase!=null)
			showRotuloDirectPurchase(v, auction );
		else
			v.findViewById(R.id.rotuloDirectPurchase).setVisibility(View.GONE);
		
		// ESTE ES EL CONTENEDOR DE LA IMAGEN
		
		
		FrameLayout flo = (FrameLayout) v.findViewById(R.id.listImageContainer);
		LinearLayout.LayoutParams ff = ((LinearLayout.LayoutParams)flo.getLayoutParams());
		// Applies the computed image height to the image container.
		ff.height = LIST_IMAGES_SIZE;
		
		flo.setLayoutParams(ff);
		
		
		ImageView picture = (ImageView) v.findViewById(R.id.picture);
		UrlImageViewHelper.setUrlDrawable(picture, auction.image_url, R.drawable.default_pic, 604800000l, null); // Cache por 1 semana = 604800000l
		
		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(Html.fromHtml(auction.title));
		
		TextView tb = (TextView) v.findViewById(R.id.texto_bid);
		TextView last_bid = (TextView) v.findViewById(R.id.last_bid);
		
		TextView remaining = (TextView) v.findViewById(R.id.remaining);
		ImageView icono = (ImageView) v.findViewById(R.id.iconoCalendario);
		
		Drawable activeIcon = getResources().getDrawable(R.drawable.white_clock);
		
		// Placeholder shown until the auction's timer writes the remaining time.
		String tremaining = "00d 00h 00m" ;
		String tlast_bid = auction.last_bid;
		String ttb = getResources().getString(R.string.last_bid);
		
		// A not-yet-running auction shows the calendar icon, the starting bid and its start date
		// in place of the countdown.
		if(!auction.isRunning)
		{
			activeIcon = getResources().getDrawable(R.drawable.icono_calendar);
			ttb = getResources().getString(R.string.puja_inicial);
			tlast_bid = auction.start_bid + "€";
			
			tremaining = df.format(auction.start);
		}
		
		icono.setImageDrawable(activeIcon);	
		
		// Multiwinner cards show the maximum bid whatever the running state.
		if(auction.isMultiWinner)
		{
			tb.setText(getResources().getString(R.string.max_bid_minusc));
			tlast_bid = auction.max_bid + "€";
		}
		else
			tb.setText(ttb);
		
		
		remaining.setText( tremaining );
		last_bid.setText(tlast_bid);
		
		v.setTag(auction.id);
		v.setOnClickListener(bidPreviewOnClickListener);
		
		return v;
	}
	
	/**
	 * Shows the direct-purchase label, shifted 40 px left on multiwinner cards and with no margins
	 * otherwise.
	 */
	protected void showRotuloDirectPurchase(View v,Auction auction)
	{
		v.findViewById(R.id.rotuloDirectPurchase).setVisibility(View.VISIBLE);
		
		if(auction.isMultiWinner)	
		{
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.rotuloDirectPurchase); 
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.setMargins(-40, 0, 0, 0); //(left,top,right,bottom)
			layout.setLayoutParams(params);
			
		}
		else
		{
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.rotuloDirectPurchase); 
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.setMargins(0, 0, 0, 0); //(left,top,right,bottom)
			layout.setLayoutParams(params);
		}
	}
	
	/**
	 * On the UI thread, merges a page into auction_list: appended when paging forward, prepended
	 * when paging back.
	 */
	protected void agregarSubastas(final List<Auction> datos) 
	{
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The page is copied into a new list before merging.
				List<Auction> toAdd = new ArrayList<Auction>();
				
				for (Iterator<Auction> it = datos.iterator(); it.hasNext();)
				{
					Auction au = it.next();
					toAdd.add(au);
				}
				
				if(auction_list == null)
					auction_list = new ArrayList<Auction>();
						
				if(paginacion_up)
					auction_list.addAll(toAdd);
				else
				{
					// Existing [D, E] with a backward page [A, B] give [A, B, D, E].
					List<Auction> tmp = new ArrayList<Auction>();
					tmp.addAll(toAdd);
					tmp.addAll(auction_list);
					
					auction_list = tmp;
				}
			}
				
		});
	}

	
	/**
	 * Once the list holds more than 100 auctions, removes as many cards as were just added from
	 * the end away from the paging direction, stopping their timers.
	 */
	protected void ajustarCantidadSubastas(int cantidad_a_sumar) 
	{
		/**
		 * 	Ajusta para nunca tener mas de AUCIONS_2SHOW_MAX*10 subastas.
		 */
		
		if( auction_list.size() > AUCIONS_2SHOW_MAX*10 )
		{
			// Trimming happens only when the panel exists.
			LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
			if (panel != null)
			{
				for(int i=0;i<cantidad_a_sumar;i++)
				{
					View v;
					// Forward paging drops the oldest cards at the top; backward paging drops
					// cards at the bottom.
					if(paginacion_up)
						v = panel.getChildAt(0);				// Si la paginación es hacia abajo borrar del principio
					else
						v = panel.getChildAt(panel.getChildCount()-1);	// Si la paginación es hacia arriba borrar del final
					
					if(v != null)
					{
						// The auction is found through the card's tag; with no match, only the
						// view is removed.
						Auction au = getAuction((String) v.getTag());
						if(au != null)
							if(au.timer != null)
								au.timer.stop();
						
						this.unbindDrawables(v);		// Libera las imágenes del objeto, para que no se "escape" memoria
		            
						panel.removeView(v);
						
						// Keeps auction_list in step with the panel; for example 110 items after
						// adding 10 go back to 100.
						this.auction_list.remove(au);
					}
	            }
				
				panel.postInvalidate();
			}
		}
	}
	
	/**
	 * Libera los drawables de la vista y de sus hijas para que la carga de
	 * imágenes no acumule memoria.
	 * */
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
        }
        // Recurses into every child before removing them all.
        if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
        }
   }
	
	
	/**
	 * Opens DetailActivity with the auction's cached data; a running auction must already have its
	 * timer, since the timer's clock values are read.
	 */
	View.OnClickListener bidPreviewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The card's tag is the auction id.
			String id_auction = (String) v.getTag();
			Auction au = getAuction(id_auction);
			Intent intent = new Intent(MainActivity.this, DetailActivity.class);
			intent.putExtra("id_auction", id_auction );
			if(au!=null)
			{	
				intent.putExtra("last_bid",au.last_bid); 
				intent.putExtra("direct_purchase",au.direct_purchase);
				
				intent.putExtra("img_url", au.image_url);
				intent.putExtra("title", au.title);
				intent.putExtra("subtitle", au.subtitle);
				
				intent.putExtra("isRunning", au.isRunning);
				intent.putExtra("multiwinner", au.isMultiWinner);
				
				// Passes server, end and request times so the detail screen can continue the same
				// countdown.
				if(au.isRunning)
				{
					intent.putExtra("serverTime", au.timer.getServerTime().getTimeInMillis()+"");
					intent.putExtra("endTime", au.timer.getEndTime().getTimeInMillis()+"");
					intent.putExtra("timestamp_solicitud", au.timer.getTimestamp_solicitud()+"");
				}
			}
			
			// Timers stop while the detail screen is open; onResume restarts them.
			finishThreads();
			
			// BID_EXECUTED routes the detail screen's result to onActivityResult.
			startActivityForResult(intent,BID_EXECUTED);
		}
	};
	
	
	View.OnClickListener winnersPreviewOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
			String id_auction = (String) v.getTag();
			Intent intent = new Intent(MainActivity.this, DetailActivity.class);
			intent.putExtra("id_auction", id_auction );
			
			// Marks the detail request as coming from the winners club.
			intent.putExtra("winnersclub", 1 );
			
			Auction au = getAuction(id_auction);
			if(au!=null)
			{
				intent.putExtra("img_url", au.image_url);
				intent.putExtra("multiwinner", au.isMultiWinner);
			}
			
			startActivityForResult(intent,BID_EXECUTED);
		}
	};


	

	/**
	 * Rebuilds the active-auctions section of the account layout: a header row, then one row per
	 * map with the keys titulo, mi_puja, puja_actual and fecha.
	 */
	public void loadUserActiveAuctions(ArrayList<HashMap<String, String>> datos) 
	{
		LinearLayout subastasActivasLayout = (LinearLayout) findViewById(R.id.ly_subastas_activas);
		if(subastasActivasLayout != null)
		{
			subastasActivasLayout.removeAllViews();
		
			LayoutInflater inf = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View rel = inf.inflate(R.layout.account_activas_header, null);
			subastasActivasLayout.addView(rel);
			
			for (HashMap<String, String> mapa : datos) 
			{
				rel = inf.inflate(R.layout.account_activas, null);
				((TextView)rel.findViewById(R.id.aa_titulo)).setText(mapa.get("titulo"));
				((TextView)rel.findViewById(R.id.aa_mi_puja)).setText(mapa.get("mi_puja"));
				((TextView)rel.findViewById(R.id.aa_puja_actual)).setText(mapa.get("puja_actual"));
				((TextView)rel.findViewById(R.id.aa_fecha)).setText(mapa.get("fecha"));
				
				subastasActivasLayout.addView(rel);
			}
			subastasActivasLayout.invalidate();
		}
	}

	/**
	 * Same pattern for awarded auctions, reading titulo, puja_actual, estado and fecha.
	 */
	public void loadUserAwardAuctions(ArrayList<HashMap<String, String>> datos)
	{
		LinearLayout subastasAdjudicadasLayout = (LinearLayout) findViewById(R.id.ly_subastas_adjudicadas);
		if(subastasAdjudicadasLayout != null)
		{
			subastasAdjudicadasLayout.removeAllViews();
			
			LayoutInflater inf = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View rel = inf.inflate(R.layout.account_adjudicadas_header, null);
			subastasAdjudicadasLayout.addView(rel);
			
			for (HashMap<String, String> mapa : datos) 
			{
				rel = inf.inflate(R.layout.account_adjudicadas, null);
				System.out.println("-->"+mapa.toString());
				((TextView)rel.findViewById(R.id.aad_titulo)).setText(mapa.get("titulo"));
				((TextView)rel.findViewById(R.id.aad_puja)).setText(mapa.get("puja_actual"));
				((TextView)rel.findViewById(R.id.aad_estado)).setText(mapa.get("estado"));
				((TextView)rel.findViewById(R.id.aad_fecha)).setText(mapa.get("fecha"));
				
				subastasAdjudicadasLayout.addView(rel);
			}
			subastasAdjudicadasLayout.invalidate();
		}
	}

	/**
	 * Same pattern for bookings; each row joins holder fields such as "apellidos, nombre" and adds
	 * "€" after the price.
	 */
	public void loadUserBookings(ArrayList<HashMap<String, String>> datos) {
		
		LinearLayout subastasBookingsLayout = (LinearLayout) findViewById(R.id.ly_reservas);
		if(subastasBookingsLayout != null)
		{
			subastasBookingsLayout.removeAllViews();
			
			LayoutInflater inf = (LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View rel = inf.inflate(R.layout.account_reservas_header, null);
			subastasBookingsLayout.addView(rel);
			
			for (HashMap<String, String> mapa : datos) 
			{
				rel = inf.inflate(R.layout.account_reservas, null);
				
				((TextView)rel.findViewById(R.id.ar_titulo)).setText(mapa.get("titulo"));
				((TextView)rel.findViewById(R.id.ar_subtitle)).setText(mapa.get("subtitulo"));
				((TextView)rel.findViewById(R.id.ar_localizador)).setText(mapa.get("localizador"));
				((TextView)rel.findViewById(R.id.ar_fecha)).setText(mapa.get("fecha"));
				((TextView)rel.findViewById(R.id.ar_precio)).setText(mapa.get("precio")+"€");
				
				((TextView)rel.findViewById(R.id.ar_nombre_titular)).setText(mapa.get("apellidos")+", "+ mapa.get("nombre"));
				((TextView)rel.findViewById(R.id.ar_direccion_titular)).setText(mapa.get("direccion") +" "+ mapa.get("cp"));
				((TextView)rel.findViewById(R.id.ar_provincia_titular)).setText(mapa.get("ciudad") +" "+ mapa.get("pais"));
				((TextView)rel.findViewById(R.id.ar_email)).setText(mapa.get("email"));
				((TextView)rel.findViewById(R.id.ar_telefono)).setText(mapa.get("telefono"));
				
				subastasBookingsLayout.addView(rel);
			}
			subastasBookingsLayout.invalidate();
		}
	}

	/**
	 * Divides total auctions by page size and adds one page for a remainder; 25 at 10 per page
	 * gives 2 + 1 = 3, and a zero on either side gives 0.
	 */
	public Integer getTotalNumberPages()
	{
		Integer valor = 0;
		
		if( (amount_per_page > 0) && (total_auctions > 0) )
		{
			// The integer division already truncates, so Math.round leaves the value unchanged.
			valor = Math.round( total_auctions / amount_per_page );
			
			if(total_auctions % amount_per_page > 0)		// Si hay resto suma 1 página mas en las cuentas
				valor += 1;
		}
		else
			Log.v("ERROR","Valores de cantidad de subastas. Cant per page:" + amount_per_page + " total:" + total_auctions);
		
		return valor;
	}
	
	
	//----------------------------TEMPORIZADORES----------------------------------------------------
	
	private Runnable updateTimers = new Runnable() {
		
		  // Creates or resumes one Temporizador for each running auction whose card is on screen;
		  // it runs once per post and does not repost itself.
		  @Override
		  public void run() 
		  {
			  	// Each timer refreshes every 1000 ms.
			  	int time2refresh = 1000;
			  
				LinearLayout panel = (LinearLayout)findViewById(R.id.auction_list);
				if (panel != null)
				{
					
					// auction_list must not be null here; the callers post this only after a list
					// has loaded.
					for (Auction auction : auction_list) 
					{
						if(auction.isRunning)
						{
							View v = panel.findViewById(Integer.parseInt(auction.id));
							
							if(v!=null)
							{
								// si no hay temporizador...
								if(auction.timer==null)
								{
									// The new timer writes into the card's remaining-time view.
									TextView rema = (TextView) v.findViewById(R.id.remaining);
									
									Calendar endTime = Calendar.getInstance();
									endTime.setTime(auction.finish);
									
									Calendar serverTime = Calendar.getInstance();
									// The server clock is taken from the latest setTimestampServer
									// value.
									serverTime.setTimeInMillis(timestamp_server);
									
									// The timer is built from server time, end time, refresh
									// interval, request timestamp, auction id and the current
									// local time.
									Temporizador t = new Temporizador(rema, serverTime , endTime, time2refresh, timestamp_solicitud , Integer.parseInt(auction.id), Calendar.getInstance());
									
									auction.timer=t;
									
									handler.post(auction.timer); 
								}
								else
								{
									// A stopped timer is marked running, run once at once so the
									// display updates without delay, then posted to keep ticking.
									auction.timer.setRunning(true);
									auction.timer.run();
				  					handler.post(auction.timer); 
								}
							}
						}
					}
			}
		  }
	};
	
}
