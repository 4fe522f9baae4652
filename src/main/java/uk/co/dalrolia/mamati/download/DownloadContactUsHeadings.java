/*
 * Fetches the contact-us headings for language id 1 and delivers them to a listener. Results
 * travel through the AsyncTask return value rather than a field. getHeadings builds the URL and
 * opens the stream, getContactUsHeadingsFromInputStream parses each Contact element into a
 * ContactUsHeading, and onPostExecute passes the result on. The listener receives null when the
 * request failed or parsing stopped on a caught exception, and an empty list when the response had
 * no Contact elements.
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

import uk.co.dalrolia.mamati.variables.ContactUsHeading;
import uk.co.dalrolia.mamati.variables.GLOBAL;

public class DownloadContactUsHeadings extends AsyncTask<Void, ArrayList<ContactUsHeading>, ArrayList<ContactUsHeading>> {

	private OnDownloadingdone listener;

	/**
	 * Set only after the listener has been called; stays false if no listener was registered.
	 */
	public boolean done = false;
	private Context context;

	public DownloadContactUsHeadings(Context applicationContext) {
		super();
		context = applicationContext;
	}

	@Override
	protected ArrayList<ContactUsHeading> doInBackground(Void... params) {
		return getHeadings();
	}

	@Override
	protected void onPostExecute(ArrayList<ContactUsHeading> result) {
		super.onPostExecute(result);
		// result may be null, and it is passed to the listener unchanged.
		if (listener != null) {
			listener.OnDownloadingDone(result);
			done = true;
		}

	}

	public void setOnDownloadDoneListener(OnDownloadingdone listener) {
		this.listener = listener;
	}

	public interface OnDownloadingdone {
		public void OnDownloadingDone(ArrayList<ContactUsHeading> headings);
	}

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

	private ArrayList<ContactUsHeading> getHeadings() {
		// Stays null when the request fails, which is how callers tell a failed download from an
		// empty one.
		ArrayList<ContactUsHeading> headings = null;
		// Strips all whitespace from the URL before the request is made.
		InputStream is = GetInputStreamfromUrl((GLOBAL.CONTACTUS_HEADING_URL + "&idLang=1").replaceAll("\\s", ""));
		if (is != null)
			headings = getContactUsHeadingsFromInputStream(is);
		return headings;
	}

	private ArrayList<ContactUsHeading> getContactUsHeadingsFromInputStream(InputStream is) {
		// SAX, IO and configuration failures happen before the list is created, so those paths
		// return null.
		ArrayList<ContactUsHeading> headings = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodes = doc.getElementsByTagName("Contact");
			headings = new ArrayList<ContactUsHeading>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node temp = nodes.item(i);
				NodeList childs = temp.getChildNodes();

				// Defaults apply to any Contact element missing a tag, giving id 0 and empty
				// strings.
				String description = "";
				String name = "";
				int id = 0;

				for (int j = 0; j < childs.getLength(); j++) {
					// Logs every child node, including whitespace text nodes, with its name used
					// as the log tag.
					Log.i(childs.item(j).getNodeName(), childs.item(j).getTextContent());
					if (childs.item(j).getNodeName().equals("Name"))
						name = childs.item(j).getTextContent();
					else if (childs.item(j).getNodeName().equals("ContactId"))
						id = Integer.parseInt(childs.item(j).getTextContent());
					else if (childs.item(j).getNodeName().equals("Description"))
						description = childs.item(j).getTextContent();
				}
				ContactUsHeading heading = new ContactUsHeading(id, name, description);
				headings.add(heading);
			}

			return headings;
		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (NumberFormatException e) {
			Log.e("Parsing Exeption", e.toString());
			// A bad ContactId discards the whole partly built list, so the listener never receives
			// a truncated set.
			headings = null;
		}
		return headings;
	}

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
