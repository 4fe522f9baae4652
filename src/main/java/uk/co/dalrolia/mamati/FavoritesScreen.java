/*
 * Shows saved favourite products in a grid and merges in favourites from the server when a user is
 * logged in. onCreate loads the local FavouritesDatabase rows into favouriteslist and builds the
 * adapter around them. If the LoginInfo preferences hold a non-empty securekey,
 * DownloadFavoritesList runs. Its callback adds each server item whose id is not already local,
 * both to the database and to the adapter. Pressing back cancels that download before the screen
 * finishes.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.adapters.FavoritesAdapter;
import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.download.DownloadFavoritesList;
import uk.co.dalrolia.mamati.variables.Favourite;

public class FavoritesScreen extends Activity {

	GridView productList;

	ArrayList<String> array = new ArrayList<String>();
	FrameLayout lay;
	ListView menulist;
	boolean menuclicked = false;
	TextView Categoryname;
	Context context;
	ArrayList<Favourite> favouriteslist = new ArrayList<Favourite>();
	private FavouritesDatabase fav;
	private FavoritesAdapter favouritesapdapter;
	private DownloadFavoritesList favorites = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_favorites_screen);
		context = getApplicationContext();
		fav = new FavouritesDatabase(this.getApplicationContext());
		Toast.makeText(getApplicationContext(), "Long Press to Delete Favourites", Toast.LENGTH_SHORT).show();
		productList = (GridView) findViewById(R.id.products);

		setFavourites();

		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				setResult(100, i);
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the code-100 go-home signal on to the caller and closes this screen.
		if (resultCode == 100) {
			Intent rIntent = new Intent();
			setResult(100, rIntent);
			finish();
		}
	}

	private void setFavourites() {
		favouriteslist = fav.getFavourites();
		setFavouritesAdapter();
	}

	private void setFavouritesAdapter() {
		Object data = getLastNonConfigurationInstance();
		favouritesapdapter = new FavoritesAdapter(this, data, favouriteslist);

		productList.setAdapter(favouritesapdapter);

		// An empty securekey means nobody is logged in, so only the locally stored favourites are
		// shown and no download starts.
		if (!getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
				.getString("securekey", "").equals("")) {
			favorites = new DownloadFavoritesList(getApplicationContext());
			favorites.setOnDownloadDoneListener(new DownloadFavoritesList.OnDownloadingdone() {
				ArrayList<Favourite> templist = new ArrayList<Favourite>();

				@Override
				public void OnDownloadingDone(ArrayList<Favourite> newfavlist) {

					FavouritesDatabase fav = new FavouritesDatabase(getApplicationContext());

					// A downloaded entry is kept only if its id matches no local entry. For
					// example, local ids {3, 5} and downloaded ids {3, 7} give templist {7}, which
					// is saved and handed to the adapter.
					for (int i = 0; i < newfavlist.size(); i++) {

						boolean exist = false;
						for (int j = 0; j < favouriteslist.size(); j++) {

							if (newfavlist.get(i).id == favouriteslist.get(j).id) {
								exist = true;
							}
						}

						if (!exist) {
							templist.add(newfavlist.get(i));
							fav.setFavourites(newfavlist.get(i));
						}

					}

					// The adapter receives only the newly found items, not the full merged list.
					favouritesapdapter.UpdatefavoritesList(templist);

				}
			});
			favorites.execute();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(favorites!=null){
				// cancel(true) stops the running download and interrupts its worker thread before
				// the screen closes.
				favorites.cancel(true);
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
