/*
 * Shows the terms and conditions by fetching an XML reply in the background and putting its HTML
 * payload into a text view under a fixed heading. PostTask does the HTTP GET and parsing off the
 * UI thread and passes a string, or null, to onPostExecute. The home button and onActivityResult
 * both finish with result code 100, so a home request passes back through each screen that
 * forwards that code.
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

public class TermsandconditionsScreen extends Activity{
	
    TextView name;
    TextView information;
    
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_information_screen);

	    name = (TextView)findViewById(R.id.name);
	    information = (TextView)findViewById(R.id.data);
	    name.setText("TERMS & CONDITIONS");
		// Load the information
		String url = "http://shop.example/MamatiNewScripts/MamatiTermsScript.php?display=getTerms";
		// Loading runs while the rest of onCreate continues; the text view keeps its layout
		// content until onPostExecute sets it.
		new PostTask().execute(url);
		
		// Setup the Home Button
        final ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	Intent intent = new Intent();
            	// Code 100 is the home request that onActivityResult here and in the other screens
            	// passes on.
            	setResult(100, intent);
            	finish();
            }
        });
	}
	
	
	private class PostTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... url) {
	        String postUrl = url[0];
			// Stays null if any request or parse step throws, and onPostExecute then leaves the
			// text unchanged.
			String data = null;
			try{
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpGet httpGet = new HttpGet(postUrl);
	            HttpResponse httpResponse = httpClient.execute(httpGet);
	            HttpEntity httpEntity = httpResponse.getEntity();
	    		InputStream ip = httpEntity.getContent();		
	    		try{
	    			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    			Document doc = dBuilder.parse(ip);
	    			doc.getDocumentElement().normalize();
					NodeList s = doc.getElementsByTagName("Status");
					// Only the first Status element is read; if there is none, item(0) is null,
					// the next call throws, the generic catch logs it and null is returned.
					Node temp = s.item(0);
					if(temp.getNodeType()==Node.ELEMENT_NODE){
						int status = Integer.parseInt(temp.getTextContent());
						Log.i("status", ""+ status);
						// A status of 1 selects the text of the first Success_Terms element, which
						// onPostExecute renders as HTML; any other number gives a fixed no-data
						// paragraph, and non-numeric text makes parseInt throw, so null is
						// returned.
						if(status==1){
							NodeList hData = doc.getElementsByTagName("Success_Terms");
							Node htmlData = hData.item(0);
							data = htmlData.getTextContent();
						}else{
							data = "<p>No Data Found</p>";
						}
					}
	    		}catch (SAXException e) {
	    			Log.e("Parsing Exeption", "SaxExeption");
				} catch (IOException e) {
					Log.e("Parsing Exeption", "IOException");
				} catch (ParserConfigurationException e) {
					Log.e("Parsing Exeption", "ParserConfigurationException");
				} catch (Exception e){
					Log.e("Unknown Exeption", "Unknown Exception");			
				}							
	        }catch (UnsupportedEncodingException e) {
            	Log.e("UnsupportedEncodingException",e.toString());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
            	Log.e("ClientProtocolException",e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {
            	Log.e("IllegalStateException",e.toString());
                e.printStackTrace();
            } catch (IOException e) {
            	Log.e("IOException",e.toString());
                e.printStackTrace();
            }
			return data;
		}
		
		protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means the request or parse failed, so the view keeps what it already
            // shows.
            if (result != null)
                information.setText(Html.fromHtml(result));
        }		
	}	
	
	 /**
	  * Forwards only code 100, so a home request keeps unwinding; any other result leaves this
	  * screen open.
	  */
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(resultCode == 100){
				Intent rIntent  = new Intent();
				setResult(100, rIntent);
				finish();
			}
	 }
}
