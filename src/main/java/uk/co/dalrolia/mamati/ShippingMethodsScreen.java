/*
 * Lets the user pick a shipping method during checkout and passes the choice on to the payment
 * screen. It reads language, country, address, weight and price values from the starting intent,
 * and starts an asynchronous download of shipping methods with some of them. When the list arrives
 * it builds one radio button per method, showing an image, the price and a delivery estimate. Each
 * button's id equals its method's index in carrierList, so the proceed handler reads the chosen
 * method straight from that list. Result codes from the payment screen are relayed to this
 * activity's caller, and the home and back actions return their own codes.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.dalrolia.mamati.download.DownloadShippingMethodList;
import uk.co.dalrolia.mamati.variables.ShippingMethod;

public class ShippingMethodsScreen extends Activity {

	private Button proceedtopaymentButton;
	private RadioGroup shippingMethodRadioGroup;
	private ProgressBar loading;

	private int lang_id;
	private int zone_id;
	private int delivey_countryid;

	private float weight;
	private float price;

	/**
	 * Holds the methods in the same order as the radio buttons, so a button id is an index into
	 * this list.
	 */
	private ArrayList<ShippingMethod> carrierList = new ArrayList<ShippingMethod>();
	/**
	 * Maps each radio button id to its method, which gives the same pairing as carrierList by
	 * index.
	 */
	HashMap<Integer, ShippingMethod> carrireselection = new HashMap<Integer, ShippingMethod>();

	private TableLayout tbl;
	private int invoice_countryid;
	private int invoice_address_id;
	private int delivery_address_id;
	/**
	 * Both country ids are compared against this value to decide whether cash on delivery stays in
	 * the list.
	 */
	private int UAEid = 217;
	/**
	 * Method id removed from the list unless both addresses match UAEid.
	 */
	private int sCash = 68; // cash on delivery id

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shipping_methods_screen);

		proceedtopaymentButton = (Button) findViewById(R.id.proceedtopayment);
		shippingMethodRadioGroup = (RadioGroup) findViewById(R.id.shippingmethod);
		loading = (ProgressBar) findViewById(R.id.loading);

		// Missing extras fall back to 1 for the language and 0 for every other number.
		lang_id = getIntent().getIntExtra("land_id", 1);
		zone_id = getIntent().getIntExtra("zone_id", 0);
		weight = getIntent().getFloatExtra("weight", 0);
		price = getIntent().getFloatExtra("price", 0);
		delivey_countryid = getIntent().getIntExtra(
				"delivery_address_countryid", 0);
		invoice_countryid = getIntent().getIntExtra(
				"invoice_address_countryid", 0);
		invoice_address_id = getIntent().getIntExtra("invoice_address_id", 0);
		delivery_address_id = getIntent().getIntExtra("delivery_address_id", 0);

		Log.i("invoice_address_id delivery_address_id", invoice_address_id
				+ " " + delivery_address_id);

		tbl = (TableLayout) findViewById(R.id.tbl);

		String delivery_address_country = getIntent().getStringExtra(
				"delivery_address_countryname");
		String invoice_address_country = getIntent().getStringExtra(
				"invoice_address_countryname");
		Log.i("Country", delivey_countryid + " " + invoice_address_country);

		DownloadShippingMethodList downloadShippingMethodList = new DownloadShippingMethodList(
				getApplicationContext());

		downloadShippingMethodList
				.setOnShippingMethodsDownloadListener(new DownloadShippingMethodList.onShippingMethodsDownloadListener() {

					@Override
					public void onShippingMethodDownloadDone(
							ArrayList<ShippingMethod> addlist, String errormsg) {

						// A null list signals a failed download; in that case only the error
						// message is shown, if there is one.
						if (addlist != null) {
							loading.setVisibility(View.GONE);

							// cash on delivery is kept only when both
							// addresses are in the UAE
							if (delivey_countryid == UAEid
									&& invoice_countryid == UAEid) {
								for (int i = 0; i < addlist.size(); i++) {

								}

							} else {
								for (int i = 0; i < addlist.size(); i++) {

									if (addlist.get(i).id == sCash) {
										addlist.remove(i);
									}

								}
							}

							RadioButton[] shippingMethodButton = new RadioButton[addlist
									.size()];
							// The old contents are replaced with the filtered list so that index i
							// here matches button i below.
							carrierList.clear();
							carrierList.addAll(addlist);
							ImageView imageView = null;

							for (int i = 0; i < addlist.size(); i++) {
								shippingMethodButton[i] = new RadioButton(

								getApplicationContext());
								shippingMethodButton[i]
										.setButtonDrawable(R.drawable.selector_selector);
								shippingMethodButton[i].setGravity(Gravity.TOP);
								shippingMethodButton[i]
										.setTextColor(0xFFAD783F);
								// The checked id doubles as the list index, e.g. the third button
								// gets id 2 and maps to carrierList.get(2).
								shippingMethodButton[i].setId(i);
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT,
										1);

								String image;
								// Picks an image name by method id; any id not listed gets the
								// default image, and each name must match a string in ImageGetter.
								switch (addlist.get(i).id) {
								case 55:
									image = "dhl.png";
									break;
								case 59:
									image = "emir.png";
									break;
								case 86:
									image = "aramex.jpg";
									break;
								case 70:
									image = "ups.png";
									break;
								case 68:
									image = "cash.png";
									break;
								default:
									image = "unknown.jpg";
									break;
								}

								carrireselection.put(
										shippingMethodButton[i].getId(),
										addlist.get(i));
								// A price of 0 shows as "(Free)"; otherwise the price is prefixed
								// with a dollar sign, so 12.5 shows as "($12.5)".
								String htmlstr = "<div><img src='"
										+ image
										+ "' alt=''/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span><font color=\"black\">("
										+ (addlist.get(i).price == 0 ? "Free"
												: ("$" + addlist.get(i).price))
										+ ")</font></span><br/><b>Estimated delivery :</b> "
										+ addlist.get(i).info + "</div>";

								// The img tag's src is resolved to a drawable by ImageGetter, so
								// the image is drawn inside the button text.
								shippingMethodButton[i].setText(Html.fromHtml(
										htmlstr, new ImageGetter(), null));

								shippingMethodButton[i]
										.setPadding(60, 0, 10, 10);
								AssetManager am = getAssets();
								InputStream istr = null;

								// Decodes the same image from the app's assets into an ImageView;
								// the finally block closes the stream whether or not decoding
								// succeeded.
								try {
									istr = am.open(image);
									Bitmap bitmap = BitmapFactory
											.decodeStream(istr);
									imageView = new ImageView(
											ShippingMethodsScreen.this);
									imageView.setImageBitmap(bitmap);
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									if (istr != null)
										try {
											istr.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
								}

								imageView.setPadding(60, 10, 0, 0);

								// Weight 1 in the layout params lets buttons share spare space in
								// the group equally.
								shippingMethodRadioGroup.addView(
										shippingMethodButton[i], layoutParams);
							}

						} else {
							if (errormsg != null)
								Toast.makeText(getApplicationContext(),
										errormsg, Toast.LENGTH_SHORT).show();
						}
					}
				});

		// starting the dowload
		String[] val = new String[] { lang_id + "", delivey_countryid + "",
				weight + "", price + "", delivery_address_country + "" };
		// Starts the download with five strings in this order: language, delivery country id,
		// weight, price and delivery country name; floats become text by concatenation, e.g. 2.5f
		// becomes "2.5".
		downloadShippingMethodList.execute(val);

		// pass the data to next activity on clicking proceed to payment button
		proceedtopaymentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A checked id of -1 means no button is selected, which leads to the toast instead
				// of navigation.
				if (shippingMethodRadioGroup.getCheckedRadioButtonId() != -1) {
					Intent paymentscreen = new Intent(
							ShippingMethodsScreen.this, PaymentScreen.class);

					paymentscreen.putExtra("lang_id", lang_id);
					paymentscreen.putExtra("weight", weight);
					paymentscreen.putExtra("price", price);
					paymentscreen.putExtra("countryid", invoice_countryid);
					// adding invoice and delivery address id to move it to next
					// activity payment screen
					paymentscreen.putExtra("invoice_address_id",
							invoice_address_id);
					paymentscreen.putExtra("delivery_address_id",
							delivery_address_id);

					// The checked id is used directly as an index into carrierList, which relies
					// on the ids set when the buttons were built.
					paymentscreen.putExtra(
							"carrier_id",
							carrierList.get(shippingMethodRadioGroup
									.getCheckedRadioButtonId()).id);

					paymentscreen.putExtra(
							"carrier_name",
							carrierList.get(shippingMethodRadioGroup
									.getCheckedRadioButtonId()).name);

					paymentscreen.putExtra(
							"shipping_price ",
							carrierList
									.get(shippingMethodRadioGroup
											.getCheckedRadioButtonId()).price);

					// Request code 1 is the value onActivityResult checks before relaying a
					// result.
					startActivityForResult(paymentscreen, 1);

				} else
					Toast.makeText(getApplicationContext(),
							"Please select shippping Method", Toast.LENGTH_SHORT)
							.show();
			}
		});

		// home button
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result 100 tells the caller the user chose to go home.
				setResult(100, intent);
				finish();
			}
		});

	}

	/*
	 * Result codes from the payment screen (RESULT_OK, 11, 100) are passed on
	 * to this activity's parent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result code from the payment screen other than the three below leaves this activity
		// open.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			if (resultCode == 11) {
				Intent returnIntent = new Intent();
				setResult(11, returnIntent);
				finish();
			}
			if (resultCode == 100) {
				Intent rIntent = new Intent();
				setResult(100, rIntent);
				finish();
			}
		}
	}

	private class ImageGetter implements Html.ImageGetter {
		public Drawable getDrawable(String source) {
			int id;
			// Maps the src names built in the download callback to drawable resources; any other
			// name gets the unknown drawable.
			if (source.equals("cash.png")) {
				id = R.drawable.cash;
			} else if (source.equals("dhl.png")) {
				id = R.drawable.dhl;
			} else if (source.equals("emir.png")) {
				id = R.drawable.emir;
			} else if (source.equals("ups.png")) {
				id = R.drawable.ups;
			} else if (source.equals("aramex.jpg")) {
				id = R.drawable.aramex;
			} else {
				id = R.drawable.unknown;
			}
			Drawable d = getResources().getDrawable(id);
			// Html needs bounds set on the drawable to lay it out; here it is drawn at its natural
			// size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press is handled, not key repeats; the caller receives result 102, and
		// the event is still passed to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			setResult(102);
			finish();

		}

		return super.onKeyDown(keyCode, event);
	}
}
