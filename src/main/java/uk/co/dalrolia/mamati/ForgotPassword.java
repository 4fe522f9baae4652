/*
 * Asks for an email address and, if its form is valid, sends a password-reset request through
 * ForgotpasswordRequest. The server's reply is shown as a toast. Both the home button and a
 * code-100 result from a child screen finish this screen with code 100.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.dalrolia.mamati.download.ForgotpasswordRequest;

public class ForgotPassword extends Activity {

	EditText emailid;
	Button sendbutton;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forgot_password);
		sendbutton = (Button) findViewById(R.id.sendbutton);
		emailid = (EditText) findViewById(R.id.emailid);

		sendbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) ForgotPassword.this
						.getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
				// Hides the soft keyboard attached to the email field before the input is checked
				// and any toast appears.
				imm.hideSoftInputFromWindow(emailid.getWindowToken(), 0);
				if (checkEmail(emailid.getText().toString())) {

					ForgotpasswordRequest forgetpass = new ForgotpasswordRequest(getApplicationContext());
					forgetpass.setOnLoginRequestListener(new ForgotpasswordRequest.OnLoginRequest() {

						@Override
						public void OnResult(String result) {
							Log.i("msg", result);

							Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();

						}
					});
					// The request runs asynchronously, and its reply arrives later in OnResult on
					// the listener set above.
					forgetpass.execute(emailid.getText().toString());

				} else {
					Toast.makeText(getApplicationContext(), "Please enter vaild email!", Toast.LENGTH_SHORT).show();
				}

			}
		});

		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				setResult(100, i);
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 100) {
			Intent rIntent = new Intent();
			setResult(100, rIntent);
			finish();
		}
	}

	private boolean checkEmail(String eMail) {

		// matches() requires the whole string to fit the pattern, so leading or trailing spaces
		// make the check fail.
		Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(eMail);

		return matcher.matches();

	}

}
