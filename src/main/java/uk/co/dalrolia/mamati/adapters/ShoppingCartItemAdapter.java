/*
 * Shows shopping cart rows with name, price, an HTML summary of colour, size and quantity, and a
 * product picture. The constructor builds one Image per cart item, or reuses an array from
 * getData, and starts LoadThumbsTask. That task downloads missing pictures via loadThumb, stores
 * each success in ImagesDatabase and refreshes the list after each attempt. getView first looks a
 * missing picture up in the database by URL. UpdateShoppingCart removes one item from both the
 * cart list and the images array and restarts the task, keeping the two the same length because
 * getCount reads the array.
 */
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
import uk.co.dalrolia.mamati.variables.ShoppingCartItem;

@SuppressLint("ParserError")
public class ShoppingCartItemAdapter extends BaseAdapter {
	private String IMAGE_SIZE="home";
	private Context myContext;
	private ImagesDatabase imagedb;
	private LoadThumbsTask thumbnailGen;
	private ArrayList<ShoppingCartItem> shoppingcartlist;
	/**
	 * Parallel to shoppingcartlist by position; getCount uses its length.
	 */
	private Image[] images;
	private String[] imageURLs;

	/**
	 * previousList must be an Image[] from getData with one entry per cart item; its loaded thumbs
	 * are kept and only null ones are downloaded.
	 */
	public ShoppingCartItemAdapter(Context context, Object previousList , ArrayList<ShoppingCartItem> shoppingList) {	
		
		this.myContext = context;
		imagedb=new ImagesDatabase(myContext);
		Log.i("o",shoppingList.size()+"");
		this.shoppingcartlist=shoppingList;
		imageURLs=new String[shoppingList.size()];
		
		
		for(int i=0;i<shoppingList.size();i++)
		{
			imageURLs[i]=shoppingList.get(i).imgUrl;
		}
		
		thumbnailGen = new LoadThumbsTask();
		
		if (previousList == null) {
			images = new Image[shoppingList.size()];
			
			for (int i = 0; i <shoppingList.size(); i++) {
				images[i] = new Image();
				images[i].url =shoppingList.get(i).imgUrl;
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
	 * Cancels an unfinished task and returns the live array for a later constructor call.
	 */
	public Object getData() {
		if (thumbnailGen != null && thumbnailGen.getStatus() != AsyncTask.Status.FINISHED)
		{
			thumbnailGen.cancel(true);
		}
		return images;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Tries the database cache by URL first; a lookup failure is only logged and the row shows
		// the spinner.
		if(images[position].thumb==null)
		{
			try
			{
				Image tmp=imagedb.getImage(images[position].url);
				if(tmp!=null)
					images[position].thumb=tmp.thumb;
			}catch(Exception ex){Log.e("ShoppingCart Error getting",images[position].url);}
		}
		final Image cached = images[position];
		View row=convertView;
		
	
			ItemHolder holder;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.shoppingcart_row, null);
				holder = new ItemHolder();

				holder.imgIcon=(ImageView)row.findViewById(R.id.icon);
				holder.nameTextView = (TextView)row.findViewById(R.id.name);
				holder.priceTextView = (TextView)row.findViewById(R.id.price);
				holder.descriptionTextView = (TextView)row.findViewById(R.id.description);
				holder.loader = (ProgressBar)row.findViewById(R.id.loader);
				
				row.setTag(holder);
			}
			else
			{
				holder = (ItemHolder)row.getTag();
			}
			ShoppingCartItem item=shoppingcartlist.get(position);
			holder.nameTextView.setText(item.Name);
			holder.priceTextView.setText("$"+String.valueOf(item.price));
			Html.fromHtml(item.Description);
			// Size appears only when greater than 0; e.g. colour Red, size 0, quantity 2 gives
			// 'Color : Red' and then 'Quantity : 2' on the next line.
			holder.descriptionTextView.setText(Html.fromHtml("<span> <b>Color : </b>" + item.color+(item.size>0?("<br/><b>Size : </b>" + item.size):"")+"<br><b>Quantity : </b>"+item.quantity+"</span>"));
			// Visibility is set in both branches because the row may be recycled from another
			// item.
			if (cached.thumb == null) {
				holder.loader.setVisibility(View.VISIBLE);
				holder.imgIcon.setVisibility(View.GONE);
				
			} else {
				holder.loader.setVisibility(View.GONE);
				holder.imgIcon.setVisibility(View.VISIBLE);
				holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.imgIcon.setImageBitmap(cached.thumb);
			}
			return row;
		
	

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
				
				// Each successful download is stored before the refresh, so a later getView can
				// read it back by URL; a failed one is published too and stays null.
				if (i.thumb == null) {
					i.thumb = loadThumb(i.url);
					try{
						if(i.thumb!=null)
							imagedb.setImage(i);
						}catch(Exception ex){
							Log.e("Shopping Cart Adapter Error Saving",i.url);
							}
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
		
		opts.inSampleSize = 0;
		
		try {
			// Fetches url + '/' + IMAGE_SIZE, i.e. the 'home' variant; logged failures return
			// null.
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
	 * Each call makes a new client with username and password credentials scoped to
	 * GLOBAL.SHOP_HOST on any port, and returns the body stream for loadThumb to close, or null
	 * when an exception was caught.
	 */
	public InputStream GetInputStreamfromUrl(String url)
    {
        InputStream content = null;
        try
        {
        	DefaultHttpClient httpClient = new DefaultHttpClient();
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
        }catch(Exception ex)
		{
			Log.e("ImageDownload", "An error has occurred downloading the image: " + url);
		}
        return content;

    }
	/**
	 * Removes shoppingcartlist[pos] itself and sizes the new array from the list's current size,
	 * so the caller must not remove the item first.
	 */
	public void UpdateShoppingCart(int pos)
	{
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
		this.thumbnailGen = new LoadThumbsTask();
		
	
			Image[] temp=images;

				// Copy every cached image except the one at pos
				images = new Image[shoppingcartlist.size()-1];
				int j=0;	
				// From pos on, j runs one ahead of i, skipping the removed entry. Example: three
				// items, pos 1: i=0 copies temp[0]; at i=1, j jumps to 2 and temp[2] is copied,
				// giving [temp[0], temp[2]].
				for (int i = 0; i <shoppingcartlist.size()-1; i++) {
					if(i==pos)
					{
						j++;
					}
					
					if(temp!=null && temp.length>i)
						images[i] = temp[j];
					
						j++;
					
				}
						
				// Removed only after the copy, because the loop bound relies on the old size minus
				// one.
				shoppingcartlist.remove(pos);

				// Restarts downloads for entries still missing a thumb; the earlier task was
				// cancelled above.
				thumbnailGen.execute(images);

			this.notifyDataSetChanged();

	}
	
	class ItemHolder
	{
		public TextView nameTextView;
		public TextView descriptionTextView;
		public TextView priceTextView;
		public ImageView imgIcon;
		public ProgressBar loader;
	}
}
