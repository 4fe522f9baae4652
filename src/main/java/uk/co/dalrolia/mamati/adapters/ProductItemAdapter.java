/*
 * Binds a product list to rows showing style, price, sale and new-arrival tags, colour swatches
 * and a picture, and opens the product detail screen on tap. update() must run after each change
 * to prodlist: it rebuilds the parallel images array by position and starts a LoadThumbsTask. That
 * task downloads missing pictures, stores them in ImagesDatabase and refreshes the list after each
 * one. getView first tries the database for a missing picture, so stored images show without a
 * download, and reaching the last row calls the onPull listener. destroy cancels the task and
 * closes the database opened in the constructor.
 */
package uk.co.dalrolia.mamati.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import uk.co.dalrolia.mamati.ProductDescription;
import uk.co.dalrolia.mamati.R;
import uk.co.dalrolia.mamati.SplashScreen;
import uk.co.dalrolia.mamati.databases.ImagesDatabase;
import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.Image;
import uk.co.dalrolia.mamati.variables.Product;

public class ProductItemAdapter extends BaseAdapter {
	private Activity myContext;
	/**
	 * Parallel to prodlist by position; null until the first update, so getView must not run
	 * before it.
	 */
	private Image[] images;
	private LoadThumbsTask thumbnailGen;
	private ArrayList<Product> prodlist;
	private ImagesDatabase imagedb;
	/**
	 * Counts the leading positions whose downloads were stored, across tasks; a new task skips
	 * positions whose count is below this value.
	 */
	int count_done=0;
	/**
	 * Appended as a path segment to every image URL in loadThumb.
	 */
	private String IMAGE_SIZE="home";
	public interface onPull
	{
		public void onPullList();
	}
	/**
	 * Must be set before the list reaches its last row, since getView calls it without a null
	 * check.
	 */
	onPull listener;
	public void setOnPullListener(onPull listener)
	{
		this.listener=listener;
	}
	
	public ProductItemAdapter(Activity context, Object previousList , ArrayList<Product> prodlist) {
		this.myContext = context;
		imagedb=new ImagesDatabase(myContext);
		imagedb.open();
		this.prodlist=prodlist;
	}
	
	/**
	 * Cancels any earlier task, keeps existing Image entries by index and adds new ones past the
	 * old length. Example: with 10 old entries and 15 products, positions 0-9 keep their objects
	 * and thumbs, and 10-14 get fresh entries with the product's imgUrl; entries are matched by
	 * index, not URL.
	 */
	public void update() {
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
		this.thumbnailGen = new LoadThumbsTask();
		
		Image[] temp=images;

			images = new Image[prodlist.size()];
			
			for (int i = 0, count = prodlist.size(); i < count; i++) {
				
				if(temp!=null && temp.length>i)
					images[i] = temp[i];
				else
				{
				images[i] = new Image();
				images[i].url =prodlist.get(i).imgUrl;
				}
			}
					// A new task object is needed each time because an AsyncTask can execute only
					// once.
					thumbnailGen.execute(images);

		this.notifyDataSetChanged();
		
	}

