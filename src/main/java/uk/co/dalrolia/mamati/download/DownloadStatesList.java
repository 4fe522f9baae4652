/*
 * Downloads the states of one country on a background thread and gives them to a listener on the
 * UI thread. The country id is fixed when the task is constructed. doInBackground creates a fresh
 * public list, requests the states URL and appends one State object to that list for each State
 * element in the XML reply. Failures are only logged, so the listener always receives a list. That
 * list may be empty or may hold the states parsed before an error.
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
import uk.co.dalrolia.mamati.variables.State;

/**
 * The states reach the listener through the list field, not through the task's String result.
 */
public class DownloadStatesList extends AsyncTask<Integer, String, String> {

	/**
	 * Null before execute; replaced with a new empty list at the start of each background run and
	 * read by onPostExecute.
	 */
	public ArrayList<State> list;
	public boolean done = false;
	private int country_id = 0;

	private Context context;

	public interface OnDownloadListener {
		public void OnStateDownload(ArrayList<State> states);

	}

	private OnDownloadListener listener;

	public DownloadStatesList(Context applicationContext, int country_id) {
		this.context = applicationContext;
		this.country_id = country_id;
	}

	/**
	 * The country comes from the constructor, not from the execute arguments.
	 */
	protected String doInBackground(Integer... uri) {
		list = new ArrayList<State>();
		GetStatesList();
		return "";
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.OnStateDownload(list);
			done = true;
		}
	}

	public void setOnStatesDownload(OnDownloadListener l) {
		this.listener = l;
	}

	public static String getCharacterDataFromElement(Node child) {
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return null;
	}

	private void GetStatesList() {
		InputStream is = GetInputStreamfromUrl((GLOBAL.STATESURL
				+ "&countryId=" + country_id).replaceAll("\\s", ""));
		if (is != null) {
			GetStatesFromInputStream(is);
		}
	}

	private void GetStatesFromInputStream(InputStream is) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// External entities are disabled so the reply cannot make the parser fetch other files
			// or URLs; unsupported features are ignored.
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
			// Every State element in the document is collected, at any depth, with no status check
			// on this reply.
			NodeList nodes = doc.getElementsByTagName("State");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node temp = nodes.item(i);
				NodeList childs = temp.getChildNodes();

				State state = new State();

				// Children are matched by exact tag name; ID and Zone must parse as integers, and
				// missing tags keep State's defaults.
				for (int j = 0; j < childs.getLength(); j++) {
					if (childs.item(j).getNodeName().equals("Name")) {
						state.name = childs.item(j).getTextContent();
					} else if (childs.item(j).getNodeName().equals("ID")) {
						state.id = Integer.parseInt(childs.item(j)
								.getTextContent());
					} else if (childs.item(j).getNodeName().equals("Zone")) {
						state.zone_id = Integer.parseInt(childs.item(j)
								.getTextContent());
					}
				}
				// A state is added only after all its children parse, so an exception stops the
				// loop but keeps the states already added.
				list.add(state);
			}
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
	 * Returns the response body whatever the HTTP status code, or null after a logged protocol or
	 * I/O exception, which leaves the list empty.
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
