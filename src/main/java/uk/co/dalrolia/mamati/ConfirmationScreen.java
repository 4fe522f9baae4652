/*
 * Shows the final confirmation step for the payment module chosen earlier and places the order.
 * onCreate reads the order values from the intent, then displayMessage picks a path by module_id:
 * modules 102, 103 and 104 fetch a confirmation text through PostTask and send the order through
 * RequestOrder when confirm is pressed, while module 127 loads a page from PaypalRequest in the
 * WebView and myWebViewClient completes the order when that page reaches a submit URL. Module 102
 * first waits for the currency download, because displayMessage reads currency id 5 from
 * currencylist. The card-form setup in paybypaypal() and the paybypaypal and paybypaypalpro
 * listeners build their own positional request arrays. Successful orders open ThankYouScreen with
 * request code 1, and onActivityResult passes its result back up.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.download.DownloadCountryList;
import uk.co.dalrolia.mamati.download.DownloadCurrencyList;
import uk.co.dalrolia.mamati.download.DownloadStatesList;
import uk.co.dalrolia.mamati.download.PaypalProRequest;
import uk.co.dalrolia.mamati.download.PaypalRequest;
import uk.co.dalrolia.mamati.download.RequestOrder;
import uk.co.dalrolia.mamati.variables.Country;
import uk.co.dalrolia.mamati.variables.Currency;
import uk.co.dalrolia.mamati.variables.RESULT;
import uk.co.dalrolia.mamati.variables.State;
import uk.co.dalrolia.mamati.variables.VoucherValue;

/**
 * Result codes returned to the caller: 11 from the cancel button, 100 from the home button or when
 * a child screen returns 100, and RESULT_OK after ThankYouScreen returns RESULT_OK.
 */
public class ConfirmationScreen extends Activity {

	private Button confirmbutton;
	private Button cancelButton;
	public TextView message;
	/**
	 * The empty default is replaced in onCreate by the intent extra, which is null if the caller
	 * did not set it.
	 */
	private String module_name = "";
	private int module_id;
	private String module_readablename;
	private EditText fname, lname, cardnumber, cardverificationnumber, addressline1,
			addressline2, city, zipcode;
	private Spinner cardtype, expmonth, expyear, country, state, startmonth, startyear;

	private int invoice_address_id;
	private int carrier_id;
	/**
	 * Holds a String extra; it is turned into text with "" + carrier_name, so an absent extra
	 * becomes the text "null".
	 */
	private Object carrier_name;
	private ArrayAdapter<String> cardtypeadapter, expmonthadapter, expyearadapter,
			startmonthadapter, startyearadapter, countryadapter, stateadapter;
	private LinearLayout otherslayout, paypallayout, ppLayout, startingdateLayout;

	/**
	 * Keyed by the display name that is also added to countryadapter, so the selected spinner
	 * string maps back to its Country; a repeated name keeps only the last entry.
	 */
	private HashMap<String, Country> countrieslist = new HashMap<String, Country>();
	/**
	 * Keyed by state name in the same way as countrieslist, filled from the states download for
	 * the selected country.
	 */
	private HashMap<String, State> stateslist = new HashMap<String, State>();

	private int lang_id;
	private int zone_id;
	private float weight;
	/**
	 * Every total in this class is price + shipping_price - discount; for example 20 + 5 - 3 gives
	 * 22.
	 */
	private float price;
	private float discount;
	private float shipping_price;
	private int delivery_address_id;
	private ProgressBar loading;
	private int countryid;
	/**
	 * Currency id to Currency, built only on the module 102 path; it stays null for the other
	 * modules.
	 */
	private HashMap<Integer, Currency> currencylist;
	// paypal
	private WebView payIt;
	/**
	 * The submit URL seen by the WebView after its host and path are rewritten in onPageStarted.
	 */
	public String str;
	/**
	 * The URL returned by PaypalRequest, opened in the WebView.
	 */
	public String host = null;

