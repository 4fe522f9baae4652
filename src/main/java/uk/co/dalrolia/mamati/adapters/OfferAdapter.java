package uk.co.dalrolia.mamati.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import uk.co.dalrolia.mamati.R;
import uk.co.dalrolia.mamati.SplashScreen;
import uk.co.dalrolia.mamati.databases.ImagesDatabase;
import uk.co.dalrolia.mamati.variables.Image;
import uk.co.dalrolia.mamati.variables.OfferItem;

/**
 * List adapter for offer items; like the new-arrivals list it reads thumbnails from the database
 * and downloads them in a background task that stores results back.
 */
@SuppressLint("ParserError")
public class OfferAdapter extends BaseAdapter {
	/*
	 * Variables, DB, Images and Arrays
	 */
	private Context         myContext;
	private String					imageURLs[];
	private ImagesDatabase imagedb;
	private LoadThumbsTask			thumbnailGen;
	private Image[]					images;
	private ArrayList<OfferItem> offeritemslist;

	
	
	/**
	*	Summary: Constructor that sets up the offer items and loads their thumbnails
	*	Parameters: 
	*		Context - The applications environment
	*		Object - Images kept from a previous adapter, or null
	*		ArrayList - A list of each of the offer item objects
	*/
	public OfferAdapter (Context c, Object previousList, ArrayList<OfferItem> offeritems) {
		// myContext = applications environment (context)
		myContext = c;
		
		imagedb = new ImagesDatabase (myContext);
		imagedb.open ();
		
		Log.i ("o", ""+offeritems.size());
		
		offeritemslist = offeritems;
		
		imageURLs = new String [offeritems.size()];
		for (int i=0; i<offeritems.size(); i++)  {
			imageURLs[i] = offeritems.get(i).imageUrl;
		
	
		}
		// Load thumb images
		thumbnailGen = new LoadThumbsTask ();
		
		// With previousList supplied, its Image array is reused as the data; the task here has no
		// null-thumb check, so it downloads every image again.
		if (previousList == null) {
			
			images = new Image [offeritems.size()];
			for ( int i=0; i<offeritems.size(); i++) {
				images[i] = new Image ();
				images[i].url = offeritems.get(i).imageUrl;
			}
			
			thumbnailGen.execute (images);
		} else {
			images = (Image[])previousList;
			thumbnailGen.execute (images);
		}
	}
	

	/**
	*	Summary: Method that gets the amount of offer items
	*	Returns: The number of offer items inside the list
	*/
	@Override
	public int getCount() {
		return images.length;
	}

	/**
	*	Summary: Method that gets a item by position
	*	Parameters: 
	*		Int - The positions f the offer item object
	*	Retuns: The url of the image at that position
	*/
	@Override
	public Object getItem(int position) {
		return images[position].url;
	}


	/**
	*	Summary: Method that gets the positions of the item
	*	Parameters: 
	*		Int - Position of the item in the list
	*	Returns: The position
	*/
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	*	Summary: Method that stops loading thumbnails and returns the images
	*	Returns: Object that represents all images
	*/
	public Object getData() {
		// Stop the loading task if it is still running
		if (thumbnailGen != null && thumbnailGen.getStatus() != AsyncTask.Status.FINISHED)
			thumbnailGen.cancel (true);
		// Handed on as the next adapter's previousList; cancelling first stops the old task
		// writing into this array.
		return images;
	}


	/**
	*	Summary: Method that stops loading thumbnails and closes the images database
	*/
	public void	destroy () {
		if (thumbnailGen != null)
			thumbnailGen.cancel (true);
		if (imagedb != null)
			imagedb.close();
	}

	/**
	*	Summary: Method that builds the view of an offer item
	*	Parameters: 
	*		Int - Position of the item thats going to be retrieved
	*		View - Container for other views
	*		ViewGroup - A group of other views
	*	Returns: The views of the items
	*/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// get image thumb from DB
		if ( images[position].thumb == null) {
			// An exception here is not caught and would stop the row from being built.
			Image tmp = imagedb.getImage(images[position].url);
			if (tmp != null)
				images[position].thumb = tmp.thumb;
		}
		
		Image cached = images[position];
		
		View row = convertView;
		ItemHolder holder = null;
		
		
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			row = inflater.inflate(R.layout.offer_item, null);
			
