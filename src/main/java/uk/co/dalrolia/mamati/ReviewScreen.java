/*
 * Shows a hosted comment thread for one product inside a WebView and signs the user in first.
 * onCreate builds the comments address from the id and linkrewrite extras, wipes the WebView's
 * history, form data and cache, and opens the mobile login page. WebViewClientFacebook watches
 * page loads: when the login-success page starts, it loads the comments page and reveals the
 * logout button. The logout button clears cookies and reopens login, and a finished login page
 * hides the button again.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ReviewScreen extends Activity{
	private Button logoutButton;
	private TextView name;
	private WebView review;
	/**
	 * host holds the full comments address, built once in onCreate and reloaded after each
	 * successful login.
	 */
	private String linkrewrite,namestring,host;
	private int id;
	private boolean navigationenabled=false;
	private ProgressBar loading;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_review_screen);

		logoutButton=(Button) findViewById(R.id.facebooklogout);
		name =(TextView) findViewById(R.id.name);
		review = (WebView) findViewById(R.id.reviews);
		loading =(ProgressBar) findViewById(R.id.loading);
		linkrewrite=getIntent().getStringExtra("linkrewrite");
		namestring =getIntent().getStringExtra("name");
		// id falls back to 0 when the extra is missing; with id 42 and linkrewrite "red-shirt",
		// the embedded page address ends in 42-red-shirt.html.
		id = getIntent().getIntExtra("id", 0);
		host="https://m.facebook.com/plugins/comments.php?api_key=YOUR_FACEBOOK_APP_ID&locale=en_GB&sdk=joey&channel_url=http%3A%2F%2Fstatic.ak.facebook.com%2Fconnect%2Fxd_arbiter.php%3Fversion%3D18%23cb%3Df20afb6a64%26origin%3Dhttp%253A%252F%252Fshop.example%252Ff14e262dc8%26domain%3Dshop.example%26relation%3Dparent.parent&width=320&href=http%3A%2F%2Fshop.example%2F%2F"+id+"-"+linkrewrite+".html";
		name.setText("Review on "+namestring);

		review.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		review.setWebViewClient(new WebViewClientFacebook());
		review.setVerticalScrollBarEnabled(false);
		review.setHorizontalScrollBarEnabled(false);
		review.getSettings().setJavaScriptEnabled(true);

		// Clearing history, form data and cache, with true also removing disk files, keeps state
		// from an earlier visit from being reused.
		review.clearHistory();
		review.clearFormData();
		review.clearCache(true);
		// The button stays hidden until the login-success page is seen.
		logoutButton.setVisibility(View.GONE);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigationenabled=true;
				try{
					CookieManager cookieManager = CookieManager.getInstance();
					if (cookieManager != null) {
						String cookieString = cookieManager.getCookie("https://m.facebook.com/");
						// Cookies are removed and login reopened only when a cookie exists for the
						// site; with none, the click changes nothing visible.
						if (cookieString != null){
							cookieManager.removeAllCookie();
							review.loadUrl("https://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fplugins%2Flogin_success.php&refsrc=https%3A%2F%2Fm.facebook.com%2Fplugins%2Flogin_success.php&_rdr");
						}
					}
				}catch(Exception e){
					// If the cookie handling throws, the comments page is simply reloaded.
					review.loadUrl(host);
				}
			}
		});

		review.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				loading.setProgress(progress);
				// At 100 the page is loaded and the bar is hidden; any lower value shows it again,
				// so each new navigation brings the bar back.
				if (progress == 100) {
					loading.setVisibility(View.GONE);
				} else {
					if(loading.getVisibility()!=View.VISIBLE)
						loading.setVisibility(View.VISIBLE);
				}
			}
		});
		navigationenabled=true;
		// The first load is always the login page; the comments page is reached only through the
		// redirect in onPageStarted.
		review.loadUrl("https://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fplugins%2Flogin_success.php&refsrc=https%3A%2F%2Fm.facebook.com%2Fplugins%2Flogin_success.php&_rdr");

		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(100, intent);
				finish();
			}
		});
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==100){
			Intent rIntent = new Intent();
			setResult(100, rIntent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first, non-repeated back press closes the screen. Returning true for every key
		// consumes them all here, so no key gets default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return true;
	}

	private class WebViewClientFacebook extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.i("URL-e", description);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i("URL-", url);
			// As soon as the login-success page starts loading, host is loaded in its place, and
			// the user counts as signed in, so logout becomes visible.
			if(url.contains("https://m.facebook.com/plugins/login_success.php?")){
				view.loadUrl(host);
				logoutButton.setText("Logout");
				logoutButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A finished login page means the user is signed out, so the logout button is hidden.
			if(url.contains("://m.facebook.com/login.php?")){
				logoutButton.setVisibility(View.GONE);
			}
		}

	}

}
