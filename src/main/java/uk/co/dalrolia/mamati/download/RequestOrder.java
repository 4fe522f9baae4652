/*
 * Submits a shop order in the background and reports the outcome as a string. doInBackground
 * unpacks a flat string array of order fields and passes them to placeOrder, which builds a JSON
 * "Order" object. putDataToServer POSTs that object to GLOBAL.ORDERURL, and response reads the XML
 * reply's Status element. The resulting "success", "Error Occurred" or empty string (empty when
 * any step fails) reaches the listener on the UI thread in onPostExecute, so the listener has to
 * be set before the task finishes.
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
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.variables.GLOBAL;

public class RequestOrder extends AsyncTask<String, String, String>{
	
	private Context context;
	private onRequestCompletion listener;
	
	public RequestOrder(Context context){
		this.context = context;
	}

	@Override
	protected String doInBackground(String... arg0) {
		ArrayList<String> vouchers = new ArrayList<String>();
		// Indices 0 to 10 are fixed order fields and everything from index 11 on is voucher data,
		// read by placeOrder as code/price pairs; for example, 15 arguments yield 4 voucher
		// strings, which makes two vouchers.
		if(arg0.length > 11){
			for(int i =11 ;i < arg0.length;i++){
				vouchers.add(arg0[i]);
			}
		}
		// Indices 0, 2, 3 and 4 must parse as int, and 6, 7, 8 and 10 as float; a value that
		// doesn't parse throws NumberFormatException here, outside placeOrder's catch blocks.
		return this.placeOrder(Integer.parseInt(arg0[0]), arg0[1], Integer.parseInt(arg0[2]),Integer.parseInt(arg0[3]),Integer.parseInt(arg0[4]) ,
				 arg0[5],Float.parseFloat(arg0[6]),Float.parseFloat(arg0[7]),Float.parseFloat(arg0[8]),arg0[9],Float.parseFloat(arg0[10]),vouchers);
	}
	
	
	//place order
	private String placeOrder(int cart_id,String securekey,int invoice_address_id,int delivery_address_id,int carrier_id,
			  String module_name,float price,float shipping_price,float discount,String carrier_name,float weight,ArrayList<String> vouchers){
		InputStream inputstream=null;
		String response ="";
		try{

		    JSONObject jsonObject   = new JSONObject();
		    JSONObject orderInformation = new JSONObject();
		    JSONArray vouchersarray = new JSONArray();
		    
		    int i=0;
		    // Each pass consumes two entries, a code and then a price; an odd count makes the
		    // second get throw IndexOutOfBoundsException, which the Throwable catch absorbs, so
		    // the method returns an empty string.
		    while(i < vouchers.size()){
		    	JSONObject temp = new JSONObject();
		    	temp.put("Code",vouchers.get(i++));
		    	temp.put("Price",vouchers.get(i++));
		    	vouchersarray.put(temp);
		    }

		   // Currency and language ids are fixed values, and the numeric fields are sent as
		   // strings by appending "".
		   orderInformation.put("currency_id", "2");
		   orderInformation.put("language_id", "1");
		   orderInformation.put("customer_securekey", securekey);
		   orderInformation.put("cart_id", cart_id+"");
		   orderInformation.put("total_price", price+"");
		   orderInformation.put("module", module_name);
		   orderInformation.put("carrier_id", carrier_id+"");
		   orderInformation.put("invoice_address_id", invoice_address_id+"");
		   orderInformation.put("delivery_address_id", delivery_address_id+"");
		   orderInformation.put("shippig_price", shipping_price+"");
		   orderInformation.put("weight", weight+"");
		   orderInformation.put("carrier_name", carrier_name+"");
		   // Computed with float arithmetic as price plus shipping minus discount; for example,
		   // 20.0 + 3.5 - 2.0 gives "21.5".
		   orderInformation.put("total_paid", (price +shipping_price -discount)+"");
		   orderInformation.put("discount_price", discount+"");
		   orderInformation.put("Vouchers", vouchersarray);
		   jsonObject.put("Order", orderInformation);
		    
		   // A null stream from a failed request skips parsing and leaves response as "".
		   inputstream = putDataToServer(GLOBAL.ORDERURL, jsonObject);
		   if(inputstream != null){
			   response = response(inputstream);
		   }
		}catch(JSONException e){
				e.printStackTrace();
			}catch(Throwable t){
				t.printStackTrace();
			}
		
		return response;
		
		
	}

	/**
	 * Sends the JSON both as the request body and in a "json" header, then returns the unread body
	 * stream whatever the HTTP status is; the caller must read that stream. Returns null on an
	 * encoding, protocol or IO failure.
	 */
	public  InputStream putDataToServer(String webUrl, JSONObject returnedJObject) {
	    // Create a new HttpClient and Post Header 
		  InputStream respond=null;
		try {
	        HttpPost httpPost = new HttpPost(webUrl);
	        StringEntity str =new StringEntity(returnedJObject.toString());
	        httpPost.setEntity(str);
	        httpPost.setHeader("json", returnedJObject.toString());
	        httpPost.setHeader("Accept", "application/json");
	        httpPost.setHeader("Content-type", "application/json;charset=utf-8");
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response = httpclient.execute(httpPost);
	        HttpEntity entity = response.getEntity();
	        respond = entity.getContent();
	        
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	     
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
		return respond;

	}
	
	
	/**
	 * Expects an XML reply with a Status element: a value of 0 gives "Error Occurred" and any
	 * other integer gives "success". A missing Status element makes node null, and the resulting
	 * exception is caught and leaves "". The Error and Order lookups do not change the returned
	 * string.
	 */
	private String response(InputStream input){
		String responstring ="";
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(input);
			doc.getDocumentElement().normalize();
			
			NodeList nList = doc.getElementsByTagName("Status");
			Node node = nList.item(0);
			int status = Integer.parseInt(node.getTextContent());
			Log.i("status", status+"");
			if(status == 0){
			
				nList = doc.getElementsByTagName("Error");
				node = nList.item(0);
				responstring = "Error Occurred";
			
			}else{
				
				nList = doc.getElementsByTagName("Order");
				node = nList.item(0);
				responstring = "success";
				
			}
		} catch (SAXException e1) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e2) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e3) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (Exception e4) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
		return responstring;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(listener != null){
			listener.Result(result);
		}
		
	}
	
	public void setOnOrderCompletionListener(onRequestCompletion listener){
		this.listener = listener;
	}
	
	
	
	
	public interface onRequestCompletion{
		public void Result(String result);
	}
	
	
	
	public static String getCharacterDataFromElement(Node child) {
	    if (child instanceof CharacterData) {
	      CharacterData cd = (CharacterData) child;
	      return cd.getData();
	    }
	    return null;
	  }
	
	/**
	 * Issues a plain GET and returns the response body stream, or null on a protocol or IO
	 * failure.
	 */
	public static InputStream GetInputStreamfromUrl(String url) {
	    InputStream content = null;
	    try {
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpResponse response = httpclient.execute(new HttpGet(url));
	        content = response.getEntity().getContent();
	    } catch (ClientProtocolException e) {
	    	Log.e("HTTP Request", "Client Protocol exception");
	    }catch (IOException e) {
	    	Log.e("HTTP Request", "IO exception");
	    }
	    return content;
	}
	
	private String convertStreamToString(InputStream is) {
	     
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	 
	    return sb.toString();
	}

}
