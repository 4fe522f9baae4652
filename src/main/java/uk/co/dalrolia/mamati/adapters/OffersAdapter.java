/*
 * Shows a list of banner images, each an ImageView as wide as the screen, downloaded from the
 * given URLs. The constructor builds one Image per URL, or reuses an array handed back by getData,
 * and starts LoadThumbsTask. That task fetches each missing bitmap in the background through
 * loadThumb and GetInputStreamfromUrl, then refreshes the list after each attempt. getView shows a
 * spinner placeholder until an entry's thumb is set, and the bitmap after that.
 */
package uk.co.dalrolia.mamati.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.dalrolia.mamati.Promotions;
import uk.co.dalrolia.mamati.SplashScreen;
import uk.co.dalrolia.mamati.variables.Image;

public class OffersAdapter extends BaseAdapter {
	private Activity myContext;
	/**
	 * One entry per banner, in list order; the background task writes each thumb field in place,
	 * so each row shows whatever has arrived by the time it is drawn.
	 */
	private Image[] images;
	private LoadThumbsTask thumbnailGen;

	/**
	 * previousList, when given, must be the Image[] returned by getData; its entries keep any
	 * thumbs already loaded, so the new task downloads only those still null, and imageURLs is
	 * then ignored.
	 */
	public OffersAdapter(Activity context, Object previousList, String[] imageURLs) {
		this.myContext = context;
		this.thumbnailGen = new LoadThumbsTask();
		
		if (previousList == null) {
			images = new Image[imageURLs.length];
			
			for (int i = 0, count = imageURLs.length; i < count; i++) {
				images[i] = new Image();
				images[i].url = imageURLs[i];
			}
			
			thumbnailGen.execute(images);
		} else {
			images = (Image[])previousList;
			thumbnailGen.execute(images);
		}
	}

	public int getCount() {
		return images.length;
	}

	public Object getItem(int position) {
		return images[position].url;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Cancels an unfinished task and returns the live array, meant to be passed back as
	 * previousList; the loop checks isCancelled only before each image.
	 */
	public Object getData() {
		if (thumbnailGen != null && thumbnailGen.getStatus() != AsyncTask.Status.FINISHED)
		{
			thumbnailGen.cancel(true);
		}
		return images;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imgView;
		Image cached = images[position];
		View v;
		if (convertView == null) {
			imgView = new ImageView(myContext.getApplicationContext());
			// Height is width/3.24, e.g. a 648-pixel-wide screen gives 648x200 banners.
			imgView.setLayoutParams(new AbsListView.LayoutParams(SplashScreen.width, (int)(SplashScreen.width/3.24))); 
			imgView.setPadding(5,5,5,0);
		}
		else
		{
			try
			{
				imgView= (ImageView) convertView;
			}
			catch(Exception ex)
			{
				// The recycled view is the loading placeholder, not an image
				imgView = new ImageView(myContext.getApplicationContext());
				imgView.setLayoutParams(new AbsListView.LayoutParams(SplashScreen.width, (int)(SplashScreen.width/3.24))); 
				imgView.setPadding(5,5,5,0);
			}
		}
		
		// Until the task fills thumb, the row is a new 145-pixel-high FrameLayout with a centred
		// spinner, and this is the view that later comes back as a convertView that is not an
		// ImageView.
		if (cached.thumb == null) {
			FrameLayout l = new FrameLayout(myContext);
			l.setLayoutParams(new AbsListView.LayoutParams(SplashScreen.width,145));
			ProgressBar progressbar = new ProgressBar(myContext);
			progressbar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
			l.addView(progressbar);
			v = l;
		} else {
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setImageBitmap(cached.thumb);
			Log.i("URL",cached.url);
			// Only banners whose URL contains "reward-point" open the promotions screen; a recycled
			// view loses the listener it had for another banner.
			if(cached.url.contains("reward-point"))
			{
				imgView.setOnClickListener(new View.OnClickListener(){

					public void onClick(View arg0) {
						Intent i=new Intent(myContext,Promotions.class);
						myContext.startActivityForResult(i,1);
						
					}
					
				});
			}
			else
				imgView.setOnClickListener(null);
			v=imgView;
		}
		
		return v;		
	}
	
	private void cacheUpdated() {
		notifyDataSetChanged();
	}
	
	
	private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {
		@Override
		protected Void doInBackground(Image... cache) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 0;
			
			for (Image i : cache) {
				if (isCancelled()) {
					break;
				}
				
				if (i.thumb == null) {
					i.thumb = loadThumb(i.url);
					
					// Fires after every attempt, even when loadThumb returned null;
					// onProgressUpdate runs on the UI thread and refreshes the list.
					publishProgress();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... param) {
			cacheUpdated();
		}
	}

	private Bitmap loadThumb(String url) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap thumb = null;
		
		// BitmapFactory treats an inSampleSize of 0 like 1, so the image decodes at full size.
		opts.inSampleSize = 0;
		
		try {
			// Any failure while connecting, reading or decoding is logged and leaves thumb null,
			// so the row keeps its spinner.
			BufferedInputStream b_stream = new BufferedInputStream(GetInputStreamfromUrl(url));
			thumb = BitmapFactory.decodeStream(b_stream, null, opts);
			b_stream.close();
		} catch (MalformedURLException e) {
			Log.e("ImageDownload", "malformed url: " + url);
		} catch (IOException e) {
			Log.e("ImageDownload", "An error has occurred downloading the image: " + url);
		}catch(Exception ex)
		{
			Log.e("ImageDownload", "An error has occurred downloading the image: " + url);
		}
		return thumb;
	}
	
	
	/**
	 * Builds a new client per call and returns the response body stream, which loadThumb closes; a
	 * caught exception is logged and yields null.
	 */
	public InputStream GetInputStreamfromUrl(String url)
    {
        InputStream content = null;
        try
        {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);            
            HttpResponse responseGet = httpclient.execute(httpget);
            HttpEntity resEntityGet = responseGet.getEntity();
            content = resEntityGet.getContent();
          
                      
        }
        catch(ClientProtocolException ce)
        {
        	Log.e("HTTP Request", "Client Protocol exception");
        }
        catch(IOException IO)
        {
        	Log.e("HTTP Request", "IO exception");
        }catch(Exception ex)
		{
			Log.e("ImageDownload", "An error has occurred downloading the image: " + url);
		}
        return content;

    }
	
	public void destroy() {
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
	}
}
