/*
 * A form for adding a new shipping address or editing a saved one, chosen by the AddressIndex
 * extra: -1 means add, and any other value is a position in ShippingScreen.userAddresses whose
 * fields prefill the form. Countries download first into CountryNames and countrySelector. Picking
 * a country shows or hides the state spinner and the postcode field according to that country's
 * flags; if the country has states, they download into stateNames and stateSelector. Submitting
 * checks the fields in order and sends them through AddOrEditAddressRequest, and the screen closes
 * when the reply arrives. Result code 100, from the home button or from a child screen, closes
 * this screen with the same code.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.dalrolia.mamati.download.AddOrEditAddressRequest;
import uk.co.dalrolia.mamati.download.DownloadCountryList;
import uk.co.dalrolia.mamati.download.DownloadStatesList;
import uk.co.dalrolia.mamati.variables.Country;
import uk.co.dalrolia.mamati.variables.State;

public class AddAddressScreen extends Activity {
	
	private Spinner countrySpinner;
	private Spinner stateSpinner;
	private ProgressBar loading;
	private ArrayAdapter<String> countryadapter;
	private ArrayAdapter<String> stateadapter;
	/**
	 * Holds -1 when adding; otherwise it is a position in ShippingScreen.userAddresses, used both
	 * to prefill the form and to pick the saved state once the states arrive.
	 */
	private int index;
	/**
	 * Maps a country's display name to its record. The spinner holds names only, so this map is
	 * how the selected item gets back its id and its states and postcode flags.
	 */
	HashMap<String, Country> countrySelector = new HashMap<String, Country>();
	/**
	 * The same name-to-record lookup for the states of the current country, rebuilt on each states
	 * download.
	 */
	HashMap<String, State> stateSelector = new HashMap<String, State>();
	/**
	 * The backing list of countryadapter, so adding names to it and then notifying the adapter
	 * updates the spinner.
	 */
	private ArrayList<String> CountryNames;
	private Button submitButton;
	private TextView company;
	private TextView FirstName;
	private TextView LastName;
	private TextView Address1;
	private TextView Address2;
	private TextView City;
	private TextView Alias;
	private TextView homephone;
	private TextView mobilephone;
	private TextView postcode;
	/**
	 * The backing list of stateadapter, cleared and refilled by getStates.
	 */
	private ArrayList<String> stateNames=new ArrayList<String>();
	private ArrayList<State> states=new ArrayList<State>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addaddress);
		loading=(ProgressBar) findViewById(R.id.loading);
		countrySpinner=(Spinner) findViewById(R.id.countryspinner);
		stateSpinner=(Spinner) findViewById(R.id.statespinner);
		loading.setVisibility(View.GONE);
		Alias=(TextView) findViewById(R.id.alias);
		postcode=(TextView) findViewById(R.id.postcode);
		company=(TextView) findViewById(R.id.company);
		FirstName=(TextView) findViewById(R.id.fname);
		LastName=(TextView) findViewById(R.id.lname);
		Address1=(TextView) findViewById(R.id.address1);
		Address2=(TextView) findViewById(R.id.address2);
		City=(TextView) findViewById(R.id.city);
		homephone=(TextView) findViewById(R.id.hphone);
		mobilephone=(TextView) findViewById(R.id.mphone);
		submitButton=(Button) findViewById(R.id.submit);
		// Stays hidden until a country with states is picked.
		stateSpinner.setVisibility(View.GONE);
		
		// Without the extra the default of -1 applies, which puts the screen in add mode.
		index=getIntent().getIntExtra("AddressIndex", -1);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkifFilled();
			}
		});
		
		CountryNames=new ArrayList<String>();
		
		DownloadCountryList countries=new DownloadCountryList(getApplicationContext());
		countries.setOnCountriesDownload(new DownloadCountryList.OnDownloadListener() {
			
			@Override
			public void OnCountriesDownloadDone(ArrayList<Country> adlist) {
				 for (int i = 0; i < adlist.size(); i++) {
					 if(countrySelector.get(adlist.get(i).name)==null){
					 CountryNames.add(adlist.get(i).name);
					 countrySelector.put(adlist.get(i).name, adlist.get(i));
					 }
					 loading.setVisibility(View.GONE);
				    }
				 countryadapter.notifyDataSetChanged();
				 // Applies the saved address again now that CountryNames is filled, so its country
				 // can be found by name.
				 if(index!=-1)
				 setAccordingtoIndex(index);
			}
		});
		countries.execute();
		stateadapter=new ArrayAdapter<String>(getApplicationContext(), R.layout.spinnerelement, stateNames);
     	stateadapter.setDropDownViewResource(R.layout.spinnerelement);
     	stateSpinner.setAdapter(stateadapter);
     	stateSpinner.setPrompt("Select State : ");
    	loading.setVisibility(View.VISIBLE);
		countryadapter=new ArrayAdapter<String>(getApplicationContext(), R.layout.spinnerelement, CountryNames);
     	countryadapter.setDropDownViewResource(R.layout.spinnerelement);
     	countrySpinner.setAdapter(countryadapter);
     	countrySpinner.setPrompt("Select Country : ");
     	countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, final View view,
					final int pos, long id) {
				// For example, a country whose states value is nonzero shows the state spinner and
				// downloads its states by id. A country with 0 hides the spinner, and
				// checkifFilled then sends "0" as the state.
				if (countrySelector.get(CountryNames.get(pos)).states != 0) {
					stateSpinner.setVisibility(View.VISIBLE);
					getStates(countrySelector.get(CountryNames.get(pos)).id);
				} else {
					stateSpinner.setVisibility(View.GONE);
				}
				// A postcode flag of 0 hides the field, and a hidden field is skipped by the
				// postcode check in checkifFilled.
				if (countrySelector.get(CountryNames.get(pos)).postcode != 0) {
					postcode.setVisibility(View.VISIBLE);
				} else {
					postcode.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
     	});
		
		// This runs before the countries arrive, so the text fields are filled now, while the
		// country selection falls back to position 0 until the repeated call in the download
		// callback.
		if(index!=-1){
			setAccordingtoIndex(index);
		}
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(100, intent);
				finish();

			}
		});
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     // Passes code 100 upward so that a chain of screens closes together; any other result code is
     // ignored.
     if(resultCode==100)
    {
    	Intent rIntent=new Intent();
    	setResult(100, rIntent);
    	finish();
    }
   }

	/**
	 * Copies the saved address at the given position into the form and selects its country by
	 * name, or position 0 if the name is not found. When the address has a nonzero state_id, it
	 * also fetches the states of its country so that the download callback can select the saved
	 * state.
	 */
	private void setAccordingtoIndex(int index) {
		FirstName.setText(ShippingScreen.userAddresses.get(index).fname);
		LastName.setText(ShippingScreen.userAddresses.get(index).lname);
		City.setText(ShippingScreen.userAddresses.get(index).city);
		mobilephone.setText(ShippingScreen.userAddresses.get(index).mobile);
		Address1.setText(ShippingScreen.userAddresses.get(index).addressline1);
		Address2.setText(ShippingScreen.userAddresses.get(index).addressline2);
		Alias.setText(ShippingScreen.userAddresses.get(index).alias);
		homephone.setText(ShippingScreen.userAddresses.get(index).phone);
		company.setText(ShippingScreen.userAddresses.get(index).company);
		postcode.setText(ShippingScreen.userAddresses.get(index).postcode);
		int countryindex=0;
		for(int i=0;i<CountryNames.size();i++){
			if(CountryNames.get(i).equals(ShippingScreen.userAddresses.get(index).name)){
				countryindex=i;
				break;
			}
		}
		countrySpinner.setSelection(countryindex);
		if(ShippingScreen.userAddresses.get(index).state_id!=0){
			getStates(ShippingScreen.userAddresses.get(index).country_id);
		}
		
	}

	/**
	 * Downloads the states of the country with this id. The callback rebuilds states, stateNames
	 * and stateSelector together so names and records stay matched. When editing, it selects the
	 * state whose id equals the saved state_id, or position 0 if none matches.
	 */
	private void getStates(int id) {
		stateNames.clear(); // until this country's states come, none of the last country's can be chosen
		stateadapter.notifyDataSetChanged();
		DownloadStatesList statesownload=new DownloadStatesList(getApplicationContext(), id);
		statesownload.setOnStatesDownload(new DownloadStatesList.OnDownloadListener() {
			
			@Override
			public void OnStateDownload(ArrayList<State> stateslist) {
				// A null list leaves the state spinner empty, because the names were already
				// cleared above.
				if(stateslist!=null){
				Log.i("downloaded", stateslist.size()+"");
				int stateindex=0;
				states.clear();
				stateNames.clear();
				stateSelector.clear();
				for (int j = 0; j < stateslist.size(); j++) {
					stateNames.add(stateslist.get(j).name);
					stateSelector.put(stateslist.get(j).name, stateslist.get(j));
					if (index != -1 && stateslist.get(j).id == ShippingScreen.userAddresses.get(index).state_id)
						stateindex = j;
				}
				states.addAll(stateslist);
				stateadapter.notifyDataSetChanged();
				loading.setVisibility(View.GONE);
				if(index!=-1){
					setCurrentState(stateindex);	
				}
				loading.setVisibility(View.GONE);
				}
			}
		});
		statesownload.execute();
		// Shown while the states download; the callback hides it again.
		loading.setVisibility(View.VISIBLE);
	}
	private void setCurrentState(int position) {
		stateSpinner.setSelection(position);
	}
	
	/**
	 * Checks the fields in a fixed order and shows a toast only for the first problem found.
	 * Returns true only when a request was sent. The postcode is required only while its field is
	 * visible, and a state only when the chosen country has states.
	 */
	private boolean checkifFilled() {
		boolean requestnotcomplete=false;
		if(Alias.getText().toString().equals("")){
			Toast.makeText(getApplicationContext(), "Alias for address is not set", Toast.LENGTH_SHORT).show();
		}else if(FirstName.getText().toString().equals("")){
			Toast.makeText(getApplicationContext(), "First Name not set", Toast.LENGTH_SHORT).show();
		}else if(LastName.getText().toString().equals("")){
			Toast.makeText(getApplicationContext(), "Last Name not Set", Toast.LENGTH_SHORT).show();
		}else if(Address1.getText().toString().equals("")){
			Toast.makeText(getApplicationContext(), "Set Address", Toast.LENGTH_SHORT).show();
		}else if(City.getText().toString().equals("")){
			Toast.makeText(getApplicationContext(), "Set City", Toast.LENGTH_SHORT).show();
		}else if(homephone.getText().toString().equals("")){
			Toast.makeText(getApplicationContext(), "Please give home phone number", Toast.LENGTH_SHORT).show();
		}else if(postcode.getText().toString().equals("") && postcode.getVisibility()==View.VISIBLE){
			Toast.makeText(getApplicationContext(), "Set Postcode", Toast.LENGTH_SHORT).show();
		}else if(countrySpinner.getSelectedItem()==null){
			Toast.makeText(getApplicationContext(), "Set Country", Toast.LENGTH_SHORT).show();
		}else if(countrySelector.get((String) countrySpinner.getSelectedItem()).states!=0 && stateSpinner.getSelectedItem()==null){
			Toast.makeText(getApplicationContext(), "Set State", Toast.LENGTH_SHORT).show();
		}else{
			requestnotcomplete=true;
			// Adding sends twelve values: country id, alias, company, last name, first name, both
			// address lines, city, mobile, home phone, state id, postcode. Editing, below, sends
			// the saved address id first and then the same twelve.
			if (index == -1) {
				AddOrEditAddressRequest addaddress = new AddOrEditAddressRequest(
						getApplicationContext(), true);
				addaddress
						.setOnDownloadDoneListener(new AddOrEditAddressRequest.onRequestComplete() {

							@Override
							public void OnDownloadingDone(String Result) {
								Toast.makeText(getApplicationContext(),
										Result, Toast.LENGTH_SHORT).show();
								Log.i("Result", Result);
								// Any reply text is shown and then closes the screen; no result
								// code is set here.
								finish();
							}
						});
				addaddress
						.execute(countrySelector.get(
								(String) countrySpinner.getSelectedItem()).id
								+ "",
								Alias.getText().toString(), company.getText()
										.toString(), LastName.getText()
										.toString(), FirstName.getText()
										.toString(), Address1.getText()
										.toString(), Address2.getText()
										.toString(), City.getText()
										.toString(), mobilephone.getText()
										.toString(), homephone.getText()
										.toString(),
								countrySelector.get(
										(String) countrySpinner.getSelectedItem()).states != 0 ? stateSelector.get(
										(String) stateSpinner.getSelectedItem()).id
										+ ""
										: "0",
								postcode.getText().toString());
			} else {
				AddOrEditAddressRequest addaddress = new AddOrEditAddressRequest(
						getApplicationContext(), false);
				addaddress
						.setOnDownloadDoneListener(new AddOrEditAddressRequest.onRequestComplete() {

							@Override
							public void OnDownloadingDone(String Result) {
								Log.i("Result", Result);
								Toast.makeText(getApplicationContext(),
										Result, Toast.LENGTH_LONG).show();
								finish();
							}
						});
				addaddress
						.execute(
								ShippingScreen.userAddresses.get(index).id + "",
								countrySelector.get(
										(String) countrySpinner
												.getSelectedItem()).id
										+ "", Alias.getText().toString(),
								company.getText().toString(), LastName.getText()
										.toString(), FirstName.getText()
										.toString(), Address1.getText()
										.toString(), Address2.getText()
										.toString(), City.getText()
										.toString(), mobilephone.getText()
										.toString(), homephone.getText()
										.toString(),
								countrySelector.get(
										(String) countrySpinner
												.getSelectedItem()).states != 0 ? stateSelector
										.get((String) stateSpinner
												.getSelectedItem()).id
										+ "" : "0", postcode.getText()
										.toString());
			}
		}
		// The click listener ignores this return value.
		return requestnotcomplete;
	}
	

}
