/*
 * Shows the cart stored in the local ShoppingCartDatabase with its total price and lets the user
 * open, remove or check out items. setList reloads the rows, rebuilds the adapter and calls
 * setTotalPrice, which sums price and weight. A long press asks the server to lower the item's
 * quantity by one, and the callback then deletes one local row and refreshes. Checkout opens the
 * shipping screen once a securekey is stored in LoginInfo, and LoginScreen until then.
 * onActivityResult clears the cart on RESULT_OK and passes result 100 up to go home.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.adapters.ShoppingCartItemAdapter;
import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;
import uk.co.dalrolia.mamati.download.CartRequests;
import uk.co.dalrolia.mamati.download.CartRequests.OnRequestComplete;
import uk.co.dalrolia.mamati.download.DownloadWeightLimit;
import uk.co.dalrolia.mamati.variables.ShoppingCartItem;

public class ShoppingCartScreen extends Activity {
	/**
	 * The application context, kept for the cart requests made from dialog callbacks.
	 */
	Context context;
	private Button proceedtoshipping,continueshopping;
	private ListView shoppingCartList;
	private ShoppingCartDatabase shoppingcartdata;
	private ShoppingCartItemAdapter adapter;
	private TextView price;
	ArrayList<ShoppingCartItem> shoppingList=new ArrayList<ShoppingCartItem>();
	/**
	 * The weight limits are only read from preferences here, which starts a download when both are
	 * 0; they are not used in the totals.
	 */
	private float totalPrice=0,weightLowerLimit=0,weightUpperLimit=0,total_weight=0;
	private View.OnClickListener proceedtoshippingmethod=new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Allows checkout when the list has at least one row, even if every price is 0.
			if(totalPrice>0 || shoppingList.size()>=1){
			Intent shoppingintent=new Intent(ShoppingCartScreen.this,ShippingScreen.class);
			shoppingintent.putExtra("totalprice", totalPrice);
			shoppingintent.putExtra("totalweight", total_weight);
			startActivityForResult(shoppingintent, 1);
			}else{
				Toast.makeText(getApplicationContext(),"You must add items before procceding", Toast.LENGTH_SHORT).show();
			}
		}
	};
	private View.OnClickListener login=new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent loginintent=new Intent(ShoppingCartScreen.this,LoginScreen.class);
			startActivityForResult(loginintent, 1);
			

		}
	};
	AdapterView.OnItemClickListener shoppingcart=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent productintent=new Intent(ShoppingCartScreen.this,ProductDescription.class);
			productintent.putExtra("id", shoppingList.get(position).id);
			productintent.putExtra("imageurl", shoppingList.get(position).imgUrl);
			startActivityForResult(productintent, 1);			
		}
		
		
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==1){
			// RESULT_OK from a child ends this cart: all SHOPPINGCART rows are deleted and cart_id
			// is reset to 0 before finishing.
			if(resultCode==RESULT_OK){
				ShoppingCartDatabase shop=new ShoppingCartDatabase(getApplicationContext());
				shop.deleteAll("SHOPPINGCART");
				shop.close();
				SharedPreferences prefs=getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor remove=prefs.edit();
				remove.putInt("cart_id", 0);
				remove.commit();
				finish();
			}
			// Passes the home signal from ShippingScreen or other child screens up the stack.
			if(resultCode==100){
				Intent rIntent = new Intent();
				setResult(100,rIntent);
				finish();
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shopping_cart_screen);
		this.context=getApplicationContext();
		shoppingcartdata=new ShoppingCartDatabase(getApplicationContext());
		shoppingCartList=(ListView)findViewById(R.id.shoppinglist);
		
		shoppingCartList.setOnItemClickListener(shoppingcart);
		price=(TextView)findViewById(R.id.price);
		proceedtoshipping=(Button)findViewById(R.id.proceedtoshipping);
		continueshopping=(Button)findViewById(R.id.contshop);
		Toast.makeText(getApplicationContext(),"Long Press to Delete Items", Toast.LENGTH_SHORT).show();
		shoppingCartList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
				AlertDialog.Builder removefromcart=new  AlertDialog.Builder(ShoppingCartScreen.this);
				removefromcart.setMessage("Are you sure you want to remove "+shoppingList.get(pos).Name+" from the cart ?");
				removefromcart.setNeutralButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal reuses the add-item request with a lower quantity; the local row
						// is deleted only once the server request reports a result.
						CartRequests request=new CartRequests(context,CartRequests.RequestCode.ADD_ITEM_TO_CART);
						request.setOnCartRequestResult(new OnRequestComplete() {
							
							@Override
							public void Result(String result) {
								shoppingcartdata.deleteItemfromShoppingCart(shoppingList.get(pos).databaseid);
								// With one unit left, the row is removed from the adapter in
								// place; otherwise the whole list is reloaded so the row shows the
								// lower quantity.
								if(shoppingList.get(pos).quantity<=1)
								adapter.UpdateShoppingCart(pos);
								else{
									setList();
								}
								setTotalPrice();
								
							}
						});
						// Parameters in order: cart_id, product id, combination id, new quantity.
						// For example, a stored count of 3 sends "2".
						String data[]={getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getInt("cart_id", 0)+"",shoppingList.get(pos).id+"",shoppingList.get(pos).combination_id+"",(shoppingcartdata.getcount(shoppingList.get(pos).id,shoppingList.get(pos).combination_id)-1)+""};
						request.execute(data);
						}
				});
				removefromcart.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				removefromcart.create().show();
				
				return true;
			}

		});

		continueshopping.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setList();
		
		setProceedtoShippingButton();
		ImageButton homeButton=(ImageButton)findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				setResult(100,intent);
				finish();
			}
		});	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A fresh database helper is opened because onPause closes the previous one.
		shoppingcartdata=new ShoppingCartDatabase(getApplicationContext());
		setList();
		// Runs on each resume so the button switches from login to shipping after LoginScreen
		// stores a securekey.
		setProceedtoShippingButton();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		shoppingcartdata.close();
	}
	
	private void setProceedtoShippingButton(){
		SharedPreferences prefs=getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		String securekey=prefs.getString("securekey", "");
		if(securekey.equals("")){
			proceedtoshipping.setText("Login to proceed");
			proceedtoshipping.setOnClickListener(login);
		}else{
			proceedtoshipping.setText("Proceed to Shipping");
			proceedtoshipping.setOnClickListener(proceedtoshippingmethod);
			}
	}
	private void setList(){
		// Replaces both the list and the adapter, so positions used by the click and long-press
		// handlers match the rows shown.
		shoppingList=shoppingcartdata.getItemsfromShoppingCartwithQuantity();
		adapter=new ShoppingCartItemAdapter(ShoppingCartScreen.this,null, shoppingList);
		shoppingCartList.setAdapter(adapter);
		setTotalPrice();
 	}
	
	private void setTotalPrice(){
		// Totals restart at 0 on each call, so repeated refreshes do not pile up.
		totalPrice=0;total_weight=0;
		SharedPreferences prefs=getSharedPreferences("MAMATI_WEIGHT_LIMITS", Context.MODE_PRIVATE);
		weightUpperLimit=prefs.getFloat("weightUpperLimit",0);
		weightLowerLimit=prefs.getFloat("weightLowerLimit",0);
		
		// Both limits at 0 mean none are stored yet, so a download is started; the totals below do
		// not wait for it.
		if(weightLowerLimit==0 && weightUpperLimit==0){
			DownloadWeightLimit downloadweightlimit=new DownloadWeightLimit(getApplicationContext());
			downloadweightlimit.execute();
		}
		for (int i = 0; i < shoppingList.size(); i++) {
			totalPrice+=shoppingList.get(i).price;
			total_weight+=shoppingList.get(i).weight;
			}
		
		proceedtoshipping.setClickable(true);
		proceedtoshipping.setEnabled(true);
		price.setText(Html.fromHtml("<span><b>Total Price:</b> $" + totalPrice + "</span>"));
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Closes the database before finishing, since finishing here skips the default back
			// handling.
			shoppingcartdata.close();
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
