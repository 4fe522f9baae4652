/*
 * Submits a contact-form message to the server on a background thread and hands the reply text to
 * a listener. doInBackground expects five strings: message, contactId, email, name and
 * contactName. It builds a GET URL with idLang fixed at 1, adds the whitespace-stripped session
 * key, and percent-encodes every value. response() reads the XML Status and Contact elements, and
 * onPostExecute forwards the resulting string.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.variables.GLOBAL;

public class ContactUsRequests extends AsyncTask<String, String, String>{


	private Context context;
	private OnRequestComplete listener;

	public interface OnRequestComplete{
		void Result(String result);
	}

	public ContactUsRequests(Context applicationContext) {
		this.context = applicationContext;
	}


	@Override
	protected String doInBackground(String... uri) {
		String responseString = null;
		try {
			DefaultHttpClient http = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet();
			String securekey = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("securekey", "");
			// The log shows the raw, unencoded values with the key replaced by ***, so it can
			// differ from the URL actually sent.
			Log.i("URL", (GLOBAL.CONTACT_US_URL+"&idLang=1"+"&SecureKeyId=***"+"&message="+uri[0]+
					"&contactId="+uri[1]+"&email="+uri[2]+"&name="+uri[3]+"&contactName="+uri[4]).replaceAll("\\s","%20"));
			httpMethod.setURI(new URI((GLOBAL.CONTACT_US_URL+"&idLang=1"+"&SecureKeyId="+encode(securekey.replaceAll("\\s",""))+"&message="+encode(uri[0])+
					"&contactId="+encode(uri[1])+"&email="+encode(uri[2])+"&name="+encode(uri[3])+"&contactName="+encode(uri[4])).replaceAll("\\s","%20")));
			HttpResponse response = http.execute(httpMethod);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			responseString = response(is);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			Log.i("Result", "Exception");
		} catch (ParseException e1) {
			e1.printStackTrace();
			Log.i("Result", "Exception");
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.i("Result", "Exception");
		}
		// String.valueOf makes a null result log as "null" instead of throwing.
		Log.i("Result", String.valueOf(responseString));
		return responseString;
	}






	/**
	 * Status 1 yields the first Contact element's text, or "Error Occured." with a full stop if
	 * that element is missing. Other statuses and parser or I/O errors yield "Error Occured". A
	 * reply without Status, or with non-numeric status text, throws out of this method and out of
	 * doInBackground, because only parser and I/O exceptions are caught here.
	 */
	private String response(InputStream is) {
		String result = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			NodeList temp;

			temp = doc.getElementsByTagName("Status");
			Node nNode = temp.item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE){
				int status = Integer.parseInt(nNode.getTextContent());
				Log.i("status", status+"");
				if(status==1){



					temp = doc.getElementsByTagName("Contact");
					nNode = temp.item(0);
					if(nNode==null)
						result = "Error Occured.";
					else
						result = nNode.getTextContent();
				}				 
				else{
					result = "Error Occured";
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			result = "Error Occured";
		} catch (SAXException e) {
			e.printStackTrace();
			result = "Error Occured";
		} catch (IOException e) {
			e.printStackTrace();

			result = "Error Occured";
		}
		return result;
	}



	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		if(listener!=null){
			listener.Result(result);
		}
	}

	/**
	 * Registers the receiver of the reply string. It must be called before the task completes, or
	 * the result is dropped.
	 */
	public void setOnCartRequestResult(OnRequestComplete listener){
		this.listener = listener;
	}


	/**
	 * Form-encodes the value and turns '+' into %20, so "John Smith" becomes "John%20Smith". A
	 * null value is sent as the text "null".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Returns the data of a CharacterData node, and null for any other node.
	 */
	public static String getCharacterDataFromElement(Node child) {
		String data = null;

		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			data = cd.getData();

		}
		return data;
	}

}
