/*
 * Shows one auction's details and runs the bidding flow around them. onCreate builds the screen
 * from launch extras and disables the bid button, then each onResume sends a details request on a
 * worker thread and hands the reply to TalrivelXml.ParseResponse with this activity.
 * loadActionDetails takes the resulting AuctionDetails into the shared field actual, fills the
 * panels on the UI thread and starts the countdown timer for running auctions. A bid moves from
 * pujar, which hides the keyboard, to pujar2, which validates the amount and opens ConfirmBid.
 * Between onResume and onPause a broadcast receiver pushes newer bids into the last-bid label, and
 * finishWithReturn hands that label back to the caller.
 */
package com.talrivel.biduzzapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most handlers read the shared field actual, so they only work after loadActionDetails has run;
 * the keyboard listener and the broadcast receiver check it for null first.
 */
public class DetailActivity extends SherlockFragmentActivity {
	
	/**
	 * Read from the launch extras; several click handlers and activaTimer pass it to
	 * Integer.parseInt, so it must hold a decimal integer.
	 */
	private String id_auction;
	/**
	 * Set on the worker thread just before the details request is sent, and later handed to
	 * Temporizador along with the server time.
	 */
	private long timestamp_solicitud;
	/**
	 * Only the value 1 selects the winners'-club panel in loadActionDetails, while
	 * finishWithReturn returns a bid only for 0.
	 */
	private int isWinnersClub = 0;  //0=false 1=true
	/**
	 * Both calendars are built in loadActionDetails from actual.finish and actual.server_time, and
	 * activaTimer needs them to create the timer.
	 */
	private Calendar endTime;
	private Calendar serverTime;
	public Calendar cfechaActualc;
	public Calendar desde;
	public Calendar hasta;
	/**
	 * Created once by activaTimer and then reused; endTimer stops it without clearing it.
	 */
	private Temporizador updateTimer;
	/**
	 * Created in onCreate on the UI thread, so timer ticks posted here run on that thread;
	 * endTimer clears everything queued on it.
	 */
	private Handler handler_details;
	/**
	 * Stays null until loadActionDetails runs; pujar2, the map action and the pager adapter all
	 * dereference it.
	 */
	private AuctionDetails actual = null;
	/**
	 * Starts from the launch extras, is replaced by ad.isRunning when details load, and is cleared
	 * by subastaFinalizada.
	 */
	private boolean isRunning;
	private boolean incremental;
	/**
	 * Starts from the launch extras and is also set to true by loadActionDetails when the loaded
	 * details mark the auction as multi-winner.
	 */
	private boolean isMultiWinner=false;
	private String directPurchase;
	private String img_url;
	
	/**
	 * These four sizes are set by ajustesVisuales; resolution is sent with every details request.
	 */
	private int		iconos_size;
	private int		contenedor_iconos;
	private int		margin_icons;
	private int		resolution;
	
	/**
	 * TextView.setTextSize(float) reads this value as scaled pixels.
	 */
	static final float TEXT_SIZE = 10;
	static final int ICON_SIZE = 50; 
	/**
	 * Duration in milliseconds of the three translate animations.
	 */
	static final int DURACION_ANIMACIONES = 500;

	private ShareActionProvider mShareActionProvider;
	private ActionBar ab;

	public Calendar hora_comienzo_temporizador;

	public EditText et_cantidadPuja;
	public static String nueva_puja="";
	
	
	/**
	 * Holds the two actions the internal receiver listens for; it is registered in onResume and
	 * unregistered in onPause.
	 */
	private IntentFilter filtroGCM;
	
	static final int PANTALLA_CONFIRMACION = 666;
	static final int SUBASTA_INCREMENTAL_ID = 667;
	static final int SUBASTA_TITLE_ID = 668;
	static final int SUBASTA_MSG_ID = 669;
	static final int SUBASTA_BUTTON_ID = 670;
	static final int SUBASTA_DISCLAIMER_ID = 671;
	
	/**
	 * zpuja is the bid zone that slides over the details screen; confirmacion is the panel built
	 * by preloadBidLayout.
	 */
	private RelativeLayout zpuja;
	private RelativeLayout confirmacion;
	
	protected Object objetoAnimacion = new Object();
	
	/**
	 * Created in ajustesVisuales: trans_up and trans_down share puja_animation_listener, and
	 * trans_down_inside uses trans_down_listener.
	 */
	Animation trans_up;
	Animation trans_down;
	Animation trans_down_inside;
	
	 /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
     * will keep every loaded fragment in memory. If this becomes too memory
     * intensive, it may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    protected ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * The pager's page count; manageImageFragment replaces it with the number of images before it
     * creates the adapter.
     */
    private int NUM_PAGES = 5;

    /**
     * The {@link android.support.v4.view.ViewPager} that will display the
     * object collection.
     */
    protected ViewPager mPager;
    
    
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Starts analytics tracking for this screen; onStop ends it.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	    // Stopping the timer here as well as in onPause keeps ticks from updating a screen that is
	    // no longer visible.
	    this.endTimer();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so bid updates only arrive while the screen
		// is in front.
		registerReceiver(internalReceiver, filtroGCM);
		System.out.println("is Multiwinner:_"+isMultiWinner);
		// The flag may already be true from the extras or from an earlier load, so the
		// multi-winner colours are applied again on every resume.
		if(isMultiWinner)
		{
			System.out.println("is Multiwinner:_Inside");
			this.customizeColors2MultiWinner();
		}
		
