/*
 * Shows a full-screen, swipeable carousel of six help pages, with a row of indicator icons
 * underneath that marks the current page, plus buttons to log in or register. The pager adapter
 * creates one page fragment per position. The page-change listener redraws the indicator row each
 * time a page is selected. The login button opens MainActivity and closes this screen. The
 * register button opens RegisterActivity for a result; a successful result starts a background
 * login with the returned email and password and a value read from MainActivity's preferences.
 */
package com.talrivel.biduzzapp.mensaje;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.talrivel.biduzzapp.MainActivity;
import com.talrivel.biduzzapp.R;
import com.talrivel.biduzzapp.RegisterActivity;
import com.talrivel.biduzzapp.tools.UserLoginTask;

public class MensajeActivity extends SherlockFragmentActivity {
	/**
	 * Request code that lets onActivityResult recognise the result coming back from
	 * RegisterActivity.
	 */
	private static final int REGISTRATION_ACTIVITY = 80;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access pages.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager.
	 */
	private MensajePagerAdapter mPagerAdapter;

	/**
	 * The number of available pages
	 */
	private int NUM_PAGES = 6;

	// Imagenes del Carrusel
	public static final Integer[] backgrounds = {            
			R.drawable.mi_bg_help_01,
			R.drawable.mi_bg_help_02,
			R.drawable.mi_bg_help_03,
			R.drawable.mi_bg_help_04,
			R.drawable.mi_bg_help_05,
			R.drawable.mi_bg_help_06};

	/**
	 * Title string resources, one per page position, in the same order as backgrounds.
	 */
	public static final Integer[] titulos = {
		R.string.msg_title_inicio_0,
		R.string.msg_title_inicio_1,
		R.string.msg_title_inicio_2,
		R.string.msg_title_inicio_3,
		R.string.msg_title_inicio_4,
		R.string.msg_title_inicio_5
	};
	
	/**
	 * Body text resources, one per page position, in the same order as backgrounds and titulos.
	 */
	public static final Integer[] textos = {
		R.string.msg_inicio_0,
		R.string.msg_inicio_1,
		R.string.msg_inicio_2,
		R.string.msg_inicio_3,
		R.string.msg_inicio_4,
		R.string.msg_inicio_5		
	};

	
	public int current_image = 0;

