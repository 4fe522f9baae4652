package uk.co.dalrolia.mamati.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.dalrolia.mamati.R;
import uk.co.dalrolia.mamati.databases.ImagesDatabase;
import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.Image;
import uk.co.dalrolia.mamati.variables.NewArrival;

/**
 * List adapter for new-arrival rows; thumbnails come from the images database first, then from the
 * network in the background, and downloads are saved back to the database.
 */
@SuppressLint("ParserError")
public class NewArrivalsAdapter extends BaseAdapter{
	/*
	 * Variables, Lists and Images declaration
	 */
	private ArrayList<NewArrival> newarrivallist;
	private Context         myContext;
	private String					imageURLs[];
	private ImagesDatabase         	imagedb;
	private LoadThumbsTask			thumbnailGen;
	private Image[]					images;
	private String					IMAGE_SIZE = "home";
	/**
	 * Called when the last row is shown; getView calls it without a null check, so it must be set
	 * before the list shows its last row.
	 */
	onPull                  listener;
	
	/*
	 * Interface called when the last item of the list is shown
	 */
	public interface onPull{
		public void onPullList();
	}
	
	public void setOnPullListener(onPull listener){
		this.listener = listener;
	}

	/**
	*	Summary: Method to update the pictures of each product
	*	
	*/
	public void update () {
		// Load thumb images
		if (thumbnailGen != null) thumbnailGen.cancel (true);
		// A cancelled task cannot be run again, so each update starts a fresh one.
		thumbnailGen = new LoadThumbsTask ();
		Image[] temp = images;
		images = new Image [newarrivallist.size()];
		
		for ( int i=0; i<newarrivallist.size(); i++) {
			// Existing slots keep their Image and thumb by index, so only rows beyond the old
			// length need loading; this assumes the list only grows at the end.
			if ( temp != null && temp.length > i )
				images[i] = temp[i];
			else {
				images[i] = new Image ();
				images[i].url = newarrivallist.get(i).imgUrl;
			}
		}
		
		thumbnailGen.execute (images);
		// The row count comes from images, so the list sees new rows only after the array is
		// rebuilt.
		notifyDataSetChanged ();
	}
	
	/**
	*	Summary: Constructor that sets up the products and loads their thumbnails
	*	Parameters: 
	*		Context - The application's environment
	*		Object - Images kept from a previous adapter, or null
	*		ArrayList - List of products with new arrivals
	*/
	public NewArrivalsAdapter (Context c, Object previousList, ArrayList<NewArrival> prodlist) {
		// myContext = applications environment (context)
		myContext = c;
		
		//open images database
		imagedb = new ImagesDatabase (myContext);
		// Stays open for the adapter's lifetime; destroy closes it.
		imagedb.open ();
		
		// Add all items form the new arrivals to a list
		newarrivallist = prodlist;
		
		imageURLs = new String [prodlist.size()];
		for (int i=0; i<prodlist.size(); i++)  {
			imageURLs[i] = prodlist.get(i).imgUrl;
		}
		
		// Load thumb images
		thumbnailGen = new LoadThumbsTask ();
		
		// A previous adapter's images from getData are reused as they are, so loaded thumbs
		// survive being rebuilt; slots already holding a thumb are skipped by the task.
		if (previousList == null) {
			
			images = new Image [prodlist.size()];
			for ( int i=0; i<prodlist.size(); i++) {
				images[i] = new Image ();
				images[i].url = prodlist.get(i).imgUrl;
			}
			
			thumbnailGen.execute (images);
		} else {
			images = (Image[])previousList;
			thumbnailGen.execute (images);
		}
	}
	
	/**
	*	Summary: Method to get the amount of images in the new arrivals list
	*	Returns: Number of items in the list
	*/
	@Override
	public int getCount() {
		//return number of items in new arrivals list
		return images.length;
	}

	/**
	*	Summary: Method that gets a item by position
	*	Parameters: 
	*		Int - Position of the item wanted
	*	Returns: The url of the image at that position
	*/
	@Override
	public Object getItem(int position) {
		//Return the image url at specific position
		return images[position].url;
	}

	/**
	*	Summary: Method that gets the id of a view 
	*	Parameters: 
	*		Int - Position of item wanted
	*	Returns: The view position
	*/
	@Override
	public long getItemId(int position) {
		// The ID is the position; rows have no stable IDs.
		return position;
	}

	/**
	*	Summary: Method that stops loading thumbnails and returns the images
	*	Returns: Object with the images
	*/
	public Object getData() {
		// Stop the loading task if it is still running
		if (thumbnailGen != null && thumbnailGen.getStatus() != AsyncTask.Status.FINISHED)
			thumbnailGen.cancel (true);
		// Returned for a later adapter to reuse as previousList; the task is cancelled first so it
		// stops writing into the array.
		return images;
	}

	/**
	*	Summary: Method that builds the row view for a product
	*	Parameters: 
	*		Int - Position of item wanted
	*		View - Container for other views
	*		ViewGroup - Contains other view collectively
	*	Returns: View of the row
	*/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;
		
		// get image thumb from DB
		if ( images[position].thumb == null) {
			// A database failure is only logged; the row falls back to the spinner until the
			// download arrives.
			try {
				Image tmp = imagedb.getImage(images[position].url);
				if (tmp != null) {
					images[position].thumb = tmp.thumb;
				}
			} catch (Exception e) {
				Log.e ("New Arrivals Error loading", images[position].url);
			}
		}
		
