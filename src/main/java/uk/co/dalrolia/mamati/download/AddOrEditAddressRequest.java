/*
 * Sends an add-address or edit-address request to the shop server on a background thread and hands
 * the server's answer to a listener on the UI thread. The constructor's boolean picks which
 * builder doInBackground calls: addAddress or updateAddress. Both builders read the session key
 * from the "LoginInfo" shared preferences and percent-encode each field into a GET query. Both
 * pass the reply stream to response(), which reads the XML Status element and turns it into a
 * result string. The listener must be set before the task finishes, or onPostExecute drops the
 * result and done stays false.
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
import java.util.ArrayList;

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

import uk.co.dalrolia.mamati.variables.Address;
import uk.co.dalrolia.mamati.variables.GLOBAL;

public class AddOrEditAddressRequest  extends AsyncTask<String, String, String>{

	public ArrayList<Address> list;
	/**
	 * Becomes true only after a registered listener has received the result, so it stays false
	 * when no listener was set.
	 */
	public boolean done = false;
	private Context context;
	private onRequestComplete listener;
	public interface onRequestComplete
	{
		void OnDownloadingDone(String result);
	}
	
	/**
	 * True selects addAddress and false selects updateAddress, which fixes how many strings
	 * execute() must receive and in what order.
	 */
	private boolean add;
	public AddOrEditAddressRequest(Context applicationContext,boolean add) {
		this.add = add;
		this.context = applicationContext;
	}

	@Override
	protected String doInBackground(String... uri) {
		String res = "";
		// Add mode expects 12 strings: country id, alias, company, last name, first name,
		// address1, address2, city, mobile, phone, state id and postcode. Indexes 0 and 10 go
		// through Integer.parseInt, and a NumberFormatException there is not caught in this
		// method.
		if(add)
			res = addAddress(Integer.parseInt(uri[0]),uri[1],uri[2],uri[3],uri[4],uri[5],
			        	 uri[6],uri[7],uri[8],uri[9],Integer.parseInt(uri[10]),uri[11]);
		else
			res = updateAddress(Integer.parseInt(uri[0]),Integer.parseInt(uri[1]),uri[2],uri[3],uri[4],uri[5],
	        	 uri[6],uri[7],uri[8],uri[9],uri[10],Integer.parseInt(uri[11]),uri[12]);
		return res;
	}

	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		if(listener!=null){
			listener.OnDownloadingDone(result);
			done = true;
		}
	}
	
	public void setOnDownloadDoneListener(onRequestComplete listener){
		this.listener = listener;	
	}
	
	/**
	 * URLEncoder uses form encoding and writes a space as '+', which is then swapped for %20, so
	 * "Flat 2" becomes "Flat%202". A literal plus in the input is already %2B and is left alone. A
	 * null field is sent as the text "null", because String.valueOf(null) returns "null".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the text of a CharacterData node such as a text or CDATA node, and null for any
	 * other node.
	 */
	public static String getCharacterDataFromElement(Node child) {
	  String data = null;
	  if ( child instanceof CharacterData ) {
	    CharacterData cd = (CharacterData) child;
	    data = cd.getData();

	  }
	    return data;
	}
	
	private String addAddress(int country_id, String alias, String compnay, String lname, String fname, String add1, 
        	 String add2, String city, String mobile, String phone,int state_id, String pcode){
		
		String server_res = null;
		try {

			DefaultHttpClient http = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet();
			String securekey = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("securekey", "");
			// The key has all whitespace removed before encoding, so line breaks or spaces stored
			// with it are never sent.
			securekey= securekey.replaceAll("\\s", "");
			// The outer replaceAll acts on the whole URL, so whitespace left in the GLOBAL base
			// string also becomes %20. The encoded field values contain no whitespace by then.
			httpMethod.setURI(new URI((GLOBAL.ADDADDRESSURL+"&SecureKeyId="+encode(securekey)+"&CountryId="+country_id+"&alias="+encode(alias)+
					"&company="+encode(compnay)+"&lastname="+encode(lname)+"&firstname="+encode(fname)+"&address1="+encode(add1)+"&address2="+encode(add2)+"&city="+encode(city)+"&phone="+encode(phone)+
					"&mobile="+encode(mobile)+"&state="+state_id+"&pcode="+encode(pcode))
					.replaceAll("\\s", "%20")));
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

		// Stays null when building the URI or the HTTP exchange throws, because those catch blocks
		// do not assign it, and the listener then receives null.
		return server_res;
	}
	
	
	
	
	

	/**
	 * Reads only the first Status element. Status 1 yields the text of the first Address element,
	 * for example "<Status>1</Status><Address>42</Address>" gives "42", or "Error." if no Address
	 * element exists. Any other status, a missing Status (null item), non-numeric text, or a parse
	 * failure yields "Error Occured".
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
					temp = doc.getElementsByTagName("Address");
					 nNode = temp.item(0);
					 if(nNode==null)
						 result = "Error.";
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
		} catch (NullPointerException | NumberFormatException e) {
			e.printStackTrace();
			result = "Error Occured";
		}
		return result;
	}
	
	
	
	
	
	
	
	
	
	
	private String updateAddress(int address_id, int country_id, String alias, String compnay, String lname, String fname, String add1, 
        	 String add2, String city, String mobile, String phone,int state_id, String pcode){
		
		String server_res = null;
		try {

			DefaultHttpClient http = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet();
			String securekey = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("securekey", "");
			securekey= securekey.replaceAll("\\s", "");
			httpMethod.setURI(new URI(("https://store.example/NewScripts/Shipping.php?display=EditAddress&addressId="+
					address_id+"&SecureKeyId="+encode(securekey)+"&CountryId="+country_id+"&alias="+encode(alias)+
					"&company="+encode(compnay)+"&lastname="+encode(lname)+"&firstname="+encode(fname)+"&address1="+encode(add1)+"&address2="+encode(add2)+"&city="+encode(city)+"&phone="+encode(phone)+
					"&mobile="+encode(mobile)+"&state="+state_id+"&pcode="+encode(pcode))
					.replaceAll("\\s", "%20")));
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
		return server_res;
	}
	
	
	
	
	
}
