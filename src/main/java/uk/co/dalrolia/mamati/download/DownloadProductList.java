/*
 * Downloads one page of products for the id given to the constructor and reports them to a
 * listener together with a RESULT outcome. execute takes two Integers, a start index and a length,
 * which GetProductList appends with the id to GLOBAL.PRODUCTLISTURL before opening the stream.
 * GetProductsFromInputStream fills the public list from Product elements when Status is 1 and sets
 * result. For any other status it stores the server's Error text in error. onPostExecute shows a
 * toast when error is set, then passes list and result to the listener and sets done.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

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

import uk.co.dalrolia.mamati.variables.Color;
import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.Product;
import uk.co.dalrolia.mamati.variables.RESULT;

public class DownloadProductList extends AsyncTask<Integer, String, String> {
	private Context context;
	private OnDownloadingdone listener;
	/**
	 * Replaced with a new empty list at the start of doInBackground, so the listener never
	 * receives null once the task has run.
	 */
	public ArrayList<Product> list;
	private int id;
	public boolean done = false;
	/**
	 * Defaults to FAILED, so a request whose stream could not be opened, and therefore was never
	 * parsed, reports FAILED.
	 */
	private RESULT result = RESULT.FAILED;
	/**
	 * Set only for a non-1 status that carries an Error element; when it is non-null,
	 * onPostExecute shows a toast.
	 */
	private String error;

	public DownloadProductList(Context applicationContext, int id) {
		this.context = applicationContext;
		this.id = id;

	}

	@Override
	protected String doInBackground(Integer... uri) {
		list = new ArrayList<Product>();
		// uri[0] is the start index and uri[1] the length; fewer than two arguments throws
		// ArrayIndexOutOfBoundsException.
		GetProductList(id, uri[0], uri[1]);
		return "";

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The toast runs on the UI thread in onPostExecute and uses the context passed to the
		// constructor.
		if (error != null)
			Toast.makeText(context, "Error : " + error, Toast.LENGTH_SHORT).show();
		if (listener != null) {
			listener.OnDownloadingDone(list, this.result);
			done = true;
		}
	}

	public void setOnDownloadDoneListener(OnDownloadingdone listener) {
		this.listener = listener;
	}

	public interface OnDownloadingdone {
		public void OnDownloadingDone(ArrayList<Product> list, RESULT result);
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

	private void GetProductList(int id, int start, Integer length) {
		// Example: id 3, start 20 and length 10 append "&id=3&index=20&length=10" to the base URL.
		InputStream is = GetInputStreamfromUrl(GLOBAL.PRODUCTLISTURL + "&id=" + id + "&index=" + start + "&length=" + length);
		Log.i("url", GLOBAL.PRODUCTLISTURL + "&id=" + id + "&index=" + start + "&length=" + length);
		if (is != null) // if connection to the server is made
		{
			GetProductsFromInputStream(is, id);
		}
	}

	private void GetProductsFromInputStream(InputStream is, int id) {
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			// Any runtime failure while reading the status or the products, such as a missing
			// Status element or an unparseable number, replaces list with an empty one and marks
			// FAILED. A partial page is therefore never delivered.
			try {
				int status = Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent());
				Log.i("status", status + "");
				if (status == 1) {
					NodeList nodes = doc.getElementsByTagName("Product");
					for (int i = 0; i < nodes.getLength(); i++) {
						Node temp = nodes.item(i);
						NodeList childs = temp.getChildNodes();
						ArrayList<Color> colors = new ArrayList<Color>();
						int prod_id = 0;
						String name = "";
						String image = "";
						float price = 0.0f;
						float onSalePrice = 0.0f;
						boolean newarrivals = false;
						// Missing children keep their defaults. Condition goes through
						// Boolean.parseBoolean, so only "true", in any case, sets newarrivals; for
						// example, "new" gives false.
						for (int j = 0; j < childs.getLength(); j++)
							if (childs.item(j).getNodeName().equals("Name"))
								name = childs.item(j).getTextContent();
							else if (childs.item(j).getNodeName().equals("Id"))
								prod_id = Integer.parseInt(childs.item(j).getTextContent());
							else if (childs.item(j).getNodeName().equals("Price"))
								price = Float.parseFloat(childs.item(j).getTextContent());
							else if (childs.item(j).getNodeName().equals("Image"))
								image = childs.item(j).getTextContent();
							else if (childs.item(j).getNodeName().equals("Colors"))
								colors = getProductColors(childs.item(j));
							else if (childs.item(j).getNodeName().equals("On_Sale"))
								onSalePrice = Float.parseFloat(childs.item(j).getTextContent());
							else if (childs.item(j).getNodeName().equals("Condition"))
								newarrivals = Boolean.parseBoolean(childs.item(j).getTextContent());
						list.add(new Product(name, name, prod_id, price, image,colors, newarrivals, onSalePrice));
					}

					result = RESULT.SUCCESS;
				} else {
					// A missing Error element throws here; the inner catch then empties list and
					// marks FAILED, while error stays null, so no toast is shown.
					error = doc.getElementsByTagName("Error").item(0).getTextContent().toString();
					Log.i("Error ", error);
					result = RESULT.FAILED;
				}
			} catch (Exception e) {
				list = new ArrayList<Product>();
				result = RESULT.FAILED;
				Log.i("Error ", "error");
			}

		} catch (SAXException e) {
			Log.i("Error", "SaxExeption");
			result = RESULT.FAILED;
		} catch (IOException e) {
			Log.i("Error", "IOException");
			result = RESULT.NO_NETWORK_ACCESS;
		} catch (ParserConfigurationException e) {
			result = RESULT.FAILED;
			Log.i("Error", "ParserConfigurationException");
		}
	}

	/**
	 * Every child node of the Colors node adds one Color built from its ColorName and ColorCode
	 * children. A child that lacks them still adds a Color with name "" and code 0.
	 */
	public ArrayList<Color> getProductColors(Node colornode) {
		ArrayList<Color> colorlist = new ArrayList<Color>();
		for (int i = 0; i < colornode.getChildNodes().getLength(); i++) {
			NodeList colors = colornode.getChildNodes().item(i).getChildNodes();
			String color = "";
			int colorcode = 0;
			for (int j = 0; j < colors.getLength(); j++) {
				if (colors.item(j).getNodeName().equals("ColorName"))
					color = colors.item(j).getTextContent();
				else if (colors.item(j).getNodeName().equals("ColorCode"))
					try {
						// "#RRGGBB" is parsed from its six hex digits; for example, "#00FF00"
						// gives 65280. A short or non-hex value falls back to 0 here instead of
						// failing the whole product.
						colorcode = Integer.parseInt(colors.item(j).getTextContent().substring(1, 7), 16);
					} catch (Exception e) {
						colorcode = 0;
						Log.i("ERROR", "Invalid value recieved");
					}
			}
			colorlist.add(new Color(color, colorcode));
		}

		return colorlist;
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
