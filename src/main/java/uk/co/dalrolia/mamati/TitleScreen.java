/*
 * Shows a grid of nine category buttons sized from the screen width saved by SplashScreen, and
 * opens a product or category list for the one tapped. The activity works with HomeScreen through
 * getParent and HomeScreen's static fields: it hands results from the screens it starts to
 * HomeScreen, and the back key first closes HomeScreen's open menu. With no menu open, back asks
 * whether to exit, and confirming wipes favourites, colours, login preferences and the shopping
 * cart before finishing.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;

public class TitleScreen extends Activity implements View.OnClickListener{
	
	
	private ImageButton necklacesButton,scarvesButton;
	private ImageButton footwearButton,handbagsButton;
	private ImageButton boysshoesButton;
	private ImageButton girlsshoesButton;
	private ImageButton beltsButton;
	private ImageButton earingButton;
	private ImageButton braceletsButton;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_title_screen);
		
		int width = SplashScreen.width;
		int height = SplashScreen.height;			

		// Load the images
		footwearButton = (ImageButton) findViewById(R.id.footwear);
		handbagsButton = (ImageButton) findViewById(R.id.handbags);
		boysshoesButton = (ImageButton) findViewById(R.id.boysshoes);
		girlsshoesButton = (ImageButton) findViewById(R.id.girlsshoes);
		beltsButton = (ImageButton) findViewById(R.id.belts);
		braceletsButton = (ImageButton) findViewById(R.id.bracelets);
		earingButton = (ImageButton) findViewById(R.id.earings);
		necklacesButton = (ImageButton) findViewById(R.id.necklaces);
		scarvesButton = (ImageButton) findViewById(R.id.scarves);		
		
        // Calculate the screen resolution to show
		// Set image plus button for 1st row images
        LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(((width-18)/2), (int) (((width-18)/2)/1.27));
        layoutparams1.setMargins(2, 2, 2, 2);
        footwearButton.setLayoutParams(layoutparams1);
        handbagsButton.setLayoutParams(layoutparams1);
		// Set image plus button for 2nd row images
        LinearLayout.LayoutParams layoutparams2 = new LinearLayout.LayoutParams(((width-22)/3), (int) (((width-22)/3)/0.84));
        layoutparams2.setMargins(2, 2, 2, 2);
        boysshoesButton.setLayoutParams(layoutparams2);
        girlsshoesButton.setLayoutParams(layoutparams2);
        beltsButton.setLayoutParams(layoutparams2);
        
		// Set image plus button for 3rd row images
        LinearLayout.LayoutParams layoutparams3 = new LinearLayout.LayoutParams((((width-26)/4)+0), (int) ((((width-26)/4)+0)/0.63));
        layoutparams3.setMargins(2, 2, 2, 2);
        // Each button gets its own copy through the MarginLayoutParams constructor, which carries
        // over the width, height and margins.
        scarvesButton.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutparams3));
        necklacesButton.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutparams3));
        earingButton.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutparams3));
        braceletsButton.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) layoutparams3));
        
		footwearButton.setOnClickListener(this);
		handbagsButton.setOnClickListener(this);
		boysshoesButton.setOnClickListener(this);
		girlsshoesButton.setOnClickListener(this);
		beltsButton.setOnClickListener(this);
		braceletsButton.setOnClickListener(this);
		earingButton.setOnClickListener(this);
		necklacesButton.setOnClickListener(this);
		scarvesButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent productintent;
		
		// ProductsScreen is the default; the two branches that open a subcategory list replace it
		// with CategoryScreen and pass only a name, while the others add a name and a numeric id.
		productintent = new Intent(this, ProductsScreen.class);
		if(v==footwearButton){
			productintent = new Intent(this, CategoryScreen.class);
			productintent.putExtra("name", "Footwear");
		}
		else if(v==handbagsButton){
			productintent = new Intent(this, CategoryScreen.class);
			productintent.putExtra("name", "Handbags");
		}
		else if(v==boysshoesButton){
			productintent.putExtra("name", "Boys Shoes");
			productintent.putExtra("id", 36);
		}
		else if(v==girlsshoesButton){
			productintent.putExtra("name", "Girls Shoes");
			productintent.putExtra("id", 37);		
		}
		else if(v==beltsButton){
			productintent.putExtra("name", "Belts");
			productintent.putExtra("id", 42);
		}
		else if(v==braceletsButton){
			productintent.putExtra("name", "Bracelets");
			productintent.putExtra("id", 46);
		}
		else if(v==earingButton){
			productintent.putExtra("name", "Earings");
			productintent.putExtra("id", 40);
		}
		else if(v==necklacesButton){
			productintent.putExtra("name", "Necklaces");
			productintent.putExtra("id", 39);
		}
		else if(v==scarvesButton){
			productintent.putExtra("name", "Scarves");
			productintent.putExtra("id", 43);
		}
		// Started for a result so that codes such as 100 from deeper screens come back through
		// onActivityResult and on to HomeScreen.
		startActivityForResult(productintent, 1);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A tab child gets the results of what it starts: hand them to HomeScreen, as its own menu's are.
		((HomeScreen) getParent()).onActivityResult(5, resultCode, data);
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean flag = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
    		// HomeScreen's static menuclicked, lay and menulist are shared with this screen; while
    		// the menu is open, back only hides it and clears the flag, with no exit dialog.
    		if(HomeScreen.menuclicked){
    			HomeScreen.menuclicked = false;
    			HomeScreen.lay.setVisibility(View.GONE);
    			HomeScreen.menulist.setVisibility(View.GONE);
    			HomeScreen.menuclicked = false;
    		}
    		else{
    			AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
    			exitDialog.setMessage("Do you want to Exit?");
    			exitDialog.setNeutralButton("Yes",new DialogInterface.OnClickListener() {		
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Allows three attempts at clearing stored user data before the activity
    					// finishes; finish runs even if all three fail.
    					deleteData(3);
    					finish();
    				}
    			});
    			exitDialog.setNegativeButton("No",new DialogInterface.OnClickListener() {	
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			});
    			exitDialog.create().show();    			
    		}    		
    	}
    	else
    		flag = super.onKeyDown(keyCode, event);
    	// return true, so that the other part of the keydown does not process
    	return flag;
    }
    
    /**
     * Clears favourites and colours, then every LoginInfo preference, then the cart table. An
     * exception at any step restarts the whole sequence with one try fewer, so deleteData(3) makes
     * at most three passes and repeats steps that had already finished; after the last failure the
     * exception is dropped.
     */
    private void deleteData(int tries){
    	try{
    		FavouritesDatabase fav = new FavouritesDatabase(getApplicationContext());
    		fav.deleteAll("FAVOURITES");
    		fav.deleteAll("COLORS");
    		fav.close();
    		SharedPreferences pref = getApplicationContext().getSharedPreferences("LoginInfo", MODE_PRIVATE);
    		SharedPreferences.Editor rem = pref.edit();
    		// clear removes every key in this preferences file, including the cart_id that
    		// ThankYouScreen writes.
    		rem.clear();
    		rem.commit();
    		
    		ShoppingCartDatabase shop = new ShoppingCartDatabase(getApplicationContext());
    		shop.deleteAll("SHOPPINGCART");
    		shop.close();
    	}catch(Exception e){
    		if(tries > 1)
    			deleteData(tries - 1);
    	}
    }
}
