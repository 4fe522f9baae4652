/*
 * Looks up the shipping methods offered for a country, order weight and price, downloading them in
 * the background and reporting them to a listener on the UI thread. execute takes five string
 * arguments, which doInBackground converts and passes to getShippingMethods. That method builds
 * the URL, opens the HTTP stream and parses the XML into ShippingMethod objects. A status other
 * than 1 stores the server's Error text in errormessage, and onPostExecute hands both the list and
 * that message to the listener. Network and parse failures are only logged, leaving the message
 * null.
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
import uk.co.dalrolia.mamati.variables.ShippingMethod;

public class DownloadShippingMethodList extends
		AsyncTask<String, ArrayList<ShippingMethod>, ArrayList<ShippingMethod>> {
	
	public boolean done = false;
	private Context context;
	/**
	 * Stays null unless the server replies with a status other than 1.
	 */
	private String errormessage=null;

	public interface onShippingMethodsDownloadListener {
		public void onShippingMethodDownloadDone(
				ArrayList<ShippingMethod> shippingMethods,String errormessage);
	}

	private onShippingMethodsDownloadListener listener;

	public DownloadShippingMethodList(Context applicationContext) {
		this.context = applicationContext;
	}

	/**
	 * Needs at least five arguments in this order: language id, country id, weight, total price
	 * and country name. The first two must parse as integers and the next two as floats, e.g.
	 * {"1","5","2.5","40.0","Sierra Leone"}.
	 */
	protected ArrayList<ShippingMethod> doInBackground(String... uri) { 
		Log.i("country doInBackground",uri[4]);
		return getShippingMethods(Integer.parseInt(uri[0]),Integer.parseInt(uri[1]),Float.parseFloat(uri[2]),Float.parseFloat(uri[3]),uri[4]);
	}

	/**
	 * The list is null after a network or parse failure or a non-1 status, and also when a
	 * successful reply holds no Method elements.
	 */
	protected void onPostExecute(ArrayList<ShippingMethod> result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onShippingMethodDownloadDone(result,errormessage);
			done = true;
		}

	}

	public void setOnShippingMethodsDownloadListener(
			onShippingMethodsDownloadListener l) {
		this.listener = l;
	}

	/**
	 * Returns the raw text of a text, CDATA or comment node, and null for any other node type.
	 */
	public static String getCharacterDataFromElement(Node child) {
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return null;
	}

	private ArrayList<ShippingMethod> getShippingMethods(int lang_id,int countryId,float weight,float totalprice,String country) {
		ArrayList<ShippingMethod> list = null;
		Log.i("url",(GLOBAL.SHIPPINGMETHODSURL+ "&langId=" + lang_id + "&CountryId="+countryId+"&price="+totalprice+"&weight="+weight+"&countryName="+country).replaceAll("\\s", "%20").replaceAll("\\s", "%20").replaceAll("\\s", "%20"));
		// Every whitespace character becomes %20, so "Sierra Leone" is sent as "Sierra%20Leone";
		// the floats use Java's default formatting, e.g. 40.0.
		InputStream is = GetInputStreamfromUrl((GLOBAL.SHIPPINGMETHODSURL
				+ "&langId=" + lang_id + "&CountryId="+countryId+"&price="+totalprice+"&weight="+weight+"&countryName="+country).replaceAll("\\s", "%20"));

		if (is != null) {
			list = GetShippingMethodsFromInputStream(is);
		}
		return list;
	}

	private ArrayList<ShippingMethod> GetShippingMethodsFromInputStream(
			InputStream is) {
		ArrayList<ShippingMethod> list = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Entity expansion and external entities are disabled so the reply's DTD cannot pull
			// in other files or URLs; if the parser rejects the features, it parses with its
			// defaults.
			dbFactory.setExpandEntityReferences(false);
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);

			doc.getDocumentElement().normalize();
			//parse status
			NodeList Status=doc.getElementsByTagName("Status");
			// Only the first Status element counts; any value except 1 takes the Error branch.
			int status = Integer.parseInt(Status.item(0).getTextContent());
			Log.i("status",status+"");
			if(status==1){ 
			NodeList nodes = doc.getElementsByTagName("Method");
			// The list is created only when at least one Method exists, so an empty successful
			// reply returns null rather than an empty list.
			if(nodes.getLength()>0){
				list = new ArrayList<ShippingMethod>();
			}
			for (int i = 0; i < nodes.getLength(); i++) { 
				Node temp = nodes.item(i);
				NodeList childs = temp.getChildNodes();
				ShippingMethod shippingmethod = new ShippingMethod();
				// Children are matched by exact tag name; whitespace text and unknown tags are
				// skipped, and fields for missing tags keep ShippingMethod's defaults.
				for (int j = 0; j < childs.getLength(); j++) {
					if (childs.item(j).getNodeName().equals("Id")) {
						shippingmethod.id = Integer.parseInt(childs.item(j).getTextContent());
					} else if (childs.item(j).getNodeName().equals("Name")) {
						shippingmethod.name = childs.item(j).getTextContent();
					} else if (childs.item(j).getNodeName().equals("Info")) {
						shippingmethod.info = childs.item(j).getTextContent();
					} else if (childs.item(j).getNodeName().equals("Price")) {
						shippingmethod.price = Float.parseFloat(childs.item(j).getTextContent());
					}
				}
				list.add(shippingmethod);
				}
			}
			else{
				NodeList error=doc.getElementsByTagName("Error");
				// Only the first Error element's text is kept; it reaches the listener together
				// with a null list.
				errormessage=error.item(0).getTextContent().toString();
			}
		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
		catch (Exception e) {
			Log.e("Unknown Exception", "Unknown Error Occured");
		}

		return list;
	}

	/**
	 * Returns the response body whatever the HTTP status code, or null after a logged protocol or
	 * I/O exception, in which case nothing is parsed.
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
