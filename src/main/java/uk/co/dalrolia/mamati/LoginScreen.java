/*
 * Signs a customer in. The email and password are checked on the device first, then LoginRequest
 * runs in the background and the UserInfo it returns decides the outcome. On success the key and
 * names go into the private LoginInfo preferences and the screen finishes with result 101. The
 * home button, and any child screen that finishes with 100, end this screen with 100 instead, so
 * callers can close in turn. The register and forgot-password screens are started from here with
 * request code 1.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.regex.Pattern;

import uk.co.dalrolia.mamati.download.LoginRequest;
import uk.co.dalrolia.mamati.variables.UserInfo;

public class LoginScreen extends Activity {

	EditText email, password;
	Button loginButton;
	ProgressBar loginloading;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_screen);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.loginButton);
		loginloading = (ProgressBar) findViewById(R.id.loginloading);
		loginloading.setVisibility(View.GONE);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!EMAIL_ADDRESS_PATTERN.matcher(email.getText().toString()).matches()) {
					Toast.makeText(getApplicationContext(), "Please enter a valid email!", Toast.LENGTH_SHORT).show();
				} else if (password.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(), "Please enter your password!", Toast.LENGTH_SHORT).show();
				} else {
					// Disabled so a second tap cannot start another request while one runs;
					// OnResult enables it again whatever the outcome.
					loginButton.setEnabled(false);
					loginloading.setVisibility(View.VISIBLE);
					LoginRequest login = new LoginRequest(getApplicationContext());
					login.setOnLoginRequestListener(new LoginRequest.OnLoginRequest() {
						@Override
						public void OnResult(UserInfo user) {
							loginButton.setEnabled(true);
							loginloading.setVisibility(View.GONE);
							// A null user or an empty key means a refused login or no network; the
							// screen stays so the user can try again.
							if (user == null || user.securekey.equals("")) {
								Toast.makeText(getApplicationContext(), "Login failed! Please check your email and password.",
										Toast.LENGTH_LONG).show();
							} else {
								SharedPreferences.Editor edit = getSharedPreferences("LoginInfo", MODE_PRIVATE).edit();
								edit.putString("securekey", user.securekey);
								edit.putString("firstname", user.firstname);
								edit.putString("lastname", user.lastname);
								// commit writes synchronously, so the key is stored before finish
								// hands control back to the caller.
								edit.commit();
								// 101 tells ProductDescription to resume its add-to-cart.
								setResult(101, new Intent());
								finish();
							}
						}
					});
					login.execute(email.getText().toString(), password.getText().toString());
				}
			}
		});

		findViewById(R.id.registerbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginScreen.this, CreateNewUserActivity.class), 1);
			}
		});

		findViewById(R.id.forgotpassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginScreen.this, ForgotPassword.class), 1);
			}
		});

		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(100, new Intent());
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only 100 is passed on; any other result from the register or forgot-password screens
		// leaves this screen open.
		if (resultCode == 100) {
			setResult(100, new Intent());
			finish();
		}
	}
}