		// Every resume sends a fresh details request, so the screen is rebuilt from server data
		// each time it returns to the front.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String xml = new TalrivelXml().GenerateRequestDETAILS(id_auction, isWinnersClub, resolution);
				// The timestamp is taken before Comunica so that it marks when the request left,
				// not when the reply came back.
				timestamp_solicitud = Calendar.getInstance().getTimeInMillis();
				// Comunica blocks until the reply arrives, which is why this runs on its own
				// thread; the reply is then handed back to this activity by ParseResponse.
				xml = Navegador.INSTANCE.Comunica(DetailActivity.this, xml);
				new TalrivelXml().ParseResponse(DetailActivity.this, xml);
			}
		}).start();
	}

	
	
	/**
	 * Returns the last bid shown on screen to the caller; for example a label reading "120€" gives
	 * the extra puja = "120" together with the auction id.
	 */
	void finishWithReturn()
	{
		Intent returnIntent = new Intent();
		
		// Winners'-club views return no extras, so the caller gets RESULT_OK with an empty intent.
		if (isWinnersClub == 0){
			TextView lb = (TextView) findViewById(R.id.last_bid);
			String lastBid=lb.getText().toString().replace("€", "");
			returnIntent.putExtra("puja", lastBid);
			returnIntent.putExtra("id", id_auction);
		}

		isWinnersClub = 0;		
		setResult(RESULT_OK, returnIntent);        
		finish();
	}
	@Override
	public void onBackPressed() {
		// Back does nothing while the bid confirmation is on screen; the animation listeners set
		// and clear this flag.
		if (!confirmacion_puja_is_visible ) finishWithReturn();
		//NO HACEMOS NADA SI ESTAMOS EN CONFIRMACION DE PUJA
	}
	
	 @Override
	    public void onPause() {
	    // Must stay paired with the registration in onResume, since unregistering a receiver that
	    // is not registered throws IllegalArgumentException.
	    unregisterReceiver(internalReceiver);
	    this.endTimer();
	    super.onPause();
	    }
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.endTimer();
		if (updateTimer != null)
		{
			updateTimer = null;
		}
	}
	
	protected void endTimer() {
		// A null token removes every pending callback and message, so no queued timer tick runs
		// after this.
		handler_details.removeCallbacksAndMessages(null);
		if (updateTimer != null)
		{
			updateTimer.stop();
			updateTimer.setRunning(false);
		}
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Utils.have2ShowMenu decides from the item id whether the item acts as back; the item is
		// still passed on to onOptionsItemSelected.
		if(Utils.have2ShowMenu(item.getItemId()))
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The shared text is the resource string followed directly by the auction id, with nothing in
	 * between.
	 */
	private Intent getDefaultShareIntent() {
		Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subasta_talrivel) );
        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.no_te_pierdas_esta_subasta)+id_auction);
        return i;
	}

	
	
	/**
	 * The extra is a string parsed to an int notification id, so a non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private void removeNotificacion(){
	
		if(getIntent().getExtras() != null){
			String idnotificacion = getIntent().getExtras().getString("id_notificacion");
			if (idnotificacion != null && !idnotificacion.equals(""))
			{
				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.cancel(Integer.parseInt(idnotificacion));
			}	
		}
	}
	
	
	/**
	 * Order matters here: the window feature before setContentView, the layout before any
	 * findViewById, and ajustesVisuales before anything that uses the animations or sizes. The
	 * launching intent must carry extras, because they are read without a null check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		

		super.onCreate(savedInstanceState);
		
		// With no connection, an error screen opens and this activity finishes.
		if(!Navegador.INSTANCE.checkInternet(getApplicationContext()))
		{
			Intent in = new Intent(getApplicationContext(),ResultActivity.class);
			in.putExtra("datos_title", getResources().getString(R.string.error_short));
			in.putExtra("icono", false);
			in.putExtra("short_msg", getResources().getString(R.string.error_short));
			in.putExtra("long_msg", getResources().getString(R.string.no_internet));
			startActivity(in);
			finish();
			return;
		}
		// Window features have to be requested before setContentView, or the platform rejects the
		// request.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		Utils.setActivity(DetailActivity.this);
		handler_details = new Handler();
		setContentView(R.layout.activity_detail);
		// This field holds the amount box so pujar2 can clear it before it opens the confirmation
		// screen.
		et_cantidadPuja = (EditText) findViewById(R.id.cantidad_puja); // CANTIDAD A PUJAR

		// Needs the layout inflated, because it resizes the image container and builds the slide
		// animations.
		ajustesVisuales();
		
		// The bid button stays disabled until loadActionDetails enables it for a running auction.
		Utils.disableButton((Button) findViewById(R.id.btn_pujar),R.color.black_overlay);
		
		filtroGCM = new IntentFilter();
		filtroGCM.addAction("talrivelUpdating");
		filtroGCM.addAction("talrivelDetailsUpdate");
			
		// Reads the launch extras; isRunning and isMultiWinner are only first guesses that the
		// loaded details can change.
		id_auction = getIntent().getExtras().getString("id_auction");
		
		isWinnersClub = getIntent().getExtras().getInt("winnersclub");
		isRunning = getIntent().getExtras().getBoolean("isRunning");	
		isMultiWinner = getIntent().getExtras().getBoolean("multiwinner");
		directPurchase  = getIntent().getExtras().getString("direct_purchase");	
		img_url = getIntent().getExtras().getString("img_url");
		
		ab = getSupportActionBar();
	 	ab.setDisplayHomeAsUpEnabled(true);
	 	ab.setHomeButtonEnabled(true);
	 	ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	 	
		// The multi-winner variant uses its own action bar layout and background colour.
		if(!isMultiWinner)
	 		ab.setCustomView(R.layout.details_actionbar);
		else
		{
			ab.setCustomView(R.layout.details_actionbar_mw);
			ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_mw)));
		}
	 	
		// Shows the buy-now panel only when a price string was passed in.
		showDirectPurchase(directPurchase);
		showPopupCompleteDataUser();
		
		 
		// Values from the list screen are shown as placeholders until the full details replace
		// them.
		if(getIntent().getExtras().getString("title") != null)
			setTitle(getIntent().getExtras().getString("title"));
		if(getIntent().getExtras().getString("subtitle") != null)
			setSubTitle(getIntent().getExtras().getString("subtitle"));
		if(getIntent().getExtras().getString("last_bid") != null)
			setBid(getIntent().getExtras().getString("last_bid"));
		if(img_url != null)
			setImgUrl(img_url);
						
		ImageView reverseArrowImage = (ImageView) findViewById(R.id.back_arrow);
		reverseArrowImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithReturn();				
			}
		});
		
		// Cancels the notification that opened this screen; the boolean result is not used here.
		this.isFromNotificacion();
				
		// The keyboard's bid action is wired up only for running auctions outside the winners'
		// club, the same cases in which loadActionDetails enables the bid button.
		if(isWinnersClub != 1 && isRunning)
		{
			EditText anotherAction = (EditText) findViewById(R.id.cantidad_puja);		
			anotherAction.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					// A hardware Enter key arrives with a KeyEvent, while the soft keyboard's Done
					// action arrives with a null event and IME_ACTION_DONE.
					boolean procesar=false;
					if (event != null) 
					{
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { procesar=true; }
					}
					else
					if (actionId == EditorInfo.IME_ACTION_DONE) { procesar=true; }
					// Like the bid button, the keyboard bids only once the details have arrived.
					if (procesar && actual != null)
					{
						DetailActivity.this.pujar();
					}
					// Returning false leaves the event unconsumed, so the default editor handling
					// still runs.
					return false;
				}
			});
		}
		
	}

	/**
	 * While the user's profile is incomplete the banner stays visible and opens the personal-data
	 * screen when tapped.
	 */
	private void showPopupCompleteDataUser() {
		 LinearLayout popup_complete_data = (LinearLayout) findViewById(R.id.complete_data);
		 if(!User.INSTANCE.isUserDataComplete())
		 {		 
			 popup_complete_data.setVisibility(View.VISIBLE);
			 popup_complete_data.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
					    Intent intent = new Intent(DetailActivity.this, Md_personal_data.class);
					    startActivity(intent);							
					}
			  });
		 }
		 else
			 popup_complete_data.setVisibility(View.GONE);
	}

	/**
	 * Shows the buy-now price with a euro sign appended, for example "250" shown as "250€", and
	 * wires the buy button.
	 */
	private void showDirectPurchase(String directPurchase2) {
		 
		 LinearLayout cd = (LinearLayout) findViewById(R.id.direct_purchase);
		 if(directPurchase2 != null && directPurchase2 != "" && !directPurchase2.isEmpty())
		 {
			 TextView tv_directPurchase = (TextView) findViewById(R.id.last_bid_direct_purchase);
			 tv_directPurchase.setText(directPurchase2+"\u20AC");
			 cd.setVisibility(View.VISIBLE);
			 Button bt_comprar =   (Button) findViewById(R.id.btn_comprar); 
			 
			 bt_comprar.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
					// An incomplete profile sends the user to a notice screen whose link extra
					// points at personal data, and no purchase request is sent.
					if(!User.INSTANCE.isUserDataComplete())
					{
						Intent i = new Intent(DetailActivity.this,ResultActivity.class);      
		        			     i.putExtra("icono_resultado", false); 
			        			 i.putExtra("datos_title", getResources().getString(R.string.aviso)); 
			        			 i.putExtra("short_msg", getResources().getString(R.string.aviso)); 
			        			 i.putExtra("long_msg", getResources().getString(R.string.error_user_cd));
			        			 i.putExtra("link", "personal_data");
			        			 startActivity(i);
					}					
					else
					{
						// The request runs on a worker thread; its answer is parsed on the UI
						// thread, which starts the booking.
						Utils.comunicaEnSegundoPlano(DetailActivity.this,
								new TalrivelXml().GenerateRequestDIRECT_PURCHASE(id_auction));
					}
					}
			  });
			 
		 }
		 else
		 {
			 cd.setVisibility(View.GONE);
		 }
		 
		 
		
	}
	
	/**
	 * Opens the booking list with the purchase reply in compra_directa and the auction image
	 * passed along.
	 */
	public void LoadBookingDirectPurchase(String subasta)
	{
		Intent i = new Intent(this,Md_listadosActivity.class);  
		i.putExtra("compra_directa", subasta); 
		i.putExtra("tipo_listado", "booking");
		i.putExtra("descripcion", "");
		i.putExtra("titulo", getResources().getString(R.string.s_reservas));
		i.putExtra("img_url", img_url);
	    startActivity(i);
	}
	
	/**
	 * The work is posted to the UI thread, so it can be called from any thread.
	 */
	private void customizeColors2MultiWinner()
	{
		runOnUiThread(new Runnable() {
		public void run() {
				int c  =getResources().getColor(R.color.background_mw);
				findViewById(R.id.franja_branding).setBackgroundColor(c);
				Button b = (Button)findViewById(R.id.btn_pujar);
				b.setBackgroundDrawable( getResources().getDrawable(R.drawable.round_blue_button_mw));
				ImageView multi = (ImageView) findViewById(R.id.logo_franja);
				multi.setImageDrawable(getResources().getDrawable(R.drawable.multiwinner_little));
				
				
			} });

	}
	/**
	 * Strips paragraph tags and caps the text at 25 characters: a 30-character title becomes its
	 * first 22 characters plus "...", 25 in all, and the result is then parsed as HTML.
	 */
	private Spanned limpiaTexto(String texto) {
		String aux2show = texto.replace("<p>", "").replace("</p>", "");
		Spanned resultado;
		final int max=25;
		if(aux2show.length() > max)
		{
			
			aux2show = aux2show.substring(0, max-3)+"...";
		}
		
		
		resultado = Html.fromHtml(aux2show);
		return resultado;
	}
	
	public void setTitle (String texto)
	{
		TextView tv = (TextView) findViewById(R.id.datos_title);
		tv.setText(this.limpiaTexto(texto));
	}
	public void setSubTitle (String texto)
	{
		TextView tv = (TextView) findViewById(R.id.custom_header_subtitle);
		tv.setText(this.limpiaTexto(texto));
	}
	
	/**
	 * The last bid passes through the same 25-character cap as the titles.
	 */
	public void setBid (String texto)
	{
		TextView tv = (TextView) findViewById(R.id.last_bid);
		tv.setText(this.limpiaTexto(texto));
	}
	
	public void setImgUrl (String img_url)
	{
		
		ImageView img = (ImageView) findViewById(R.id.picture);
		// Loads the picture asynchronously, with default_pic shown until it arrives or if it
		// fails.
		UrlImageViewHelper.setUrlDrawable(img,img_url, R.drawable.default_pic  , 604800000L,null);
		
	}
	
	/**
	 * The receiver ignores the result; this only hides the keyboard.
	 */
	protected void hideKeyboard(EditText texto)
	{
		Handler hndl = new Handler();
		
		ResultReceiver rcv = new ResultReceiver(hndl){
			@Override protected void onReceiveResult(int resultCode, Bundle resultData) {
			}
		}
		;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(texto.getWindowToken(), 0,rcv);
	}

	/**
	 * Bids only on RESULT_HIDDEN, so if the keyboard was already hidden (RESULT_UNCHANGED_HIDDEN)
	 * nothing happens.
	 */
	protected void hideKeyboardAndBid(EditText texto)
	{
		Handler hndl = new Handler();
		
		ResultReceiver rcv = new ResultReceiver(hndl){
			@Override protected void onReceiveResult(int resultCode, Bundle resultData) {
				
				// The bid goes ahead only once the keyboard has actually closed.
				if (resultCode == InputMethodManager.RESULT_HIDDEN) {DetailActivity.this.pujar();}									
				
			}
		};
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(texto.getWindowToken(), 0,rcv);
	}
	
		
	/**
	 * Returns true and cancels the notification when the launch extras carry a non-empty
	 * id_notificacion.
	 */
	protected boolean isFromNotificacion() {
		
		boolean ret = false;
		if(getIntent().getExtras()!= null)
		{
			String idnotificacion = getIntent().getExtras().getString("id_notificacion");
			if (idnotificacion != null && !idnotificacion.equals(""))
			{
				removeNotificacion();
				ret = true;
			}
		}
		return ret;
	}



	protected void iniciaCantidadPuja()
	{
		EditText et = (EditText) findViewById(R.id.cantidad_puja);
		et.setText("");
	}
	
	/**
	 * Hides the keyboard first and continues in pujar2 once it is gone, so the confirmation screen
	 * never opens under an open keyboard.
	 */
	protected void pujar() {

		TextView cpuja = (TextView) findViewById(R.id.cantidad_puja);
		if (cpuja != null)
		{
			String cantidad = cpuja.getText().toString().trim().replaceAll("€", "");
			
			Handler hndl = new Handler();

			ResultReceiver rcv = new ResultReceiver(hndl) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// In both cases the keyboard ends up hidden, so the bid goes on only after that.
					if (resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN)
						pujar2();
						
				}
			};
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			boolean result = imm.hideSoftInputFromWindow(
					cpuja.getWindowToken(), 0, rcv);
			// When the hide call reports false the receiver is not waited for, and pujar2 runs
			// straight away.
			if (!result)
				pujar2();
		}
	}
	
	/**
	 * Validates the typed amount against the current bid and opens ConfirmBid. It needs actual to
	 * be set, and without a connection it opens an error screen and finishes this activity.
	 */
	protected void pujar2() {

		if(!Navegador.INSTANCE.checkInternet(getApplicationContext()))
		{
			
			Intent in = new Intent(getApplicationContext(),ResultActivity.class);
			in.putExtra("datos_title",getResources().getString(R.string.aviso));
			in.putExtra("icono", false);
			in.putExtra("short_msg", getResources().getString(R.string.aviso));
			in.putExtra("long_msg", getResources().getString(R.string.no_internet));
			in.putExtra("link", "personal_data");
			startActivity(in);
			finish();
			return;
			
		}
		
		boolean procesar = true;
		String mensaje_error="";
		
		TextView cpuja = (TextView) findViewById(R.id.cantidad_puja);
		String cantidad = cpuja.getText().toString().trim().replaceAll("€", "");
		
		// An empty field gives the generic bad-bid message and clears the field.
		if(cantidad.isEmpty()) {
			procesar = false;
			mensaje_error =getResources().getString(R.string.puja_erronea);//"ERROR, introduce una cantidad";
			iniciaCantidadPuja();
		}
		else
		{
		
			// The comparison baseline is the shown last bid without its euro sign, or the user's
			// own bid for multi-winner auctions; for example a last bid of "120€" rejects 120 and
			// accepts 121.
			String pujaActual= actual.last_bid.replace("€", "");
			
			if(isMultiWinner) pujaActual=String.valueOf(actual.my_bid);
			try
			{
				if((Double.valueOf(cantidad) <=  Double.valueOf(pujaActual)))
				{
					mensaje_error=getResources().getString(R.string.solicitar_puja_alta);//"ERROR, cantidad superior a la última puja";
					if(isMultiWinner) mensaje_error=getResources().getString(R.string.solicitar_puja_mayor_que_la_previa);
					procesar = false;
					iniciaCantidadPuja();
				}
				
			}
			catch(NumberFormatException e)
			{
				procesar = false;
				mensaje_error = getResources().getString(R.string.puja_erronea);
			}
		}
		if(procesar)
		{
			// A valid bid from a user with an incomplete profile goes to a notice screen rather
			// than to ConfirmBid.
			if(!User.INSTANCE.isUserDataComplete())
			{
				
				Intent in = new Intent(this,ResultActivity.class);
				in.putExtra("icono_resultado", false);
				in.putExtra("datos_title", getResources().getString(R.string.aviso));
				in.putExtra("short_msg", getResources().getString(R.string.aviso));
				in.putExtra("long_msg", getResources().getString(R.string.error_user_puja));
				in.putExtra("link", "personal_data");
				startActivity(in);
				
			}
			else
			{
				Intent i = new Intent(this,ConfirmBid.class);
				i.putExtra("id_auction", id_auction);
				i.putExtra("cantidad", cantidad);
				i.putExtra("title_auction", actual.title);
				i.putExtra("isMultiWinner",isMultiWinner);
				// The field is cleared before ConfirmBid opens, so the amount is not left behind
				// on return.
				et_cantidadPuja.setText("");
				startActivity(i);
			}
		}
		else
			Utils.showMessage(mensaje_error);
	}
	
	
	protected View.OnClickListener getAccionPujar() {

		 return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailActivity.this.pujar();
				}
			};
			

	}
	

	/**
	 * True between the end of trans_up and the end of trans_down or trans_down_inside;
	 * onBackPressed reads it.
	 */
	boolean confirmacion_puja_is_visible=false;
	
	void gestionSubastaEnCurso() {	
		// The confirmation panel is built here but is only attached to the bid zone by aniLayer.
		this.preloadBidLayout();	
	}
	
	View.OnClickListener gotoMyAccount_action = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
		    Intent intent = new Intent(DetailActivity.this, Md_personal_data.class);
		    startActivity(intent);
		}
	};

	/**
	 * Reads actual when clicked; loadActionDetails attaches it only when the details have
	 * coordinates.
	 */
	private View.OnClickListener showMapaAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent in = new Intent(DetailActivity.this, MapActivity.class);
			in.putExtra("titulo", actual.title);
			in.putExtra("lat", actual.latitud);
			in.putExtra("lon", actual.longitud);
			startActivity(in);  
		}
	};
	
	/**
	 * Multi-winner auctions get no bidders-bar action here; their winners list has its own
	 * handler.
	 */
	void activateLoadBidders() {

		if(!isMultiWinner)
		{
			LinearLayout ab = (LinearLayout)findViewById(R.id.lastBiddersBar);			
			ab.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Intent i = new Intent(DetailActivity.this, ListBiddersActivity.class);
					i.putExtra("id_auction", Integer.parseInt(id_auction));
					startActivityForResult(i, 0);    		
				}
			}); 
		}

	}

	void activateDisponibilidad() {

		LinearLayout ab = (LinearLayout)findViewById(R.id.disponibilidad);			
		ab.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DetailActivity.this, CalendarioActivity.class);  
				i.putExtra("titulo", getResources().getString(R.string.titulo_disponibilidad)); 
				Bundle b  = new Bundle();
				// putParcelable requires AuctionDetails to be Parcelable, so the whole details
				// object travels to the calendar screen.
				b.putParcelable("calendar_config", actual);						
				i.putExtras(b);
				startActivityForResult(i, 0);    		
			}
		}); 

	}

	
	void activateLoadMultiWinnerBidders() 
	{
		LinearLayout ab = (LinearLayout)findViewById(R.id.mw_winners_list);			
		ab.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(DetailActivity.this, ListMultiWinnerBiddersActivity.class);
				i.putExtra("id_auction", Integer.parseInt(id_auction));
				startActivityForResult(i, 0);
			}
		}); 	
	}
	
	/**
	 * valor must be a View visibility constant such as View.VISIBLE or View.GONE; it is applied on
	 * the UI thread.
	 */
	void showHideLoading(final int valor)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressBar loading = (ProgressBar) findViewById(R.id.loading_icon);
				loading.setVisibility(valor);	
				loading.invalidate();
			} });
	}
	
	/**
	 * Builds a full-size blue panel with 5-pixel side margins and gives it the
	 * PANTALLA_CONFIRMACION id; it does not add it to zpuja.
	 */
	void preloadBidLayout () {
		zpuja = (RelativeLayout) findViewById(R.id.zona_puja);
		confirmacion = new RelativeLayout(getApplicationContext()); 		
		confirmacion.setId(PANTALLA_CONFIRMACION);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.leftMargin = 5;
		layoutParams.rightMargin = 5;
		confirmacion.setBackgroundColor(getResources().getColor(R.color.confirmation_blue));
		confirmacion.setLayoutParams(layoutParams);
		
	}

	/**
	 * Strips any euro sign before adding one, so both "80" and "80€" end up as "80€".
	 */
	protected void autoSetLastBid(String last_bid) {

		TextView lb = (TextView) findViewById(R.id.last_bid);
		String s = last_bid.replace("€", "");
		lb.setText(s+"€");			
	}

	protected void autoUpdateBidInfo(){


		CheckBox incremental= (CheckBox) findViewById(R.id.cpujaincremental_puja);
		boolean isIncremental = incremental.isChecked();
		// The shown last bid is replaced with the typed amount for multi-winner auctions, or when
		// the incremental box is unchecked.
		if(isMultiWinner||!isIncremental)  //si es multiwinner siempre se cambia el precio de nuestra puja
		{
			 EditText  ltb = (EditText) findViewById(R.id.cantidad_puja);
			 String texto =ltb.getText().toString();
			 this.autoSetLastBid(texto);
		}
	}

	/**
	 * Returns a 1-pixel-high white line with 6 pixels above and 20 below, full width.
	 */
	protected LinearLayout getSeparador() {
		
		LinearLayout separador = new LinearLayout(getApplicationContext());
		
		LinearLayout.LayoutParams  lyp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
	 	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.height = 1;
        llp.setMargins(0, 6, 0, 20);
        separador.setLayoutParams(llp);
    	separador.setBackgroundColor(getResources().getColor(R.color.white));
    	
    	return separador;
	}
	
	
	/**
	 * Rebuilds the summary row from actual.summary, at most 50 entries, each an icon over a
	 * caption sized by the values from ajustesVisuales.
	 */
	void cargaBotoneraDescripcion(){
		int max2show=50;
		LinearLayout botonera = (LinearLayout)findViewById(R.id.botonera_descripcion);
		// Clearing first keeps a reload from doubling the icons.
		botonera.removeAllViews();
		List<SummaryItem>items = actual.summary;
		Iterator<SummaryItem> it = items.iterator();
		int contador=0;
		while(it.hasNext() &&  contador < max2show){
			contador++;
			SummaryItem sitem = it.next();
			LinearLayout  item = new LinearLayout(getApplicationContext());
			item.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams  lps = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lps.width=contenedor_iconos;
			lps.setMargins(margin_icons, 0, margin_icons, 5);
			item.setLayoutParams(lps);
			
			ImageView icono = new ImageView(getApplicationContext());
			TextView texto = new TextView(getApplicationContext());							
			// Each icon loads asynchronously, showing icon40x40_hand until it arrives or if it
			// fails.
			UrlImageViewHelper.setUrlDrawable(icono,sitem.icon, R.drawable.icon40x40_hand  , 604800000L,null);
			
			LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(iconos_size, iconos_size);
			lp.gravity = Gravity.CENTER;
			icono.setLayoutParams(lp);
			icono.setScaleType(ImageView.ScaleType.CENTER_CROP);
			texto.setGravity(Gravity.CENTER);
			
			texto.setTextSize(TEXT_SIZE);
			texto.setText(sitem.text);
			item.addView(icono);
			item.addView(texto);				
			botonera.addView(item);
		}
	}
	/**
	 * Sets up the slide animations and picks icon sizes and image resolution for the screen
	 * density; the value it returns is size, set to 0 and never changed.
	 */
	protected int ajustesVisuales(){
		int size=0;
		int densidad = Utils.getDensidad();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		
		// The animations travel one full screen height: trans_up rises from below the screen into
		// place, while trans_down and trans_down_inside drop from place to below it.
		trans_up = new TranslateAnimation(0,0,metrics.heightPixels,0);
		trans_up.setDuration(DURACION_ANIMACIONES);
		trans_down = new TranslateAnimation(0,0,0,metrics.heightPixels);
		trans_down.setDuration(DURACION_ANIMACIONES);
		trans_down_inside = new TranslateAnimation(0,0,0,metrics.heightPixels);
		trans_down_inside.setDuration(DURACION_ANIMACIONES);
		
		trans_up.setAnimationListener(puja_animation_listener);
		trans_down.setAnimationListener(puja_animation_listener);
		trans_down_inside.setAnimationListener(trans_down_listener);
		
		// These defaults apply when the density matches none of the cases below.
		iconos_size = 60;
		contenedor_iconos = 100;
		resolution = 960;
		margin_icons = 0;
		switch (densidad) {
	    	case DisplayMetrics.DENSITY_LOW:            Log.v("DENSIDAD:","densidad baja");
	    		iconos_size = 20;
	    		contenedor_iconos = 70;
	    		resolution = 480;
	    		break;

	    	case DisplayMetrics.DENSITY_MEDIUM:			
	    		iconos_size = 30;
	    		contenedor_iconos = 90;
	    		resolution = 480;
	    		margin_icons = 0;
	    		Log.v("DENSIDAD:","densidad media");
	    		break;
	    
	    	case DisplayMetrics.DENSITY_TV:             Log.v("DENSIDAD:","densidad TV");
				resolution = 960;
	    		break;
	    
	    	case DisplayMetrics.DENSITY_HIGH:           Log.v("DENSIDAD:","densidad alta");
				resolution = 720;
	    		break;
	    
	    	case DisplayMetrics.DENSITY_XHIGH:         	Log.v("DENSIDAD:","densidad xhigh");
				resolution = 720;
				margin_icons = 2;
	    		break;
	    
	    	case DisplayMetrics.DENSITY_XXHIGH :        Log.v("DENSIDAD:","densidad xxhigh");
				resolution = 720;
	    		iconos_size = 150;
	    		margin_icons = 20;
	    		break;
	    
	    	case DisplayMetrics.DENSITY_XXXHIGH:       	Log.v("DENSIDAD:","densidad xxxhigh");
				resolution = 720;
	    		break;
		}
	
		// A positive configured height resizes the image container; zero or less keeps the
		// layout's own height.
		int altura_contenedor_grafico = Utils.getCfg("detalles_altura_imagenes");
		if (altura_contenedor_grafico > 0)
		{
			FrameLayout frm = (FrameLayout) findViewById(R.id.contendor_grafica);
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) frm.getLayoutParams();
			p.height = altura_contenedor_grafico;
			frm.setLayoutParams(p);
		}
		// These configured values replace whatever the switch chose for the three sizes;
		// margin_icons keeps the switch's value.
		iconos_size = Utils.getCfg("icon_details_size");
		contenedor_iconos = Utils.getCfg("contenedor_iconos");
		resolution = Utils.getCfg("resolution");

		return size;
	}
	

	void deactivateLoadingIcon() {
		// Posted to the UI thread because loadActionDetails calls it before its own runOnUiThread
		// block.
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressBar pb = (ProgressBar) findViewById(R.id.details_loading);
				pb.setVisibility(View.GONE);
			} });
	}
	
	/**
	 * Draws one dot per image with the selected one at position; for example 3 images at position
	 * 1 give unselected, selected, unselected.
	 */
	void showImagePositionItems(int position)
	{
		LinearLayout frm = (LinearLayout) findViewById(R.id.items_page_indicator);
		frm.removeAllViews();
		for (int in=0; in < actual.images.size(); in++)
		{
			ImageView indicador = new ImageView(getApplicationContext());
			if (in == position)
				indicador.setImageResource(R.drawable.selected_icon);
			else
				indicador.setImageResource(R.drawable.unselected_icon);
			frm.addView(indicador);
		}
	}
	
	/**
	 * Each page gets a new fragment carrying its index and the full image list.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // new instance of ScreenSlidePageFragment
        	ScreenSlidePageFragment ss = new ScreenSlidePageFragment();
        	
            ss.setIndice(position);

            ss.setImagesArray(actual.images);
            // With no images the fragment gets no source or total; getCount is 0 in that case, so
            // no page is requested.
            if(actual.images.size()>0)
            {
            	ss.setSrc_imagen(actual.images.get(position));
            	ss.setTotal_imagenes(actual.images.size());
            }

            return ss;
            
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
	/**
	 * A new adapter is attached on every call, and page changes redraw the dots below the pager.
	 */
	private void updateImagesFragment()
	{
		if(actual!= null)
		{

	        mPager = (ViewPager)findViewById(R.id.pager);
	        if(mPager!= null)
	        {
	        	mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		        mPager.setAdapter(mPagerAdapter);
		        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    		public void onPageScrollStateChanged(int state) {}
		    		public void onPageScrolled(int position, float positionOffset,  int positionOffsetPixels) {}
		    		public void onPageSelected(int position) {
		    			showImagePositionItems(position);
		    		} });
	        }
     
		}
	}
	
	private void manageImageFragment() {
		// NUM_PAGES must be set before updateImagesFragment builds the adapter, because getCount
		// returns it.
		this.NUM_PAGES = actual.images.size();
		mPager = (ViewPager) findViewById(R.id.pager);
		this.updateImagesFragment();
	}
	
	/**
	 * Stores the loaded details, keeps the time fields off the UI thread, and then rebuilds every
	 * panel inside runOnUiThread.
	 */
	void loadActionDetails(final AuctionDetails ad) {
		
		this.actual = ad;	
		
		if(actual.isMultiWinner) {
			this.isMultiWinner=true;
			this.customizeColors2MultiWinner();
		}
		
		
		// The end and server times go into separate calendars so Temporizador can count down from
		// server time rather than device time.
		endTime = Calendar.getInstance();
		serverTime = Calendar.getInstance();
		endTime.setTime(actual.finish);
		serverTime.setTime(actual.server_time);

		
		this.deactivateLoadingIcon();
		
		runOnUiThread(new Runnable() {			
			public void run() {

				setTitle(ad.title);
				setSubTitle(ad.subtitle);
				
				manageImageFragment();
			     
			     showImagePositionItems(0);
			     
				LinearLayout bPuja = (LinearLayout) findViewById(R.id.botonera_puja);
				LinearLayout bPujaActiva = (LinearLayout) findViewById(R.id.botonera_puja_activa);
				LinearLayout bPujaWinners = (LinearLayout) findViewById(R.id.botonera_detalle_winnersclub);
				LinearLayout bPujaNoActiva = (LinearLayout) findViewById(R.id.botonera_puja_inactiva);			
				LinearLayout bPujaMultiWinner =  (LinearLayout) findViewById(R.id.multo);
				
				// From here on the server's running flag replaces the one from the extras.
				isRunning=ad.isRunning;
				if(isMultiWinner)
				{
					bPujaMultiWinner.setVisibility(View.VISIBLE);
					TextView label =(TextView) findViewById(R.id.label_last_bid);
					label.setText(getResources().getString(R.string.my_bid));
					findViewById(R.id.iconoInformacion).setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) {
							Intent intenti = new Intent(Utils.context, FolletoInfoMultiWinnersActivity.class);
							intenti.putExtra("contenido",actual.multiwinner_info_text);
							startActivity(intenti);
						}
					});
					findViewById(R.id.barra_ultima_puja).setVisibility(View.GONE);
				}
					
				
				activateDisponibilidad();
				
				// Exactly one of the three button panels is shown: winners' club, running auction
				// with timer, or not-yet-started with its start date.
				if(isWinnersClub==1)
				{
				
					TextView ganador = (TextView) findViewById(R.id.ganador);
					ganador.setText(actual.last_bidder);
					activateLoadBidders();
					bPujaWinners.setVisibility(View.VISIBLE);
					bPujaActiva.setVisibility(View.GONE);
					bPujaNoActiva.setVisibility(View.GONE);
					bPuja.setVisibility(View.VISIBLE);
				}
				else if(isRunning) {
					gestionSubastaEnCurso();
					activateLoadBidders();
					bPujaWinners.setVisibility(View.GONE);
					bPujaActiva.setVisibility(View.VISIBLE);
					bPujaNoActiva.setVisibility(View.GONE);				
					// Set right before activaTimer, because the timer is built with this start
					// instant.
					hora_comienzo_temporizador = Calendar.getInstance();
					activaTimer();
				}
				else {
					LinearLayout layout = (LinearLayout) findViewById(R.id.botonera_puja);
					// The pattern uses kk, the 1-24 hour field, so midnight shows as 24 and an "h"
					// is added after the time.
					DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm", Locale.getDefault());
					
					TextView starting_date = (TextView) bPujaNoActiva.findViewById(R.id.starting_date);
					starting_date.setText(sdf.format(actual.start)+"h");
					bPujaNoActiva.setVisibility(View.VISIBLE);
					bPujaActiva.setVisibility(View.GONE);
					bPujaWinners.setVisibility(View.GONE);
					TextView label =(TextView) findViewById(R.id.label_last_bid);
					label.setText(getResources().getString(R.string.puja_inicial));
				}
				
				TextView last_bid = (TextView) findViewById(R.id.last_bid);
				// Single-winner auctions show the server's last bid and accept whole numbers only;
				// multi-winner auctions show the user's own bid and accept decimals.
				if(!isMultiWinner)
				{
						last_bid.setText(ad.last_bid);
						EditText et = (EditText)findViewById(R.id.cantidad_puja);
						et.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else
				{
					if(isWinnersClub==0)
					{
						
						if(isRunning){
						EditText et = (EditText)findViewById(R.id.cantidad_puja);
						et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER );
						last_bid.setText(ad.my_bid+"€");
					}else{
						// Finished multi-winner auctions outside the club hide the bidders bar but
						// keep its space (INVISIBLE).
						findViewById(R.id.lastBiddersBar).setVisibility(View.INVISIBLE);
					}
					}
					else
					{
						findViewById(R.id.lastBiddersBar).setVisibility(View.GONE);
						findViewById(R.id.mw_winners_list).setVisibility(View.VISIBLE);
						activateLoadMultiWinnerBidders();
						if(isMultiWinner) findViewById(R.id.ganador).setVisibility(View.INVISIBLE);						
						TextView textoenhorabuena = (TextView) findViewById(R.id.texto_enhorabuena);
						textoenhorabuena.setText(ad.nwinners+ " " +getResources().getString(R.string.winners_label));						
					}
					//TEXTO PUJA MAX
					TextView maxbid = (TextView) findViewById(R.id.valor_puja_maxima);
					maxbid.setText(ad.max_bid+"€");
					//TEXTO PUJA MIN
					TextView minbid = (TextView) findViewById(R.id.valor_puja_minima);
					minbid.setText(ad.min_bid+"€");
					
					//VALOR DE NUMERO DE PUJAS
					TextView nbids = (TextView) findViewById(R.id.valor_numero_pujas);
					nbids.setText(ad.nbids.toString());
					
					TextView stock = (TextView) findViewById(R.id.valor_stock_subasta);
					stock.setText(ad.stock.toString());
					
				}
				
				LinearLayout  ll = (LinearLayout) findViewById(R.id.info_adicional);
				// info_adicional is emptied before cargaInfoExtra adds the conditions row again;
				// included_services is not cleared, and repeats there are prevented by the tag
				// check in cargaSimpleExtra.
				ll.removeAllViews();
				
				
				TextView sections = (TextView) findViewById(R.id.sections);
				sections.setText(Html.fromHtml(ad.briefing));
				cargaBotoneraDescripcion();
				cargaInfoExtra();
				if (actual.hasLatLon())
				{
					findViewById(R.id.localizacion).setVisibility(View.VISIBLE);
					findViewById(R.id.separador_mapas).setVisibility(View.VISIBLE);
					findViewById(R.id.localizacion).setOnClickListener(showMapaAction);
				}
				
				// The bid button gets a handler only for running auctions outside the winners'
				// club, in the colour of the auction variant.
				if(isWinnersClub==0&&isRunning)
					if(DetailActivity.this.isMultiWinner)
					{
						Utils.enableButton((Button) findViewById(R.id.btn_pujar), getAccionPujar(), R.color.background_mw);
					}else
						Utils.enableButton((Button) findViewById(R.id.btn_pujar), getAccionPujar(), R.color.action_bg);



				
			} });
		
	}

	
	/**
	 * Lists the provider information under the services header and the auction conditions under
	 * the extra-info block. The first pass only checks whether any key other than "Condiciones"
	 * exists; if none does, the header is hidden.
	 */
	private void cargaInfoExtra() 
	{

		String key, contenidos;
		boolean show,
				hide_header=false, 
				showBelowLine = false;
		LinearLayout  contenedor;
		
		if (actual.tinfoProveedores.size() > 0)
		{
			Iterator<String> it = actual.tinfoProveedores.keySet().iterator();
			
			contenedor =  (LinearLayout)findViewById(R.id.included_services);					
			show=false;
			while (it.hasNext())
			{
				if(!it.next().equals("Condiciones"))
				{
					show = true;
					break;
				}
			}
			
			if(show)
			{
				// The second pass adds one row per key other than "Condiciones", with a line below
				// it while another key follows; for keys A, Condiciones, B, A gets a line,
				// Condiciones is skipped and B gets none.
				it = actual.tinfoProveedores.keySet().iterator();
				while (it.hasNext())
				{
					
					key = it.next();
					if(!key.equals("Condiciones"))
					{
						contenidos = actual.tinfoProveedores.get(key);
						if(it.hasNext())
							showBelowLine = true;
						cargaSimpleExtra(key, contenidos,showBelowLine,contenedor);
					}					
					showBelowLine = false;
				}
			}		
			else
				hide_header = true;
		}
		else
			hide_header = true;
		
		if(hide_header)
		{
			findViewById(R.id.services_header).setVisibility(View.GONE);
		}


			// The conditions row is always added, and showBelowLine is false here, either from its
			// start value or from the reset at the end of the loop.
			key = getResources().getString(R.string.condiciones_de_la_subasta);//"Condiciones de la subasta";
			contenedor =  (LinearLayout)findViewById(R.id.info_adicional);
			contenidos = actual.condiciones;
		
		
			cargaSimpleExtra( key,  contenidos,showBelowLine,contenedor);

		
	}


	/**
	 * Inflates one tappable row that opens DetailsExtension with the title and content; a row
	 * whose tag "detalle_row_" plus title already sits in the container is not added again.
	 */
	private void cargaSimpleExtra(final String titulo, final String contenidos,boolean showBelowLine,LinearLayout  contenedor) {

		LinearLayout customLayout = (LinearLayout)((LayoutInflater)DetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_details_row, null);
		
		if(contenedor.findViewWithTag("detalle_row_"+titulo)==null)
		{
			
			customLayout.setTag("detalle_row_"+titulo);
			((TextView)customLayout.findViewById(R.id.details_row_title)).setText(titulo);


				if(!showBelowLine)				
					customLayout.findViewById(R.id.belowLine).setVisibility(View.GONE);
				
			customLayout.findViewById(R.id.details_row).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {			
					Intent in = new Intent(DetailActivity.this, DetailsExtension.class);
					in.putExtra("titulo", titulo);
					in.putExtra("contenido", contenidos);
					in.putExtra("isMultiWinner", isMultiWinner);
					startActivityForResult(in, 0);			
				}
			});
				contenedor.addView(customLayout);
				
				
			}
			

	}

	/**
	 * Returns the default locale's name for a zero-based month, for example 0 gives the first
	 * month, and returns "wrong" for anything outside 0 to 11.
	 */
	String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }
	
	

	/**
	 * The first call builds the timer with a 1000 ms interval from the times set in
	 * loadActionDetails. Later calls mark it running, run one tick at once and post it again.
	 */
	protected void activaTimer() {

		if(updateTimer == null) {

			updateTimer = new Temporizador((TextView)findViewById(R.id.timer), serverTime, endTime, 1000,timestamp_solicitud,Integer.parseInt(id_auction),hora_comienzo_temporizador);
			handler_details.post(updateTimer);

		} else {
			updateTimer.setRunning(true);
			updateTimer.run();
			handler_details.post(updateTimer);
		}
	}
	
	 /**
	  * A custom animation that resizes the bid zone's height. When incremental is set it opens the
	  * zone upward with the confirmation panel and hides the action bar; otherwise it shrinks the
	  * zone and shows the action bar at the end.
	  */
	 class aniLayer extends Animation {
			
		 
			/**
			 * This initializer calls findViewById when the animation is created, so the layout
			 * must already be inflated.
			 */
			LinearLayout pd = (LinearLayout) findViewById(R.id.pantalla_detalles) ;	
			int initialHeight; 

	        public aniLayer() {
	            
	        	if(incremental)
	    		{
		        	// The zone starts at zero height and holds only the confirmation panel, so
		        	// applyTransformation can grow it from nothing.
		        	zpuja.getLayoutParams().height = 0;
		        	zpuja.removeAllViews();
		        	zpuja.addView(confirmacion);
		        	ab.hide();
		        	
	    		}
	    		else
	    		{	
	    			pd.setVisibility(View.VISIBLE);
	    			pd.invalidate();
	    		}
	            
	        }

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	        	// Height grows with the animation time when opening and shrinks when closing; with
	        	// initialHeight 1000 at time 0.25 it is 250 opening and 750 closing.
	        	int newHeight = (int) (initialHeight * interpolatedTime);  //esto se utiliza si se abre hacia arriba
	             
	            if(!incremental) newHeight = (int) (initialHeight *  (1-interpolatedTime));
	            zpuja.getLayoutParams().height = newHeight;
	            zpuja.invalidate();
	            zpuja.requestLayout();
	            
	            // The action bar or the details screen is only switched at the last frame, so
	            // neither changes while the zone is still moving.
	            if (interpolatedTime >= 1)
	            {
	            	if(!incremental){
	            		ab.show();
	            	}
	            	else{
	            		pd.setVisibility(View.INVISIBLE);
	            	}
	            }
	        }
	        /**
	         * Converts dp to pixels using the horizontal dpi of the screen.
	         * @param dp
	         * @return
	         */
	        public int dpToPx(int dp) {
	            DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	            int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));        
	            return px;
	        }

	        @Override
	        public void initialize(int width, int height, int parentWidth,int parentHeight) {
	            // The status bar height is the top of the visible window frame, and the title bar
	            // height is the content view's top minus that.
	            super.initialize(width, height, parentWidth, parentHeight);

	           
				FrameLayout ril1=(FrameLayout) findViewById(R.id.bid_details_layout);
				Rect rect = new Rect();
				Window win = getWindow(); 
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				int statusBarHeight = rect.top;
				int contentViewTop = win.findViewById(Window.ID_ANDROID_CONTENT).getTop();        
				int titleBarHeight = contentViewTop - statusBarHeight;
				
				int altura = ril1.getRootView().getHeight();
				// tipoScreen picks which sum of the root height and bar heights becomes the full
				// travel of the animation.
				if(!tipoScreen())
					initialHeight = altura+titleBarHeight+statusBarHeight;
				else
					initialHeight = altura-statusBarHeight;
	            
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	        /**
	         * Every branch, including default, leaves ret true, so initialize always takes the
	         * root height minus the status bar.
	         */
	        protected boolean tipoScreen() {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int densidad = metrics.densityDpi;
 
                boolean ret = true;
                switch (densidad) {
        	    	case DisplayMetrics.DENSITY_LOW:            Log.v("DENSIDAD:","densidad baja");ret = true;break;
        	    	case DisplayMetrics.DENSITY_MEDIUM:			Log.v("DENSIDAD:","densidad media");ret = true;break;
        	    	case DisplayMetrics.DENSITY_TV:             Log.v("DENSIDAD:","densidad TV");break;
        	    	case DisplayMetrics.DENSITY_HIGH:           Log.v("DENSIDAD:","densidad alta");ret = true;break;
        	    	case DisplayMetrics.DENSITY_XHIGH:         	Log.v("DENSIDAD:","densidad xhigh");break;
        	    	case DisplayMetrics.DENSITY_XXHIGH :        Log.v("DENSIDAD:","densidad xxhigh");break;
        	    	case DisplayMetrics.DENSITY_XXXHIGH:        Log.v("DENSIDAD:","densidad xxxhigh");break;
        	    	default: ret = true;
                }
                return ret;
        }

			   	
	}
	

	/**
	 * Handles a pushed bid as JSON with id_auction and amount, and raises the shown bid only when
	 * the push is for this auction and is higher; with "100€" shown, 105 becomes "105€" while 95
	 * is ignored.
	 */
	public void update_Auction(String jsonString) 
	{
		try {
			JSONObject jObject = new JSONObject(jsonString);
			String id_auction = jObject.getString("id_auction");
	        String last_bid = jObject.getString("amount");
	
			if  (actual.id.equals(id_auction) ) {//esto es para que se ajuste la puja independientemente de la app
				TextView lb = (TextView) findViewById(R.id.last_bid);
				if ((lb != null))
				{
					Double pujaActual = Double.parseDouble(lb.getText().toString().replace("€", ""));
					if  (Double.parseDouble(last_bid) > pujaActual )
						lb.setText(last_bid+"€");
				}
			} 


		} catch (JSONException e) {
	        e.printStackTrace();
		}
	}
	
	/**
	 * Fetches fresh bids for this auction and passes the reply to ParseResponse; the request runs
	 * on whatever thread calls it, here the receiver's.
	 */
	protected void updateLastBids() {
		String ids = actual.id;

		String xml;
			xml = new TalrivelXml().GenerateRequestRELOADBIDS(ids);
			xml = Navegador.INSTANCE.Comunica(Utils.context, xml);
			new TalrivelXml().ParseResponse(this, xml);
	}
	
	/**
	 * Compares only the first entry with the shown bid and replaces it when higher. Single-winner
	 * amounts use "#.#" with US symbols, so 105.0 shows as "105" and 105.25 as "105.2";
	 * multi-winner amounts use String.valueOf, so 105.0 shows as "105.0".
	 */
	public void upgradeBids(List<String> last_bids)
	{
		
		TextView lb = (TextView) findViewById(R.id.last_bid);
		if (lb != null && last_bids != null)
		{
			Double pujaActual = Double.parseDouble(lb.getText().toString().replace("€", ""));
			double amount= Double.parseDouble(last_bids.get(0));
			if  ( amount > pujaActual )
			{
				String cant= String.valueOf(amount);
				if(!actual.isMultiWinner)
				{
					DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					cant=decimalFormat.format(amount);
				}
				lb.setText(cant+"€");			
			}
		
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    // Inflate our menu from a resource file
	    getSupportMenuInflater().inflate(R.menu.items, menu);

	    // Get the action provider
	    mShareActionProvider = (ShareActionProvider)menu.findItem(R.id.share).getActionProvider();
	    // A null history file name turns off share history; any exception from the provider here
	    // is ignored.
	    try{
	    	mShareActionProvider.setShareHistoryFileName(null);
	    }
	    catch(Exception e)
	    {
	    	
	    }
	    Intent intent = getDefaultShareIntent();
	    // The default share intent is attached straight away, so sharing works before the details
	    // load.
	    if(intent!=null)
	    	mShareActionProvider.setShareIntent(intent);
	    

	  			
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Reads the action from the accion extra; update_auction_list reloads bids from the server,
	 * while update_auction uses the JSON in data. Both need actual loaded.
	 */
	private BroadcastReceiver internalReceiver = new BroadcastReceiver() {	

		@Override
		public void onReceive(Context context, Intent intent){
			String accion = intent.getExtras().getString("accion");
			String data = intent.getExtras().getString("data");
		
			if (accion != null && !accion.equals(""))
			{
				if (accion.equals("update_auction_list") && actual != null)
				{
					updateLastBids();
				}
				if (accion.equals("update_auction") && actual != null)
				{						
					update_Auction(data);
				}	
			}
	}};
	 
	/**
	 * Runs only when this activity is the current one and still marked running; both flags are
	 * cleared at once, so a second call does nothing, and the winners are then fetched on a worker
	 * thread.
	 */
	public void subastaFinalizada(final int id_auction) {
		if (Utils.getCurrentActivity() == this && this.isRunning) 
		{
			actual.isRunning = false;
	    	this.isRunning = false;
    		//Ahora recogemos a los ganadores para añadir un nivel más de info a la subasta
			new Thread(new Runnable() {
				@Override
				public void run() {
					String xml;

					xml = new TalrivelXml().GenerateRequestBIDDERS(id_auction);
					xml = Navegador.INSTANCE.Comunica(DetailActivity.this, xml);
					new TalrivelXml().ParseResponse(DetailActivity.this, xml);
				}
			}).start();		
		}
	}
	
	/**
	 * Switches to the winners panel with the winner's name and amount; the &euro; entity is turned
	 * into the euro sign by Html.fromHtml.
	 */
	public void setAuctionWinner(final Bid bid,final int id_auction, final boolean isWinner)
	{
		runOnUiThread(new Runnable() {
			public void run() {
								
				actual.isRunning = false;
				LinearLayout bPuja = (LinearLayout) findViewById(R.id.botonera_puja);
				LinearLayout bPujaActiva = (LinearLayout) findViewById(R.id.botonera_puja_activa);
				LinearLayout bPujaWinners = (LinearLayout) findViewById(R.id.botonera_detalle_winnersclub);
				LinearLayout bPujaNoActiva = (LinearLayout) findViewById(R.id.botonera_puja_inactiva);

				bPujaActiva.setVisibility(View.GONE);
				bPujaNoActiva.setVisibility(View.GONE);
					
					
				bPujaWinners.setVisibility(View.VISIBLE);
				bPuja.setVisibility(View.VISIBLE);			
				
				TextView ganador = (TextView) findViewById(R.id.ganador);
				ganador.setText(bid.user);
				String cant= String.valueOf(bid.amount);
				// Same formatting rule as upgradeBids: single-winner amounts drop a trailing ".0",
				// while multi-winner amounts are shown as String.valueOf gives them.
				if(!actual.isMultiWinner)
				{
					DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					cant=decimalFormat.format(bid.amount);
				}
				TextView tlb = (TextView) findViewById(R.id.last_bid);				
				tlb.setText(Html.fromHtml(cant+" &euro;"));
			} });
	}
	
	private Animation.AnimationListener puja_animation_listener =new Animation.AnimationListener(){
        @Override public void onAnimationStart(Animation animation) {

        	// Fill-after keeps the view at the end position once the translation finishes.
        	animation.setFillAfter(true);
        	
        	// Opening cancels an unfinished closing slide, hides the action bar and swaps the
        	// details screen for the bid zone.
        	if(animation == trans_up)
        	{
        		if(!trans_down.hasEnded()) trans_down.cancel();
        		ab.hide();
        		findViewById(R.id.zona_puja).setVisibility(View.VISIBLE);
        		findViewById(R.id.pantalla_detalles).setVisibility(View.INVISIBLE);
    			

        	}
        	
        	// Closing cancels an unfinished opening slide and brings the action bar and details
        	// back at the start.
        	if(animation == trans_down)
    		{
        		if(!trans_up.hasEnded()) trans_up.cancel();   		
    			ab.show();
    			findViewById(R.id.pantalla_detalles).setVisibility(View.VISIBLE);
    		}    		
        	
        }
        @Override public void onAnimationRepeat(Animation animation) {
        }
        @Override public void onAnimationEnd(Animation animation) {	
        	
        	// After closing, the bid zone is emptied and the animation reset so it can be started
        	// again.
        	if(animation == trans_down)
    		{
        		confirmacion_puja_is_visible = false;
        		zpuja.removeAllViews();
        		zpuja.invalidate();
        		trans_down.reset();
    		}
        	
        	// After opening, the cancel link is wired up and confirmacion_puja_is_visible blocks
        	// the back button until the zone closes again.
        	if(animation == trans_up)
 			{
        		confirmacion_puja_is_visible = true;
 				TextView cancelar = (TextView)findViewById(R.id.creturn_bid);
 				cancelar.setOnClickListener(new View.OnClickListener() {	
     				@Override
     				public void onClick(View v) {
     					DisplayMetrics metrics = new DisplayMetrics();
     					DetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
     					// A new animation is built on every cancel from the current screen height,
     					// so its travel matches the display at the time of the tap.
     					DetailActivity.this.trans_down_inside = new TranslateAnimation(0,0,0,metrics.heightPixels);
     					DetailActivity.this.trans_down_inside.setDuration(DURACION_ANIMACIONES);
     					DetailActivity.this.trans_down_inside.setAnimationListener(trans_down_listener);
     					DetailActivity.this.zpuja.startAnimation(trans_down_inside);
     					// Clearing the amount here means a cancelled bid leaves no value in the
     					// field.
     					DetailActivity.this.iniciaCantidadPuja();
   			}
     		});
 				trans_up.reset();
 			}		      		
         }

	};

	/**
	 * Handles only the cancel slide: the details and action bar come back at its start, and the
	 * bid zone is hidden and emptied at its end.
	 */
	private Animation.AnimationListener trans_down_listener =new Animation.AnimationListener(){
        @Override public void onAnimationStart(Animation animation) {

        	animation.setFillAfter(true);
        	

        	if(animation == trans_down_inside)
    		{

        		ab.show();
        		findViewById(R.id.pantalla_detalles).setVisibility(View.VISIBLE);
    		}    		
        	
        }
        @Override public void onAnimationRepeat(Animation animation) {
        }
        @Override public void onAnimationEnd(Animation animation) {	
        	
        	if(animation == trans_down_inside)
    		{        		
        		confirmacion_puja_is_visible = false;
        		findViewById(R.id.zona_puja).setVisibility(View.INVISIBLE);
        		zpuja.removeAllViews();
        		zpuja.invalidate();
        		
    		}
        	
        	
        }

	};

}
