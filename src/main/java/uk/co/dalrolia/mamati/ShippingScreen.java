/*
 * Shows the user's saved addresses so they can pick a shipping address and, optionally, a
 * different billing address before choosing a shipping method. A download callback refills the
 * static userAddresses list and the alias list. One adapter on that alias list feeds both
 * spinners, and each spinner selection fills its own group of detail views. Add and edit links
 * open AddAddressScreen, and the continue button opens ShippingMethodsScreen with the chosen
 * address ids. All child screens use request code 1, and onActivityResult passes their closing
 * result codes up to the screen that opened this one.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.download.DownloadAddressList;
import uk.co.dalrolia.mamati.download.DownloadAddressList.OnDownloadingdone;
import uk.co.dalrolia.mamati.variables.Address;

public class ShippingScreen extends Activity{

	/**
	 * Static, so it outlives this activity and other classes can reach it; spinner positions and
	 * the edit screen's AddressIndex extra are indexes into this list.
	 */
	public static ArrayList<Address> userAddresses=new ArrayList<Address>();
	/**
	 * Aliases in the same order as userAddresses, so a spinner position picks the matching
	 * Address.
	 */
	private ArrayList<String> AddressAliases=new ArrayList<String>();
	private Spinner AddressaliasSpinner;
	private TextView Addaddress,EditAddress,Name,Address,CityPostcode,Country,Phone;
	private LinearLayout form;
	/**
	 * Set by result code 102 to keep the current spinner selection on the next alias refresh
	 * instead of jumping to the newest address.
	 */
	private boolean flag=false;
	/**
	 * Set when an empty list sends the user to the add-address screen, and addressReturned once
	 * they come back from it; a list still empty then closes this screen.
	 */
	private boolean addressAsked=false,addressReturned=false;
	private Button chooseShippingMethods;
	private ArrayAdapter<String> adapter;
	/**
	 * Read from the launching intent (default 0) and only passed on to the shipping-methods
	 * screen.
	 */
	private float total_weight=0,total_price=0;
	private ProgressBar loading;
	private int i=0;
	
	private Spinner BillingAddressaliasSpinner;
	private TextView BillingAddaddress,BillingEditAddress,BillingName,BillingAddress,BillingCityPostcode,BillingPhone,BillingCountry;
	private LinearLayout billingform;
	private CheckBox sameBillingAddress;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shipping_screen);

		form=(LinearLayout)findViewById(R.id.form);
		loading=(ProgressBar)findViewById(R.id.loading);
		AddressaliasSpinner=(Spinner)findViewById(R.id.addressaliasspinner);
		Addaddress=(TextView)findViewById(R.id.addaddress);
		EditAddress=(TextView)findViewById(R.id.editaddress);
		chooseShippingMethods=(Button)findViewById(R.id.chooseshippingmethod);
		Name=(TextView)findViewById(R.id.recivername);
		Address=(TextView)findViewById(R.id.address);
		CityPostcode=(TextView)findViewById(R.id.poscodecity);
		Country=(TextView)findViewById(R.id.country);
		Phone=(TextView)findViewById(R.id.phone);
		total_weight=getIntent().getFloatExtra("totalweight",0);
		total_price=getIntent().getFloatExtra("totalprice",0);
		
		BillingAddressaliasSpinner=(Spinner)findViewById(R.id.billingaddressaliasspinner);
		BillingAddaddress=(TextView)findViewById(R.id.billingaddaddress);
		BillingEditAddress=(TextView)findViewById(R.id.billingeditaddress);
		BillingName=(TextView)findViewById(R.id.billingrecivername);
		BillingAddress=(TextView)findViewById(R.id.billingaddress);
		BillingCityPostcode=(TextView)findViewById(R.id.billingposcodecity);
		BillingCountry=(TextView)findViewById(R.id.billingcountry);
		BillingPhone=(TextView)findViewById(R.id.billingphone);
		sameBillingAddress=(CheckBox)findViewById(R.id.samebillingaddress);
		
		
		// Starts checked, so the billing form is hidden and the shipping address is also used for
		// billing unless the user unticks it.
		sameBillingAddress.setChecked(true);
		// Hidden until the first non-empty download calls enableUI; disableUI never hides it
		// again.
		form.setVisibility(View.GONE);
		billingform=(LinearLayout)findViewById(R.id.billingaddressform);
		billingform.setVisibility(View.GONE);
		
		sameBillingAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked){
					billingform.setVisibility(View.VISIBLE);
				}else{
					billingform.setVisibility(View.GONE);
				}
				
			}
		});
		
		updateUserAddresses();
		// Both spinners share this adapter, so any change to the alias list shows in both, and
		// both use the same positions.
		adapter=new ArrayAdapter<String>(getApplicationContext(),R.layout.spinnerelement, AddressAliases);
		adapter.setDropDownViewResource(R.layout.spinnerelement);
		AddressaliasSpinner.setAdapter(adapter);
		AddressaliasSpinner.setPrompt("Select Shipping Address :");
		
		BillingAddressaliasSpinner.setAdapter(adapter);
		BillingAddressaliasSpinner.setPrompt("Select Billing Address :");
		BillingAddressaliasSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				updateBillingAddress(pos);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				
			}
		});
		
		AddressaliasSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				updateAddress(pos);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				
			}
		});
		
		// The static list may still hold addresses from an earlier visit, so the spinners get
		// filled before the new download finishes.
		if(userAddresses.size()>0)
		setAddressAliases();
		
		Addaddress.setText(Html.fromHtml("<span> <u> Add New Address </u> </span>"));
		Addaddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent addaddress=new Intent(ShippingScreen.this,AddAddressScreen.class);
				// Request code 1 is shared by every child screen; onActivityResult tells them
				// apart only by result code.
				startActivityForResult(addaddress, 1);
				
			}
		});
		
		EditAddress.setText(Html.fromHtml("<span> <u>Edit</u> </span>"));
		EditAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent editAddress=new Intent(ShippingScreen.this,AddAddressScreen.class);
				// Sends the selected spinner position, which is an index into userAddresses, so
				// the edit screen knows which address to change.
				editAddress.putExtra("AddressIndex", AddressaliasSpinner.getSelectedItemPosition());
				startActivityForResult(editAddress,1);
				
			}

		});
		//Billing Address OnClick Listners
		
		BillingAddaddress.setText(Html.fromHtml("<span> <u> Add New Address </u> </span>"));
		BillingAddaddress.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent addaddress=new Intent(ShippingScreen.this,AddAddressScreen.class);
						startActivityForResult(addaddress, 1);
						
					}
				});
		BillingEditAddress.setText(Html.fromHtml("<span> <u>Edit</u> </span>"));
		BillingEditAddress.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent editAddress=new Intent(ShippingScreen.this,AddAddressScreen.class);
						editAddress.putExtra("AddressIndex", BillingAddressaliasSpinner.getSelectedItemPosition());
						startActivityForResult(editAddress,1);
						
					}

				});
		
		chooseShippingMethods.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent shippingMethods=new Intent(ShippingScreen.this,ShippingMethodsScreen.class);
				shippingMethods.putExtra("lang_id", 1);
				// The country name comes from the Address name field, the same field updateAddress
				// shows as the country.
				shippingMethods.putExtra("delivery_address_countryname", userAddresses.get(AddressaliasSpinner.getSelectedItemPosition()).name);
				shippingMethods.putExtra("delivery_address_countryid", userAddresses.get(AddressaliasSpinner.getSelectedItemPosition()).country_id);
				shippingMethods.putExtra("weight",total_weight);
				shippingMethods.putExtra("price",total_price);
				shippingMethods.putExtra("delivery_address_id", userAddresses.get(AddressaliasSpinner.getSelectedItemPosition()).id);
				// With the box ticked, the invoice extras repeat the shipping address; otherwise
				// they come from the billing spinner's position.
				if(sameBillingAddress.isChecked()){
					shippingMethods.putExtra("invoice_address_id", userAddresses.get(AddressaliasSpinner.getSelectedItemPosition()).id);
					shippingMethods.putExtra("invoice_address_countryname", userAddresses.get(AddressaliasSpinner.getSelectedItemPosition()).name);
					shippingMethods.putExtra("invoice_address_countryid", userAddresses.get(AddressaliasSpinner.getSelectedItemPosition()).country_id);
				}else{
					shippingMethods.putExtra("invoice_address_id", userAddresses.get(BillingAddressaliasSpinner.getSelectedItemPosition()).id);
					shippingMethods.putExtra("invoice_address_countryname", userAddresses.get(BillingAddressaliasSpinner.getSelectedItemPosition()).name);
					shippingMethods.putExtra("invoice_address_countryid", userAddresses.get(BillingAddressaliasSpinner.getSelectedItemPosition()).country_id);
				}
				startActivityForResult(shippingMethods,1);
				
			}
		});
		
		ImageButton homeButton=(ImageButton)findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				// Result 100 means go home; the opening screen is expected to pass it up and
				// finish as well.
				setResult(100,intent);
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode==1){
			// Records that a return from a child screen came after the automatic add-address
			// prompt, so a refetch that is still empty closes this screen.
			addressReturned=addressAsked;
			// RESULT_OK, 11 and 100 from a child are passed up unchanged and this screen finishes;
			// other codes leave it open.
			if(resultCode==RESULT_OK){
				Intent returnIntent = new Intent();
				setResult(RESULT_OK,returnIntent);
				finish();
			}
			if(resultCode==11){
				Intent returnIntent = new Intent();
				setResult(11,returnIntent);
				finish();
			}
			if(resultCode==100){
				Intent rIntent = new Intent();
				setResult(100,rIntent);
				finish();
			}

	}
		// Checked for any request code, unlike the codes above.
		if(resultCode==102){
			flag=true;
		}
		
}
	@Override
	public void onResume(){
		super.onResume();
		// Android calls onActivityResult before onResume, so addressReturned is already set when
		// this refetch runs after a child screen closes.
		updateUserAddresses();
	}
	
	/**
	 * Rebuilds the aliases and selects the address with the largest id. For example, ids 5, 12, 9
	 * give index 1; if no id is above 0, index 0 is selected.
	 */
	private void setAddressAliases(){
		int ind=0,val=0;
		AddressAliases.clear();
		for(int i=0;i<userAddresses.size();i++){
			AddressAliases.add(userAddresses.get(i).alias);
			if(val<userAddresses.get(i).id){
				val=userAddresses.get(i).id;
				ind=i;
			}
		}
		adapter.notifyDataSetChanged();
		// Result 102 skips this one reselection and clears the flag, so the user's current choice
		// stays.
		if(!flag){
		AddressaliasSpinner.setSelection(ind);
		}else{
			flag=false;
		}
	}
	
	/**
	 * When the server returns no addresses, the user goes straight to the add-address screen, once;
	 * back from it with still none, this screen closes. The stored list and spinner are left
	 * unchanged then, and the UI stays disabled.
	 */
	private void updateUserAddresses(){
		DownloadAddressList address=new DownloadAddressList(getApplicationContext());
		address.setOnDownloadDoneListener(new OnDownloadingdone() {
			
			@Override
			public void OnDownloadingDone(ArrayList<Address> addlist) {
				if(addlist.size()>0){
					userAddresses.clear();
					userAddresses.addAll(addlist);
					setAddressAliases();
					enableUI();
					}else if(addressReturned){
						finish();
					}else if(!addressAsked){
						addressAsked=true;
						Intent addaddress=new Intent(ShippingScreen.this,AddAddressScreen.class);
						startActivityForResult(addaddress, 1);
						}
				
			}
		});
		address.execute();
		// The controls stay disabled and the progress bar shows until a callback with at least one
		// address calls enableUI.
		disableUI();
	}
	
	private void enableUI(){
		form.setVisibility(View.VISIBLE);
		form.setEnabled(true);
		loading.setVisibility(View.GONE);
		chooseShippingMethods.setClickable(true);
		chooseShippingMethods.setEnabled(true);
	}
	
	private void disableUI(){
		form.setEnabled(false);
		loading.setVisibility(View.VISIBLE);
		chooseShippingMethods.setClickable(false);
		chooseShippingMethods.setEnabled(false);
	}
	
	/**
	 * Fills the shipping views as "first last", "line1 line2", "postcode city", the country name
	 * and the phone; pos must be a valid userAddresses index.
	 */
	private void updateAddress(int pos){
		Name.setText(userAddresses.get(pos).fname+" "+userAddresses.get(pos).lname);
		Address.setText(userAddresses.get(pos).addressline1+" "+userAddresses.get(pos).addressline2);
		CityPostcode.setText(userAddresses.get(pos).postcode+" "+userAddresses.get(pos).city);
		Country.setText(userAddresses.get(pos).name);
		Phone.setText(userAddresses.get(pos).phone);
	}
	
	/**
	 * Same layout as updateAddress, written to the billing views.
	 */
	private void updateBillingAddress(int pos){
		BillingName.setText(userAddresses.get(pos).fname+" "+userAddresses.get(pos).lname);
		BillingAddress.setText(userAddresses.get(pos).addressline1+" "+userAddresses.get(pos).addressline2);
		BillingCityPostcode.setText(userAddresses.get(pos).postcode+" "+userAddresses.get(pos).city);
		BillingCountry.setText(userAddresses.get(pos).name);
		BillingPhone.setText(userAddresses.get(pos).phone);
	}

}
