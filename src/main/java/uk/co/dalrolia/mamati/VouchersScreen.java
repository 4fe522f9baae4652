/*
 * Shows the user's vouchers as a two-page table. A progress bar shows while a DownloadVouchersList
 * task runs, and its callback fills both pages with one row per voucher. The first page holds
 * created date, price, code and valid-from; the second holds valid-until, status and a link to the
 * orders behind each voucher. The next and prev buttons swap which page is visible. Result code
 * 100 closes this screen and passes 100 back to its caller, so a home press unwinds every screen
 * that forwards it.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.download.DownloadVouchersList;
import uk.co.dalrolia.mamati.variables.OrderInfo;
import uk.co.dalrolia.mamati.variables.Vouchers;

/** 
 *@info it lists Vouchers.
 **/
public class VouchersScreen extends Activity {

	/**
	 * Only one of next and prev is visible at a time, matching which table page is shown.
	 */
	private Button next,prev;
	private FrameLayout tablelayout1,tablelayout2;
	/**
	 * Set only by the download callback; the "more.." click handlers read it later by index.
	 */
	private ArrayList<Vouchers> voulcherslist;
	private TableLayout table1,table2;
	/**
	 * Reused for each first-page row as the callback inflates it; each row is added to table1
	 * before the field is overwritten.
	 */
	private TableRow row1 = null;
	private LinearLayout formlayout;
	private ProgressBar loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vouchers_screen);
		 next = (Button)findViewById(R.id.button1);
		 prev = (Button)findViewById(R.id.button2);
		 tablelayout1 = (FrameLayout)findViewById(R.id.rewardpointslayout1);
		 tablelayout2 = (FrameLayout)findViewById(R.id.rewardpointslayout2);
		 table1 = (TableLayout)findViewById(R.id.rewardpointstable1);
		 table2 = (TableLayout)findViewById(R.id.rewardpointstable2);
		 formlayout = (LinearLayout)findViewById(R.id.form);
		 
		 loading =   (ProgressBar)findViewById(R.id.loading);
		 // The form stays hidden and the spinner shows until the download callback has rows to
		 // display, or has reported that none exist.
		 formlayout.setVisibility(View.GONE);
		 loading.setVisibility(View.VISIBLE);
		 
		 // The screen starts on the first page, so the second table and the prev button begin
		 // hidden.
		 tablelayout2.setVisibility(View.GONE);
		 prev.setVisibility(View.GONE);
		 next.setOnClickListener(
				 new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						next.setVisibility(View.GONE);
						prev.setVisibility(View.VISIBLE);
						tablelayout1.setVisibility(View.GONE);
						tablelayout2.setVisibility(View.VISIBLE);
					}
				});
		 prev.setOnClickListener(
				 new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						prev.setVisibility(View.GONE);
						next.setVisibility(View.VISIBLE);
						tablelayout1.setVisibility(View.VISIBLE);
						tablelayout2.setVisibility(View.GONE);						
					}
				});
		
		
		// The download runs asynchronously, so onCreate returns before any rows exist; all table
		// filling happens inside the listener below.
		DownloadVouchersList vlist = new DownloadVouchersList(getApplicationContext());
		vlist.setOnDownloadDoneListener(new DownloadVouchersList.OnDownloadingdone() {
			@Override
			public void OnDownloadingDone(ArrayList<Vouchers> rewardpoints) {
				// A null or empty result counts as having no vouchers and takes the else branch.
				if(rewardpoints!=null && rewardpoints.size() > 0){
					voulcherslist = rewardpoints;
					
					// Row i of table1 and row i of table2 both describe voucher i, so the two
					// pages stay aligned row for row.
					for(int i=0;i<voulcherslist.size();i++){
						LayoutInflater infer1 = (LayoutInflater) getApplicationContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						row1 = (TableRow) infer1.inflate(R.layout.rewardpointrow,null);
						TextView order = (TextView)row1.findViewById(R.id.order);
						order.setText(voulcherslist.get(i).createddate);

						TextView date = (TextView) row1.findViewById(R.id.date);
						date.setText("$ "+voulcherslist.get(i).price);
						
						TextView point = (TextView) row1.findViewById(R.id.point);
						point.setText(voulcherslist.get(i).code+"");
						
						TextView status = (TextView) row1.findViewById(R.id.status);
						status.setText(voulcherslist.get(i).validfrom+"");
						
						// Tapping the code cell copies that cell's own text, the voucher code, to
						// the clipboard.
						row1.findViewById(R.id.point).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(((TextView) v).getText()); 
								((TextView) v).setSelected(true);
								Toast.makeText(getApplicationContext(), "Code Copied", Toast.LENGTH_SHORT).show();
							}
						});
						table1.addView(row1);
						
						// The second-page row is built from a separate layout with its own cells
						// c1 to c3.
						final TableRow row2 = (TableRow) ((LayoutInflater) getApplicationContext()
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rewardpointrow2,null);
						TextView expirationdate = (TextView) row2.findViewById(R.id.c1);
						expirationdate.setText(voulcherslist.get(i).validuntil);
						TextView status1 = (TextView) row2.findViewById(R.id.c2);
						status1.setText(voulcherslist.get(i).status);
						TextView more = (TextView) row2.findViewById(R.id.c3);
						more.setText("more..");
						// The loop index is copied into a final local so the click handler can
						// capture it.
						final int j=i;
						more.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// The orders are joined into one dialog message, one line each;
								// for example id 12, price 40 and 80 points give "Order #12 ($ 40)
								// 80 points".
								ArrayList<OrderInfo> orderlist = voulcherslist.get(j).orderlist;
								String orderstr = "";
								for(int i=0;i<orderlist.size();i++){
									orderstr+="Order #"+orderlist.get(i).id+" ($ "+orderlist.get(i).price+") "+orderlist.get(i).points+" points\n";
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(VouchersScreen.this);
								builder.setTitle("Generated By Orders").setMessage(orderstr)
								       .setPositiveButton("Ok", null);
								
								AlertDialog alert = builder.create();
								alert.show();
								
							}
						});
					
						table2.addView(row2);
						
						// Runs inside the loop, so the form appears and the spinner hides as soon
						// as the first row is added.
						formlayout.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);
						 
					}					
				}
				else{
					// The form stays hidden on this path, leaving only the toast and an empty
					// screen.
					Toast.makeText(getApplicationContext(), "You don't have Vouchers", Toast.LENGTH_LONG).show();
					loading.setVisibility(View.GONE);
					return;
				}
			}
		} );
		vlist.execute();
		
		ImageButton homeButton = (ImageButton)findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result code 100 tells the calling screen to close as well.
				setResult(100,intent);
				finish();				
			}
		});
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen that finished with 100 makes this screen finish with 100 too, passing the
		// request up the stack.
		if(resultCode==100){
			Intent rIntent = new Intent();
			setResult(100,rIntent);
			finish();
		}
	}
}
