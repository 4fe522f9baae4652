/*
 * Fetches the logged-in user's voucher list over HTTP on a background thread and turns the XML
 * reply into Vouchers objects, each carrying the OrderInfo entries found under its Details
 * element. doInBackground runs getVouchers, which reads the stored secure key, opens the stream
 * with GetInputStreamfromUrl and hands it to GetVouchersFromInputStream, which calls getOrderList
 * for each Details node. onPostExecute passes the list, or null on any failure, to the listener on
 * the UI thread. If no listener is set when the task finishes, the result is dropped and done
 * stays false.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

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
import uk.co.dalrolia.mamati.variables.OrderInfo;
import uk.co.dalrolia.mamati.variables.Vouchers;

public class DownloadVouchersList extends AsyncTask<String, ArrayList<Vouchers>, ArrayList<Vouchers>> {

	private Context context;
	private OnDownloadingdone listener;
	/**
	 * Becomes true only after the listener has been called, and stays false if no listener was
	 * registered when the task finished.
	 */
	public boolean done = false;
	
	public DownloadVouchersList(Context context) {
		this.context = context;
	}

	@Override
	protected ArrayList<Vouchers> doInBackground(String... params) {
		return getVouchers();
	}
	
	@Override
	protected void onPostExecute(ArrayList<Vouchers> result) {
		super.onPostExecute(result);
		// result can be null here when the request, the status check or the parse failed, so
		// listeners must handle null.
		if(listener != null){
			listener.OnDownloadingDone(result);
			done = true;
		}
	}

	public interface OnDownloadingdone{
		public void OnDownloadingDone(ArrayList<Vouchers> vouchers);
	}
	public void setOnDownloadDoneListener(OnDownloadingdone listener){
		this.listener = listener;
	}
	
	/**
	 * Returns the text of a CharacterData node, such as a text or CDATA node, and null for any
	 * other node, including a null argument, since instanceof is false for null.
	 */
	public static String getCharacterDataFromElement(Node child) {
	    String data = null;
		if (child instanceof CharacterData) {
	      CharacterData cd = (CharacterData) child;
	      data = cd.getData();
	    } 
		return data;
	}

	private ArrayList<Vouchers> getVouchers() {
		SharedPreferences prefs = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		// An empty string when no key was saved, in which case the request is still sent with an
		// empty SecureKeyId.
		String securekey = prefs.getString("securekey", "");
		
		InputStream is = null;
		is = GetInputStreamfromUrl((GLOBAL.VOUCHERSLISTURL + "&langId=1&SecureKeyId=" + securekey).replaceAll("\\s", ""));
		if(is!=null){
			return GetVouchersFromInputStream(is);
		}
		// A null stream means the request threw; the HTTP helper has already logged the cause.
		return null;
	}

	private ArrayList<Vouchers> GetVouchersFromInputStream(InputStream is) {
		ArrayList<Vouchers> list = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		NodeList nodes = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// A missing Status element makes item(0) null and throws NullPointerException, and
			// non-numeric text throws NumberFormatException; both are caught below and give a null
			// result.
			int status = Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent());
			Log.i("status", status+"");
			// Only status 1 counts as success; any other value logs the Error text and returns
			// null, so an empty list means success with no Voucher elements.
			if(status == 1){
			
			 nodes = doc.getElementsByTagName("Voucher");
			list = new ArrayList<Vouchers>();
			}else{
				String error = doc.getElementsByTagName("Error").item(0).getTextContent().toString();
				Log.e("Error ",error);
				return null;
			}
			
			for(int i=0; i<nodes.getLength(); i++){
				Node temp = nodes.item(i);
				
				NodeList childs = temp.getChildNodes();
				
				// Fields start as empty strings and zero so a voucher that lacks some elements is
				// still built.
				String Created = "";
				float price = 0;
				String Code = "";
				String validFrom = "";
				String ValidUntil = "";
				String Status = ""; int status1 = 0;
				ArrayList<OrderInfo> orderlist = null;
				
				for(int j=0; j<childs.getLength(); j++){
					if(childs.item(j).getNodeName().equals("Created")){
						// Keeps only the text before the first space; text without a space is kept
						// whole.
						Created = childs.item(j).getTextContent().split(" ")[0];
					}
					else if(childs.item(j).getNodeName().equals("value")){
						// Element names are matched case-sensitively. Non-numeric text here throws
						// NumberFormatException, which discards the whole list.
						price = Float.parseFloat(childs.item(j).getTextContent());
					}
					else if(childs.item(j).getNodeName().equals("Code")){
						Code = childs.item(j).getTextContent();
					}
					else if(childs.item(j).getNodeName().equals("validFrom")){
						validFrom = childs.item(j).getTextContent().split(" ")[0];
					}
					else if(childs.item(j).getNodeName().equals("ValidUntil")){
						ValidUntil = childs.item(j).getTextContent().split(" ")[0];
					}
					else if(childs.item(j).getNodeName().equals("Status")){
						status1 = 0;
						try{
							// Unparseable status text leaves status1 at 0, which the mapping below
							// reads as Used.
							status1 = Integer.parseInt(childs.item(j).getTextContent());
						}catch(Exception e){}
					}
					else if(childs.item(j).getNodeName().equals("Details")){
						// With several Details elements the last one wins; with none, orderlist
						// stays null.
						orderlist = getOrderList(childs.item(j));
					}
				}
				// Only 0 maps to Used; any other number, such as 1 or 2, maps to To Use.
				Status = status1==0?"Used":"To Use";
				list.add(new Vouchers(Created, price, Code, validFrom, ValidUntil, Status, orderlist));
			}
		} catch (SAXException e) {
			// Parse and configuration failures happen before list is assigned, so these three
			// catches also yield null.
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (NullPointerException | NumberFormatException e) {
			Log.e("Parsing Exeption", e.toString());
			// Throws away any vouchers already collected, so callers never get a partial list from
			// one bad field.
			list = null;
		}
		return list;
	}
	
	private ArrayList<OrderInfo> getOrderList(Node node) {
		ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
		NodeList orderList = node.getChildNodes();
		for(int i=0;i<orderList.getLength();i++){
			// Skips whitespace text nodes between orders; every element child counts as an order,
			// whatever its name.
			if(orderList.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Missing fields stay 0. A bad number throws NumberFormatException up to the caller's
			// catch, which discards the whole voucher list.
			int id = 0, points = 0;
			float price = 0;
			
			NodeList temp = orderList.item(i).getChildNodes();
			for(int j=0; j<temp.getLength(); j++){
				if(temp.item(j).getNodeName().equals("Price")){
					price = Float.parseFloat(temp.item(j).getTextContent());
				}
				else if(temp.item(j).getNodeName().equals("OrderId")){
					id = Integer.parseInt(temp.item(j).getTextContent());
				}
				else if(temp.item(j).getNodeName().equals("Points")){
					points = Integer.parseInt(temp.item(j).getTextContent());
				}
			}
			list.add(new OrderInfo(id, points, price));
		}
		return list;
	}
	
	/**
	 * Any HTTP status yields the body stream; null is returned only when execute or getContent
	 * throws, after logging.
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
