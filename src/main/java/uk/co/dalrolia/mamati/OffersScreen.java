/*
 * Shows a non-interactive list of offer banners. onCreate starts a DownloadOffersBannersList task,
 * and its callback passes the returned URLs to setBanners, which adds them to the urls field and
 * builds an OffersAdapter. onRestart repeats the download only while urls is still empty, so a
 * null first result is retried when the user returns to the screen. The back key uses HomeScreen's
 * static menu fields: if that menu is open it is hidden, otherwise an exit dialog clears stored
 * data through deleteData before finishing.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.adapters.OffersAdapter;
import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;
import uk.co.dalrolia.mamati.download.DownloadOffersBannersList;
import uk.co.dalrolia.mamati.download.DownloadOffersBannersList.onDownloadCompletion;

public class OffersScreen extends Activity {

	
	private ListView offersList;
	
	private ArrayList<String> offerlist=new ArrayList<String>();
	/**
	 * Running total of every URL list given to setBanners; onRestart checks its size to decide
	 * whether to download again.
	 */
	private ArrayList<String> urls=new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);

		offersList=(ListView)findViewById(R.id.menulist);

		// fully transparent white
		offersList.setBackgroundColor(0x00FFFFFF);

		offersList.setClickable(false);
		offersList.setFocusable(false);
		offersList.setEnabled(false);
		DownloadOffersBannersList downloadoffers=new DownloadOffersBannersList(getApplicationContext());
		
		downloadoffers.setOnDownloadCompletion(new onDownloadCompletion() {
			
			@Override
			public void OnBannersGet(ArrayList<String> urls) {
				// A null list leaves the screen empty and urls unchanged, which keeps onRestart's
				// retry condition true.
				if(urls!=null){
					setBanners(urls);
				}
				
			}
		});
		downloadoffers.execute();
		
	}


	private void setBanners(ArrayList<String> urls){
		this.urls.addAll(urls);
		// The adapter is built only from the array passed to this call, while the urls field keeps
		// the accumulated total.
		String s[]=urls.toArray(new String[urls.size()]);

		OffersAdapter adapter=new OffersAdapter(this,null,s);
		offersList.setAdapter(adapter);
		
	}


	public void onRestart(){
		super.onRestart();
		// Returning to a screen that already has banners makes no network call.
		if(this.urls.size()<=0){
		DownloadOffersBannersList downloadoffers=new DownloadOffersBannersList(getApplicationContext());
		
		downloadoffers.setOnDownloadCompletion(new onDownloadCompletion() {
			
			@Override
			public void OnBannersGet(ArrayList<String> urls) {
				if(urls!=null){
					setBanners(urls);
				}
				
			}
		});
		downloadoffers.execute();
		}
		
	
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// A repeat count of zero limits this to the first press of a held key, and every back
		// press returns true, so the default back handling never runs here.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// If HomeScreen's overlay menu is showing, back only hides that overlay and its list
			// instead of offering to exit.
			if (HomeScreen.menuclicked) {
				HomeScreen.menuclicked = false;
				HomeScreen.lay.setVisibility(View.GONE);
				HomeScreen.menulist.setVisibility(View.GONE);
				HomeScreen.menuclicked = false;
			}
			else{
				AlertDialog.Builder exitDialog = new AlertDialog.Builder(
						this);
				exitDialog.setMessage("Do you want to Exit?");

				exitDialog.setNeutralButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteData(3);
								OffersScreen.this.finish();
							}
						});

				exitDialog.setNegativeButton("No",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}

						});

				exitDialog.create().show();
			}
			handled = true;
		}

		else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	/**
	 * Clears the favourites and colours tables, the LoginInfo preferences and the shopping cart,
	 * in that order. On any exception the whole sequence runs again from the start, up to
	 * {@code tries} times in all.
	 */
	private void deleteData(int tries) {
		try{
			FavouritesDatabase fav = new FavouritesDatabase(
					this.getApplicationContext());
			fav.deleteAll("FAVOURITES");
			fav.deleteAll("COLORS");
			fav.close();

			SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
			Editor remove = pref.edit();
			remove.clear();
			remove.commit();

			ShoppingCartDatabase shop = new ShoppingCartDatabase(
					getApplicationContext());
			shop.deleteAll("SHOPPINGCART");
			shop.close();
		}catch(Exception e){
			// For example, with tries 3, failing on every pass calls deleteData with 3, 2 and 1,
			// then stops; the exception is never rethrown and the activity still finishes.
			if(tries > 1)
				deleteData(tries - 1);
		}

	}
}
