/*
 * Opens a title-less screen from the activity_product_vierer layout with an options menu inflated
 * from the menu resource of the same name. onCreate finds the image view and reads the "img"
 * string extra from the starting intent.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

public class ProductViewer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_vierer);

		ImageView Mainimg = (ImageView) findViewById(R.id.imageView1);
		String url = getIntent().getStringExtra("img");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_product_vierer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is left to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