	@Override
	public void onResume() {
		super.onResume();
				}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
      //get rid of title bar above application
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      //get rid of notification bar at the top
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);

      
		
		// setContentView runs after requestWindowFeature, because Android requires window features
		// to be requested before any content is added.
		setContentView(R.layout.activity_mensaje);
		// Instantiate a ViewPager and a PagerAdapter.
		mPagerAdapter = new MensajePagerAdapter(getSupportFragmentManager(), NUM_PAGES);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
		// Selecting a page only redraws the indicator row; the scroll callbacks are left empty.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int i) {
				showImagePositionItems(i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});


		// The listener fires only when the page changes, so the indicator for the first page has
		// to be drawn here once.
		showImagePositionItems(0);
		
		findViewById(R.id.btnEntrar).setOnClickListener(new View.OnClickListener() {

			public void onClick(View courseInfoActionBar) {
				goToLogin();
			}
		}); 		
		findViewById(R.id.btnRegistro).setOnClickListener(new View.OnClickListener() {

			public void onClick(View courseInfoActionBar) {
				goToRegister();
			}
		}); 		
		 
	
        // The null check covers a missing action bar; when one exists it is hidden to keep the
        // screen full-screen.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	getSupportActionBar().hide();
        }	
        
	}
	
	
	/**
	 * Opens MainActivity and finishes this activity, so pressing Back from the login screen does
	 * not return to the carousel.
	 */
	protected void goToLogin() {

		Intent intentd; 

	    intentd = new Intent(getApplicationContext(), MainActivity.class); 
	    
	    startActivity(intentd);
	    
	    finish();
		
	}

	
	/**
	 * This activity is not finished here, so the registration result can come back to
	 * onActivityResult.
	 */
	protected void goToRegister() {

		Intent intentd; 

	    intentd = new Intent(getApplicationContext(), RegisterActivity.class); 
	    
	    startActivityForResult(intentd, REGISTRATION_ACTIVITY);
		
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,            final Intent data) {
	    // Only the registration request code is handled, and only with RESULT_OK; a cancelled
	    // registration or any other request code does nothing.
	    switch (requestCode) {
	        case REGISTRATION_ACTIVITY :
	           // All is good: arrived here from the registration Activity
	           if (resultCode == RESULT_OK) {
	        	    // Aqui Usaremos los valores que se han usado en el registro para entrar
	        	    String mEmail =  data.getStringExtra("email");
	        	    // The credentials are read from the result intent under the keys "email" and
	        	    // "pass".
	        	    String mPassword = data.getStringExtra("pass");
	        	    
	        	    //cargamos las preferencias del GCM ID por si se requiere utilizar en el registro
					SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
					// Reads from the preferences file named after MainActivity's simple class
					// name; if the key is absent, the empty string is used.
					String GCMId = prefs.getString("43", "");
					// On success, UserLoginTask stores the credentials and opens MainActivity; on
					// failure it shows an error message over this activity.
					UserLoginTask mAuthTask = new UserLoginTask(this,mEmail, mPassword,GCMId);
					mAuthTask.execute((Void) null);
	        	}
	     break;
	        default:
	     break;
	    }
	}
	
	
	@Override
	public void onBackPressed(){
		// Finishes the activity before the default Back handling runs.
		finishWithReturn();
		super.onBackPressed();
	}
	
	void finishWithReturn(){
	     finish();
	}
	

	
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    setContentView(R.layout.activity_mensaje);
	  }
	
	
	
	/**
	 * Looks up the pager in the current layout and, only if one is found, gives it a fresh adapter
	 * and a listener that redraws the indicator row when a page is selected.
	 */
	private void updateImagesFragment() {
    	mPager = (ViewPager) findViewById(R.id.pager);
    	if(mPager != null){
			mPagerAdapter = new MensajePagerAdapter(getSupportFragmentManager(), NUM_PAGES);
			mPager.setAdapter(mPagerAdapter);

			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i1) {
				}

				@Override
				public void onPageSelected(int i) {
					showImagePositionItems(i);
					
					PageFragment ss = new PageFragment();
					ss.setIndice(i);
								
				}

				@Override
				public void onPageScrollStateChanged(int i) {
				}
			});
    	
    	}
	}

	/* Bottom: page indicator, one icon per page, the current one highlighted */
    public void showImagePositionItems(int position) {

		// The container is emptied and refilled on every call, so it always holds exactly
		// backgrounds.length icons.
		LinearLayout frm =  (LinearLayout) findViewById(R.id.items_page_indicator);
		frm.removeAllViews();



        for (int i = 0; i < backgrounds.length; i++) {
        	ImageView indicador = new ImageView(getApplicationContext());
        	
        	// Example: position 2 gives two unselected icons, then one selected icon, then three
        	// unselected icons.
        	if (i == position) {
        		indicador.setImageResource(R.drawable.selected_icon);

        	} else {
        		indicador.setImageResource(R.drawable.unselected_icon);	
        	}
        	frm.addView(indicador);

        }
    }
	
    
	
	
	
	
	/**
	 * A simple pager adapter that provides the given number of PageFragment
	 * objects, in sequence.
	 */
	public static class MensajePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Page count fixed at construction and returned by getCount.
		 */
		private int pages;
		public MensajePagerAdapter(FragmentManager fm, int pages) {
			super(fm);
			this.pages = pages;
		}

		@Override
		public Fragment getItem(int position) {

			System.out.println("contador:"+position);
			// FragmentPagerAdapter calls getItem only when the fragment manager has no fragment
			// for that position yet, so each position's fragment is normally created once.
			return PageFragment.newInstance(position);

		}

		@Override
		public int getCount() {
			return pages;
		}
	}
 
	private View.OnClickListener closeFunction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();			
		}
	};	
	
}
