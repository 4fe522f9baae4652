/*
 * Feeds a list view with the user's favourite products, keeping an Image array whose index i
 * always describes favouritesList entry i. The constructor builds that array, or reuses one
 * returned earlier by getData, and starts LoadThumbsTask. The task downloads each missing
 * thumbnail, stores it in ImagesDatabase and calls notifyDataSetChanged after each attempt, so
 * rows swap their spinner for the picture as images arrive. getView looks in the database first,
 * then binds name, price, colour swatches and click handlers. Removing or appending items rebuilds
 * the array in step with the list and restarts the task, because a task can be executed only once.
 */
package uk.co.dalrolia.mamati.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.dalrolia.mamati.ProductDescription;
import uk.co.dalrolia.mamati.R;
import uk.co.dalrolia.mamati.SplashScreen;
import uk.co.dalrolia.mamati.databases.FavouritesDatabase;
import uk.co.dalrolia.mamati.databases.ImagesDatabase;
import uk.co.dalrolia.mamati.download.AddRemovetoFavoritesRequest;
import uk.co.dalrolia.mamati.variables.Favourite;
import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.Image;

/**
 *  An Adapter Class which displays the products from the Favouritelistings
 *
 */
public class FavoritesAdapter  extends BaseAdapter{
	
	private Context myContext;
	private ArrayList<Favourite> favouritesList;
	
	/**
	 * Parallel to favouritesList; getCount uses its length, so both must stay the same size.
	 */
	private Image[] images;
	private String[] imageURLs;
	/**
	 * Appended as the last path segment of every image URL, picking the image size the server
	 * returns.
	 */
	private String IMAGE_SIZE = "home";
	onFavouriteremove listener;
	private LoadThumbsTask thumbnailGen;
	private ImagesDatabase imagedb;
	
	public void setOnfavouritesRemove(onFavouriteremove onFavouriteremove){
		listener = onFavouriteremove;
	}

	/**
	 * previousList must be null or an Image[] returned by getData; that array is reused as is,
	 * keeping any thumbnails already loaded.
	 */
	public FavoritesAdapter(Context c,Object previousList, ArrayList<Favourite> prodlist) {	
		myContext = c;
		imagedb = new ImagesDatabase(myContext);
			favouritesList =  prodlist;
			imageURLs = new  String[prodlist.size()];
			for(int i=0;i<prodlist.size();i++) {
				imageURLs[i] = prodlist.get(i).imgUrl;
			}
			thumbnailGen = new LoadThumbsTask();
			if(previousList==null) {
				images = new Image[prodlist.size()];
				for(int i=0;i<prodlist.size();i++) {
					images[i] = new Image();
					images[i].url = prodlist.get(i).imgUrl;
				}
				thumbnailGen.execute(images);
			}
			else {
				images = (Image[]) previousList;
				thumbnailGen.execute(images);
			}
	} 
	@Override
	public int getCount() {		
		return images.length;
	}

	@Override
	public Object getItem(int position) {	
		return images[position].url;
	}

	@Override
	public long getItemId(int position) {
		return position;
	} 
	
