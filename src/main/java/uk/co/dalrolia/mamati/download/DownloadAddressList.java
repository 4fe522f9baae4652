/*
 * Fetches the signed-in user's saved addresses as XML on a background thread and hands them to a
 * listener on the UI thread. doInBackground creates a fresh list and calls GetAddressList. That
 * method reads a stored key from the "LoginInfo" preferences, appends it to the address URL and
 * opens the response through GetInputStreamfromUrl. GetAddressesFromInputStream then turns each
 * Address element into an Address object appended to the shared list field. onPostExecute passes
 * that list on. Network and parse failures are logged, not rethrown, so the listener still gets
 * whatever was parsed before the failure, possibly an empty list.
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

import uk.co.dalrolia.mamati.variables.Address;
import uk.co.dalrolia.mamati.variables.GLOBAL;

public class DownloadAddressList extends AsyncTask<Integer, String, String> {

	/**
	 * Called once from onPostExecute; if no listener is set by then, the results are dropped and
	 * done stays false.
	 */
	private OnDownloadingdone listener;

	/**
	 * Becomes true only after the listener has been called, so it signals that the callback ran,
	 * not merely that the download ended.
	 */
	public boolean done = false;
	private Context context;
	/**
	 * Written on the background thread and read in onPostExecute on the main thread after
	 * doInBackground returns; it stays null until the task starts.
	 */
	public ArrayList<Address> list;

	public DownloadAddressList(Context applicationContext) {
		super();
		context = applicationContext;
	}

	/**
	 * The Integer arguments are ignored; the URL comes from GLOBAL and the stored key.
	 */
	@Override
	protected String doInBackground(Integer... uri) {
		list = new ArrayList<Address>();
		GetAddressList();
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.OnDownloadingDone(list);
			done = true;
		}

	}

	public void setOnDownloadDoneListener(OnDownloadingdone listener) {
		this.listener = listener;
	}

	public interface OnDownloadingdone {
		public void OnDownloadingDone(ArrayList<Address> list);
	}

	/**
	 * Returns data only when the node itself is a text-like node such as text or CDATA; passing an
	 * element gives null, so an element's text must be read from its child node.
	 */
	public static String getCharacterDataFromElement(Node child) {
		String iD;
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			iD = cd.getData();

		} else {
			iD = null;
		}
		return iD;
	}

	private void GetAddressList() {
		SharedPreferences preferences = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		String securekey = preferences.getString("securekey", "");

		// The secure key is left out of the log
		Log.i("URL is", GLOBAL.GETADDRESSESURL.replaceAll("\\s", ""));
		// replaceAll strips every whitespace character from the whole URL, including any inside
		// the key, so "a b" is sent as "ab".
		InputStream is = GetInputStreamfromUrl((GLOBAL.GETADDRESSESURL + "&SecureKeyId=" + securekey).replaceAll(
				"\\s", ""));
		// A null stream means the request threw; the list is left empty and the listener still
		// fires.
		if (is != null)
			GetAddressesFromInputStream(is);
	}

	private void GetAddressesFromInputStream(InputStream is) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			// getElementsByTagName matches Address elements at any depth, in document order, which
			// sets the order of the list.
			NodeList nodes = doc.getElementsByTagName("Address");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node temp = nodes.item(i);
				NodeList childs = temp.getChildNodes();

				Address add = new Address();

				// Only direct children are examined; whitespace text nodes are named "#text" and
				// match no branch, and any tag absent from the XML leaves that Address field at
				// its default.
				for (int j = 0; j < childs.getLength(); j++) {
					// An empty or non-numeric AddressId, CountryId or StateId makes
					// Integer.parseInt throw. The last catch then ends parsing, and the Address
					// being built is not added, though earlier ones stay in the list.
					if (childs.item(j).getNodeName().equals("Alias"))
						add.alias = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("AddressId"))
						add.id = Integer.parseInt(childs.item(j).getTextContent());
					else if (childs.item(j).getNodeName().equals("CountryId"))
						add.country_id = Integer.parseInt(childs.item(j).getTextContent());
					else if (childs.item(j).getNodeName().equals("StateId"))
						add.state_id = Integer.parseInt(childs.item(j).getTextContent());
					else if (childs.item(j).getNodeName().equals("Address1"))
						add.addressline1 = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("Address2"))
						add.addressline2 = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("PostCode"))
						add.postcode = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("FirstName"))
						add.fname = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("LastName"))
						add.lname = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("City"))
						add.city = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("Company"))
						add.company = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("Phone"))
						add.phone = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("Mobile"))
						add.mobile = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("CountryName"))
						add.name = childs.item(j).getTextContent();
				}
				list.add(add);
			}

			return;
		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (Exception e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
	}

	/**
	 * Returns the response body stream for any HTTP status, including error pages, or null when
	 * the request throws ClientProtocolException or IOException.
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
