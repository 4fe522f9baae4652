/*
 * Shows a full-screen splash for a fixed delay, then opens HomeScreen, refreshing the stored
 * category data first when needed. It saves the display size in static fields and starts a
 * country-list download whose results go into a static map; other screens read both after this
 * activity finishes. If a network is connected and the CATEGORIES table is empty or the last saved
 * update is more than a week old, HomeScreen waits for the category download to report done;
 * otherwise its launch is only delayed. The back key cancels any running category download and
 * closes the splash.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import uk.co.dalrolia.mamati.databases.CategoryDatabase;
import uk.co.dalrolia.mamati.download.DownloadCategoryInformation;
import uk.co.dalrolia.mamati.download.DownloadCountryList;
import uk.co.dalrolia.mamati.variables.Country;

public class SplashScreen extends Activity {

	/**
	 * Delay in milliseconds before HomeScreen starts; in the download branch it counts from when
	 * the download reports done, not from onCreate.
	 */
	private int SPLASH_DISPLAY_TIME = 5000; /* 5 seconds */
	private DownloadCategoryInformation httprequest;

	/**
	 * Static, so it outlives this activity, and keyed by each country's id, so a later entry with
	 * the same id replaces an earlier one. It is filled from the download callback, so it may be
	 * empty or partial until then.
	 */
	public static final HashMap<Integer,Country> countrieslist = new HashMap<Integer, Country>();
	/**
	 * Raw display size in pixels, set in onCreate; TitleScreen sizes its buttons from width, so
	 * that screen relies on this activity having run first.
	 */
	public static int width,height;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash_screen);

		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();  // deprecated
		height = display.getHeight();  // deprecated
		CategoryDatabase catdatabase = new CategoryDatabase(getApplicationContext());

		DownloadCountryList countries = new DownloadCountryList(getApplicationContext());
		countries.setOnCountriesDownload(new DownloadCountryList.OnDownloadListener() {
			@Override
			public void OnCountriesDownloadDone(ArrayList<Country> addlist) {
				for (int i = 0; i < addlist.size(); i++) {
					countrieslist.put(addlist.get(i).id, addlist.get(i));
				}
			}
		});
		countries.execute();
		
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);		
		
		// Connected to internet
		if ((mWifi != null && mWifi.isConnected()) || (mobile != null && mobile.isConnected())) {
			SharedPreferences pref = getApplicationContext().getSharedPreferences("LastUpdate", MODE_PRIVATE);
			// Defaults to 0 when no update was ever saved, so on first run 0 plus a week is far
			// below the current time and the download branch is taken.
			long lastupdate = pref.getLong("lastupdate", 0);
			// Show splash screen for 5secs
			if (catdatabase.noOfElements("CATEGORIES") <= 0 || lastupdate + DateUtils.WEEK_IN_MILLIS < Calendar.getInstance().getTimeInMillis()) {
				httprequest = new DownloadCategoryInformation(getApplicationContext());
				httprequest.setOnDownloadDoneListener(new DownloadCategoryInformation.OnDownloadingdone() {
					@Override
					public void OnDownloadingDone() {
						SharedPreferences pref = getApplicationContext().getSharedPreferences("LastUpdate", MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						// Written only here, after a completed download, so a cancelled or
						// unfinished download keeps the old timestamp and the next launch
						// downloads again.
						editor.putLong("lastupdate", Calendar.getInstance().getTimeInMillis());
						editor.commit(); 					
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								/* Create an Intent that will start the Menu-Activity. */
								Intent mainIntent = new Intent(SplashScreen.this,HomeScreen.class);
								SplashScreen.this.startActivity(mainIntent);
								SplashScreen.this.finish();
								overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							}
						}, SPLASH_DISPLAY_TIME);
					}
				});
				// In this branch HomeScreen is started only from the done listener, so the splash
				// stays up until the download reports completion.
				httprequest.execute();
			}else{
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						/* Create an Intent that will start the Menu-Activity. */
						Intent mainIntent = new Intent(SplashScreen.this,HomeScreen.class);
						SplashScreen.this.startActivity(mainIntent);
						SplashScreen.this.finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}, SPLASH_DISPLAY_TIME);
			}
		}
		else{			
			// Both offline branches show the same toast and schedule the same delayed HomeScreen
			// launch, so the category count does not change what happens.
			if(catdatabase.noOfElements("CATEGORIES")>0){
				// Show Alert Message
				Toast.makeText(getApplicationContext(), "Please connect to network", Toast.LENGTH_SHORT).show();
				// Goto Home Screen
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						/* Create an Intent that will start the Menu-Activity. */
						Intent mainIntent = new Intent(SplashScreen.this,HomeScreen.class);
						SplashScreen.this.startActivity(mainIntent);
						SplashScreen.this.finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}, SPLASH_DISPLAY_TIME);
			}
			else{
				// Show Alert Message
				Toast.makeText(getApplicationContext(), "Please connect to network", Toast.LENGTH_SHORT).show();
				// Goto Home Screen
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						/* Create an Intent that will start the Menu-Activity. */
						Intent mainIntent = new Intent(SplashScreen.this,HomeScreen.class);
						SplashScreen.this.startActivity(mainIntent);
						SplashScreen.this.finish();
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}, SPLASH_DISPLAY_TIME);
			}
		}		
	}	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag = true;

		// Acts only on the first press of a held back key; the cancel is guarded because
		// httprequest is set only in the download branch.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(httprequest!=null)
				httprequest.cancel(true);
			finish();
		}
		else{
			flag = super.onKeyDown(keyCode, event);
		}		
		return flag;
	}
}