	/**
	 * Stops any running download before handing the array over, so the array can be passed to a
	 * new adapter, which restarts loading for entries still without a thumb.
	 */
	public Object getData() {
		if (thumbnailGen != null && (thumbnailGen.getStatus() != AsyncTask.Status.FINISHED)) {
			thumbnailGen.cancel(true);
		}
		return images;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A thumb still missing in memory is looked up in the image database by URL before the row
		// is drawn; a lookup failure is logged and the spinner shows.
		if(images[position].thumb==null){
			try{
				Image tmp = imagedb.getImage(images[position].url);
				if(tmp != null)
					images[position].thumb = tmp.thumb;
			} catch (Exception e) {
				Log.e("Favourites Error getting", images[position].url);
			}
		}
		final Image cached = images[position];
		
		View row = convertView;
		ItemHolder holder = null;
		// Recycled rows keep their ItemHolder as a tag, so findViewById runs only when a row is
		// first inflated.
		if(row == null)
		{
			LayoutInflater infer = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = infer.inflate(R.layout.product_item, null);
			holder = new ItemHolder();
			holder.img = (ImageView)row.findViewById(R.id.image);
			holder.style = (TextView)row.findViewById(R.id.style);
			holder.price = (TextView)row.findViewById(R.id.price);
			holder.colors = (LinearLayout)row.findViewById(R.id.colorsview);
			holder.loader = (ProgressBar)row.findViewById(R.id.loader);
			row.setTag(holder);
		}
		else
		{
			holder = (ItemHolder)row.getTag();
		}	
		
		Favourite item = favouritesList.get(position);
		holder.style.setText(item.name);
		holder.price.setText("$" + String.valueOf(item.price));
		
		if (cached.thumb == null) {
			holder.loader.setVisibility(View.VISIBLE);
			holder.img.setVisibility(View.GONE);
		}
		else {
			holder.loader.setVisibility(View.GONE);
			holder.img.setVisibility(View.VISIBLE);
			holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.img.setImageBitmap(cached.thumb);
		}		
				
		// Swatches are cleared first because a recycled row may still hold the previous product's
		// colours.
		holder.colors.removeAllViews();
		for(int i=0;i<item.colors.size();i++){
			ImageView color = new ImageView(myContext);
			// Each swatch is a square one twenty-fourth of the screen width; a 720-pixel width
			// gives 30 by 30 pixels.
			Bitmap bm = Bitmap.createBitmap(SplashScreen.width/24,SplashScreen.width/24,Bitmap.Config.RGB_565);
			Canvas cnv = new Canvas(bm);
			// Setting the top byte forces full opacity, so a value such as 0x00ff00 draws as
			// opaque green 0xff00ff00.
			cnv.drawColor(item.colors.get(i).value | 0xff000000);
			Drawable drawable = new BitmapDrawable(bm);
			color.setImageDrawable(drawable);
			Drawable d = myContext.getResources().getDrawable(R.drawable.boader);
			color.setBackgroundDrawable(d);
			color.setPadding(4, 4, 4, 4);			
			
			holder.colors.addView(color);				
		}
		// The position captured here can go stale after a removal; notifyDataSetChanged rebinds
		// each visible row, replacing these listeners.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent productintent = new Intent(myContext,ProductDescription.class);
				productintent.putExtra("id",favouritesList.get(position).id);
				productintent.putExtra("imageurl",favouritesList.get(position).imgUrl);
				((Activity) myContext).startActivityForResult(productintent, 1);
			}
		});

		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Option 0, "Add to cart", opens the product page, where the cart is filled.
				AlertDialog.Builder selector = new AlertDialog.Builder(myContext);
				final CharSequence[] items = {"Add to cart","Remove from Favourites","Share"};
				selector.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int pos) {		
						if(pos==0)
							v.performClick();
						// The favourite is always deleted locally; the server request below runs
						// only when a stored securekey exists.
						if(pos==1) {//Remove from Favorites
							FavouritesDatabase fav = new FavouritesDatabase(myContext);
							fav.deleteFavourite(favouritesList.get(position).id);
							
							SharedPreferences settings = myContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
							String loginId = settings.getString("securekey", "");
							// logged-in users also get the favourite removed on the server
							if(!loginId.equals(""))
							{
								// The false argument is passed with the removal request; its
								// result text is shown as a toast.
								AddRemovetoFavoritesRequest add = new AddRemovetoFavoritesRequest(myContext, false);				
								add.setOnRequestExecution(new AddRemovetoFavoritesRequest.OnRequestExecution() {
									
									@Override
									public void Result(String result) {
										Toast.makeText(myContext, result, Toast.LENGTH_SHORT).show();						
									}
								});
								add.execute(favouritesList.get(position).id+"");
							}
							// Runs right after the server request starts, without waiting for its
							// result.
							UpdatefavoritesList(position);
						}
						else if(pos == 2) {//Share
							
							Intent i=new  Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, "http://shop.example/setcolorfwd.php?prodID="+favouritesList.get(position).id);
							myContext.startActivity(Intent.createChooser(i, "Send to: "));
						}
					}
				});
				AlertDialog SelectorDiaglog = selector.create();
				SelectorDiaglog.show();
				return true;
			}
		});

		return row;
	}
	
	/**
	 * Fills in thumbnails in place on the shared Image objects, so getView sees them without
	 * copying.
	 */
	private class LoadThumbsTask extends AsyncTask<Image, Void, Void> {
		
		@Override
		protected Void doInBackground(Image... cache) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// BitmapFactory treats any sample size below 1 as 1, so images are decoded at full
			// size.
			opts.inSampleSize = 0;
			for(Image i : cache){
				// Cancellation is checked only between images, so a download already in progress
				// finishes first.
				if (isCancelled()) 
					break;
				if(i.thumb == null){
					try{
						i.thumb = loadThumb(i.url);
						if(i.thumb != null){
								imagedb.setImage(i);
						}
					} catch (Exception e) {
						Log.e("Favourites Error Downloading", i.url);
					}
					// Progress is published after every attempt, failed ones too, and each one
					// refreshes the whole list on the UI thread.
					publishProgress();
				}
			}		
			return null;
		}
		
		protected void  onProgressUpdate(Void... param) {
			cacheUpdated();
		}
	}
	

	private void cacheUpdated() {
		notifyDataSetChanged();
	}
	
	/**
	 * Returns null when no stream could be opened or decoding fails; for example url ".../p1"
	 * requests ".../p1/home".
	 */
	private Bitmap loadThumb(String url) {
		Bitmap thumb = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 0;
		try {
			InputStream is = GetInputStreamfromUrl(url+"/"+IMAGE_SIZE);
			if(is!= null){
				BufferedInputStream stream = new BufferedInputStream(is);
				thumb = BitmapFactory.decodeStream(stream, null, opts);
				stream.close();
			}
		} catch (MalformedURLException e) {
			Log.e("ImageDownload", "malformed url: " + url);
		} catch (IOException e) {
			Log.e("ImageDownload", "An error has occurred downloading the image: " + url);
		} catch (Exception e) {
			Log.e("HTTP Request", "IO exception");
		}
		return thumb;
	}
	
	/**
	 * Basic credentials apply only to GLOBAL.SHOP_HOST on any port; on any exception the error is
	 * logged and null is returned.
	 */
	public InputStream GetInputStreamfromUrl(String url) {
	    InputStream is = null;
	    try {	
	    	DefaultHttpClient client = new DefaultHttpClient();     
	        String username = "YOUR_API_KEY";
	        String password = "";
	        client.getCredentialsProvider().setCredentials(       
	            new AuthScope(GLOBAL.SHOP_HOST, AuthScope.ANY_PORT),
	            new UsernamePasswordCredentials(username,password));
	        HttpGet get = new HttpGet(url);
	        HttpResponse responseGet = client.execute(get);  
	        is = responseGet.getEntity().getContent();
	    } 
	    catch (ClientProtocolException e) {
	        Log.e("HTTP Request", "Client Protocol exception");
	    }
	    catch (IOException e) {
	        Log.e("HTTP Request", "IO exception");
	    }
	    catch (Exception e) {
	    	Log.e("HTTP Request", "IO exception");
	    }
	    return is;
	}

	/**
	 * One per inflated row, holding its child views.
	 */
	class ItemHolder {
		public TextView style;
		public TextView price;
		public ImageView img;
		public LinearLayout colors;
		public ProgressBar loader;
	}
	
	/**
	 * For the owner to call when the list is done; cancels loading and closes the image database.
	 */
	public void destroy() {
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
		if (imagedb != null) {
			imagedb.close();
		}
	}
	
	/**
	 * Cancelled tasks cannot be run again, so a fresh task is made before loading restarts.
	 */
	public void UpdatefavoritesList(int pos) {
		
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
		thumbnailGen = new LoadThumbsTask();
		Image[] temp = images;
		images = new Image[favouritesList.size() - 1];
		// copy the cached images, skipping the removed position
		int j = 0;
		// Copies every entry except the removed one: with 4 items and pos 1, j steps 0, 2, 3,
		// giving new slots 0 to 2 from temp[0], temp[2] and temp[3].
		for(int i = 0; i < (favouritesList.size()-1); i++) {
			if(i == pos)
				j++;
			if(temp != null  && temp.length > i)
				images[i] = temp[j];
			j++;
		}	
		// The list entry is removed only after the copy, because the loop bound uses the old size.
		favouritesList.remove(pos);
		thumbnailGen.execute(images);
		notifyDataSetChanged();
	}
	
	public void UpdatefavoritesList(ArrayList<Favourite> arrayList) { 
		
		if (thumbnailGen != null) {
			thumbnailGen.cancel(true);
		}
		thumbnailGen = new LoadThumbsTask();
		// New favourites go after the existing ones, so existing entries keep their indexes and
		// Image objects; only the appended ones get fresh Images to load.
		favouritesList.addAll(arrayList);
		
		Image[] temp = images;
		images = new Image[favouritesList.size()];
		for(int i=0;i<favouritesList.size();i++) {
			if(temp.length > i)
				images[i] = temp[i];
			else {
				images[i] = new Image();
				images[i].url = favouritesList.get(i).imgUrl;
			}
		}
		thumbnailGen.execute(images);
		notifyDataSetChanged();
	}
	
	public interface onFavouriteremove {
		public void onFavouriteremoved();
	}
}
