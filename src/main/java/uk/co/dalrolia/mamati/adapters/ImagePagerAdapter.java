package uk.co.dalrolia.mamati.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.dalrolia.mamati.R;
import uk.co.dalrolia.mamati.tListener;
import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.Image;

/**
 * Pager adapter that shows one page per image URL; pages first show a spinner and switch to the
 * thumbnail once the background task has fetched it.
 */
public class ImagePagerAdapter extends PagerAdapter {

Context ctx = null;
private String IMAGE_SIZE = "thickbox";
private Image[] images;
/**
 * One task per adapter; an AsyncTask can be executed only once, so the constructor is its only
 * start.
 */
private LoadThumbsTask thumbnailGen = new LoadThumbsTask();
private LayoutInflater inflater;

//Constructor
public ImagePagerAdapter(Context c, Object previousList, String[] imageURLs) {
	ctx = c;
	images = new Image[imageURLs.length];
	
	// Every slot gets its own Image with a URL and no thumb, so the task and instantiateItem never
	// see a null slot.
	for (int i = 0, j = imageURLs.length; i < j; i++) {
		images[i] = new Image();
		images[i].url = imageURLs[i];
	}
	
	//load thumbnails
	thumbnailGen.execute (images);
	
	inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
} 



/**
*	Summary: Method that removes a view in the pager 
*	Parameters: 
*		View - Container for other views
*		Int - Position for the view
*		Object - The view to remove
*/
@Override
public void destroyItem(View container, int position, Object object) {
	((ViewPager)container).removeView((View)object);
}

/**
*	Summary: Method called when the pager finishes an update; does nothing
*	Parameters: 
*		View - Container for other views
*/
@Override
public void finishUpdate(View container) {
	
}

/**
*	Summary: Method that makes the pager recreate every item on data change
*	Parameters: 
*		Object - The item object
*/
@Override
public int getItemPosition(Object object) {
    // POSITION_NONE makes the pager drop and rebuild every page on each notifyDataSetChanged,
    // which is how a page swaps its spinner for the thumbnail once it arrives.
    return POSITION_NONE;
}


/**
*	Summary: Method that returns the number of items in the adapter
*	Returns: The number of images
*/
@Override
public int getCount() {
   return images.length;
}


/**
*	Summary: Method that creates the view for the given page
*	Parameters: 
*		View - Container for other views
*		Int - The position for the image
*	Returns: View with the layout of the image item
*/
@Override
public Object instantiateItem(View view, int position) {
	
	// Inflated without a parent; the pager adds it at the end of this method.
	View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
	
	//Image view for image
	ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
	//Loading screen
    final ProgressBar spinner = (ProgressBar)imageLayout.findViewById(R.id.loading);

    
 	
 	//Create a tListener
 	tListener t = new tListener();
 	
 	//Get thumbnail
 	Image cached = images[position];
 	
 	//Check if image was loaded & remove loading if it is available
 	if ( cached.thumb == null ) {
 		//Make sure loading screen is visible
 		spinner.setVisibility(View.VISIBLE);
 	} else  {
 		//get manager for screen
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        //get Display
        Display display = wm.getDefaultDisplay();
        //get width and height of display
       	int width = display.getWidth();
       	// The matrix below fits the bitmap's own size, not the display's, and centres it in a
       	// fixed 600x320 box.
       	int height = display.getHeight();
       
        //Hide loading screen
 		spinner.setVisibility(View.GONE);
 		//Make imageView listen for tListener events
 		imageView.setOnTouchListener(t);
 		//Preload image
		imageView.setImageBitmap(cached.thumb);
		//Change the scale type so item fits the screen
		imageView.setScaleType(ScaleType.MATRIX); 
		//Get the matrix of the image
		Matrix m = imageView.getImageMatrix();
		//Create a rectangle of the image for new size
		RectF drawableRect = new RectF(0, 0, cached.thumb.getWidth(), cached.thumb.getHeight());
		//Create a rectangle for view to that we want to display the image
		RectF viewRect = new RectF(0, 0, 600, 320);
		//Put image inside the matrix
		m.setRectToRect(drawableRect, viewRect, ScaleToFit.CENTER);
		//Change the matrix of the image
		imageView.setImageMatrix(m);
 	 }



    	

    
    ((ViewPager) view).addView(imageLayout, 0);
    // The layout itself is the key object, which is why isViewFromObject compares the view with it
    // directly.
    return imageLayout;
} 


/**
*	Summary: Method that checks whether a view belongs to the given item object
*	Parameters: 
*		View - The view to check
*		Object - The item object
*	Return: Boolean if the view equals the object
*/
@Override
public boolean isViewFromObject(View view, Object object) {
	// Holds only because instantiateItem returns the page view as its key.
	return view.equals(object);
}

/**
*	Summary: Method that restores saved state; does nothing
*	Parameters: 
*		Parcelable - The saved state
*		ClassLoader - Class loader for the saved state
*/
@Override
public void restoreState(Parcelable state, ClassLoader loader) {
	
}

/**
*	Summary: Method that saves state; nothing is saved
*	Returns: null
*/
@Override
public Parcelable saveState() {
	return null;
}

/**
*	Summary: Method called when the pager starts an update; does nothing
*	Parameters: 
*		View - Container for other views
*/
@Override
public void startUpdate(View container) {
	
}

/**
*	Summary: Method that notifies data changes in the pager
*/
private void cacheUpdated() {
	// Runs on the UI thread through onProgressUpdate; with POSITION_NONE it rebuilds every page
	// after each thumbnail.
	notifyDataSetChanged();
}

/**
*	Summary: Method that loads thumbnails of images
*	Parameters: 
*		String - URL string
*	Returns: Bitmap image URL 
*/
private Bitmap loadThumb(String url) {
	Bitmap thumb = null;
	
	BitmapFactory.Options opts = new BitmapFactory.Options();
	// A sample size of zero or less is treated by BitmapFactory as 1, so the image is decoded at
	// full size.
	opts.inSampleSize = 0;
	
	try {
		//Get bufferinput object url
   		BufferedInputStream stream = new BufferedInputStream(GetInputStreamfromUrl(url+'/'+IMAGE_SIZE));
   		// The catch-all below also covers a null stream from GetInputStreamfromUrl, so a failed
   		// request ends as a null thumb.
   		thumb = BitmapFactory.decodeStream(stream,null,opts);

   		stream.close();
   	} catch(MalformedURLException e) {
   		Log.e("ImageDownload", "malformed url: "+url);
   	} catch(IOException e) 	{
   		Log.e("ImageDownload", "An error has occurred downloading the image: "+url);
   	} catch(Exception e) {
   		Log.e("ImageDownload", "An error has occurred downloading the image: "+url);
   	}
  	
   	// Null on any failure; the page then keeps its spinner.
   	return thumb;
}

/**
*	Summary: Method that creates a HTTP connection to get data from the API
*	Parameters: 
*		String - URL from where we want to get data
*	Returns: InputStream which represents a functionality to read data bytes
*/
public InputStream GetInputStreamfromUrl(String  url) {
	InputStream is = null;
	// Every failure is logged and turned into a null return rather than thrown.
	try {
	// HTTP Get
			DefaultHttpClient httpClient = new DefaultHttpClient();
			String username = "YOUR_API_KEY";
			String password = "";
			// The basic-auth credentials are offered to the shop's own host only, on any port.
			httpClient.getCredentialsProvider().setCredentials( 
	        new AuthScope(GLOBAL.SHOP_HOST, AuthScope.ANY_PORT), 
	        new UsernamePasswordCredentials(username, password));
	
			HttpGet httpGet = new HttpGet(url);
	
			HttpResponse responseGet = httpClient.execute(httpGet);  
			HttpEntity resEntityGet = responseGet.getEntity();  
			is = resEntityGet.getContent(); // content stream
	} catch (ClientProtocolException e) {
		Log.e("HTTP Request", "Client Protocol exception");
	} catch (IOException e) {
		Log.e("HTTP Request", "IO exception");
	} catch(Exception e) 	{
   		Log.e("ImageDownload", "An error has occurred downloading the image: "+url);
   	}
	
	return is;
} 


/**
*	Summary: Method that releases the adapter; does nothing
*/
public void destroy ()	 {
	
}



/** 
* Task that loads images in asynchronous manner by HTTP connection
*
*/
private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {
	
	@Override
	protected Void doInBackground(Image... params) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 0;
		// if size 5 than zoom factor is 1/5 of orig size 
		
		for (Image i : params) {
			// Cancellation is checked only between images; a download in progress runs to the end.
			if(isCancelled()) break;
			
			if (i.thumb == null) {
				i.thumb = loadThumb(i.url);
				// One progress update per image, so the pages refresh as each thumbnail lands
				// rather than once at the end.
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
