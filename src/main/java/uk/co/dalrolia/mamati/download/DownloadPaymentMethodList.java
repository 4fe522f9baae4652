/*
 * Downloads the payment methods for one country id in the background and delivers them to a
 * listener as PaymentMethod objects. doInBackground takes the first Integer given to execute as
 * the country id. getMethods appends it as a countryId parameter to GLOBAL.PAYMENTMETHODURL, opens
 * the stream and parses the XML. Each Method element becomes one PaymentMethod built from its Id
 * and Name children. onPostExecute passes the list to the listener and sets done; the list is null
 * when no stream was obtained or parsing failed.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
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
import uk.co.dalrolia.mamati.variables.PaymentMethod;

public class DownloadPaymentMethodList extends AsyncTask<Integer, ArrayList<PaymentMethod>, ArrayList<PaymentMethod>> {
	private Context context;
	private OnDownloadingdone listener;
	/**
	 * Set only when a listener received the result; it stays false if no listener was registered
	 * in time.
	 */
	public boolean done = false;

	public DownloadPaymentMethodList(Context applicationContext) {
		this.context = applicationContext;

	}

	@Override
	protected ArrayList<PaymentMethod> doInBackground(Integer... params) {
		// execute must receive at least one Integer; with no arguments params[0] throws
		// ArrayIndexOutOfBoundsException on the background thread.
		return getMethods(params[0]);
	}

	@Override
	protected void onPostExecute(ArrayList<PaymentMethod> result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.OnDownloadingDone(result);
			done = true;
		}
	}

	public void setOnDownloadDoneListener(OnDownloadingdone listener) {
		this.listener = listener;
	}

	public interface OnDownloadingdone {
		public void OnDownloadingDone(ArrayList<PaymentMethod> mthods);
	}

	public static String getCharacterDataFromElement(Node child) {
		String data;
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			data = cd.getData();
		} else {
			data = null;
		}
		return data;
	}

	private ArrayList<PaymentMethod> getMethods(int country_id) {
		ArrayList<PaymentMethod> methods = null;
		// The logged address turns whitespace into %20, while the requested address below removes
		// it entirely, so the two strings differ whenever the base URL or id text contains spaces.
		Log.i("url", (GLOBAL.PAYMENTMETHODURL + "&countryId=" + country_id).replaceAll("\\s", "%20"));
		// Example: country id 44 appends "&countryId=44" to the base URL before whitespace is
		// stripped.
		InputStream is = GetInputStreamfromUrl((GLOBAL.PAYMENTMETHODURL + "&countryId=" + country_id).replaceAll("\\s",""));
		if (is != null) // if connection to the server is made
		{
			methods = getPaymentMethodFromInputStream(is);
		}
		return methods;
	}

	private ArrayList<PaymentMethod> getPaymentMethodFromInputStream(InputStream is) {
		ArrayList<PaymentMethod> methods = null;
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			NodeList nodes = doc.getElementsByTagName("Method");
			// The list is created only after a successful parse. A response with no Method
			// elements therefore gives an empty list, while a parse failure leaves it null.
			methods = new ArrayList<PaymentMethod>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node temp = nodes.item(i);
				NodeList childs = temp.getChildNodes();
				// A Method without a Name child keeps the name "", and one without an Id child
				// keeps id 0.
				String name = "";
				int id = 0;
				// Only direct children of the Method element are checked; if Name or Id appears
				// twice, the later one wins.
				for (int j = 0; j < childs.getLength(); j++)
					if (childs.item(j).getNodeName().equals("Name"))
						name = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("Id"))
						id = Integer.parseInt(childs.item(j).getTextContent());

				methods.add(new PaymentMethod(id, name));
			}

		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
		return methods;

	}

	/**
	 * Opens a GET with a fresh client and returns the body stream without checking the status
	 * code. It returns null only when ClientProtocolException or IOException is thrown.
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
