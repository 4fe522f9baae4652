/*
 * Lists the user's reward points in a table filled from DownloadRewardPointsList. onCreate hides
 * the form, shows the spinner, registers a listener and then starts the download.
 * OnDownloadingDone either inflates one row per entry into the table or, for a null or empty list,
 * hides the table and vouchers button and shows a no-points message. Result reports failures with
 * toasts. The vouchers button opens VouchersScreen for a result, and result code 100 from it or
 * from the home button closes this screen and passes 100 on.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.dalrolia.mamati.download.DownloadRewardPointsList;
import uk.co.dalrolia.mamati.variables.RESULT;
import uk.co.dalrolia.mamati.variables.RewardPoint;

public class RewardPointScreen extends Activity{
	private Button myVouchers;
	private TableLayout rewardtable; 
	/**
	 * Rows are built from this list, which collects each delivered list appended in turn.
	 */
	private ArrayList<RewardPoint> rewards;
	private LinearLayout formlayout;
	private ProgressBar loading;
	private TextView t;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reward_point_screen);
		rewardtable=(TableLayout) findViewById(R.id.rewardpointstable);
		myVouchers=(Button) findViewById(R.id.myvouchersButton);

		rewards=new ArrayList<RewardPoint>();
		formlayout = (LinearLayout) findViewById(R.id.form);
		loading = (ProgressBar) findViewById(R.id.loading);
		t = (TextView) findViewById(R.id.textView2);
		formlayout.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);

		DownloadRewardPointsList rewardPointsList = new DownloadRewardPointsList(getApplicationContext());
		rewardPointsList.setOnDownloadDoneListener(new DownloadRewardPointsList.OnDownloadingdone() {
			@Override
			public void OnDownloadingDone(ArrayList<RewardPoint> rewardpoints) {
				// A null list and an empty list are handled the same way.
				if(rewardpoints==null||rewardpoints.size()<=0){
					loading.setVisibility(View.GONE);
					rewardtable.setVisibility(View.GONE);
					myVouchers.setVisibility(View.GONE);
					formlayout.setVisibility(View.VISIBLE);
					t.setText("You have no reward points.");
				}else{
					rewards.addAll(rewardpoints);
					Log.i("size", rewardpoints.size()+" ");
					for (int j = 0; j < rewards.size(); j++) {
						// Each row is inflated without a parent and then attached to the table by
						// addView.
						TableRow tr = (TableRow) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rewardpointrow, null);
						((TextView) tr.findViewById(R.id.order)).setText(rewards.get(j).order);
						((TextView) tr.findViewById(R.id.date)).setText(rewards.get(j).Date);
						((TextView) tr.findViewById(R.id.point)).setText(rewards.get(j).point+"");
						((TextView) tr.findViewById(R.id.status)).setText(rewards.get(j).status+"");
						rewardtable.addView(tr);
					}
					// The form is shown only after every row has been added.
					formlayout.setVisibility(View.VISIBLE);
					loading.setVisibility(View.GONE);
				}
			}
			@Override
			public void Result(RESULT res) {
				if(res==RESULT.NO_NETWORK_ACCESS){
					// Only a toast is shown here; the spinner is not hidden on this branch.
					Toast.makeText(getApplicationContext(), "No internet access",Toast.LENGTH_SHORT).show();				
				}else if(res!=RESULT.SUCCESS){
					// Covers every result that is neither success nor no network.
					Toast.makeText(getApplicationContext(), "You don't have Reward points",Toast.LENGTH_LONG).show();
					loading.setVisibility(View.GONE);
				}
			}
		});
		// The listener is set before execute, so it is in place when the download reports back.
		rewardPointsList.execute();

		myVouchers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myVouchersIntent=new Intent(RewardPointScreen.this, VouchersScreen.class);
				// onActivityResult ignores request code 1 and checks only for result code 100.
				startActivityForResult(myVouchersIntent, 1);
			}
		});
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
}