		Image cached = images[position];
		if (position == getCount()-1){
            // Reaching the last row asks the listener for more items, which normally leads to
            // update(); this happens on every bind of that row.
            listener.onPullList();
        }
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			row = inflater.inflate(R.layout.newarrival_row, null);
			
			holder = new ItemHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.icon);
			holder.nameTextView = (TextView)row.findViewById(R.id.name);
			holder.priceTextView = (TextView)row.findViewById(R.id.price);
			holder.descriptionTextView = (TextView)row.findViewById(R.id.description);
			holder.loader = (ProgressBar)row.findViewById (R.id.loader);
			
			row.setTag(holder);
		}
		else
		{
			// A recycled row keeps its holder in the tag, so only the data below is reset.
			holder = (ItemHolder)row.getTag();
		}
		
		NewArrival tempD = newarrivallist.get(position);
		holder.nameTextView.setText(tempD.Name);
		holder.priceTextView.setText("$" + String.valueOf (tempD.price));
		// The description is shown as HTML.
		holder.descriptionTextView.setText(Html.fromHtml(tempD.Description));
		
		if ( cached.thumb == null ) {
 			holder.loader.setVisibility(View.VISIBLE);
 			holder.imgIcon.setVisibility(View.GONE);
 		} else {
 			holder.loader.setVisibility(View.GONE);
 			holder.imgIcon.setVisibility(View.VISIBLE);
 			holder.imgIcon.setScaleType(ScaleType.FIT_CENTER);
 			holder.imgIcon.setImageBitmap(cached.thumb);
		}
		
		return row;
	}
	
	/**
	*	Summary: Method that notifies data changes in the list
	*/
	private void cacheUpdated() {
		notifyDataSetChanged();
	}
	
	/**
	*	Summary: Method that load thumbnails of items
	*	Parameters: 
	*		String - Url of a thumb
	*	Returns: Bitmap thump of the product url
	*/
	private Bitmap loadThumb(String url) {
		Bitmap thumb = null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of zero is treated as 1: full-size decode.
		opts.inSampleSize = 0; 
		// if size 5, zoom factor would be 5 (1/5 of orig size)
		
		try {
			InputStream is = GetInputStreamfromUrl(url+'/'+IMAGE_SIZE);
			
			// A failed request returns a null stream; skipping it leaves the thumb null so the row
			// keeps its spinner.
			if ( is != null ) {
				BufferedInputStream stream = new BufferedInputStream(is);
		   		thumb = BitmapFactory.decodeStream(stream,null,opts);
		   		stream.close();
			}
	   	} catch(MalformedURLException e) {
	   		Log.e("ImageDownload", "malformed url: "+url);
	   	} catch(IOException e) 	{
	   		Log.e("ImageDownload", "An error has occurred downloading the image: "+url);
	   	} 
  	
	   	return thumb;
	}
	
	/**
	*	Summary: Method tht connects to the API and gets the data from the url 
	*	Parameters: 
	*		String - The url of the API to connect
	*	Returns: InputStream representing the functionality to read data from a resource
	*/
	public InputStream GetInputStreamfromUrl(String  url) {
		InputStream is = null;
		try {
	    // HTTP Get
				DefaultHttpClient httpClient = new DefaultHttpClient();
				String username = "YOUR_API_KEY";
				String password = "";
				httpClient.getCredentialsProvider().setCredentials( 
                new AuthScope(GLOBAL.SHOP_HOST, AuthScope.ANY_PORT), 
                new UsernamePasswordCredentials(username, password));
		
				HttpGet httpGet = new HttpGet(url);
		
				HttpResponse responseGet = httpClient.execute(httpGet);  
				HttpEntity resEntityGet = responseGet.getEntity();  
				is = resEntityGet.getContent(); // the content of the given resource
		} catch (ClientProtocolException e) {
			Log.e("HTTP Request", "Client Protocol exception");
		} catch (IOException e) {
			Log.e("HTTP Request", "IO exception");
		} catch (Exception e) {
			Log.e("ImageDownload", "An error has occurred downloading the image: "+url);
		}
		return is;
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
	
	class ItemHolder {
		public ImageView imgIcon;
		public TextView nameTextView;
		public TextView priceTextView;
		public TextView descriptionTextView;
		public ProgressBar loader;
	}

	/** 
	* Class that loads images in asynchronous manner
	*
	*/
	private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {
		/**
		 * Counts saved downloads across the task's life; one task runs only once, so each update
		 * starts over at zero.
		 */
		private int count_done;
		
		@Override
		protected Void doInBackground(Image... params) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 0; // if size 5 than zoom factor is 1/5 of orig size 
			
			//count of images tried in this run
			int count = 0;
			
			for (Image i : params) {
				if(isCancelled()) break;
				
				// count_done rises only with count, so this test always holds: a failed download
				// does not stop the run, and every image still without a thumb is tried.
				if (i.thumb == null && count >= count_done) {
					// load image from url
					i.thumb = loadThumb(i.url);
					
					// save image to db
					try {
						if (i.thumb != null) {
							// Saved so a later getView finds the thumb in the database without a
							// download.
							imagedb.setImage (i); 
							count_done++;
						}
					} catch (Exception e) {
						Log.e ("New Arrivals Error saving", i.url);
					}
					
					count ++;
		
				// Sent only when a download was tried, so each attempted image refreshes the list
				// once.
				publishProgress();
				}
			}
			return null;
		}
		
		protected void onProgressUpdate(Void... params) {
			cacheUpdated();
		}
	}
}
