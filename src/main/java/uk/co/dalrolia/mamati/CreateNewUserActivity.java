/*
 * Registration form that first downloads the country list into the country spinner. Picking a
 * country whose states flag is nonzero fetches that country's states into the state spinner, and
 * the postcode field is shown only when the country's postcode flag is nonzero. Submit runs four
 * checks in turn: email format, then checkfields, then that a country is selected, then a minimum
 * age. It then sends a positional field array through RegisterUserRequest and closes on any reply.
 * Result code 100, from the home button or from a child activity, is passed up so screens close in
 * a chain.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import uk.co.dalrolia.mamati.download.DownloadCountryList;
import uk.co.dalrolia.mamati.download.DownloadStatesList;
import uk.co.dalrolia.mamati.download.RegisterUserRequest;
import uk.co.dalrolia.mamati.download.RegisterUserRequest.OnLoginRequest;
import uk.co.dalrolia.mamati.variables.Country;
import uk.co.dalrolia.mamati.variables.State;

public class CreateNewUserActivity extends Activity {
	TextView emailaddress;
	TextView lastname;
	TextView password;
	TextView repassword;
	TextView firstname;
	RadioGroup gendergroup;
	RadioButton male;
	RadioButton female;
	Spinner country;
	private Spinner stateSpinner;
	/**
	 * Keyed by country name, the text the spinner shows; used to recover id, states flag and
	 * postcode flag for a selection.
	 */
	HashMap<String, Country> countrySelector = new HashMap<String, Country>();
	/**
	 * Keyed by state name; emptied and refilled on each state download, so it only describes the
	 * last country fetched.
	 */
	HashMap<String, State> stateSelector = new HashMap<String, State>();
	private TextView alias;
	private TextView postcode;
	private TextView company;
	private TextView FirstName;
	private TextView LastName;
	private TextView Address1;
	private TextView Address2;
	private TextView City;
	private TextView homephone;
	private TextView mobilephone;
	/**
	 * Backing list of countryadapter; its indexes stay aligned with CountryIds because both are
	 * appended together.
	 */
	private ArrayList<String> CountryNames;
	private ArrayList<Integer>  CountryIds;
	/**
	 * Backing list of stateadapter, cleared and refilled in place so the adapter keeps seeing the
	 * same list object.
	 */
	private ArrayList<String> stateNames = new ArrayList<String>();
	private ArrayList<State> stateslistdata = new ArrayList<State>();
	private ProgressBar loading;
	private int cIndex;

	private ArrayAdapter<String> countryadapter;
	private ArrayAdapter<String> stateadapter;

	DatePicker dateofbirth;
	Button submit;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
					+ "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_new_user);
		emailaddress = (TextView) findViewById(R.id.email);
		lastname = (TextView) findViewById(R.id.lastname);
		password = (TextView) findViewById(R.id.password);
		repassword = (TextView) findViewById(R.id.repassword);
		gendergroup = (RadioGroup) findViewById(R.id.radioGroupgender);
		male = (RadioButton) findViewById(R.id.radiomale);
		female = (RadioButton) findViewById(R.id.radiofemale);
		stateSpinner = (Spinner) findViewById(R.id.sspinner);

		alias = (TextView) findViewById(R.id.alias);
		postcode = (TextView) findViewById(R.id.postcode);
		company = (TextView) findViewById(R.id.company);
		FirstName = (TextView) findViewById(R.id.firstname);
		LastName = (TextView) findViewById(R.id.lname);
		Address1 = (TextView) findViewById(R.id.address1);
		Address2 = (TextView) findViewById(R.id.address2);
		City = (TextView) findViewById(R.id.city);
		homephone = (TextView) findViewById(R.id.hphone);
		mobilephone = (TextView) findViewById(R.id.mphone);

		country = (Spinner) findViewById(R.id.countryspinner);
		loading = (ProgressBar) findViewById(R.id.loading);
		CountryNames = new ArrayList<String>();
		CountryIds = new ArrayList<Integer>();
		DownloadCountryList countries = new DownloadCountryList(
				getApplicationContext());
		countries.setOnCountriesDownload(new DownloadCountryList.OnDownloadListener() {
			@Override
			public void OnCountriesDownloadDone(ArrayList<Country> adlist) {
				// Only the first country of a given name is kept, which keeps names, ids and the
				// map aligned; for [A(1), B(2), A(3)] the result is names [A,B], ids [1,2], A→1.
				for (int i = 0; i < adlist.size(); i++) {
					if (countrySelector.get(adlist.get(i).name) == null) {
						CountryNames.add(adlist.get(i).name);
						CountryIds.add(adlist.get(i).id);
						countrySelector.put(adlist.get(i).name, adlist.get(i));
					}
					// Hidden inside the loop, so an empty country list leaves the progress bar
					// showing.
					loading.setVisibility(View.GONE);
				}
				countryadapter.notifyDataSetChanged();
			}
		});
		countries.execute();

		stateadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement, stateNames);
		stateadapter.setDropDownViewResource(R.layout.spinnerelement);
		stateSpinner.setAdapter(stateadapter);
		stateSpinner.setPrompt("Select State : ");

		loading.setVisibility(View.VISIBLE);

		countryadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement, CountryNames);
		countryadapter.setDropDownViewResource(R.layout.spinnerelement);
		country.setAdapter(countryadapter);
		country.setPrompt("Select Country : ");
		country.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// A nonzero states flag means the country has states: the spinner is shown and a
				// fresh state download is started for that country id.
				if (countrySelector.get(CountryNames.get(pos)).states != 0) {
					stateSpinner.setVisibility(View.VISIBLE);
					getStates(countrySelector.get(CountryNames.get(pos)).id);
					cIndex = CountryIds.get(pos);
				} else {
					stateSpinner.setVisibility(View.GONE);
				}

				// The postcode field is hidden when the flag is 0, but its text is still sent as
				// the last field.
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
		submit = (Button) findViewById(R.id.submitbutton);
		dateofbirth = (DatePicker) findViewById(R.id.dateofbirth);
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkEmail(emailaddress.getText().toString())) {
					switch (checkfields(password.getText().toString(),
							repassword.getText().toString(), FirstName
									.getText().toString(), lastname.getText()
									.toString(), alias.getText().toString(),
							homephone.getText().toString(), Address1.getText()
									.toString(), City.getText().toString())) {

					// Only -5 and -6 get their own messages; every other negative code from
					// checkfields reaches the default branch.
					case -5:
						Toast.makeText(getApplicationContext(),
								"Password Doesn't match", Toast.LENGTH_SHORT)
								.show();
						break;

					case -6:
						Toast.makeText(getApplicationContext(),
								"Password should contain atlearst 8 characters",
								Toast.LENGTH_SHORT).show();
						break;

					case 0:
						// No country is listed until the country download is done.
						if (country.getSelectedItem() == null) {
							Toast.makeText(getApplicationContext(),
									"Please enter all the required fields first",
									Toast.LENGTH_SHORT).show();
							break;
						}

						// Only years are compared: a picker year Y passes once the current year
						// reaches Y + 10, whatever the month and day.
						Calendar c = Calendar.getInstance();
						int currentyear = c.get(Calendar.YEAR);
						if (currentyear >= dateofbirth.getYear() + 10) {
							// DatePicker months are zero-based, so +1 gives 1–12; there is no zero
							// padding, so the fifth of March is sent as year-3-5.
							int mon = dateofbirth.getMonth() + 1;
							String month = mon + "";

							// Field order is fixed for RegisterUserRequest. Gender is "1" for male
							// and "2" otherwise, including when nothing is checked. The state is "0"
							// also while no state is listed (not downloaded yet, or none).
							String[] data = {
									emailaddress.getText().toString(),
									FirstName.getText().toString()
											.replace("\\s", "%20"),
									lastname.getText().toString()
											.replace("\\s", "%20"),
									password.getText().toString()
											.replace("\\s", "%20"),
									gendergroup.getCheckedRadioButtonId() == R.id.radiomale ? "1"
											: "2",
									dateofbirth.getYear()
											+ "-"
											+ month
											+ "-"
											+ dateofbirth.getDayOfMonth(),
									country.getSelectedItem().toString()
											.replace("\\s", "%20"),
									countrySelector
											.get(country.getSelectedItem())
											.id
											+ "",
									alias.getText().toString(),
									company.getText().toString(),
									Address1.getText().toString(),
									Address2.getText().toString(),
									City.getText().toString(),
									homephone.getText().toString(),
									mobilephone.getText().toString(),
									countrySelector.get(country
											.getSelectedItem()).states != 0
											&& stateSpinner.getSelectedItem() != null ? stateSelector
											.get(stateSpinner.getSelectedItem())
											.id
											+ ""
											: 0 + "",
									postcode.getText().toString() };
							RegisterUserRequest registerrequest = new RegisterUserRequest(
									getApplicationContext());
							registerrequest
									.setOnLoginRequestListener(new OnLoginRequest() {
										// Every reply, success or error, is shown as a toast and
										// then closes the screen.
										@Override
										public void OnResult(String result) {
											Toast.makeText(
													getApplicationContext(),
													result, Toast.LENGTH_SHORT)
													.show();
											CreateNewUserActivity.this.finish();
										}
									});
							registerrequest.execute(data);
						} else {
							Toast.makeText(
									getApplicationContext(),
									"You must be atleast 10 to use our services.",
									Toast.LENGTH_SHORT).show();
						}
						break;

					default:
						Toast.makeText(
								getApplicationContext(),
								"Please enter all the required fields first",
								Toast.LENGTH_SHORT).show();
						break;
					}
				} else {
					Toast.makeText(getApplicationContext(), "Invalid Email ID",
							Toast.LENGTH_SHORT).show();

				}
			}
		});

		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent rIntent = new Intent();
				setResult(100, rIntent);
				finish();
			}
		});

	}

	/**
	 * When a child activity returns 100, this screen finishes with 100 too, so the close continues
	 * up to its own caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 100) {
			Intent rIntent = new Intent();
			setResult(100, rIntent);
			finish();
		}

	}

	/**
	 * Each call starts its own download for the given country id and shows the progress bar. A
	 * null result leaves the previous states and the progress bar as they were. A non-null list
	 * replaces all three state collections before the adapter is told to refresh.
	 */
	private void getStates(int id) {
		final DownloadStatesList statesDownload = new DownloadStatesList(
				getApplicationContext(), id);
		statesDownload.setOnStatesDownload(new DownloadStatesList.OnDownloadListener() {
			@Override
			public void OnStateDownload(ArrayList<State> stateslist) {
				if (stateslist != null) {
					Log.i("downloaded", stateslist.size() + "");
					stateslistdata.clear();
					stateNames.clear();
					stateSelector.clear();
					for (int i = 0; i < stateslist.size(); i++) {
						stateNames.add(stateslist.get(i).name);
						stateSelector.put(stateslist.get(i).name,
								stateslist.get(i));
					}
					stateslistdata.addAll(stateslist);
					stateadapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
				}
			}
		});
		statesDownload.execute();
		loading.setVisibility(View.VISIBLE);
	}

	private void setCurrentState(int position) {
		stateSpinner.setSelection(position);
	}

	// Returns 0 when all fields are valid, otherwise a negative code for the first failed check
	protected int checkfields(String password, String repassword,
			String fname, String lname, String alias, String hPh,
			String Address, String City) {
		int check = 0;
		if (fname.length() < 1)
			check = -1;
		else {
			if (lname.length() < 1)
				check = -2;
			else {
				if (password.length() < 1)
					check = -3;
				else {
					if (repassword.length() < 1)
						check = -4;
					else {
						// Matching is tested before length, so "abc" and "abd" give -5 rather than
						// -6; the 8-character minimum only applies once both entries agree.
						if (password.equals(repassword)) {
							if (password.length() < 8)
								check = -6;
							else {
								if (alias.length() < 1)
									check = -7;
								else {
									if (hPh.length() < 1)
										check = -8;
									else {
										if (Address.length() < 1)
											check = -9;
										else {
											if (City.length() < 1)
												check = -10;
										}
									}
								}
							}
						} else {
							check = -5;
						}
					}
				}
			}

		}

		// Checks run in a fixed order (first name, last name, password, repeat, match, length,
		// alias, home phone, address, city) and only the first failure is reported; an empty first
		// and last name gives -1.
		return check;
	}

	/**
	 * Uses the same pattern as ContactUsScreen, so both screens accept and reject the same
	 * addresses.
	 */
	private boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

}