	/**
	 * Voucher code to VoucherValue; each entry adds a code slot and a value slot to every request
	 * array built below.
	 */
	private HashMap<String, VoucherValue> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_conformation_screen);
		// Takes the same map instance held by PaymentScreen.list, so the vouchers chosen there are
		// the ones sent here.
		list = PaymentScreen.list;
		confirmbutton = (Button) findViewById(R.id.confirmbutton);
		cancelButton = (Button) findViewById(R.id.cancelbutton);
		message = (TextView) findViewById(R.id.confirmationmessage);
		paypallayout = (LinearLayout) findViewById(R.id.paypalLayout);
		ppLayout = (LinearLayout) findViewById(R.id.ppLayout);
		payIt = (WebView) findViewById(R.id.payIt);
		otherslayout = (LinearLayout) findViewById(R.id.confirmationmessagelayout);
		fname = (EditText) findViewById(R.id.fname);
		lname = (EditText) findViewById(R.id.lname);
		cardnumber = (EditText) findViewById(R.id.cardno);
		cardverificationnumber = (EditText) findViewById(R.id.varificationno);
		addressline1 = (EditText) findViewById(R.id.address1);
		addressline2 = (EditText) findViewById(R.id.address2);
		zipcode = (EditText) findViewById(R.id.zipcode);
		city = (EditText) findViewById(R.id.City);
		startingdateLayout = (LinearLayout) findViewById(R.id.startingdatelayout);
		// Stays hidden until SetStart sees a card number whose prefix needs a start date.
		startingdateLayout.setVisibility(View.GONE);
		cardtype = (Spinner) findViewById(R.id.cardtype);
		expmonth = (Spinner) findViewById(R.id.expmonth);
		expyear = (Spinner) findViewById(R.id.expyear);
		startmonth = (Spinner) findViewById(R.id.startmonth);
		startyear = (Spinner) findViewById(R.id.startyear);
		country = (Spinner) findViewById(R.id.countryspinner);
		state = (Spinner) findViewById(R.id.statespinner);

		// Missing extras fall back to 0, and the string extras to null.
		lang_id = getIntent().getIntExtra("lang_id", 0);
		zone_id = getIntent().getIntExtra("zone_id", 0);
		weight = getIntent().getFloatExtra("weight", 0);
		price = getIntent().getFloatExtra("price", 0);
		discount = getIntent().getFloatExtra("discount", 0);
		countryid = getIntent().getIntExtra("countryid", 0);
		invoice_address_id = getIntent().getIntExtra("invoice_address_id", 0);
		delivery_address_id = getIntent().getIntExtra("delivery_address_id", 0);
		carrier_id = getIntent().getIntExtra("carrier_id", 0);
		carrier_name = getIntent().getStringExtra("carrier_name");
		// The key read here ends with a space, so the sender must use exactly that key or
		// shipping_price stays 0.
		shipping_price = getIntent().getFloatExtra("shipping_price ", 0);
		module_id = getIntent().getIntExtra("module_id", 0);
		module_name = getIntent().getStringExtra("module_name");
		module_readablename = getIntent().getStringExtra("module_readablename");
		loading = (ProgressBar) findViewById(R.id.loading);
		// Module 102 cannot show its message until the currencies arrive, so both buttons are
		// disabled here; displayMessage enables them again at its end.
		if (module_id == 102) {
			DownloadCurrencyList currencies = new DownloadCurrencyList(
					getApplicationContext());
			currencies
					.setOnCountriesDownload(new DownloadCurrencyList.OnDownloadListener() {
						@Override
						public void onCurrencyDownloadCompletion(
								ArrayList<Currency> currencylist) {
							// On a null or empty list only a toast appears: displayMessage never
							// runs, and the buttons stay disabled.
							if (currencylist != null && currencylist.size() >= 1) {
								ConfirmationScreen.this.currencylist = new HashMap<Integer, Currency>();
								// Entries are keyed by currency id; when two share an id, the
								// later one wins.
								for (int i = 0; i < currencylist.size(); i++) {
									ConfirmationScreen.this.currencylist
											.put(currencylist.get(i).id,
													currencylist.get(i));
								}
								displayMessage();
							} else {
								Toast.makeText(getBaseContext(),
										"Error occured while fetching currency",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			currencies.execute();
			confirmbutton.setOnClickListener(others);
			confirmbutton.setEnabled(false);
			cancelButton.setEnabled(false);
			confirmbutton.setClickable(false);
			cancelButton.setClickable(false);
		} else {
			displayMessage();
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// Returns result code 11 with an empty intent and closes the screen.
				setResult(11, returnIntent);
				finish();
			}
		});
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Result code 100 goes back to the caller; onActivityResult forwards the same code
				// when it comes up from a child screen.
				setResult(100, intent);
				finish();
			}
		});
	}

	/**
	 * Called once from onCreate, directly or after the currency download. Each branch sets up its
	 * own layout and confirm action. The buttons are enabled at the end on every path, even when
	 * they are hidden for module 127 or after finish() for an unknown module.
	 */
	private void displayMessage() {
		if (module_id == 102) {
			otherslayout.setVisibility(View.VISIBLE);
			// The amount is the Sign of currency id 5 followed by its conversion rate times the
			// total; replaceAll then strips all whitespace from the whole URL. With sign X, rate 2
			// and total 22 the text "X 44.0" becomes "X44.0".
			new PostTask()
					.execute(("http://store.example/NewScripts/CODTexts.php?display=getCODConfirm&amount="
							+ currencylist.get(5).Sign
							+ " "
							+ ((currencylist.get(5).conversion) * (price
									+ shipping_price - discount)))
							.replaceAll("\\s", ""));
			confirmbutton.setOnClickListener(others);
		} else if (module_id == 103) {
			otherslayout.setVisibility(View.VISIBLE);
			// The amount is the unconverted total after a dollar sign, for example 22 becomes
			// "$22.0", with whitespace removed as in the branch above.
			new PostTask()
					.execute(("http://store.example/NewScripts/westernUnionTexts.php?display=getWesternUnionConfirm&amount=$"
							+ String.valueOf(price + shipping_price - discount)).replaceAll("\\s", ""));
			confirmbutton.setOnClickListener(others);
		} else if (module_id == 104) {
			otherslayout.setVisibility(View.VISIBLE);
			new PostTask()
					.execute(("http://store.example/NewScripts/AlansariTexts.php?display=getAlansariConfirm&amount=$"
							+ String.valueOf(price + shipping_price - discount)).replaceAll("\\s", ""));
			confirmbutton.setOnClickListener(others);
		} else if (module_id == 127) {
			// Payment runs inside the WebView, so the confirm and cancel buttons are hidden and
			// the order is completed by myWebViewClient.
			ppLayout.setVisibility(View.VISIBLE);
			confirmbutton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			payIt.setWebViewClient(new myWebViewClient());
			payIt.setWebChromeClient(new WebChromeClient() {
				// The progress bar follows the page load, stays visible below 100 and is hidden
				// once the page reaches 100.
				public void onProgressChanged(WebView view, int progress) {

					loading.setProgress(progress);
					if (progress == 100) {
						loading.setVisibility(View.GONE);
					} else {
						if (loading.getVisibility() != View.VISIBLE) {
							loading.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			PaypalRequest paypal = new PaypalRequest();
			paypal.setOnRequestListener(new PaypalRequest.OnRequestCompletion() {
				@Override
				public void Result(String result) {

					// Unless the result is the "Fail" marker, it is kept in host and opened in the
					// WebView.
					if (result == "Fail") {
						Toast.makeText(getApplicationContext(),
								"Error Occured", Toast.LENGTH_SHORT).show();
					} else {
						host = result;
						LoadUrl(host);
					}
				}
			});
			// Cart id and secure key come from the LoginInfo preferences, with defaults 0 and "".
			SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("LoginInfo", MODE_PRIVATE);
			int cartid = pref.getInt("cart_id", 0);
			String securekey = pref.getString("securekey", "");
			// Stored in the field because myWebViewClient later reads slots 0, 1, 3, 4 and 5. It
			// has 25 fixed slots plus two per voucher; slots 6 to 22 stay null here and vouchers
			// fill from 23. With two vouchers the length is 29, pairs go in 23 to 26, and 27 and
			// 28 stay null.
			data = new String[list.size() * 2 + 25];
			data[0] = securekey;
			data[1] = "" + cartid;
			data[2] = "" + (price + shipping_price - discount);
			data[3] = "" + carrier_id;
			data[4] = "" + invoice_address_id;
			data[5] = "" + delivery_address_id;
			// Copied for the shipping value added to the submit URL in onPageStarted.
			sPrice = shipping_price;
			ArrayList<String> voucherlist = new ArrayList<String>(
					list.keySet());
			int j = 23;
			for (int i = 0; i < voucherlist.size(); i++) {
				data[j++] = voucherlist.get(i);
				data[j++] = String.valueOf(list.get(voucherlist.get(i)).value);
			}
			paypal.execute(data);

			// If the cookie manager has any cookie for the payment site, all WebView cookies are
			// removed, not only that site's.
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager != null) {
				String cookie = cookieManager
						.getCookie("https://www.paypal.com/");
				if (cookie != null) {
					cookieManager.removeAllCookie();
				}
			}
		} else {
			// An unknown module id shows a toast and closes the screen without setting a result.
			Toast.makeText(
					getApplicationContext(),
					"Payment Method not found!\nPlease contact webmaster!",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		confirmbutton.setEnabled(true);
		cancelButton.setEnabled(true);
		confirmbutton.setClickable(true);
		cancelButton.setClickable(true);
	}

	/**
	 * Opens url in the payment WebView. Touch down or up gives the view focus if it lacks it.
	 * Returning false leaves the event to the WebView's own handling.
	 */
	private void LoadUrl(String url) {
		payIt.requestFocus(View.FOCUS_DOWN);
		payIt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		// Any exception from loading is only logged, and the view stays as it was.
		try {
			payIt.loadUrl(url);
		} catch (Exception e) {
			Log.i("aaaa", "aaaaaaa");
		}
	}

	/**
	 * Confirm action for modules 102, 103 and 104. It does nothing at all when the cart id is 0 or
	 * the secure key is empty. Otherwise it sends RequestOrder a positional array: 11 fixed
	 * fields, then a code/value pair per voucher. One voucher gives length 13, with the code at 11
	 * and the value at 12.
	 */
	View.OnClickListener others = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("LoginInfo", MODE_PRIVATE);
			final int cartid = pref.getInt("cart_id", 0);
			String securekey = pref.getString("securekey", "");
			if (cartid != 0 && !securekey.equals("")) {
				RequestOrder order = new RequestOrder(getApplicationContext());
				order.setOnOrderCompletionListener(new RequestOrder.onRequestCompletion() {
					@Override
					public void Result(String result) {
						// Only the exact text "success" counts as a placed order; any other text
						// is shown to the user as it is.
						if (result.equals("success")) {
							Intent thankyouintent = new Intent(
									ConfirmationScreen.this,
									ThankYouScreen.class);
							thankyouintent.putExtra("module_id", module_id);
							thankyouintent.putExtra("module_name", module_name);
							thankyouintent.putExtra("module_readablename",
									module_readablename);
							// The thank-you screen receives the total, not the bare price.
							thankyouintent.putExtra("price", price
									+ shipping_price - discount);
							// Request code 1 is the one onActivityResult checks for RESULT_OK.
							startActivityForResult(thankyouintent, 1);
						} else {
							Toast.makeText(getApplicationContext(), result,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				String[] data = new String[11 + (list.size() * 2)];
				data[0] = String.valueOf(cartid);
				data[1] = securekey;
				data[2] = String.valueOf(invoice_address_id);
				data[3] = String.valueOf(delivery_address_id);
				data[4] = String.valueOf(carrier_id);
				data[5] = module_name;
				data[6] = String.valueOf(price);
				data[7] = String.valueOf(shipping_price);
				data[8] = String.valueOf(discount);
				data[9] = "" + carrier_name;
				data[10] = String.valueOf(weight);
				ArrayList<String> vouchers = new ArrayList<String>(list.keySet());
				for (int i = 0, j = 11; i < vouchers.size(); i++) {
					data[j++] = vouchers.get(i);
					data[j++] = String.valueOf(list.get(vouchers.get(i)).value);
				}
				order.execute(data);
			}
		}
	};

	/**
	 * The two checks are independent. RESULT_OK from request 1 closes this screen with RESULT_OK,
	 * and result 100 from any request closes it with 100, so the home action passes back through
	 * each screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if the request code is same as what is passed here it is 1
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
		}
		if (resultCode == 100) {
			Intent rIntent = new Intent();
			setResult(100, rIntent);
			finish();
		}
	}

	/**
	 * Looks up the Country by the selected name. When it has states, the state spinner is shown
	 * and its states are downloaded into stateadapter and stateslist. Otherwise the spinner is
	 * hidden and emptied.
	 */
	AdapterView.OnItemSelectedListener itemCountrySelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			if (countrieslist.get(countryadapter.getItem(pos)).states > 0) {
				state.setVisibility(View.VISIBLE);
				int country_id = countrieslist.get(countryadapter.getItem(pos)).id;
				DownloadStatesList downloadStatesList = new DownloadStatesList(
						getApplicationContext(), country_id);
				downloadStatesList
						.setOnStatesDownload(new DownloadStatesList.OnDownloadListener() {
							@Override
							public void OnStateDownload(ArrayList<State> addlist) {
								for (int i = 0; i < addlist.size(); i++) {
									stateslist.put(addlist.get(i).name,
											addlist.get(i));
									stateadapter.add(addlist.get(i).name);
								}
								stateadapter.notifyDataSetChanged();
							}
						});
				downloadStatesList.execute();
			} else {
				state.setVisibility(View.GONE);
				stateadapter.clear();
				stateadapter.notifyDataSetChanged();
			}
			// When the postcode field is hidden it is also cleared, so the requests send "" for
			// it.
			if (countrieslist.get(countryadapter.getItem(pos)).postcode > 0) {
				zipcode.setVisibility(View.VISIBLE);
			} else {
				zipcode.setVisibility(View.GONE);
				zipcode.setText("");
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	// Paypal
	public String[] data;
	/**
	 * Set only on the module 127 path in displayMessage.
	 */
	public float sPrice;

	/**
	 * Watches each page the payment WebView starts. When a page matches the submit URL, it hides
	 * the WebView, makes the request itself, and either shows an error or opens ThankYouScreen.
	 */
	private class myWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.i("URL", url);
			// The URL check is a substring match. The matched part is replaced by the other script
			// path, and order fields from data are appended: slot 1 as cart_id, 0 as
			// customer_securekey, 5 as delivery, 4 as invoice and 3 as carrier, with fixed
			// language and currency ids.
			if (url
					.contains("http://store.example/modules/paypal/payment/submit.php?")) {
				payIt.setVisibility(View.GONE);
				str = url;
				str = str
						.replace(
								"http://store.example/modules/paypal/payment/submit.php?",
								"https://store.example/NewScripts/PaypalTest/paypal/payment/submit.php?");
				String Str = str + "&language_id=1&currency_id=2&cart_id="
						+ data[1] + "&customer_securekey=" + data[0]
						+ "&shippig_price=" + sPrice + "&delivery_address_id="
						+ data[5] + "&invoice_address_id=" + data[4]
						+ "&carrier_id=" + data[3];
				Log.i("Str", Str);
				InputStream is = null;
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(Str);
					HttpResponse responseGet = client.execute(get);
					HttpEntity resEntity = responseGet.getEntity();
					is = resEntity.getContent();
				} catch (ClientProtocolException e) {
					Log.e("HTTP Request", "Client Protocol exception");
				} catch (IOException e) {
					Log.e("HTTP Request", "IO exception");
				}
				// A request that fails before a stream is obtained gives "Fail"; otherwise the XML
				// reply is read by response().
				String r = is == null ? "Fail" : response(is);
				// response() marks server errors with a leading colon, which is cut off before the
				// message is shown.
				if (r.charAt(0) == ':') {
					Toast.makeText(getApplicationContext(), r.substring(1),
							Toast.LENGTH_LONG).show();
				} else {
					if (r == "Fail") {
						Toast.makeText(getApplicationContext(), "UnExpected",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent thankyouintent = new Intent(
								ConfirmationScreen.this, ThankYouScreen.class);
						thankyouintent.putExtra("module_id", module_id);
						thankyouintent.putExtra("module_name", module_name);
						thankyouintent.putExtra("module_readablename",
								module_readablename);
						thankyouintent.putExtra("price", price + shipping_price
								- discount);
						startActivityForResult(thankyouintent, 1);
					}
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		/**
		 * Reads the XML reply and takes the number in the first Status element. Status 1 returns
		 * the text of the first Success element, and any other value returns ":" plus the Error
		 * text. For example, status 0 with error text E gives ":E". Parser, SAX or I/O errors
		 * leave "Fail".
		 */
		private String response(InputStream is) {
			String responstring = "Fail";
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			try {
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(is);
				doc.getDocumentElement().normalize();
				Node temp = doc.getElementsByTagName("Status").item(0);
				int status = Integer.parseInt(temp.getTextContent());
				Log.i("status", String.valueOf(status));
				if (status == 1) {
					Node url = doc.getElementsByTagName("Success").item(0);
					responstring = url.getTextContent();
				} else {
					Node url = doc.getElementsByTagName("Error").item(0);
					responstring = ":" + url.getTextContent();
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return responstring;
		}
	}

	/**
	 * Fetches a confirmation text off the UI thread and renders it into message. doInBackground
	 * returns the HTML in the Success element when Status is 1; otherwise it returns the "No Data
	 * Found" paragraph.
	 */
	private class PostTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... url) {
			// This default is returned whenever the request or the parse fails.
			String result = "<p>No Data Found</p>";
			final String postUrl = url[0];
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(postUrl);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream ip = httpEntity.getContent();
				try {
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder dBuilder;
					dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(ip);
					doc.getDocumentElement().normalize();
					NodeList s = doc.getElementsByTagName("Status");
					Node temp = s.item(0);
					// With no Status element, item(0) is null; the resulting exception is caught
					// by the catch-all below, leaving the default text.
					if (temp.getNodeType() == Node.ELEMENT_NODE) {
						int status = Integer.parseInt(temp.getTextContent());
						Log.i("status", String.valueOf(status));
						if (status == 1) {
							NodeList hData = doc.getElementsByTagName("Success");
							Node htmlData = hData.item(0);
							result = htmlData.getTextContent();
						} else {
							result = "<p>No Data Found</p>";
						}
					}
				} catch (SAXException e) {
					Log.e("Parsing Exeption", "SaxExeption");
				} catch (IOException e) {
					Log.e("Parsing Exeption", "IOException");
				} catch (ParserConfigurationException e) {
					Log.e("Parsing Exeption", "ParserConfigurationException");
				} catch (Exception e) {
					Log.e("Unknown Exeption", "Unknown Exception");
				}
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncodingException", e.toString());
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				Log.e("ClientProtocolException", e.toString());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("IOException", e.toString());
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, and shows the result as formatted HTML rather than raw tags.
			message.setText(Html.fromHtml(result));
		}
	}

	// payment through PayPal

	View.OnClickListener paybypaypal = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Its completion callback is empty, so the outcome of this request is not shown. The
			// array has fixed slots 0 to 5 laid out as in displayMessage, card and address fields
			// in 6 to 20, and shipping, discount, carrier name and weight in 21 to 24.
			PaypalRequest paypal = new PaypalRequest();
			paypal.setOnRequestListener(new PaypalRequest.OnRequestCompletion() {
				@Override
				public void Result(String result) {
				}
			});
			SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("LoginInfo", MODE_PRIVATE);
			int cartid = pref.getInt("cart_id", 0);
			String securekey = pref.getString("securekey", "");
			String[] data = new String[list.size() * 2 + 25];
			data[0] = securekey;
			data[1] = "" + cartid;
			data[2] = "" + (price + shipping_price - discount);
			data[3] = "" + carrier_id;
			data[4] = "" + invoice_address_id;
			data[5] = "" + delivery_address_id;
			data[6] = fname.getText().toString();
			data[7] = lname.getText().toString();
			data[8] = cardnumber.getText().toString();
			data[9] = expmonthadapter.getItem(expmonth.getSelectedItemPosition());
			data[10] = expyearadapter.getItem(expyear.getSelectedItemPosition());
			// Start month and year are sent only for card numbers starting 5020; otherwise the
			// slots hold "".
			if (data[8].length() >= 4 && data[8].substring(0, 4).equals("5020"))
				data[11] = startmonthadapter.getItem(startmonth.getSelectedItemPosition());
			else
				data[11] = "";
			if (data[8].length() >= 4 && data[8].substring(0, 4).equals("5020"))
				data[12] = startyearadapter.getItem(startyear.getSelectedItemPosition());
			else
				data[12] = "";
			data[13] = cardtypeadapter.getItem(cardtype.getSelectedItemPosition());
			data[14] = cardverificationnumber.getText().toString();
			data[15] = addressline1.getText().toString();
			data[16] = addressline2.getText().toString();
			data[17] = city.getText().toString();
			data[18] = countryadapter.getItem(country.getSelectedItemPosition());
			data[19] = zipcode.getText().toString();
			// The state slot is filled only when the selected country has states, matching when
			// the state spinner is shown.
			if (countrieslist.get(
					countryadapter.getItem(country.getSelectedItemPosition())).states > 0)
				data[20] = stateadapter.getItem(state.getSelectedItemPosition());
			else
				data[20] = "";
			data[21] = "" + shipping_price;
			data[22] = "" + discount;
			data[23] = "" + carrier_name;
			data[24] = String.valueOf(weight);
			ArrayList<String> vouchers = new ArrayList<String>(list.keySet());

			for (int i = 0, j = 23; i < vouchers.size(); i++) {
				data[j++] = vouchers.get(i);
				data[j++] = String.valueOf(list.get(vouchers.get(i)).value);
			}
			paypal.execute(data);
		}
	};
	// payment through PayPal Pro

	View.OnClickListener paybypaypalpro = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same slot layout as paybypaypal, but voucher pairs start at 25: one voucher gives
			// length 27, with the code at 25 and the value at 26. A SUCCESS result opens
			// ThankYouScreen; any other RESULT shows its name as a toast.
			PaypalProRequest paypal = new PaypalProRequest();
			paypal.setOnRequestListener(new PaypalProRequest.OnRequestCompletion() {
				@Override
				public void Result(RESULT result) {
					if (result == RESULT.SUCCESS) {
						Intent thankyouintent = new Intent(
								ConfirmationScreen.this, ThankYouScreen.class);
						thankyouintent.putExtra("module_id", module_id);
						thankyouintent.putExtra("module_name", module_name);
						thankyouintent.putExtra("module_readablename",
								module_readablename);
						thankyouintent.putExtra("price", price + shipping_price
								- discount);
						startActivityForResult(thankyouintent, 1);
					} else {
						Toast.makeText(getApplicationContext(),
								result.toString(), Toast.LENGTH_SHORT).show();
					}
				}
			});
			SharedPreferences pref = getApplicationContext()
					.getSharedPreferences("LoginInfo", MODE_PRIVATE);
			int cartid = pref.getInt("cart_id", 0);
			String securekey = pref.getString("securekey", "");
			String[] data = new String[list.size() * 2 + 25];
			data[0] = securekey;
			data[1] = "" + cartid;
			data[2] = "" + (price + shipping_price - discount);
			data[3] = "" + carrier_id;
			data[4] = "" + invoice_address_id;
			data[5] = "" + delivery_address_id;
			data[6] = fname.getText().toString();
			data[7] = lname.getText().toString();
			data[8] = cardnumber.getText().toString();
			data[9] = expmonthadapter.getItem(expmonth.getSelectedItemPosition());
			data[10] = expyearadapter.getItem(expyear.getSelectedItemPosition());
			// Uses the same prefix set as SetStart, so start dates are sent for the same cards
			// that show the start-date fields.
			if (data[8].length() >= 4
					&& (data[8].substring(0, 4).equals("5018")
							|| data[8].substring(0, 4).equals("5020")
							|| data[8].substring(0, 4).equals("5038")
							|| data[8].substring(0, 4).equals("6304")
							|| data[8].substring(0, 4).equals("6759")
							|| data[8].substring(0, 4).equals("6761")
							|| data[8].substring(0, 4).equals("6762") || data[8]
								.substring(0, 4).equals("6763")))
				data[11] = startmonthadapter
						.getItem(startmonth.getSelectedItemPosition());
			else
				data[11] = "";
			if (data[8].length() >= 4
					&& (data[8].substring(0, 4).equals("5018")
							|| data[8].substring(0, 4).equals("5020")
							|| data[8].substring(0, 4).equals("5038")
							|| data[8].substring(0, 4).equals("6304")
							|| data[8].substring(0, 4).equals("6759")
							|| data[8].substring(0, 4).equals("6761")
							|| data[8].substring(0, 4).equals("6762") || data[8]
								.substring(0, 4).equals("6763")))
				data[12] = startyearadapter
						.getItem(startyear.getSelectedItemPosition());
			else
				data[12] = "";
			data[13] = cardtypeadapter.getItem(cardtype.getSelectedItemPosition());
			data[14] = cardverificationnumber.getText().toString();
			data[15] = addressline1.getText().toString();
			data[16] = addressline2.getText().toString();
			data[17] = city.getText().toString();
			data[18] = countryadapter.getItem(country.getSelectedItemPosition());
			data[19] = zipcode.getText().toString();
			if (countrieslist.get(
					countryadapter.getItem(country.getSelectedItemPosition())).states > 0)
				data[20] = stateadapter.getItem(state.getSelectedItemPosition());
			else
				data[20] = "";
			data[21] = "" + shipping_price;
			data[22] = "" + discount;
			data[23] = "" + carrier_name;
			data[24] = String.valueOf(weight);
			ArrayList<String> vouchers = new ArrayList<String>(list.keySet());

			for (int i = 0, j = 25; i < vouchers.size(); i++) {
				data[j++] = vouchers.get(i);
				data[j++] = String.valueOf(list.get(vouchers.get(i)).value);
			}
			paypal.execute(data);
		}
	};

	/**
	 * Prepares the card form: it fills each spinner adapter, sets the confirm action for module 56
	 * or 123, and downloads the country list. Expiry years run from the current year Y to Y+11, 12
	 * entries. Start years run from Y-10 to Y+11, 22 entries. Any other module id leaves the
	 * confirm listener unchanged.
	 */
	private void paybypaypal() {
		cardtypeadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		expmonthadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		expyearadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		startmonthadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		startyearadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		countryadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		stateadapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		// State and postcode stay hidden until a country is selected and the listener decides.
		state.setVisibility(View.GONE);
		zipcode.setVisibility(View.GONE);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 1; i <= 12; i++)
			expmonthadapter.add(String.valueOf(i));
		for (int i = year; i <= year + 11; i++)
			expyearadapter.add(String.valueOf(i));
		for (int i = 1; i <= 12; i++)
			startmonthadapter.add(String.valueOf(i));
		for (int i = year - 10; i <= year + 11; i++)
			startyearadapter.add(String.valueOf(i));
		cardtypeadapter.add("Visa");
		cardtypeadapter.add("MasterCard");
		cardtypeadapter.add("Discover");
		cardtypeadapter.add("American Express");
		// The card type spinner is hidden, so slot 13 takes its initial selection, the first item,
		// Visa.
		cardtype.setVisibility(View.GONE);
		cardtypeadapter.setDropDownViewResource(R.layout.spinnerelement);
		cardtype.setPrompt("Set Card Type : ");
		cardtype.setAdapter(cardtypeadapter);
		expmonthadapter.setDropDownViewResource(R.layout.spinnerelement);
		expmonth.setPrompt("Select expiry month : ");
		expmonth.setAdapter(expmonthadapter);
		expyearadapter.setDropDownViewResource(R.layout.spinnerelement);
		expyear.setPrompt("Select expiry year : ");
		expyear.setAdapter(expyearadapter);
		startmonthadapter.setDropDownViewResource(R.layout.spinnerelement);
		startmonth.setPrompt("Select starting month : ");
		startmonth.setAdapter(startmonthadapter);
		startyearadapter.setDropDownViewResource(R.layout.spinnerelement);
		startyear.setPrompt("Select starting year : ");
		startyear.setAdapter(startyearadapter);
		countryadapter.setDropDownViewResource(R.layout.spinnerelement);
		country.setPrompt("Select Country : ");
		country.setAdapter(countryadapter);
		stateadapter.setDropDownViewResource(R.layout.spinnerelement);
		state.setPrompt("Select State : ");
		state.setAdapter(stateadapter);
		if (module_id == 56)
			confirmbutton.setOnClickListener(paybypaypal);
		else if (module_id == 123)
			confirmbutton.setOnClickListener(paybypaypalpro);
		// The start-date fields are rechecked each time the card number field loses focus.
		cardnumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					SetStart(cardnumber.getText().toString());
			}
		});
		DownloadCountryList countries = new DownloadCountryList(
				getApplicationContext());
		countries
				.setOnCountriesDownload(new DownloadCountryList.OnDownloadListener() {
					@Override
					public void OnCountriesDownloadDone(
							ArrayList<Country> addlist) {
						for (int i = 0; i < addlist.size(); i++) {
							countrieslist.put(addlist.get(i).name,
									addlist.get(i));
							countryadapter.add(addlist.get(i).name);
						}
						countryadapter.notifyDataSetChanged();
						// The selection listener is attached only after the adapter and
						// countrieslist are filled, so each name it looks up has an entry.
						country.setOnItemSelectedListener(itemCountrySelectListener);
					}
				});
		countries.execute();
	}

	// cards with these prefixes also need a start date
	private void SetStart(String cardNumber) {
		Log.i("card", cardNumber);
		// Numbers shorter than four characters never match and hide the start-date fields.
		if (cardNumber.length() >= 4 && (cardNumber.substring(0, 4).equals("5018")
				|| cardNumber.substring(0, 4).equals("5020")
				|| cardNumber.substring(0, 4).equals("5038")
				|| cardNumber.substring(0, 4).equals("6304")
				|| cardNumber.substring(0, 4).equals("6759")
				|| cardNumber.substring(0, 4).equals("6761")
				|| cardNumber.substring(0, 4).equals("6762") || cardNumber
					.substring(0, 4).equals("6763")))
			startingdateLayout.setVisibility(View.VISIBLE);
		else
			startingdateLayout.setVisibility(View.GONE);
	}
}
