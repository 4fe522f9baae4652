/*
 * Checks a voucher code in the background. doInBackground takes a secure key and a voucher code,
 * appends them URL-encoded to GLOBAL.VOUCHERSURL, and fetches the reply with a GET. verifyVoucher
 * parses the XML reply into a VoucherValue, or records the server's error text in the error field.
 * onPostExecute, on the UI thread, shows any error as a toast and then passes the voucher, null on
 * failure, to the listener.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.VoucherValue;

public class VoucherRequest extends AsyncTask<String, VoucherValue, VoucherValue>{
	private Context context;
	private onVerificationDone listener;
	private String error;
	
	public VoucherRequest(Context context){
		this.context = context;
	}

	@Override
	protected VoucherValue doInBackground(String... params) {
		// Expects params[0] to be the secure key and params[1] the voucher code; fewer than two
		// entries throw ArrayIndexOutOfBoundsException.
		return getVoucherValue(params[0],params[1]);
	}
	private VoucherValue getVoucherValue(String secureKeyId,String VoucherCode){
		InputStream stream=GetInputStreamfromUrl(GLOBAL.VOUCHERSURL + "&secureKeyId=" + encodeParam(secureKeyId) + "&VoucherCode="+encodeParam(VoucherCode));
		VoucherValue voucher = null;
		if(stream != null){
			voucher = this.verifyVoucher(stream);
		}
		 
		return voucher;
	}

	// URL-encodes a query parameter value so it cannot alter the request
	private static String encodeParam(String value){
		try{
			// String.valueOf turns a null argument into the text "null" before encoding; UTF-8
			// support is required on every Java platform, so the fallback branch returns the raw
			// text only in theory.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}catch(UnsupportedEncodingException e){
			return String.valueOf(value);
		}
	}

	private VoucherValue verifyVoucher(InputStream input){
		VoucherValue voucher=null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(input);
			doc.getDocumentElement().normalize();
			
			NodeList nList = doc.getElementsByTagName("Status");
			Node node = nList.item(0);
			int status = Integer.parseInt(node.getTextContent());
			// Any status other than 1 stores the Error element's text and leaves voucher null; a
			// reply without an Error element throws, the exception is caught below, and the method
			// still returns null.
			if(!(status == 1)){
				nList = doc.getElementsByTagName("Error");
				node = nList.item(0);
				error = node.getTextContent().toString();
				android.util.Log.e("Error ", error);
			}else{
				nList = doc.getElementsByTagName("ResponseRoot");
				// Each ResponseRoot element replaces voucher with a new object, so only the last
				// one is returned. Its Available child sets status and its Value child sets value,
				// and a child that fails to parse keeps that field's default and is logged.
				for(int i = 0; i < nList.getLength(); i++){
					node = nList.item(i);
					NodeList childs = node.getChildNodes();
					voucher = new VoucherValue();
					for(int j = 0; j < childs.getLength(); j++){					
						if(childs.item(j).getNodeName().equals("Available")){
							try{
								voucher.status = Integer.parseInt(childs.item(j).getTextContent());
							}catch(Exception e){
								Log.e("error occured while converting", "voucher.status");
							}
						}
						if(childs.item(j).getNodeName().equals("Value")){
							try{
								voucher.value = Float.parseFloat(childs.item(j).getTextContent());
							}catch(Exception e){
								Log.e("error occured while converting", "voucher.value");
							}
						}
					}
				}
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
		
		return voucher;
		
	}
	
	@Override
	protected void onPostExecute(VoucherValue result) {
		super.onPostExecute(result);
		// The error is set only when the reply's Status is not 1, and the listener is still called
		// afterwards, possibly with null.
		if(error != null){
			Toast.makeText(context, "Error : "+error, Toast.LENGTH_SHORT).show();
		}
		if(listener != null){
			listener.Result(result);
		}
		
	}
	
	public void setOnVoucherRequestListener(onVerificationDone listener){
		this.listener = listener;
	}
	
	public interface onVerificationDone{
		public void Result(VoucherValue voucher);
	}
	
	public static String getCharacterDataFromElement(Node child) {
	    if (child instanceof CharacterData) {
	      CharacterData cd = (CharacterData) child;
	      return cd.getData();
	    }
	    return null;
	  }
	
	/**
	 * Performs a plain GET and returns the response body stream, or null on a protocol or IO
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
	
}
