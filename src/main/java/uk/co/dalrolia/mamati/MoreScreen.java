/*
 * Shows a fixed menu of seven information screens in a list and opens the matching screen when a
 * row is tapped. Rows are drawn by an inner ArrayAdapter over the items array, and the tap handler
 * indexes screens with the same position. A result of 100 from an opened screen, or a press of the
 * home button, finishes this screen with 100 so the screen below can close too.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.dalrolia.mamati.variables.MoreItem;

public class MoreScreen extends Activity {

	// Rows and screens share one order: screens[i] opens when row i is clicked.
	private final MoreItem[] items = {
			new MoreItem("Contact Us", "Send us a message", R.drawable.nextsymbol),
			new MoreItem("About Us", "Who we are", R.drawable.nextsymbol),
			new MoreItem("FAQ", "Frequently asked questions", R.drawable.nextsymbol),
			new MoreItem("Privacy Policy", "How we use your data", R.drawable.nextsymbol),
			new MoreItem("Return Policy", "Returns and refunds", R.drawable.nextsymbol),
			new MoreItem("Terms & Conditions", "Terms of use", R.drawable.nextsymbol),
			new MoreItem("Reward Points", "Your points and vouchers", R.drawable.nextsymbol) };
	private final Class<?>[] screens = { ContactUsScreen.class, AboutUsScreen.class, FAQScreen.class,
			PrivacyPolicyScreen.class, ReturnPolicy.class, TermsandconditionsScreen.class, RewardPointScreen.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_screen);
		ListView moremenulist = (ListView) findViewById(R.id.moremenulist);
		moremenulist.setAdapter(new MoreAdapter());
		moremenulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position comes from the adapter over items, so items and screens must keep the
				// same length and order: with seven rows, tapping row 6 opens RewardPointScreen.
				startActivityForResult(new Intent(MoreScreen.this, screens[position]), 1);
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
		if (resultCode == 100) {
			setResult(100, new Intent());
			finish();
		}
	}

	private class MoreAdapter extends ArrayAdapter<MoreItem> {
		MoreAdapter() {
			super(MoreScreen.this, R.layout.morerow, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row already has the morerow layout, so only a null convertView needs
			// inflating. Passing parent with false gives the row the list's layout params without
			// attaching it.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.morerow, parent, false);
			}
			// getItem returns the entry of items at this position, and all three views are filled
			// again, so a recycled row never keeps another row's icon or text.
			MoreItem item = getItem(position);
			((ImageView) row.findViewById(R.id.icon)).setImageResource(item.imageres);
			((TextView) row.findViewById(R.id.name)).setText(item.title);
			((TextView) row.findViewById(R.id.subtext)).setText(item.subtitle);
			return row;
		}
	}
}