			holder = new ItemHolder();
			holder.img = (ImageView)row.findViewById(R.id.image);
			holder.style = (TextView)row.findViewById(R.id.style);
			holder.price = (TextView)row.findViewById(R.id.price);
			holder.onsaleprice = (TextView)row.findViewById(R.id.onsaleprice);
			holder.colors = (LinearLayout)row.findViewById (R.id.colorsview);
			holder.loader = (ProgressBar)row.findViewById (R.id.loader);
			
			row.setTag(holder);
		}
		else {
			holder = (ItemHolder)row.getTag();
		}
		
		OfferItem temp = offeritemslist.get(position);
		holder.style.setText(temp.style);
		// The crossed-out price is the fixed string "$500", with a strike-through flag added; only
		// the sale price comes from the item.
		holder.price.setText ("$500");
		holder.price.setPaintFlags(holder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		holder.onsaleprice.setText(" / $" + String.valueOf(temp.price));
		

		if ( cached.thumb == null ) {
 			holder.loader.setVisibility(View.VISIBLE);
 			holder.img.setVisibility(View.GONE);
 		} else {
 			holder.loader.setVisibility(View.GONE);
 			holder.img.setVisibility(View.VISIBLE);
			holder.img.setScaleType(ScaleType.FIT_CENTER);
			holder.img.setImageBitmap(cached.thumb);
		}
		
		// The row may be recycled, so the previous item's colour swatches are cleared before new
		// ones are added.
		holder.colors.removeAllViews();
		
		for (int i=0; i<temp.colors.size(); i++) {
			ImageView color = new ImageView (myContext);
			// Each swatch is a square 1/24 of SplashScreen.width; e.g. 480 gives 20x20 pixels. A
			// width below 24 gives 0, which createBitmap rejects.
			Bitmap bm = Bitmap.createBitmap (SplashScreen.width / 24, SplashScreen.width / 24, Config.RGB_565);
			Canvas cnv = new Canvas (bm);
			
			Log.i (position+" "+i, temp.colors.get(i).name+" - "+temp.colors.get(i).value);
			// force the color to be fully opaque
			cnv.drawColor(temp.colors.get(i).value | 0xff000000);
			// A new bitmap and drawable are made for every colour on every bind.
			Drawable drawable = new BitmapDrawable (bm);
			color.setImageDrawable(drawable);
			
			// Two pixels of padding keep the swatches apart.
			color.setPadding (2, 2, 2, 2);
			holder.colors.addView (color);
		}
		
		return row;
	}
	
	/**
	*	Summary: Method that executes the notification of data changes in an adapter
	*/
	private void cacheUpdated() {
		notifyDataSetChanged();
	}
	
	/** 
	* Method that loads the thumb image of a product from its url
	*/
	private Bitmap loadThumb(String url) {
		Bitmap thumb = null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Sample size 1 decodes at full size.
		opts.inSampleSize = 1;
		
		try {
			URL u = new URL(url);
			URLConnection c = u.openConnection ();
			
			// Plain URL fetch with no credentials, unlike the other adapters.
			c.connect ();
			BufferedInputStream stream = new BufferedInputStream(c.getInputStream());
   			thumb = BitmapFactory.decodeStream(stream,null,opts);
   			stream.close();
   		} catch(MalformedURLException e) {
   			Log.e("ImageDownload", "malformed url: "+url);
   		} catch(IOException e) 	{
   			Log.e("ImageDownload", "An error has occurred downloading the image: "+url);
   		} 
  	
   	return thumb;
	}

	/**
	*	Summary: Class that represents the holder format
	*/
	class ItemHolder {
		public ImageView img;
		public TextView style;
		public TextView price;
		public TextView onsaleprice;
		public LinearLayout colors;
		public ProgressBar loader;
	}
	
	/** 
	* Task that loads the thumb images asynchronously and saves them to the DB
	*
	*/
	private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {
		
		@Override
		protected Void doInBackground(Image... params) {
			//Bitmap zoom
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			
			for (Image i : params) {
				// Checked only between images; the current download finishes first.
				if(isCancelled()) break;
				
					// load image from url
					i.thumb = loadThumb(i.url);
					// save image to db
					if (i.thumb != null)
						imagedb.setImage (i); 
		
				// Published for every image, failed or not, so the list redraws once per item.
				publishProgress();
			}
			return null;
		}
		
		protected void onProgressUpdate(Void... params) {
			cacheUpdated();
		}
	}

}
