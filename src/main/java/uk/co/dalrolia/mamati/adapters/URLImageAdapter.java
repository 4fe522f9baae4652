/*
 * Supplies a Gallery with one view per image, each showing a downloaded thumbnail or a spinner
 * while the thumbnail is missing. The constructor starts a background AsyncTask that walks the
 * shared Image array in order. For every image without a bitmap, the task fetches the item's url
 * plus "/thickbox" over HTTP, with username/password credentials scoped to GLOBAL.SHOP_HOST, and
 * decodes the reply into the Image's thumb field. After each attempt it publishes progress, which
 * on the UI thread calls notifyDataSetChanged so the gallery rebuilds its views. getData and
 * destroy cancel the task, and the array returned by getData can be passed back as data to a new
 * adapter, which then skips thumbnails already loaded.
 */
package uk.co.dalrolia.mamati.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.Image;

@SuppressLint("ParserError")
public	class URLImageAdapter extends BaseAdapter {
	private	Context myContext;
	/**
	 * Shared between threads: the background task writes each element's thumb while getView reads
	 * it on the UI thread.
	 */
	private Image images[];
	private LoadThumbsTask thumbnailGen;
	/**
	 * Appended as a path segment, so an item url "X" is fetched as "X/thickbox".
	 */
	private String IMAGE_SIZE="thickbox";
	/**
	 * When data is non-null it must be an Image[] (such as one returned by getData), otherwise the
	 * cast throws ClassCastException; imagesUrl is read only when data is null. Either way the
	 * single task instance is executed here, since an AsyncTask can be executed only once.
	 */
	public URLImageAdapter(Context context,Object data,String imagesUrl[]) {
		super();
		myContext	= context;
		thumbnailGen = new LoadThumbsTask();
		if (data	== null) {
			images	= new Image[imagesUrl.length];
			for (int i=0,l=imagesUrl.length;i<l;i++) {
				images[i]=new Image();
				images[i].url	= imagesUrl[i];
			}
			thumbnailGen.execute(images);		
		} 
		else {
			images	= (Image[]) data;
			thumbnailGen.execute(images);
		}
	}
	public int getCount() {
		return images.length;
	}
	/**
	 * Returns the url string, not the Image object.
	 */
	public Object getItem(int position) {
		return images[position].url;
	}
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Cancels the task only while it is still pending or running, then returns the same array with
	 * whatever thumbnails have loaded so far.
	 */
	public Object getData() {
		if (thumbnailGen != null && thumbnailGen.getStatus() != AsyncTask.Status.FINISHED) {
			thumbnailGen.cancel(true);
		}
		return images;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView	imgView;
		View	view;
		Image		cached	= images[position];
		if (convertView == null) {
			imgView		= new ImageView(myContext);
			imgView.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			imgView.setPadding(5, 5, 5, 5);
		} 
		else {
			imgView	= (ImageView)convertView;
		}

		if (cached.thumb == null) {
			// thumbnail not loaded yet: show a centred progress spinner
			FrameLayout 	fl	= new FrameLayout(myContext);
			view	= fl;
			fl.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			ProgressBar pb	= new ProgressBar(myContext);
			pb.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,Gravity.CENTER));
			fl.addView(pb);
		} 
		else {
			// CENTER_INSIDE shrinks the bitmap to fit the view while keeping its aspect ratio, and
			// never enlarges it.
			imgView.setScaleType(ScaleType.CENTER_INSIDE);

			imgView.setImageBitmap(cached.thumb);
			view	= imgView;
		}
		return view;
	}
	private	void cacheUpdated() {
		notifyDataSetChanged();
	}
	private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {
		@Override
		protected Void doInBackground(Image... cache) {
			BitmapFactory.Options 	opt	= new BitmapFactory.Options();
			opt.inSampleSize=0;
			// Cancellation is checked only before each image, so the image being fetched when
			// cancel is called is still processed.
			for (Image i : cache) {
				if (this.isCancelled()) {
					break;
				}
				// Images already holding a bitmap, such as those carried over through getData, are
				// skipped without a download or a refresh.
				if (i.thumb == null) {
					i.thumb = loadThumb(i.url);
					// Runs whether or not the download succeeded; a failed image keeps a null
					// thumb and so keeps its spinner.
					publishProgress();
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			URLImageAdapter.this.cacheUpdated();
		}
	}

	private Bitmap loadThumb(String url) {
		BitmapFactory.Options 	opt	= new BitmapFactory.Options();
		// An inSampleSize below 1 is treated as 1, so the image is decoded at full size.
		opt.inSampleSize=0;
		Bitmap	retVal	= null;
		BufferedInputStream bis=null;
		try {
			bis=new BufferedInputStream(GetInputStreamfromUrl(url+"/"+IMAGE_SIZE));
			// Any exception is logged and null is returned; decodeStream itself yields null when
			// the bytes are not a decodable image.
			retVal		= BitmapFactory.decodeStream(bis,null,opt);
			bis.close();
		} 
		catch (MalformedURLException e) {
			Log.e("ImageDownload","malformed url: "+url);
		} 
		catch (IOException e) {
			Log.e("ImageDownload","An error has occurred downloading the image: "+url);
		}
		catch(Exception e){
			Log.e("ImageDownload","An error has occurred downloading the image: "+url);
		}
		return retVal;
	}
	/**
	 * Returns null when the request fails; the credentials are sent to the shop's own host only.
	 */
	public InputStream GetInputStreamfromUrl(String URL) {
		InputStream content= null;
		try {
			// A new client is built for every call, so connections are not reused across images.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			String username="YOUR_WEBSERVICE_KEY";
			String password="";
			httpclient.getCredentialsProvider().setCredentials(
					new AuthScope(GLOBAL.SHOP_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(username, password));
			HttpGet httpget = new HttpGet(URL);
			// The status code is not inspected; whatever entity the server returns is handed back
			// as the stream, and the caller is responsible for closing it.
			HttpResponse response = httpclient.execute(httpget);
			content = response.getEntity().getContent();
		}		    
		catch (ClientProtocolException e)
		{
			Log.e("HTTP Request","Client Protocol exception");
		}
		catch (IOException e)
		{
			Log.e("HTTP Request","IO exception");
		}
		catch(Exception e){
			Log.e("ImageDownload","An error has occurred downloading the image: "+URL);
		}
		return content;
	}
	/**
	 * Stops the thumbnail task; an image already being fetched runs to the next cancellation
	 * check.
	 */
	public	void	destroy() {
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
	}	
}
