/*
 * Lists new arrivals in pages of LENGTH items, fetched by DownloadNewArrivalsList from offset
 * START. The first page is requested in onCreate. Later pages are requested when the adapter
 * signals a pull and the previous download is done, and each non-empty page is appended and moves
 * START forward. An empty later page stops paging for the life of the activity. Back asks whether
 * to exit; on yes it clears favourites, colours, login details and the cart, then finishes.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.adapters.NewArrivalsAdapter;
import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;
import uk.co.dalrolia.mamati.download.DownloadNewArrivalsList;
import uk.co.dalrolia.mamati.variables.NewArrival;
import uk.co.dalrolia.mamati.variables.RESULT;

public class NewArrivalsScreen extends Activity {

	public int LENGTH = 12;
	public int START = 0;
	/**
	 * Set once a later page comes back empty; after that UpdateList only hides the loading row.
	 */
	private boolean stopdownloading = false;
	private ListView newarrivallist;
	private RelativeLayout loadingnewitems;
	private TextView noItemfound;
	private NewArrivalsAdapter adapter;
	private ArrayList<NewArrival> newarrivals = new ArrayList<NewArrival>();
	private DownloadNewArrivalsList download;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_arrival);
		newarrivallist = (ListView) findViewById(R.id.newarrivallist);
		loadingnewitems = (RelativeLayout) findViewById(R.id.loadingnewitems);
		noItemfound = (TextView) findViewById(R.id.noproductfound);
		noItemfound.setVisibility(View.GONE);
		loadingnewitems.setVisibility(View.VISIBLE);

		// getLastNonConfigurationInstance returns whatever was kept over a configuration change,
		// or null on a first start.
		adapter = new NewArrivalsAdapter(this, getLastNonConfigurationInstance(), newarrivals);
		// Set before the list shows its last row: the adapter calls it without a null check.
		adapter.setOnPullListener(new NewArrivalsAdapter.onPull() {
			@Override
			public void onPullList() {
				// One page request at a time: a pull is ignored until the current download is done.
				if (download.done) {
					if (!stopdownloading) {
						newarrivallist.smoothScrollToPosition(newarrivals.size() - 1);
					}
					loadingnewitems.setVisibility(View.VISIBLE);
					UpdateList();
				}
			}
		});
		newarrivallist.setAdapter(adapter);
		newarrivallist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NewArrival item = newarrivals.get(position);
				Intent intent = new Intent(NewArrivalsScreen.this, ProductDescription.class);
				intent.putExtra("id", item.id);
				intent.putExtra("imageurl", item.imgUrl);
				startActivityForResult(intent, 1);
			}
		});
		UpdateList();
	}

	void UpdateList() {
		if (stopdownloading) {
			loadingnewitems.setVisibility(View.GONE);
		} else {
			// A new task is made each time, since an AsyncTask can be executed only once.
			download = new DownloadNewArrivalsList(getApplicationContext());
			download.setOnDownloadDoneListener(ondatadownloadingdone);
			// With LENGTH 12, the pages requested start at 0, 12, 24 and so on.
			download.execute(START, LENGTH);
		}
	}

	DownloadNewArrivalsList.OnDownloadingdone ondatadownloadingdone = new DownloadNewArrivalsList.OnDownloadingdone() {
		@Override
		public void OnDownloadingDone(ArrayList<NewArrival> list, RESULT result) {
			if (result == RESULT.SUCCESS) {
				// An empty first page means there is nothing to show at all, unlike an empty later
				// page, which only marks the end of the list.
				if (list.size() <= 0 && newarrivals.size() <= 0) {
					loadingnewitems.setVisibility(View.GONE);
					noItemfound.setText("No Results Found");
					noItemfound.setVisibility(View.VISIBLE);
				} else if (list.size() <= 0) {
					// An empty later page is the end of the list.
					loadingnewitems.setVisibility(View.GONE);
					stopdownloading = true;
				} else {
					newarrivals.addAll(list);
					loadingnewitems.setVisibility(View.GONE);
					adapter.update();
					START += LENGTH;
				}
			} else {
				// After a failed request START stays as it was, so the next pull asks for the same
				// page again.
				loadingnewitems.setVisibility(View.GONE);
				noItemfound.setText("No products found.");
				noItemfound.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (download != null) {
			// cancel(true) may also interrupt the thread that runs the download.
			download.cancel(true);
		}
		adapter.destroy();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first down event of a back press counts, so holding the key does not open
		// several dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// If HomeScreen's menu is open, back only closes it, through HomeScreen's static
			// fields.
			if (HomeScreen.menuclicked) {
				HomeScreen.menuclicked = false;
				HomeScreen.lay.setVisibility(View.GONE);
				HomeScreen.menulist.setVisibility(View.GONE);
			} else {
				AlertDialog.Builder exit = new AlertDialog.Builder(this);
				exit.setMessage("Do you want to Exit?");
				exit.setNeutralButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteData(3);
						finish();
					}
				});
				exit.setNegativeButton("No", null);
				exit.create().show();
			}
		} else
			flag = super.onKeyDown(keyCode, event);
		// Returns true for back, so the default handling does not finish the screen without
		// asking.
		return flag;
	}

	private void deleteData(int tries) {
		try {
			FavouritesDatabase fav = new FavouritesDatabase(getApplicationContext());
			fav.deleteAll("FAVOURITES");
			fav.deleteAll("COLORS");
			fav.close();
			SharedPreferences pref = getApplicationContext().getSharedPreferences("LoginInfo", MODE_PRIVATE);
			SharedPreferences.Editor rem = pref.edit();
			rem.clear();
			rem.commit();

			ShoppingCartDatabase shop = new ShoppingCartDatabase(getApplicationContext());
			shop.deleteAll("SHOPPINGCART");
			shop.close();
		} catch (Exception e) {
			// Each failure restarts the whole sequence with one try fewer, so deleteData(3) runs
			// at most three times, and a failure with one try left is dropped.
			if (tries > 1)
				deleteData(tries - 1);
		}
	}
}
