/*
 * Adds a product to, or removes it from, the user's favourites with one GET request, and reports
 * the server's message to a listener. The constructor's boolean fixes the display action.
 * doInBackground builds the URL from the GLOBAL base, the session key and the product id in
 * uri[0]. response() extracts the Success or Error text from the XML reply, and onPostExecute
 * passes that text, or null, to the listener.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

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

public class AddRemovetoFavoritesRequest extends AsyncTask<String, String, String>{

	private Context context;
	private OnRequestExecution listener;
	private boolean add=false;
	public interface OnRequestExecution{
		void Result(String result);
	}
	
	public AddRemovetoFavoritesRequest(Context applicationContext, boolean add) {
		context = applicationContext;
		this.add = add;
	}

	@Override
	protected String doInBackground(String... uri) {
		String server_res = null;
		try {

			DefaultHttpClient http = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet();
			String securekey = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("securekey", "");
			if(add){
				// The logged copy replaces the key with *** while keeping the rest of the URL the
				// same as the one sent.
				Log.i("URL", (GLOBAL.ADD_REMOVE_TO_FAVOURITES+"display=addFavProd&SecureKeyId=***&productId="+uri[0]).replaceAll("\\s", ""));
				// Whitespace is deleted from the whole URL rather than encoded, and the key and
				// product id are inserted without percent-encoding.
				httpMethod.setURI(new URI((GLOBAL.ADD_REMOVE_TO_FAVOURITES+"display=addFavProd&SecureKeyId="+securekey+"&productId="+uri[0]).replaceAll("\\s", "")));
			}else{
				httpMethod.setURI(new URI((GLOBAL.ADD_REMOVE_TO_FAVOURITES+"display=removeFavProd&SecureKeyId="+securekey+"&productId="+uri[0]).replaceAll("\\s", "")));
			}
			HttpResponse response = http.execute(httpMethod);

			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			server_res = response(is);

		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		} catch (ParseException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Null when URI construction or the HTTP call fails, since the catches only print the
		// stack trace.
		return server_res;
	}
	/**
	 * Status 1 returns the first Success element's text, and any other status returns the first
	 * Error element's text. For example, "<Status>0</Status><Error>msg</Error>" gives "msg". The
	 * result is null when the chosen element is absent, when Status is missing or not numeric, or
	 * when parsing fails, because no catch block assigns a value.
	 */
	private String response(InputStream is) {

		String result = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			dBuilder = dbFactory.newDocumentBuilder();      
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			NodeList temp = doc.getElementsByTagName("Status");


			Node nNode = temp.item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE){
				int status = Integer.parseInt(nNode.getTextContent());
				Log.i("status", status+"");
				if(status==1){
					temp = doc.getElementsByTagName("Success");
					nNode = temp.item(0);
					if(nNode!=null)
						result = nNode.getTextContent();
				}else{
					temp = doc.getElementsByTagName("Error");
					nNode = temp.item(0);
					if(nNode!=null)
						result = nNode.getTextContent();
				}
			}



		} catch (ParserConfigurationException e) {
			e.printStackTrace();

		} catch (SAXException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (NullPointerException | NumberFormatException e) {
			e.printStackTrace();

		}
		return result;
	}



	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(listener!=null){
			listener.Result(result);
		}
	}
	
	public void setOnRequestExecution(OnRequestExecution listener){
		this.listener = listener;
	}
	
	
	/**
	 * Gives the text of a CharacterData node, or null for any other node type.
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
