/*
 * Runs one of three cart operations on a background thread and reports a single result string to a
 * listener. The RequestCode given to the constructor decides which URL doInBackground builds from
 * the positional strings. RequestToServer sends the URL as a GET, and response() turns the XML
 * reply into a cart id, "Deleted", "Fail" or null. onPostExecute forwards that string to the
 * listener registered through setOnCartRequestResult.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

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

public class CartRequests extends AsyncTask<String, String, String>{

	public enum RequestCode{
		CREATE_CART,ADD_ITEM_TO_CART,UPDATE_OR_DELETE_FROM_CART
	}
	/**
	 * Set once in the constructor and read by the switch to decide the URL shape and how many
	 * strings execute() must supply.
	 */
	RequestCode code;
	private Context context;
	private OnRequestComplete listener;
	
	
	public interface OnRequestComplete{
		void Result(String result);
	}
	
	public CartRequests(Context applicationContext,RequestCode code) {
		this.context = applicationContext;
		this.code = code;
	}


	@Override
	protected String doInBackground(String... uri) {
		URI u = null;
		String resString =null;
		try {
			String securekey = context.getSharedPreferences("LoginInfo",Context.MODE_PRIVATE).getString("securekey", "");
			switch(code){
				// Expects six strings, sent as addDel, addinvo, currencyId, ProductId,
				// productAttribute and productQuantity in that order. Only this case adds the
				// session key, which is masked as *** in the log line.
				case CREATE_CART:
					Log.i("create url",(GLOBAL.CREATE_CART_URL+"&addDel="+uri[0]+"&addinvo="+uri[1]+"&currencyId="+uri[2]
							+"&SecureKeyId=***&ProductId="+uri[3]+"&productAttribute="+uri[4]+"&productQuantity="+uri[5])
							.replaceAll("\\s", ""));
					u = new URI((GLOBAL.CREATE_CART_URL+"&addDel="+uri[0]+"&addinvo="+uri[1]+"&currencyId="+uri[2]
							+"&SecureKeyId="+securekey+"&ProductId="+uri[3]+"&productAttribute="+uri[4]+"&productQuantity="+uri[5])
							.replaceAll("\\s", ""));	
					break;
					
				// Uses the update/delete base URL with four strings: cartId, ProductId,
				// productAttribute and productQuantity.
				case ADD_ITEM_TO_CART:
					Log.i("addItem",(GLOBAL.UPDATE_OR_DELETE_CART_URL+"&cartId="+uri[0]+"&ProductId="+uri[1]+"&productAttribute="+uri[2]+
							"&productQuantity="+uri[3]).replaceAll("\\s", ""));
					u = new URI((GLOBAL.UPDATE_OR_DELETE_CART_URL+"&cartId="+uri[0]+"&ProductId="+uri[1]+"&productAttribute="+uri[2]+
							"&productQuantity="+uri[3]).replaceAll("\\s", ""));	
					break;
					
				// Same base URL and argument order as ADD_ITEM_TO_CART, but the query names are
				// productId, attributeId and quantity. The log line prints different names from
				// the ones sent.
				case UPDATE_OR_DELETE_FROM_CART:
					Log.i("update delete",(GLOBAL.UPDATE_OR_DELETE_CART_URL+"&cartId="+uri[0]+"&productId="+uri[1]+
							"&productAttribute="+uri[2]+"&productQuantity="+uri[3]).replaceAll("\\s", ""));
					// Whitespace is removed, not encoded, and values are not percent-encoded, so
					// they must already be safe for a query string.
					u = new URI((GLOBAL.UPDATE_OR_DELETE_CART_URL+"&cartId="+uri[0]+"&productId="+uri[1]+
							"&attributeId="+uri[2]+"&quantity="+uri[3]).replaceAll("\\s", ""));
					break;	
			}
			
			resString = RequestToServer(u);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// Null only when the URI could not be built. Otherwise it is whatever RequestToServer
		// returned.
		return resString;
	}



	/**
	 * Network failures give "Fail". UnsupportedEncodingException and ClientProtocolException are
	 * subclasses of IOException, so they are caught before the general IOException clause, with
	 * the same outcome.
	 */
	public String RequestToServer(URI u) {
		 String result;
		 
		try {
			DefaultHttpClient http = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet();
			
			httpMethod.setURI(u);

			HttpResponse response = http.execute(httpMethod);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			result = response(is);

		} catch (UnsupportedEncodingException e) {
			result = "Fail";
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			result = "Fail";
			e.printStackTrace();
		} catch (IOException e) {
			result = "Fail";
			e.printStackTrace();
		} 

		return result;

	}

	/**
	 * Status 1 returns the first CartId element's text, or "Deleted" when that element is absent,
	 * which is how a removal reply is told apart. Other statuses give "Fail". A parse failure, a
	 * missing Status or non-numeric text leaves the result null, so the listener must handle null
	 * as well as "Fail".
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
					temp = doc.getElementsByTagName("CartId");
					nNode = temp.item(0);
					if(nNode==null)
						result = "Deleted";
					else
						result = nNode.getTextContent();
				}
				else{
					result = "Fail";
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


	@SuppressWarnings("unused")
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try{
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}


	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		if(listener!=null){
			listener.Result(result);
		}
	}
	
	public void setOnCartRequestResult(OnRequestComplete listener){
		this.listener = listener;
	}
	
	
	/**
	 * Returns the text of a CharacterData node, and null for any other node.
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