	public int getCount() {
		return prodlist.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public Object getData() {
		if (thumbnailGen != null && thumbnailGen.getStatus() != AsyncTask.Status.FINISHED)
		{
			thumbnailGen.cancel(true);
		}
		return images;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		// Checks the database cache by URL before relying on the download task; a lookup failure
		// is only logged.
		if(images[position].thumb==null)
		{
			try
			{
				Image tmp=imagedb.getImage(images[position].url);
				if(tmp!=null)
					images[position].thumb=tmp.thumb;
			}catch(Exception ex){Log.e("Product ADAPTER get Exception",images[position].url);}
		}
		
		
		final Image cached = images[position];
		View row=convertView;
		
		// Reaching the last row asks the listener for more products
		if(position== getCount()-1)
			listener.onPullList();
			

		ItemHolder holder;
		if (row == null){
			LayoutInflater infer = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		
			row = infer.inflate(R.layout.product_item, null);
   
			
			holder = new ItemHolder();

			holder.img=(ImageView)row.findViewById(R.id.image);
			holder.onsaletag=(ImageView)row.findViewById(R.id.sale);
			holder.newarrivaltag=(ImageView)row.findViewById(R.id.newarrival);
			holder.style=(TextView)row.findViewById(R.id.style);
			holder.price=(TextView)row.findViewById(R.id.price);
			holder.colors=(LinearLayout)row.findViewById(R.id.colorsview);
			holder.loader = (ProgressBar)row.findViewById(R.id.loader);
			row.setTag(holder);
		}else{
			holder = (ItemHolder)row.getTag();
		}
		
		Product item=prodlist.get(position);
		 holder.style.setText(item.style);
		 // Price is '$' plus the float's default string, e.g. 12.5 becomes $12.5.
		 holder.price.setText("$"+String.valueOf(item.price));
		 // Swatches left from the recycled row are removed before this product's colours are
		 // added.
		 holder.colors.removeAllViews();
		 if(item.newproduct)
			 holder.newarrivaltag.setVisibility(View.VISIBLE);
		else
			 holder.newarrivaltag.setVisibility(View.GONE);

		 if(item.onsale>(float)0.0)
			 holder.onsaletag.setVisibility(View.VISIBLE);
		else
			 holder.onsaletag.setVisibility(View.GONE);
		 for(int i=0;i<item.colors.size();i++)
		 {
			 ImageView color=new ImageView(myContext);
			 Log.i("Color",item.colors.get(i).name);
			 if(item.colors.get(i).name.equals("White"))
			 {
				 // White swatches are drawn smaller with a border so they stay visible
				 Bitmap bm=Bitmap.createBitmap(SplashScreen.width/24, SplashScreen.width/24,Bitmap.Config.RGB_565);
				 Canvas cnv=new Canvas(bm);
				 // OR-ing 0xff000000 sets the alpha byte to full, so a colour value stored without
				 // alpha still draws opaque.
				 cnv.drawColor(item.colors.get(i).value|0xff000000);
				 Drawable drawable=new BitmapDrawable(bm);
				 color.setImageDrawable(drawable);
				 color.setPadding(2, 2, 2, 2);
				 Drawable d=myContext.getResources().getDrawable(R.drawable.c_boader);
				 color.setBackgroundDrawable(d);
			 }
			 else
			 {
				 // Side is width/18, e.g. 40 pixels on a 720-pixel screen, against 30 for white at
				 // width/24.
				 Bitmap bm=Bitmap.createBitmap(SplashScreen.width/18, SplashScreen.width/18,Bitmap.Config.RGB_565);
				 Canvas cnv=new Canvas(bm);
				 cnv.drawColor(item.colors.get(i).value|0xff000000);
				 Drawable drawable=new BitmapDrawable(bm);
				 color.setImageDrawable(drawable);
				 color.setPadding(1, 0, 1, 0);
			 }
				holder.colors.addView(color);
			 
		 }
		
		// Spinner and picture swap visibility, so a recycled row's old image stays hidden until
		// this product's thumb exists.
		if (cached.thumb == null) {
			holder.loader.setVisibility(View.VISIBLE);
			holder.img.setVisibility(View.GONE);
			
		} else {
			holder.loader.setVisibility(View.GONE);
			holder.img.setVisibility(View.VISIBLE);
			holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			try{
			holder.img.setImageBitmap(cached.thumb);
			}catch(Exception ex)
			{
				Log.e("Error Occurred","Setting image");
				// Drops the stored copy so a later adapter does not load the same bitmap from the
				// database again; the row shows the notfound drawable.
				imagedb.deleteImage(cached.url);
				holder.img.setImageResource(R.drawable.notfound);
			}
		}
	// A new listener is set on every bind; it reads prodlist at tap time for the id and image URL
	// extras.
	row.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		Intent productintent=new Intent(myContext,ProductDescription.class);
		productintent.putExtra("id",prodlist.get(position).id);
		productintent.putExtra("imageurl",prodlist.get(position).imgUrl);
		myContext.startActivityForResult(productintent,1);
			
		}
	});
		
		return row;		
	}
	
	private void cacheUpdated() {
		notifyDataSetChanged();
	}
	
	
	/**
	 * Runs in the background over the images array; count is the 1-based position. Example: if
	 * positions 1 and 2 succeed, count_done becomes 2 and the next task starts checking at
	 * position 2; if position 1 fails, count_done stays 0 even when later positions succeed.
	 */
	private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {
		@Override
		protected Void doInBackground(Image... cache) {
			int count=0;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 0;
			
			for (Image i : cache) {
				count++;
				
				if (isCancelled()) {
					break;
				}
				if(count>=count_done)
				{
				if (i.thumb == null) {
					i.thumb = loadThumb(i.url);
					
					if(i.thumb!=null)
					{
					try{
					imagedb.setImage(i);
					}catch(Exception ex){Log.e("Product set ADAPTER Exception",i.url);}
					// Only while every earlier position is done, so a failed one is tried again.
					if(count==count_done+1)
						count_done++;	
					}
					// Runs after every attempt, failures included, so the list refreshes each
					// time.
					publishProgress();
				}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... param) {
			cacheUpdated();
		}
	}
/**
 * Cancels downloads and closes the database; getView reads that database, so no rows should be
 * bound afterwards.
 */
public void destroy() {
		
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
		if(imagedb!=null)
			imagedb.close();
	}
	private Bitmap loadThumb(String url) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap thumb = null;
		
		opts.inSampleSize = 0;
		
		try {
			// Requests url plus '/home'; MalformedURLException and IOException are logged and
			// return null.
			BufferedInputStream b_stream = new BufferedInputStream(GetInputStreamfromUrl(url+"/"+IMAGE_SIZE));
			thumb = BitmapFactory.decodeStream(b_stream, null, opts);
			b_stream.close();

		} catch (MalformedURLException e) {
			Log.e("ImageDownload", "malformed url: " + url);
		} catch (IOException e) {
			Log.e("ImageDownload", "An error has occurred downloading the image: " + url);
		}
		return thumb;
	}
	
	/**
	 * Each call builds a new client holding the credentials and returns the body stream for
	 * loadThumb to close, or null when an exception was caught.
	 */
	public InputStream GetInputStreamfromUrl(String url)
    {
        InputStream content = null;
        try
        {
        	DefaultHttpClient httpClient = new DefaultHttpClient();
        	  // Every request offers these credentials to the shop's own host only, via the client's
        	  // credentials provider.
        	  String username = "YOUR_WEBSERVICE_KEY";
        	  String password ="";
        	httpClient.getCredentialsProvider().setCredentials(new AuthScope(GLOBAL.SHOP_HOST,

        	AuthScope.ANY_PORT),new UsernamePasswordCredentials(username, password));
        	  
            HttpGet httpget = new HttpGet(url);            
            HttpResponse responseGet = httpClient.execute(httpget);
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
        }
        catch(Exception ex)
        {
        	Log.e("ImageDownload", "An error has occurred downloading the image: " + url);
        }
        return content;

    }

	class ItemHolder
	{
		public TextView style;
		public TextView price;
		public ImageView img;
		public LinearLayout colors;
		public ImageView onsaletag;
		public ImageView newarrivaltag;
		public ProgressBar loader;
	}            
}
