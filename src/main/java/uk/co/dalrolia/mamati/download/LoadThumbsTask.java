/*
 * Downloads an image over HTTP, with username/password credentials scoped to the shop host, and
 * decodes it into a Bitmap on a background thread. The Bitmap, or null on any failure, is then
 * handed to the registered OnImageLoadDone listener. The requested path is always the given URL
 * with '/home' appended. A listener must be set before execute, because onPostExecute calls it
 * without a null check.
 */
package uk.co.dalrolia.mamati.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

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

import uk.co.dalrolia.mamati.variables.GLOBAL;

public class LoadThumbsTask extends AsyncTask<String, Void, Bitmap>
{
	private OnImageLoadDone listener;
	
	public interface OnImageLoadDone
	{
		public void OnImageLoad(Bitmap bitmap);
	}
	
	public void setOnImageLoadDoneListener(OnImageLoadDone listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) 
	{
		String url = params[0];
		
		Bitmap thumb = null;
		
		InputStream is = null;
		
		try
		{
			DefaultHttpClient client = new DefaultHttpClient();
			
			String username = "YOUR_WEBSERVICE_KEY";
			String password = "";
			
			// The credentials apply only to requests whose host matches GLOBAL.SHOP_HOST, on any
			// port; other hosts get none.
			client.getCredentialsProvider().setCredentials(
					new AuthScope(GLOBAL.SHOP_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(username, password));
			
			// '/home' is appended to every URL, so a base URL X is requested as X/home.
			HttpGet get = new HttpGet(url + "/home");
			HttpResponse responseGet = client.execute(get);  
			HttpEntity resEntityGet = responseGet.getEntity();  
			is = resEntityGet.getContent();
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// BitmapFactory treats any value below 1 as 1, so the image is decoded at full size.
			opts.inSampleSize = 0;
			 
			 final BufferedInputStream stream = new BufferedInputStream(is); 
			 // decodeStream returns null rather than throwing when the body is not a decodable
			 // image.
			 thumb = BitmapFactory.decodeStream(stream  , null, opts);
			 stream.close();
			 
		}
		catch (MalformedURLException e)
		{
			Log.e("ImageDownload", "malformed url: " + url);
		} 
		catch (ClientProtocolException e) 
		{
			Log.e("HTTP Request", "Client Protocol exception");
		} 
		catch (IOException e)
		{
			Log.e("ImageDownload", "An error has occurred downloading the image: "  + url);
		} 
		catch (Exception e) 
		{
			// Any other failure, such as a null entity, also ends with thumb left null.
			Log.e("ImageDownload", "An error has occurred downloading the image: "  + url);
		}
		
		return thumb;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) 
	{
		listener.OnImageLoad(result);
	}
}
