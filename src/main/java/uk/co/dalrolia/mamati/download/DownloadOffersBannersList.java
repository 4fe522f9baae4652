/*
 * Downloads a list of banner URL strings off the UI thread and hands them to a registered
 * listener. doInBackground calls getBannersUrls, which opens an HTTP GET stream on
 * GLOBAL.OFFERSURL and parses the body as XML. A Status element of 1 yields the text of every
 * Banner element, and any other outcome yields null. onPostExecute then passes that result to the
 * listener on the UI thread and sets done.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.variables.GLOBAL;

public class DownloadOffersBannersList extends AsyncTask<String, ArrayList<String>, ArrayList<String>> {
	private Context context;
	private onDownloadCompletion listener;
	/**
	 * Becomes true only after a listener has received the result; it stays false when no listener
	 * was registered before the task finished.
	 */
	public boolean done = false;
	public DownloadOffersBannersList(Context applicationContext) {
		this.context = applicationContext;
		
	}

	@Override
	protected ArrayList<String> doInBackground(String... uri) {
		// The strings passed to execute are ignored; the address always comes from
		// GLOBAL.OFFERSURL.
		return getBannersUrls();
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		super.onPostExecute(result);
		if(listener !=null)
		{
			// The result is null when no stream was obtained, when Status is not 1, or when
			// parsing threw.
			listener.OnBannersGet(result);
			done=true;
		}
	}

	
	public void setOnDownloadCompletion(onDownloadCompletion listener)
	{
		this.listener = listener;
	}
	
	public interface onDownloadCompletion
	{
		public void OnBannersGet(ArrayList<String> banners); 
	}

	/**
	 * Returns the text of a CharacterData node, such as a text or CDATA node, and null for any
	 * other node type; null input also gives null because instanceof is false for null.
	 */
	public static String getCharacterDataFromElement(Node child) {
		String data;
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			data = cd.getData();
		} else {
			data = null;
		}
		return data;
	}

	private ArrayList<String> getBannersUrls() {
		ArrayList<String> list = null;
		// A null stream means the GET threw ClientProtocolException or IOException, so parsing is
		// skipped and null is returned.
		InputStream is = GetInputStreamfromUrl(GLOBAL.OFFERSURL);
		
		if (is != null) // if connection to the server is made
		{
			list = GetBannersUrlFromInputStream(is);
		}
		return list;
	}

	private ArrayList<String> GetBannersUrlFromInputStream(InputStream is) {
		ArrayList<String> list = null;
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			
			// If there is no Status element, item(0) is null and getTextContent throws; the final
			// catch logs it and list stays null.
			int status = Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent()); 
			if(status==1) // status 1 means the banners were returned
			{
				list = new ArrayList<String>();
				NodeList nodes = doc.getElementsByTagName("Banner");
				
				// Banner elements are collected from anywhere in the document, in document order,
				// so a Status of 1 with no Banner elements gives an empty list rather than null.
				for(int i=0; i<nodes.getLength(); i++)
				list.add(nodes.item(i).getTextContent());
			}else // if status is other than 1 return null
			{
				list = null;
			}

		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
		 catch (Exception e) {
			 Log.e("Unknown Exeption", "Unknown Exception");
		}
		return list;

	}

	/**
	 * Each call builds a new DefaultHttpClient and returns the response body stream. The HTTP
	 * status code is not examined, so whatever body arrives goes to the parser. The method returns
	 * null when execute or getContent throws ClientProtocolException or IOException.
	 */
	public static InputStream GetInputStreamfromUrl(String url) {
		InputStream is = null;

		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			is = resEntityGet.getContent();

		} catch (ClientProtocolException e) {
			Log.e("HTTP Request", "Client Protocol exception");
		} catch (IOException e) {
			Log.e("HTTP Request", "IO exception");
		}
		
		return is;
	}
}
