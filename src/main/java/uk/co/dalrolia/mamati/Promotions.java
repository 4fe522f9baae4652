/*
 * Shows a promotions text fetched from a fixed address. onCreate sets the title and starts
 * PostTask, which runs an HTTP GET and parses the reply as XML. When the first Status element
 * reads 1, the text of Success_Reward becomes the result; any other status gives a "No Data Found"
 * paragraph. onPostExecute renders the result as HTML in the information view, and a null result
 * from any failure leaves the view unchanged. The home button finishes with result 100.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Promotions extends Activity {
	TextView name;
	TextView information;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_information_screen);

		name = (TextView) findViewById(R.id.name);
		information = (TextView) findViewById(R.id.data);
		name.setText("Promotions");
		// The fetch and the parsing run on a background thread; only onPostExecute touches the
		// views.
		new PostTask().execute("http://rewards.example/scripts/RewardPointScript.php?display=getReward");

		
    	ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();
		           setResult(100, intent);
		            finish();
			}
		});
	}
	
	/**
	 * Takes the URL as its only argument and returns HTML text, or null on failure.
	 */
	private class PostTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... url) {

			String posturl = url[0];
			// Stays null when any exception is caught or when the first Status node is not an
			// element; onPostExecute treats null as nothing to show.
			String result = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(posturl);

				HttpResponse response;

				response = httpclient.execute(request);
				HttpEntity resultEntity = response.getEntity();
				InputStream inputstream = resultEntity.getContent();
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// refuse DTDs where the parser supports it, to keep external entities out
					try {
						// A parser without this feature throws ParserConfigurationException, which
						// is swallowed so parsing goes on with default settings.
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ignored) {
					}
					DocumentBuilder db = dbf.newDocumentBuilder();

					Document doc = db.parse(inputstream);
					// Merges adjacent text nodes before the values are read.
					doc.getDocumentElement().normalize();
					
					NodeList nodeList = doc.getElementsByTagName("Status");
					// item(0) is null when there is no Status element; the NullPointerException
					// that follows is caught by the generic Exception handler, leaving result
					// null.
					Node nodeResult = nodeList.item(0);
					if(nodeResult.getNodeType()==Node.ELEMENT_NODE)
					{
						// Non-numeric text makes parseInt throw NumberFormatException, which the
						// same generic handler catches.
						int statusCode =Integer.parseInt( nodeResult.getTextContent());
						
						Log.i("status",statusCode + "");
						if(statusCode ==1)
						{
							NodeList nodeTitle = doc.getElementsByTagName("Success_Reward");
							Node title = nodeTitle.item(0);
							// A missing Success_Reward element also ends in the generic handler,
							// with result still null.
							result = title.getTextContent();
							
						}else
						{
							
							result ="<p>No Data Found</p>";
						}
					}
					

				} catch (SAXException e) {
					Log.e("Parsing Exeption", "SaxExeption");
				} catch (IOException e) {
					Log.e("Parsing Exeption", "IOException");
				} catch (ParserConfigurationException e) {
					Log.e("Parsing Exeption", "ParserConfigurationException");
				} catch (Exception e) {
					Log.e("Unknown Exeption", "Unknown Exception");
				} finally {
					// Shuts down the client's connections once parsing finishes, whether it
					// succeeded or threw.
					httpclient.getConnectionManager().shutdown();
				}
			} catch (UnsupportedEncodingException ex) {
				// These outer handlers cover failures while sending the request or opening the
				// response stream.
				Log.e("UnsupportedEncodingException", ex.toString());
				ex.printStackTrace();
			} catch (ClientProtocolException e) {
				Log.e("ClientProtocolException", e.toString());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("IOException", e.toString());
				e.printStackTrace();
			}

			return result;

		}

		/**
		 * Shows the downloaded promotion HTML in the information view.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On null the information view keeps its layout text.
			if (result != null) {
				information.setText(Html.fromHtml(result));
			}
		}
	}
	
}
