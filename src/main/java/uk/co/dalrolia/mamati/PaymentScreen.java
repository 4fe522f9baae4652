/*
 * Runs the payment step of checkout. onCreate reads the order figures from the launching intent,
 * fills the summary table from ShoppingCartDatabase and shows costs through setCost. It also
 * starts a DownloadPaymentMethodList task, whose callback filters the methods and adds their
 * labels to the spinner. paymentmethodlist and the spinner adapter are filled in the same order,
 * so a spinner position picks the matching PaymentMethod when the purchase button builds the
 * ConfirmationScreen intent. Accepted vouchers go into the static list map, and setCost recomputes
 * the discount from that map after each one. onActivityResult passes results RESULT_OK, 11 and 100
 * from request 1 back up to the caller and finishes this screen.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;
import uk.co.dalrolia.mamati.download.DownloadPaymentMethodList;
import uk.co.dalrolia.mamati.download.DownloadPaymentMethodList.OnDownloadingdone;
import uk.co.dalrolia.mamati.download.VoucherRequest;
import uk.co.dalrolia.mamati.download.VoucherRequest.onVerificationDone;
import uk.co.dalrolia.mamati.variables.PaymentMethod;
import uk.co.dalrolia.mamati.variables.SummaryProductItem;
import uk.co.dalrolia.mamati.variables.VoucherValue;

public class PaymentScreen extends Activity {

	Button proceedtopurchase;
	private Spinner PaymentMethodsSpinner;
	private ArrayAdapter<String> adapter;

	private TableLayout productlisttable;

	private TextView summarydisplay;
	private LinearLayout summarylayout;

	private CheckBox checkbox;
	private TextView code;
	private Button Okay;
	private LinearLayout voucherLayout;
	
	private Button checkVoucherButton;

	private ArrayList<PaymentMethod> paymentmethodlist;

	private int lang_id;
	private int zone_id;
	private float weight;
	private float price;
	private int invoice_address_id;
	private int delivery_address_id;
	private int carrier_id;
	private String carrier_name;
	private float shipping_price;
	private int countryid;

	private TextView TotalItemPrice;
	private TextView ShippingPrice;
	private TextView TotalPrice;
	private TextView DiscountPrice;
	private TextView RemainingPrice;
	private TextView discountAccount;

	private LinearLayout discountLayout;
	private LinearLayout remainingcostLayout;

	/**
	 * Accepted vouchers keyed by upper-cased code; recreated empty in each onCreate and the only
	 * discount source for setCost. Entering the same code twice replaces its entry, so it is never
	 * counted twice.
	 */
	public static HashMap<String,VoucherValue> list;
	/**
	 * Recomputed from zero only when setCost finds at least one voucher; stays 0 until then.
	 */
	private float totalDiscount=0;
	
	
	/**
	 * Server method names mapped to spinner labels; a name missing here gets an "Unknown Carrier"
	 * label, and the purchase handler then forwards a null readable name.
	 */
	private HashMap<String,String> nametoName=new HashMap<String,String>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment_screen);

		// Missing numeric extras default to 0 and carrier_name to null; the keys must match what
		// the launching activity writes, including "land_id" and the trailing space in
		// "shipping_price ".
		lang_id = getIntent().getIntExtra("land_id", 0);
		zone_id = getIntent().getIntExtra("zone_id", 0);
		weight = getIntent().getFloatExtra("weight", 0);
		price = getIntent().getFloatExtra("price", 0);
		invoice_address_id = getIntent().getIntExtra("invoice_address_id", 0);
		delivery_address_id = getIntent().getIntExtra("delivery_address_id", 0);
		carrier_id = getIntent().getIntExtra("carrier_id", 0);
		carrier_name = getIntent().getStringExtra("carrier_name");
		shipping_price = getIntent().getFloatExtra("shipping_price ", 0);
		countryid = getIntent().getIntExtra("countryid", 0);
		
		nametoName.put("alansari","Al Ansari");
		nametoName.put("cashondelivery","Cash On Delivery");
		nametoName.put("paypalpro","Paypal Pro");
		nametoName.put("paypal","Pay with Credit/Debit Card");
		nametoName.put("paypalexpress","Paypal Express");
		nametoName.put("westernunion","Western Union");
		
		
		
		
		

		TotalItemPrice = (TextView) findViewById(R.id.itemtotalcost);
		ShippingPrice = (TextView) findViewById(R.id.shippingcost);
		TotalPrice = (TextView) findViewById(R.id.totalcost);
		DiscountPrice = (TextView) findViewById(R.id.discount);
		RemainingPrice = (TextView) findViewById(R.id.remainingcost);


		discountAccount = (TextView) findViewById(R.id.discountfield);

		proceedtopurchase = (Button) findViewById(R.id.proceedtopurchasebutton);
		code = (TextView) findViewById(R.id.code);
		checkbox = (CheckBox) findViewById(R.id.checkBox1);
		Okay = (Button) findViewById(R.id.okaybutton);

		voucherLayout = (LinearLayout) findViewById(R.id.voucherlayout);

		checkVoucherButton = (Button) findViewById(R.id.vouchersButton);

		discountLayout = (LinearLayout) findViewById(R.id.discountlayout);
		remainingcostLayout = (LinearLayout) findViewById(R.id.remainingCostLayout);

		PaymentMethodsSpinner = (Spinner) findViewById(R.id.paymentMethodSpinner);

		discountLayout.setVisibility(View.GONE);
		remainingcostLayout.setVisibility(View.GONE);

		// Starts empty and is filled only by the payment-method callback, so the spinner has no
		// entries until the download returns.
		adapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.spinnerelement);
		adapter.setDropDownViewResource(R.layout.spinnerelement);
		PaymentMethodsSpinner.setAdapter(adapter);

		PaymentMethodsSpinner.setPrompt("Select Payment Method :");
		paymentmethodlist = new ArrayList<PaymentMethod>();
		
		list = new HashMap<String, VoucherValue>();

		productlisttable = (TableLayout) findViewById(R.id.productstable);
		summarylayout = (LinearLayout) findViewById(R.id.summary);
		summarydisplay = (TextView) findViewById(R.id.summarybutton);
		voucherLayout.setVisibility(View.GONE);

		summarydisplay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (summarylayout.getVisibility() == View.VISIBLE) {
					summarylayout.setVisibility(View.GONE);

				} else {
					summarylayout.setVisibility(View.VISIBLE);
				}

			}
		});

		ShoppingCartDatabase getShoppingcartItem = new ShoppingCartDatabase(
				getApplicationContext());
		final ArrayList<SummaryProductItem> summaryList = getShoppingcartItem
				.getSummary();

		// Each cart item becomes one inflated row with name, size/colour, quantity and price; a
		// null summary adds no rows and leaves the summary label as laid out.
		if (summaryList != null) {

			summarydisplay.setText("Order Summary (" + summaryList.size()
					+ " items)");
			for (int i = 0; i < summaryList.size(); i++) {
				LayoutInflater inf = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableRow row1 = (TableRow) inf.inflate(R.layout.itemlistrow,
						null);
				((TextView) row1.findViewById(R.id.c1))
						.setText(summaryList.get(i).name);
				((TextView) row1.findViewById(R.id.c2))
						.setText(summaryList.get(i).sizecolor);
				((TextView) row1.findViewById(R.id.c3)).setText(summaryList
						.get(i).quantity + "");
				((TextView) row1.findViewById(R.id.c4)).setText(summaryList
						.get(i).price + "");

				productlisttable.addView(row1);

			}
		}

		// The first call has no vouchers, so the discount and remaining-cost rows stay hidden.
		setCost();

		DownloadPaymentMethodList payment = new DownloadPaymentMethodList(
				getApplicationContext());
		payment.setOnDownloadDoneListener(new OnDownloadingdone() {

			@Override
			public void OnDownloadingDone(ArrayList<PaymentMethod> headings) {
				if (headings != null) {
					
					
					
					int i;
					// carrier 68 only allows payment method 102, all other carriers exclude it
					if(carrier_id==68){
						// Removing at i shifts later items left, so i is decremented to recheck
						// that slot; e.g. ids [5,102,7] for carrier 68 remove 5, recheck 102 at 0
						// and keep it, then remove 7.
						for (i = 0; i < headings.size(); i++) {
							if(headings.get(i).id!=102){
								headings.remove(i);
								i--;
							}
						}
					}else{
						for (i = 0; i < headings.size(); i++) {
							if(headings.get(i).id==102){
								headings.remove(i);
								i--;
							}
						}
					}
				
					// Rebuilt in the same order the labels are added to the adapter below, so
					// index i here is spinner position i.
					paymentmethodlist.clear();
					paymentmethodlist.addAll(headings);
					for (i = 0; i < headings.size(); i++) {
						String temp="Unknown Carrier ("+headings.get(i).name+")";
						if(nametoName.get(headings.get(i).name)!=null){
							temp=nametoName.get(headings.get(i).name);
						}
						adapter.add(temp);
					}
					adapter.notifyDataSetChanged();
					
					
					// Purchase is only enabled once the method list has loaded with at least one
					// method, because the click handler indexes paymentmethodlist by spinner position.
					proceedtopurchase.setClickable(!headings.isEmpty());
					proceedtopurchase.setEnabled(!headings.isEmpty());

				}
			}
		});
		payment.execute(countryid);

		proceedtopurchase.setClickable(false);
		proceedtopurchase.setEnabled(false);

		proceedtopurchase.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				
				// readablename is null for a method not in nametoName, even though the spinner
				// showed an "Unknown Carrier" label for it.
				String readablename=nametoName.get(paymentmethodlist
						.get(PaymentMethodsSpinner.getSelectedItemPosition()).name);
				
																						
				
				Log.i("id",paymentmethodlist
						.get(PaymentMethodsSpinner.getSelectedItemPosition()).id+" "+paymentmethodlist.get(PaymentMethodsSpinner.getSelectedItemPosition()).name);
				
				Intent confirmationintent = new Intent(PaymentScreen.this,
						ConfirmationScreen.class);
				confirmationintent.putExtra("lang_id", lang_id);
				confirmationintent.putExtra("weight", weight);
				confirmationintent.putExtra("price", price);
				// Passes the discount total from the last setCost call, capped at price plus shipping.
				confirmationintent.putExtra("discount", Math.min(totalDiscount, price + shipping_price));
				confirmationintent.putExtra("countryid", countryid);
				confirmationintent
						.putExtra("invoice_address_id", invoice_address_id);
				confirmationintent.putExtra("delivery_address_id",
						delivery_address_id);
				confirmationintent.putExtra("carrier_id", carrier_id);
				confirmationintent.putExtra("carrier_name", carrier_name);
				confirmationintent.putExtra("shipping_price ", shipping_price);
				confirmationintent.putExtra("module_id", paymentmethodlist
						.get(PaymentMethodsSpinner.getSelectedItemPosition()).id);
				confirmationintent.putExtra("module_name", paymentmethodlist
						.get(PaymentMethodsSpinner.getSelectedItemPosition()).name);
				confirmationintent.putExtra("module_readablename", readablename);

				// Request code 1 sends the confirmation result to onActivityResult, which finishes
				// this screen for RESULT_OK, 11 or 100.
				startActivityForResult(confirmationintent, 1);
			}

		});

		checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					voucherLayout.setVisibility(View.VISIBLE);
				} else {
					voucherLayout.setVisibility(View.GONE);
				}
			}
		});

		Okay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code is upper-cased and written back into the field, so the displayed text,
				// the map key and the request value match; e.g. "save10" becomes "SAVE10".
				final String code =PaymentScreen.this.code.getText().toString().toUpperCase();
				PaymentScreen.this.code.setText(code);
				Log.i("Code", code);
				VoucherRequest voucherrequest = new VoucherRequest(
						PaymentScreen.this.getApplicationContext());
				voucherrequest
						.setOnVoucherRequestListener(new onVerificationDone() {

							@Override
							public void Result(VoucherValue result) {
								if (result != null) {
									
									// Status 1 accepts the voucher; any other status is reported
									// as already used.
									if(result.status==1){
									
									// Uses totalDiscount from the last setCost. E.g. price 40 and
									// shipping 5 with 45 already discounted leave 0, so the new
									// voucher is refused.
									if(0<(shipping_price+price-totalDiscount)){
									
									list
											.put(code,
													result);
									
									setCost();
									}else{
										Toast.makeText(getApplicationContext(), "The order is free you cannot use another voucher", Toast.LENGTH_SHORT).show();
									}
									
									}
									else{
										Toast.makeText(getApplicationContext(), "The current voucher is already used", Toast.LENGTH_SHORT).show();
									}

								}

							}
						});
				SharedPreferences pref = getApplicationContext()
						.getSharedPreferences("LoginInfo", MODE_PRIVATE);
				String securekey = pref.getString("securekey", "");
				voucherrequest.execute(securekey, code);

			}
		});
		
		checkVoucherButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent myVouchersIntent=new Intent(PaymentScreen.this, VouchersScreen.class);
				// Uses request code 1 too, so a VouchersScreen result of RESULT_OK, 11 or 100 also
				// finishes this screen.
				startActivityForResult(myVouchersIntent, 1);	
			}
		});
		
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result 100 marks a home press; onActivityResult sends the same code upward when
				// a child returns it.
				setResult(100, intent);
				PaymentScreen.this.finish();
			}
		});
	}

	/**
	 * Rebuilds the cost panel from price, shipping_price and the list map. With vouchers it resets
	 * totalDiscount and adds up their values in the map's iteration order. For example, vouchers
	 * worth 10 and 5 on price 40 plus shipping 5 give a total of 45, a discount of 15 and 30
	 * remaining. Without vouchers the discount rows are hidden and totalDiscount keeps its value.
	 * The remaining cost shown never goes below 0.
	 */
	private void setCost() {
		ArrayList<String> voucherlist=new ArrayList<String>(list.keySet());

		TotalItemPrice.setText("$ " + price);
		ShippingPrice.setText("$ " + shipping_price);
		TotalPrice.setText("$ " + (price + shipping_price));
		if (voucherlist.size() > 0) {
			discountLayout.setVisibility(View.VISIBLE);
			remainingcostLayout.setVisibility(View.VISIBLE);
			String discountprice = "";
			String discounttag="Discount : ";
			totalDiscount=0;
			for (int i = 0; i < voucherlist.size(); i++) {
				totalDiscount+=list.get(voucherlist.get(i)).value;
				discountprice += "\n $ "
						+ list.get(voucherlist.get(i)).value;
				// Codes and amounts are built in the same loop, so line n of the code text lines
				// up with line n of the amount text.
				discounttag+="\n"+(i+1)+"    "+voucherlist.get(i);
				
			}
			discountprice+="\n\n"+"- $"+totalDiscount;
			discounttag+="\n\n"+"Total Discount : ";

			
			
			discountAccount.setText(discounttag);
			DiscountPrice.setText(discountprice);
		} else {
			discountLayout.setVisibility(View.GONE);
			remainingcostLayout.setVisibility(View.GONE);
		}

		RemainingPrice.setText("$ "
				+ (((price + shipping_price - totalDiscount) > 0) ? (price
						+ shipping_price - totalDiscount) : 0));
		
		// Shown only when the discount strictly exceeds the total; an exact match shows 0
		// remaining with no toast.
		if(price + shipping_price - totalDiscount<0){
			Toast.makeText(getApplicationContext(), "The order is free now!", Toast.LENGTH_SHORT).show();
		}
		

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other result code, such as a cancel, leaves this screen open.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
				PaymentScreen.this.finish();
			}
			if (resultCode == 11) {
				Intent returnIntent = new Intent();
				setResult(11, returnIntent);
				PaymentScreen.this.finish();
			}
			if (resultCode == 100) {
				Intent rIntent = new Intent();
				setResult(100, rIntent);
				PaymentScreen.this.finish();
			}
		}
	}
}
