/*
 * Main screen: a tab host with Home, New Arrivals and Offers tabs, plus a drop-down menu and a
 * cart button. The menu is a ListView over array, shown and hidden together with the overlay frame
 * lay, and menuclicked tracks whether it is open. Touching the overlay, choosing an item or
 * pressing back closes it. Each creation clears the stored favourites, cart rows and LoginInfo
 * preferences, so every launch starts logged out. Menu entry 2 reads Login or Logout depending on
 * whether a securekey is stored; onResume and logout refresh it.
 */
package uk.co.dalrolia.mamati;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;

public class HomeScreen extends TabActivity implements View.OnTouchListener {

	/**
	 * Holds exactly four entries. Index 2 is swapped in place between Login and Logout, so the
	 * positions checked in onItemClick stay valid.
	 */
	ArrayList<String> array = new ArrayList<String>();
	private ArrayAdapter<String> menulistadapter;
	/**
	 * These menu fields are static, so the menu state is shared by every HomeScreen instance in
	 * the process.
	 */
	static FrameLayout lay;
	static ListView menulist;
	static boolean menuclicked = false;
	private ImageButton menu;
	private ImageButton shop;
	private TabHost tabs;
	Context context;
	Intent mamatiDesc;
	private Uri mamatiUri;
	private int id;
	private ImageButton homeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_screen);

		// The tab to open first comes from the launching intent and defaults to 0, the Home tab.
		id = getIntent().getIntExtra("id", 0);
		context = getApplicationContext();
		array.add("Categories");
		array.add("Favourites");
		array.add("Login");
		array.add("More");

		lay = (FrameLayout) findViewById(R.id.frame);
		lay.setOnTouchListener(HomeScreen.this);
		menulistadapter = new ArrayAdapter<String>(this, R.layout.dropdown, array);
		menulist = (ListView) findViewById(R.id.menulist);

		menulist.setAdapter(menulistadapter);

		menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
				lay.setVisibility(View.GONE);
				menulist.setVisibility(View.GONE);
				menuclicked = false;

				// Positions follow the order of array: 0 categories, 1 favourites, 2 login or
				// logout, 3 more. Categories uses request code 5 so that onActivityResult can pick
				// a tab from its reply.
				if (pos == 0) {

					Intent categoryscreen = new Intent(HomeScreen.this, CategoryScreen.class);
					startActivityForResult(categoryscreen, 5);

				} else if (pos == 1) {

					Intent favoritesintent = new Intent(HomeScreen.this, FavoritesScreen.class);
					startActivityForResult(favoritesintent, 1);

				} else if (pos == 2) {

					logIn();
				} else if (pos == 3) {
					Intent moreIntent = new Intent(HomeScreen.this, MoreScreen.class);
					startActivityForResult(moreIntent, 1);
				}
			}

		});

		menu = (ImageButton) findViewById(R.id.actionbutton);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (menuclicked) {
					lay.setVisibility(View.GONE);
					menulist.setVisibility(View.GONE);
					menuclicked = false;

				} else {
					lay.setVisibility(View.VISIBLE);
					menulist.setVisibility(View.VISIBLE);
					menuclicked = true;
				}

			}
		});

		shop = (ImageButton) findViewById(R.id.but1);

		shop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (menuclicked) {
					lay.setVisibility(View.GONE);
					menulist.setVisibility(View.GONE);
					menuclicked = false;
				}

				// The cart needs a login. Without a stored securekey, a dialog offers to open
				// LoginScreen instead.
				if (!getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString(
						"securekey", "").equals("")) {
					int id=	getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getInt(
							"cart_id",0);
					Intent cartScreenIntent = new Intent(HomeScreen.this, ShoppingCartScreen.class);
					startActivityForResult(cartScreenIntent, 1);
				} else {
					AlertDialog.Builder requestLogin = new AlertDialog.Builder(HomeScreen.this);
					requestLogin.setTitle("Login Required!");
					requestLogin.setMessage("Do you want to proceed to Login Screen ?");
					requestLogin.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent loginintent = new Intent(HomeScreen.this, LoginScreen.class);
							startActivityForResult(loginintent, 1);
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

		tabs = getTabHost();

		// The TabHost launches each tab's content as a separate activity from its intent;
		// createTabView supplies the label shown on the tab.
		TabHost.TabSpec titlespec = tabs.newTabSpec("Home");
		titlespec.setIndicator(createTabView(getApplicationContext(), "Home"));
		Intent titleIntent = new Intent(this, TitleScreen.class);
		titlespec.setContent(titleIntent);

		TabHost.TabSpec newarrivalspec = tabs.newTabSpec("New Arrivals");
		newarrivalspec.setIndicator(createTabView(getApplicationContext(), "New Arrivals"));
		Intent newArrivalsIntent = new Intent(this, NewArrivalsScreen.class);
		newarrivalspec.setContent(newArrivalsIntent);

		TabHost.TabSpec offersspec = tabs.newTabSpec("Offers");
		offersspec.setIndicator(createTabView(getApplicationContext(), "Offers"));
		Intent offersIntent = new Intent(this, OffersScreen.class);
		offersspec.setContent(offersIntent);

		tabs.addTab(titlespec);
		tabs.addTab(newarrivalspec);
		tabs.addTab(offersspec);
		// This runs after all three tabs are added, so any index from 0 to 2 refers to an existing
		// tab.
		tabs.setCurrentTab(id);

		// Resets the login and saved data on every creation, trying the reset up to three times.
		deleteData(3);

	}

	/**
	 * Wipes favourites, colours, login preferences and the cart. If any step throws, the whole
	 * sequence is retried while tries > 1: deleteData(3) runs at most three times and stops after
	 * the first pass that completes. Steps that already succeeded are simply repeated.
	 */
	private void deleteData(int tries) {
		try {

			FavouritesDatabase fav = new FavouritesDatabase(this.getApplicationContext());
			fav.deleteAll("FAVOURITES");
			fav.deleteAll("COLORS");
			fav.close();
			SharedPreferences pref = getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor remove = pref.edit();
			remove.clear();
			remove.commit();

			ShoppingCartDatabase shop = new ShoppingCartDatabase(this.getApplicationContext());
			shop.deleteAll("SHOPPINGCART");
			shop.close();
		} catch (Exception e) {
			if (tries > 1)
				deleteData(tries - 1);
		}
	}

	private void logIn() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);

		// When logged in, this offers logout and greets the user with the stored names; otherwise
		// it opens LoginScreen.
		if (!pref.getString("securekey", "").equals("")) {
			
			String fname=pref.getString("firstname", "");
			String lname=pref.getString("lastname", "");

			AlertDialog.Builder logoutDialog = new AlertDialog.Builder(HomeScreen.this);
			logoutDialog.setTitle("Logout");
			logoutDialog.setMessage("Hi Mr./Ms. "+lname+" "+fname+" you are already logged in!\nDo you want to logout?");
			logoutDialog.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Logout clears the same stores that deleteData clears, then restores the
					// Login label in the menu.
					FavouritesDatabase fav = new FavouritesDatabase(getApplicationContext());
					fav.deleteAll("FAVOURITES");
					fav.deleteAll("COLORS");

					SharedPreferences pref = getApplicationContext().getSharedPreferences("LoginInfo",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor remove = pref.edit();
					remove.clear();
					remove.commit();
					ShoppingCartDatabase shoppingcart = new ShoppingCartDatabase(getApplicationContext());
					shoppingcart.deleteAll("SHOPPINGCART");

					// Removing and re-inserting at index 2 keeps the list at four items in the
					// same order.
					array.remove(2);
					array.add(2, "Login");

					menulistadapter.notifyDataSetChanged();
				}
			});
			logoutDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			logoutDialog.create().show();

		} else {
			Intent loginIntent = new Intent(HomeScreen.this, LoginScreen.class);
			startActivityForResult(loginIntent, 1);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on each return to this screen, for example after LoginScreen finishes, so the menu
		// label matches the stored login state.
		if (!getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("securekey", "")
				.equals("")) {
			array.remove(2);
			array.add(2, "Logout");
			
		} else {
			array.remove(2);
			array.add(2, "Login");
		}
		
		// notifyDataSetChanged makes the ListView redraw with the changed label.
		menulistadapter.notifyDataSetChanged();

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Any touch on the overlay closes the menu. Returning true consumes the touch so it does
		// not reach the views beneath.
		lay.setVisibility(View.GONE);
		menulist.setVisibility(View.GONE);
		menuclicked = false;
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu and asks to exit only when the menu is already closed.
		// Checking for repeat count 0 ignores the repeats of a held key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			if (menuclicked) {
				lay.setVisibility(View.GONE);
				menulist.setVisibility(View.GONE);
				menuclicked = false;

			} else {
				AlertDialog.Builder exitDialog = new AlertDialog.Builder(HomeScreen.this);
				exitDialog.setMessage("Do you want to Exit?");
				exitDialog.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();

					}
				});
				exitDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				exitDialog.create().show();

			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private static View createTabView(final Context context, final String text) {
		// The view is inflated without a parent so the TabHost can attach it as the tab indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null, false);
		TextView tv = (TextView) view.findViewById(R.id.tabTitleText);
		tv.setText(text);
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The category screen returns a tab index in "id" with RESULT_OK for request code 5.
		// Result code 10 reruns the login or logout flow through logIn.
		if (resultCode == RESULT_OK && requestCode == 5) {
			id = data.getIntExtra("id", 0);
			tabs.setCurrentTab(id);
		}else if(resultCode==10){
			logIn();
		}
	}

}
