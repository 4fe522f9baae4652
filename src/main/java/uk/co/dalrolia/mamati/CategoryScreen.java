/*
 * Hosts a three-tab category browser under a custom bar with a drop-down menu, a cart button and a
 * home button. onCreate fills the menu list, wires the buttons, and builds one tab per category.
 * Each tab launches CategorySubScreen with a category id and a title in its intent. The static
 * flag menuclicked and the static views lay and menulist record whether the menu overlay is open.
 * The menu button, overlay touches, menu choices and the back key all read or reset that state,
 * and CategorySubScreen reaches it directly from its own back handling.
 */
package uk.co.dalrolia.mamati;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class CategoryScreen extends TabActivity implements View.OnTouchListener{

	private ImageButton menu;
	private ImageButton shop;


	/**
	 * Shared with CategorySubScreen, which closes the overlay through these statics when back is
	 * pressed inside a tab; it is true while lay and menulist are visible.
	 */
	static boolean menuclicked=false;
	static FrameLayout lay;
	/**
	 * Menu labels. Slot 3 is switched between Login and Logout by onResume and logIn, so the list
	 * must keep at least four entries in this order.
	 */
	ArrayList<String> array = new ArrayList<String>();
	static ListView menulist;
	private ArrayAdapter<String> menulistadapter;

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_screen);
		context = getApplicationContext();
		array.add("Home");
		array.add("New Arrivals");
		array.add("Offers");
		array.add("Login");
		array.add("Favourites");
		array.add("More");
		
		// Optional name from the caller. Only Footwear or Handbags change anything: they are
		// forwarded to the Women tab and that tab is selected.
		String name = getIntent().getStringExtra("name");
		

		lay = (FrameLayout)findViewById(R.id.frame);
		// The frame works as a dismiss overlay, and onTouch hides it and the list on any touch.
		lay.setOnTouchListener(this);
		menulist = (ListView)findViewById(R.id.menulist);
		menulistadapter = new ArrayAdapter<String>(this,R.layout.dropdown,array);
		menulist.setAdapter(menulistadapter);
		
		menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Every choice first closes the overlay, so menuclicked stays in step with the
				// views even when this screen keeps running, as it does for items 4 and 5.
				lay.setVisibility(View.GONE);
				menulist.setVisibility(View.GONE);
				menuclicked=false;
				// Positions are hard-coded, so reordering array changes which action each label
				// triggers. Items 0 to 2 return the launching intent with extra id equal to the
				// position and RESULT_OK, then finish; tapping Offers (pos 2) returns id 2. Item 3
				// finishes with result code 10 and no id. Items 4 and 5 open new screens on top of
				// this one.
				switch (pos) {
				case 0:	
					Intent homscreen = getIntent();
					homscreen.putExtra("id", 0);
					setResult(RESULT_OK, homscreen);
					finish();
					break;
					
				case 1:	
					Intent newarrivals = getIntent();
					newarrivals.putExtra("id", 1);
					setResult(RESULT_OK, newarrivals);
					finish();
					break;
					
				case 2:
					Intent offers = getIntent();
					offers.putExtra("id", 2);
					setResult(RESULT_OK, offers);
					finish();
					break;
					
				case 3:
					Intent login = getIntent();
					setResult(10, login);
					finish();
					break;
					
				case 4:
					Intent favoritesintent = new Intent(CategoryScreen.this,FavoritesScreen.class);
					CategoryScreen.this.startActivityForResult(favoritesintent, 1);
					break;
					
				case 5:
					Intent moreIntent = new Intent(CategoryScreen.this,MoreScreen.class);
					CategoryScreen.this.startActivityForResult(moreIntent, 1);
					break;

				default:
					break;
				}
			}
		});

		menu = (ImageButton)findViewById(R.id.actionbutton);
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggles the overlay, changing the flag and both views together.
				if(menuclicked){
					lay.setVisibility(View.GONE);
					menulist.setVisibility(View.GONE);
					menuclicked=false;
				}else{
					lay.setVisibility(View.VISIBLE);
					menulist.setVisibility(View.VISIBLE);
					menuclicked=true;
				}
			}
		});
		
		shop = (ImageButton)findViewById(R.id.but1);
		shop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the menu is open, a tap on the cart only closes the menu.
				if(menuclicked){
					lay.setVisibility(View.GONE);
					menulist.setVisibility(View.GONE);
					menuclicked=false;
					return;
				}
				
				// A non-empty stored securekey marks a logged-in user. An absent or empty value
				// shows the login prompt instead of opening the cart.
				String securekey = getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("securekey", "");
			
				if(!securekey.equals("")){
					Intent cartScreenIntent = new Intent(CategoryScreen.this,ShoppingCartScreen.class);
					CategoryScreen.this.startActivityForResult(cartScreenIntent, 1);
				}else{
					AlertDialog.Builder builder1 = new AlertDialog.Builder(CategoryScreen.this);
					builder1.setTitle("Login Required!");
					builder1.setMessage("Do you want to proceed to Login Screen ?");
					builder1.setNeutralButton("Yes", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							Intent loginintent = new Intent(CategoryScreen.this,LoginScreen.class);
							CategoryScreen.this.startActivityForResult(loginintent, 1);
						}
					});


					builder1.setNegativeButton("No", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
						}
					});
					AlertDialog dialog = builder1.create();
					dialog.show();
				}

			}
		});

		ImageButton homeButton = (ImageButton)findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result 100 is the code that onActivityResult here and in CategorySubScreen pass
				// upward before finishing, so a 100 from any of these screens unwinds them all.
				setResult(100,intent);
				finish();				
			}
		});

		TabHost tabs = getTabHost();

		// Each tab's content is a CategorySubScreen intent. Its id extra chooses which categories
		// that screen loads and which header image it shows; 2, 38 and 35 are the ids its switch
		// handles.
		TabHost.TabSpec spec1 = tabs.newTabSpec("Women");
		spec1.setIndicator(createTabView(getApplicationContext(), "Women"));
		Intent womenintent = new Intent(this, CategorySubScreen.class);
		womenintent.putExtra("id", 2);
		// Only the Women tab forwards name, so CategorySubScreen can expand the matching group
		// there.
		if(name != null){
			if(name.equals("Footwear") || name.equals("Handbags")){
				womenintent.putExtra("name", name);
			}
		}
		womenintent.putExtra("title", "View All");
		spec1.setContent(womenintent);

		TabHost.TabSpec spec2 = tabs.newTabSpec("Accessories");
		spec2.setIndicator(createTabView(getApplicationContext(), "Accessories"));
		Intent accessoriesintent = new Intent(this, CategorySubScreen.class);
		accessoriesintent.putExtra("id", 38);
		accessoriesintent.putExtra("title", "Accessories");
		spec2.setContent(accessoriesintent);

		TabHost.TabSpec spec3 = tabs.newTabSpec("Kids");
		spec3.setIndicator(createTabView(getApplicationContext(), "Kids"));
		Intent kidsintent = new Intent(this, CategorySubScreen.class);
		kidsintent.putExtra("id", 35);
		kidsintent.putExtra("title", "Kids");
		spec3.setContent(kidsintent);

		tabs.addTab(spec1);

		tabs.addTab(spec2);

		tabs.addTab(spec3);
		
		// Tab 0 is Women, the first tab added.
		if(name != null){
			if(name.equals("Footwear") || name.equals("Handbags")){
				tabs.setCurrentTab(0);				
			}
		}
	}

	/**
	 * Inflates the custom tab indicator with no parent and attach false, so the inflated root
	 * comes back unattached for setIndicator, then sets its title.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null, false);
		TextView tv = (TextView) view.findViewById(R.id.tabTitleText);
		tv.setText(text);
		return view;
	}

	/**
	 * When logged in, offers logout, which empties the FAVOURITES, COLORS and SHOPPINGCART tables,
	 * clears LoginInfo and puts Login back in menu slot 3. Otherwise it starts LoginScreen.
	 */
	private void logIn(){
		SharedPreferences pref = getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		if(!pref.getString("securekey", "").equals("")){
			String fname = pref.getString("firstname", "");
			String lname = pref.getString("lastname", "");
			AlertDialog.Builder logoutDialog = new AlertDialog.Builder(CategoryScreen.this);
			logoutDialog.setTitle("Logout");		
			logoutDialog.setMessage("Hi Mr./Ms. "+lname+" "+fname+" you are already logged in!\nDo you want to logout?");
			logoutDialog.setNeutralButton("Yes", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					FavouritesDatabase fav = new FavouritesDatabase(CategoryScreen.this.getApplicationContext());
					fav.deleteAll("FAVOURITES");
					fav.deleteAll("COLORS");
					SharedPreferences pref = CategoryScreen.this.getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor remove = pref.edit();
					remove.clear();
					remove.commit();
					ShoppingCartDatabase shopping = new ShoppingCartDatabase(CategoryScreen.this.getApplicationContext());
					shopping.deleteAll("SHOPPINGCART");
					// Replaces the slot-3 label in place, leaving the other labels at their
					// positions.
					array.remove(3);
					array.add(3, "Login");
					menulistadapter.notifyDataSetChanged();

				}
			});
			logoutDialog.setNegativeButton("No", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){

				}
			});
			logoutDialog.create().show();
		}else{
			Intent loginIntent = new Intent(this,LoginScreen.class);
			startActivityForResult(loginIntent,1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 100 is acted on. Any other result leaves this screen open, and onResume then
		// refreshes the Login/Logout label.
		if(resultCode==100){
			Intent rIntent = new Intent();
			setResult(100,rIntent);
			finish();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the label follows a login or logout done in
		// another activity. Both branches rewrite index 3.
		String securekey = getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("securekey", "");
		if(!securekey.equals("")){
			array.remove(3);
			array.add(3, "Logout");
		}else{
			array.remove(3);
			array.add(3, "Login");
		}
		menulistadapter.notifyDataSetChanged();
	}


	@Override
	public boolean onTouch(View v, MotionEvent e) {
		lay.setVisibility(View.GONE);
		menulist.setVisibility(View.GONE);
		menuclicked=false;
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back with repeat count 0 ignores auto-repeat while the key is held. The first press
		// closes an open menu, and a later press finishes the screen. Other keys keep the default
		// handling.
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			if(menuclicked){
				lay.setVisibility(View.GONE);
				menulist.setVisibility(View.GONE);
				menuclicked=false;
			}else{
				finish();
			}
			consumed = true;
		}
		else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}
