/*
 * Fetches the signed-in user's reward point history on a background thread and hands it to a
 * listener on the UI thread. doInBackground reads the stored secure key, builds the request URL,
 * opens the HTTP response stream and parses its XML into RewardPoint objects. onPostExecute then
 * delivers the list, followed by the result code. The result field is shared by the background
 * steps and the callback: the HTTP helper sets it on a request failure, and the parser sets it to
 * SUCCESS before parsing and changes it on any error it catches.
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
import uk.co.dalrolia.mamati.variables.RESULT;
import uk.co.dalrolia.mamati.variables.RewardPoint;

public class DownloadRewardPointsList extends
		AsyncTask<String, ArrayList<RewardPoint>, ArrayList<RewardPoint>> {
	
	/**
	 * Set only after a listener has been notified, so it stays false when no listener is
	 * registered.
	 */
	public boolean done = false;
	private Context context;
	/**
	 * Null until a request is made; written on the background thread and read by onPostExecute
	 * once that work has finished.
	 */
	RESULT result;

	public interface OnDownloadingdone {
		public void OnDownloadingDone(ArrayList<RewardPoint> rewardPoints); 
		public void Result(RESULT result);
		} 
	private OnDownloadingdone listener;

	public DownloadRewardPointsList(Context applicationContext) {
		this.context = applicationContext; 
	}

	protected ArrayList<RewardPoint> doInBackground(String... params) {
		return getRewardPoints();
	}

	/**
	 * Receives doInBackground's return value, which is null after a failed request, a status other
	 * than 1 or a caught parse error.
	 */
	protected void onPostExecute(ArrayList<RewardPoint> rewardpoints) {
		super.onPostExecute(rewardpoints);
		if (listener != null) {
			listener.OnDownloadingDone(rewardpoints);
			listener.Result(result);
			done = true;
		}

	}

	public void setOnDownloadDoneListener(OnDownloadingdone l) {
		this.listener = l;
	}

	/**
	 * Returns the raw text of a text, CDATA or comment node, and null for any other node type,
	 * such as an element.
	 */
	public static String getCharacterDataFromElement(Node child) {
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return null;
	}

	private ArrayList<RewardPoint> getRewardPoints() {

		// lang_id = 1, secure key from the stored login data
		SharedPreferences userdata = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		String securekey = userdata.getString("securekey", "");
		// Strips every whitespace character from the whole URL, including any inside the stored
		// key, before the request is sent.
		InputStream is = GetInputStreamfromUrl((GLOBAL.REWARDPOINTSURL+ "&langId=1" + "&SecureKeyId="+securekey).replaceAll("\\s", ""));
		// request failed, result already holds the reason
		if (is == null) {
			return null;
		}
		return GetRewardPointsFromInputStream(is);
	}

	private ArrayList<RewardPoint> GetRewardPointsFromInputStream(
			InputStream is) {
		ArrayList<RewardPoint> rewardpoints = null;
		// Reset here so each parse starts from success; only the non-1 status branch and the
		// catches below change it afterwards.
		result = RESULT.SUCCESS;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Entity expansion and external entities are turned off so the reply's DTD cannot make
			// the parser read other files or URLs; the inner catch lets parsing go on with the
			// parser's defaults if it rejects these features.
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
			// Only the first Status element is read; 1 means success and any other number takes
			// the Error branch.
			int status = Integer.parseInt(Status.item(0).getTextContent());
			Log.i("status",status+"");
			if(status==1){ 
			NodeList nodes = doc.getElementsByTagName("Reward");
			rewardpoints = new ArrayList<RewardPoint>();
			for (int i = 0; i < nodes.getLength(); i++) { 
				Node temp = nodes.item(i);
				NodeList childs = temp.getChildNodes();
				// These defaults remain for any Reward that lacks the matching child element:
				// empty strings and zero points.
				String orderId = "", date = "", pointsstatus="";
				int points = 0;
				// Children are matched by exact tag name, so whitespace text nodes and unknown
				// tags are skipped, and a repeated tag keeps its last value.
				for (int j = 0; j < childs.getLength(); j++) {
					if (childs.item(j).getNodeName().equals("OrderId")) {
						orderId = childs.item(j).getTextContent();
					} else if (childs.item(j).getNodeName().equals("Points")) {
						points = Integer.parseInt(childs.item(j).getTextContent());
					} else if (childs.item(j).getNodeName().equals("Date")) {
						// Keeps only the text before the first space, so "A B" becomes "A".
						date = childs.item(j).getTextContent().split(" ")[0];
					} else if (childs.item(j).getNodeName().equals("PointsStatus")) {
						pointsstatus = childs.item(j).getTextContent();
					}
				}
				
				rewardpoints.add(new RewardPoint(orderId, date,pointsstatus, points));
			}
			}else{
				NodeList error=doc.getElementsByTagName("Error");
				// Only the first Error element is read, and its text is only logged; the listener
				// learns of the failure through result alone.
				String errormsg = error.item(0).getTextContent().toString();
				Log.e("Error ",errormsg);
				result = RESULT.FAILED;
				rewardpoints = null;
			}
		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
			result = RESULT.FAILED;
		} catch (IOException e) { 
			Log.e("Parsing Exeption", "IOException");
			// An I/O error while reading the stream is reported as a network failure, not as a
			// parse failure.
			result = RESULT.NO_NETWORK_ACCESS;
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
			result = RESULT.FAILED;
		}

		return rewardpoints;
	}

	/**
	 * Opens a new client for each call and returns the response body whatever the HTTP status
	 * code. On a protocol or I/O exception it records the kind of failure in result and returns
	 * null.
	 */
	private InputStream GetInputStreamfromUrl(String url) {
		InputStream is = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			is = resEntityGet.getContent();
		} catch (ClientProtocolException e) {
			Log.e("HTTP Request", "Client Protocol exception");
			result = RESULT.FAILED;
		} catch (IOException e) {
			Log.e("HTTP Request", "IO exception");
			result = RESULT.NO_NETWORK_ACCESS;
		}
		return is;
	}
}
