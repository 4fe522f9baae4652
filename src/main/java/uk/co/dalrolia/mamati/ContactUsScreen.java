/*
 * Shows a contact form only after the contact headings have been downloaded. The spinner lists
 * heading names, and contactusHeadings maps each name back to its heading object. That map
 * supplies the description shown for the current choice and the id sent with the message. On
 * submit, the email is checked and a request is posted with the form fields. The home button
 * closes the screen with result code 100.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import uk.co.dalrolia.mamati.download.ContactUsRequests;
import uk.co.dalrolia.mamati.download.ContactUsRequests.OnRequestComplete;
import uk.co.dalrolia.mamati.download.DownloadContactUsHeadings;
import uk.co.dalrolia.mamati.download.DownloadContactUsHeadings.OnDownloadingdone;
import uk.co.dalrolia.mamati.variables.ContactUsHeading;

public class ContactUsScreen extends Activity {

	
	private LinearLayout form;
	private ArrayAdapter<String> spinnerItems;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
					+ "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	/**
	 * The spinner holds only names, so every lookup goes by displayed text; a repeated name would
	 * appear twice in the spinner but both entries would map to the last heading put here.
	 */
	private HashMap<String, ContactUsHeading> contactusHeadings = new HashMap<String, ContactUsHeading>();
	private TextView details;
	private EditText name, email, message;
	private ProgressBar loading;
	private Button submit;
	private Spinner contactUsspinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact_us_screen);
		name = (EditText) findViewById(R.id.title);
		email = (EditText) findViewById(R.id.email);
		submit = (Button) findViewById(R.id.submit);
		message = (EditText) findViewById(R.id.message);
		contactUsspinner = (Spinner) findViewById(R.id.contactusspinner);
		form = (LinearLayout) findViewById(R.id.form);
		loading = (ProgressBar) findViewById(R.id.loading);
		details = (TextView) findViewById(R.id.detail);

		// The form stays hidden until the heading callback either reveals it or closes the screen.
		loading.setVisibility(View.VISIBLE);
		form.setVisibility(View.GONE);

		// Starts empty; the download callback adds one entry per heading.
		spinnerItems = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);

		spinnerItems
				.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		contactUsspinner.setAdapter(spinnerItems);
		contactUsspinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Resolves the selected row's text to its heading so its Description can be shown
				// below the spinner.
				ContactUsHeading heading = contactusHeadings.get(spinnerItems
						.getItem(pos));
				details.setText(heading.Description);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		DownloadContactUsHeadings headings = new DownloadContactUsHeadings(
				getApplicationContext());
		headings.setOnDownloadDoneListener(new OnDownloadingdone() {

			@Override
			public void OnDownloadingDone(ArrayList<ContactUsHeading> headings) {
				// A null list is the download's failure signal; on it, or on an empty list, the screen
				// closes instead of showing a form with no headings.
				if (headings != null && headings.size() > 0) {
					Log.i("size", headings.size()+"");
					for (int i = 0; i < headings.size(); i++) {
						contactusHeadings.put(headings.get(i).name,
								headings.get(i));
						spinnerItems.add(headings.get(i).name);
					}
					// Tells the spinner to redraw after the adds above.
					spinnerItems.notifyDataSetChanged();
					form.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
				} else {
					Toast.makeText(getApplicationContext(),
							"Please turn on wifi or datatransfer",
							Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		headings.execute();
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the email is validated here; the name and message may be sent empty.
				if (checkEmail(email.getText().toString())) {
					ContactUsRequests request = new ContactUsRequests(
							getApplicationContext());
					request.setOnCartRequestResult(new OnRequestComplete() {

						@Override
						public void Result(String result) {
							Log.i("result", result);
							// Only this exact reply text counts as success and closes the screen;
							// any other reply keeps the form open so the user can resend.
							if (result.equals("Sucessfully saved")) {
								Toast.makeText(getApplicationContext(), result,
										Toast.LENGTH_SHORT).show();
								ContactUsScreen.this.finish();
							} else {
								Toast.makeText(
										getApplicationContext(),
										"Error occured while posting message",
										Toast.LENGTH_SHORT).show();
							}
						}
					});

					// Values are positional: message, heading id, email, name, heading name, and
					// ContactUsRequests receives them in this order; both heading values come from
					// the currently selected spinner row.
					String[] data = { message.getText().toString(),
							contactusHeadings.get(
									spinnerItems.getItem(contactUsspinner
											.getSelectedItemPosition())).id
									+ "", email.getText().toString(),
							name.getText().toString(),
							contactusHeadings.get(
									spinnerItems.getItem(contactUsspinner
											.getSelectedItemPosition())).name
									+ "" };
					request.execute(data);
				} else {
					Toast.makeText(getApplicationContext(), "Invalid Email!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent rIntent = new Intent();
				// Code 100 is the same result that CreateNewUserActivity.onActivityResult answers
				// by finishing itself with 100.
				setResult(100, rIntent);
				finish();
			}
		});
	}

	private boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

}
