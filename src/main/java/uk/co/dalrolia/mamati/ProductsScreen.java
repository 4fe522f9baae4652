/*
 * Shows one category's products in a grid, fetching them in pages of LENGTH items and appending
 * each page as the user pulls for more. onCreate builds the views and the adapter, registers the
 * pull listener and calls UpdateList, which starts a DownloadProductList task at offset START. The
 * callback ondatadownloadingdone either appends a page and advances START, or sets stopdownloading
 * on an empty page. Category id 2 is remapped to 23, and 23 continues into 24 once it is
 * exhausted. A result code of 100, from the home button or from a child screen, makes this screen
 * finish with 100 as well.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.adapters.ProductItemAdapter;
import uk.co.dalrolia.mamati.download.DownloadProductList;
import uk.co.dalrolia.mamati.variables.Product;
import uk.co.dalrolia.mamati.variables.RESULT;

public class ProductsScreen extends Activity {
	GridView productGrid;
	ProductItemAdapter productitemAdapter;
	TextView Categoryname;
	Context context ; 
	/**
	 * Paging window: START is the offset of the next page and grows by LENGTH after each non-empty
	 * page, giving requests at 0, 12, 24 and so on.
	 */
	public int LENGTH = 12;
	public int START = 0;
	private int id ;
	/**
	 * Set once a page comes back empty; UpdateList then either switches category 23 to 24 or stops
	 * fetching.
	 */
	private boolean stopdownloading = false;
	private boolean toresume = false;
	ProgressBar loading;
	RelativeLayout loadingnewitems;
	private ImageButton shop;
	private ArrayList<Product> productslist;
	/**
	 * The most recent download task; the pull listener reads its done flag, and the back key
	 * cancels it.
	 */
	private DownloadProductList prodlist_download;
	private TextView noItemfound;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_products_screen);
		context = getApplicationContext();
		loadingnewitems = (RelativeLayout) findViewById(R.id.loadingnewitems);
		noItemfound = (TextView) findViewById(R.id.noproductfound);
		loading = (ProgressBar) findViewById(R.id.productsloading);
		productGrid = (GridView) findViewById(R.id.products);
		Categoryname = (TextView) findViewById(R.id.name);
		noItemfound.setVisibility(View.GONE);

		productslist = new ArrayList<Product>();

		String categoryName = getIntent().getStringExtra("name");
		id = getIntent().getIntExtra("id", 0);
		// Requests for category 2 are served as 23, so that UpdateList later chains into 24.
		if(id ==2)
		{
			id =23;
		}
		// Whatever was retained across the last configuration change (null on a fresh start) is
		// handed to the adapter along with the shared product list.
		Object data = getLastNonConfigurationInstance();
		productitemAdapter = new ProductItemAdapter(ProductsScreen.this,
				data, productslist);
		productGrid.setAdapter(productitemAdapter);

		productitemAdapter.setOnPullListener(new ProductItemAdapter.onPull() {
			@Override
			public void onPullList() {
				// A pull is ignored while the previous task is still running, so two pages never
				// load at once and START is not advanced twice.
				if (prodlist_download.done) {
					if (!stopdownloading) {
						productGrid.smoothScrollToPosition(productslist.size() - 1);
					}
					loadingnewitems.setVisibility(View.VISIBLE);
					UpdateList();
				}
			}

		});
		// First fetch: START is 0 here, and the pull listener relies on prodlist_download having
		// been set by this call.
		UpdateList();

		Categoryname.setText(categoryName);

		shop = (ImageButton) findViewById(R.id.but1);
		shop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A non-empty securekey in the LoginInfo preferences counts as logged in. Both the
				// cart and the login screen are opened with request code 1, so a 100 they return
				// reaches onActivityResult.
				if (!getApplicationContext()
						.getSharedPreferences("LoginInfo", MODE_PRIVATE)
						.getString("securekey", "").equals("")) {
					int requestcode = 1;
					@SuppressWarnings("unused")
					int cartID = getApplicationContext().getSharedPreferences(
							"LoginInfo", MODE_PRIVATE).getInt("cart_id", 0);
					Intent cartScreenIntent = new Intent(ProductsScreen.this,
							ShoppingCartScreen.class);
					startActivityForResult(cartScreenIntent,requestcode);
				} else {

					AlertDialog.Builder requestLogin = new AlertDialog.Builder(
							ProductsScreen.this);
					requestLogin.setTitle("Login Required!");
					requestLogin
							.setMessage("Do you want to proceed to Login Screen ?");
					requestLogin.setNeutralButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							int requestcode = 1;
							Intent loginintent = new Intent(
									ProductsScreen.this, LoginScreen.class);
							startActivityForResult(loginintent,requestcode);
						}
					});
					requestLogin.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					requestLogin.create().show();
				}
			}
		});

		
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 // Result 100 tells the caller to finish too; onActivityResult here answers a
				 // child's 100 the same way, so the stack of screens unwinds.
				 Intent intent = new Intent();
		           setResult(100, intent);
		            finish();
			}
		});
		
		
	}

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
      // requestCode is ignored; any child returning 100 closes this screen with 100, and any other
      // result leaves it open.
      if (resultCode == 100) {   
          Intent rIntent = new Intent();
          setResult(100, rIntent);
          finish();
       }
    }
	
	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Hides the footer spinner and refreshes the adapter after the shared productslist has grown.
	 */
	void ShowUpdateList() {
		loadingnewitems.setVisibility(View.GONE);
		productitemAdapter.update();
	}

	void UpdateList() {

		// Once stopped, category 23 switches to 24 with START reset and calls itself again, which
		// starts a download for 24; any other id only hides the spinner.
		if (stopdownloading) {
			// category 23 continues with category 24 once exhausted
			if(id ==23)
			{
				id =24;
				START =0;
				stopdownloading =false;
				UpdateList();
			}else{
				loadingnewitems.setVisibility(View.GONE);
			}
		} else {
			// A fresh task is created on every call, and its callback is wired before execute so
			// no result is missed.
			prodlist_download = new DownloadProductList(
					getApplicationContext(), id);
			prodlist_download.setOnDownloadDoneListener(ondatadownloadingdone);
			
			prodlist_download.execute(START, LENGTH);
		}
	}

	DownloadProductList.OnDownloadingdone ondatadownloadingdone = new DownloadProductList.OnDownloadingdone() {

		@Override
		public void OnDownloadingDone(ArrayList<Product> productslist,
				RESULT result) {

			loading.setVisibility(View.GONE);
			Log.i("Log", Integer.toString(id));
			
			if (result == RESULT.SUCCESS) {

				Log.i("New List downloaded", productslist.size() + "");
				
				// Empty on the first page means the category has no products (23 moves on to 24);
				// empty later means paging has reached the end.
				if (productslist.size() <= 0&& ProductsScreen.this.productslist.size() <= 0 && id !=23)
				{
					noItemfound.setText("No Results Found");
					noItemfound.setVisibility(View.VISIBLE);
					
				}else if (productslist.size() <= 0) {
					// For 23 the spinner stays visible because the next pull moves on to category
					// 24, or at once when nothing is listed, since an empty grid never pulls.
					if(id !=23){
					loadingnewitems.setVisibility(View.GONE);
					Log.i("Log", "p=0 id "+ Integer.toString(id));
					}
					// Example: category 23's first page is empty and nothing is listed, so the
					// first branch is skipped, stopdownloading is set, and UpdateList at once
					// switches to 24 with START 0.
					stopdownloading = true;
					if (ProductsScreen.this.productslist.size() <= 0)
						UpdateList();
				} else {
					Log.i("Log", "adding p id "+ Integer.toString(id));
					ProductsScreen.this.productslist.addAll(productslist);
					ShowUpdateList();
					// Only a non-empty page advances the offset; after pages of 12 and 5 items
					// START is 24, and the empty page returned there sets stopdownloading.
					START += LENGTH;
				}

				Log.i("to total items", ProductsScreen.this.productslist.size()+ "");

			}else if(result == RESULT.NO_NETWORK_ACCESS || result == RESULT.FAILED){
				
				// NO_NETWORK_ACCESS and FAILED show "No products found.", and every other
				// non-success result shows a connection error; START and stopdownloading stay
				// unchanged.
				noItemfound.setText("No products found.");
				noItemfound.setVisibility(View.VISIBLE);
				
			}else {
				
				noItemfound.setText("Connection Error!");
				noItemfound.setVisibility(View.VISIBLE);
				
			}

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first back event (repeat count 0) is handled: it destroys the adapter, cancels
		// the running task with interruption and finishes; repeats and other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			if (productitemAdapter != null) {
				productitemAdapter.destroy();
			}
			if (prodlist_download != null) {
				prodlist_download.cancel(true);
			}
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	

}
