/*
 * Shows the privacy policy. onCreate sets the title and starts PostTask, which fetches an XML
 * response over HTTP in the background and parses it with DOCTYPE declarations disabled where the
 * parser supports that. The HTML text it finds goes to onPostExecute for display in the
 * information view. The home button and any child result of 100 both finish this screen with
 * result 100.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

public class PrivacyPolicyScreen extends Activity {
	

	TextView name,information;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_information_screen);

		name=(TextView)findViewById(R.id.name);
		information=(TextView)findViewById(R.id.data);
		name.setText("PRIVACY POLICY");
		new PostTask().execute("http://brandstore.example/NewScripts/PrivacyPolicyScript.php?display=getPrivacy");
		
		ImageButton homeButton=(ImageButton) findViewById(R.id.homebutton);
		homeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				setResult(100, intent);
				PrivacyPolicyScreen.this.finish();
			}
		});
	}
	
	/**
	 * The network request and the parsing run in doInBackground; only onPostExecute touches the
	 * views.
	 */
	private class PostTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... url) {
			InputStream ip = null;
			// str stays null on any failure, and a null result leaves the information text as it
			// was.
			String  str = null;

			String postUrl = url[0];

			HttpClient httpClient;
			HttpGet httpGet;

			try {
				httpClient = new DefaultHttpClient();
				httpGet = new HttpGet(postUrl);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				ip = httpEntity.getContent();
				DocumentBuilderFactory dbFactory;
				DocumentBuilder dBuilder;
				Document doc;
				try{
					dbFactory = DocumentBuilderFactory.newInstance();
					// Entity references are not expanded, and DOCTYPE declarations are refused if
					// the parser accepts the feature; a parser without that feature still parses,
					// without the restriction.
					dbFactory.setExpandEntityReferences(false);
					try{
						dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}catch(ParserConfigurationException e){
						// feature not supported by this parser
					}
					dBuilder = dbFactory.newDocumentBuilder();
					doc = dBuilder.parse(ip);
					doc.getDocumentElement().normalize();
					// Only the first Status element is read, and its text must parse as an
					// integer: e.g. "1" selects Success_Privacy, while "0" gives the "No Data
					// Found" paragraph. A missing element or non-numeric text throws into the
					// generic catch, leaving str null.
					NodeList s=doc.getElementsByTagName("Status");
					Node temp=s.item(0);
					if(temp.getNodeType()==Node.ELEMENT_NODE){
						int status = Integer.parseInt(temp.getTextContent());
						Log.i("status",status+"");
						if(status==1){
							NodeList hData=doc.getElementsByTagName("Success_Privacy");
							Node htmlData=hData.item(0);
							str=htmlData.getTextContent();
						}else{
							str="<p>No Data Found</p>";
						}
					}
				}catch(SAXException e){
					Log.e("Parsing Exeption","SaxExeption");
				}catch (IOException e) {
					Log.e("Parsing Exeption","IOException");
				} catch (ParserConfigurationException e) {
					Log.e("Parsing Exeption","ParserConfigurationException");
				}
				catch (Exception e) {
					Log.e("Unknown Exeption","Unknown Exception");
				}
				finally {
					// Shuts down the connection whether parsing succeeds or fails; an exception
					// from the request itself skips this, because this try wraps only the parsing.
					httpClient.getConnectionManager().shutdown();
				}


			} catch (UnsupportedEncodingException e) {
				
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


			return  str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(result!=null){
				// Html.fromHtml turns the server's HTML into styled text for the TextView.
				information.setText(Html.fromHtml(result));
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 100 is acted on; it is passed straight back, so the home signal keeps moving
		// up to the caller.
		if(resultCode==100){
			Intent rIntent=new Intent();
			setResult(100,rIntent);
			PrivacyPolicyScreen.this.finish();
		}

	}
}
