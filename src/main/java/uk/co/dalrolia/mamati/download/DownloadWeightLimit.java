/*
 * Downloads minimum and maximum weight values as XML on a background thread and saves them to the
 * MAMATI_WEIGHT_LIMITS preferences as weightLowerLimit and weightUpperLimit. doInBackground
 * fetches the stream with GetInputStreamfromUrl and passes it to getInformation. Nothing is
 * returned and onPostExecute does nothing, so callers see new values only by reading the
 * preferences afterwards. Failures are only logged.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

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

public class DownloadWeightLimit extends AsyncTask<Void, Void, Void> {

	private Context context;
	
	public DownloadWeightLimit(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		InputStream is = null;
		is = GetInputStreamfromUrl(GLOBAL.WEIGHT_LIMIT_URL);
		if(is!=null){
			getInformation(is);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
	}
	
	/**
	 * Returns the text of a CharacterData node and null for anything else, including null.
	 */
	public static String getCharacterDataFromElement(Node child) {
	    String data = null;
		if (child instanceof CharacterData) {
	      CharacterData cd = (CharacterData) child;
	      data = cd.getData();
	    } 
		return data;
	}

	private void getInformation(InputStream is) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		NodeList nodes = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// Each ResponseRoot element is handled on its own; with several, later ones overwrite
			// the same keys.
			nodes = doc.getElementsByTagName("ResponseRoot");
			
			for(int i=0; i<nodes.getLength(); i++){
				Node temp = nodes.item(i);
				
				NodeList childs = temp.getChildNodes();
				
				SharedPreferences prefs = context.getSharedPreferences("MAMATI_WEIGHT_LIMITS", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				
				// A missing Maximum or Minimum element leaves its stored key unchanged, because
				// only elements actually present are written.
				for(int j=0; j<childs.getLength(); j++){
					if(childs.item(j).getNodeName().equals("Maximum")){
						// A non-numeric value throws before commit, so none of this root's edits
						// are saved and the catch-all below logs it.
						edit.putFloat("weightUpperLimit", Float.parseFloat(childs.item(j).getTextContent()));
					}
					if(childs.item(j).getNodeName().equals("Minimum")){
						edit.putFloat("weightLowerLimit", Float.parseFloat(childs.item(j).getTextContent()));
					}
				}
				// commit writes synchronously, which is acceptable because this runs off the UI
				// thread.
				edit.commit();
			}
			
			
		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (Exception e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
	}

  /**
   * Returns the response body stream for any HTTP status, or null after logging when the request
   * throws.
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
