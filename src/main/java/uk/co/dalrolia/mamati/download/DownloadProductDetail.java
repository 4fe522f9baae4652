/*
 * Fetches the details of one product, whose id is given to the constructor, and reports them to a
 * listener as a ProductDetails object. GetProductDetail requests GLOBAL.PRODUCTDETAILSURL with an
 * id parameter, and GetProductDetailFromInputStream parses the XML into the public product field.
 * onPostExecute then passes that field to the listener. When Status is 1, each Product element
 * builds a ProductDetails whose colour, size and image data come from getProductColors run over
 * the whole document. Any other status only logs the server's Error text.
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

import uk.co.dalrolia.mamati.variables.ColorSet;
import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.ProductDetails;
import uk.co.dalrolia.mamati.variables.Size;

public class DownloadProductDetail extends AsyncTask<String, String, String> {
	private Context context;
	private OnDownloadingdone listener;
	private int id;
	/**
	 * Written on the background thread and read in onPostExecute. It stays null if no stream was
	 * obtained or a runtime failure occurred while parsing.
	 */
	public ProductDetails product;

	public DownloadProductDetail(Context applicationContext, int id) {
		this.context = applicationContext;
		this.id = id;

	}

	@Override
	protected String doInBackground(String... uri) {
		GetProductDetail(id);
		// The returned string carries nothing; the outcome travels through the product field.
		return "";

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			// The listener can receive null, so callers must handle a failed or rejected request.
			listener.OnDownloadingDone(product);
		}
	}

	public void setOnDownloadDoneListener(OnDownloadingdone listener) {
		this.listener = listener;
	}

	public interface OnDownloadingdone {
		public void OnDownloadingDone(ProductDetails prod);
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

	private void GetProductDetail(int id) {
		// Example: id 7 appends "&id=7" to the base URL.
		InputStream is = GetInputStreamfromUrl(GLOBAL.PRODUCTDETAILSURL + "&id=" + id);

		if (is != null) // if connection to the server is made
		{
			GetProductDetailFromInputStream(is, id);
		}
	}

	private void GetProductDetailFromInputStream(InputStream is, int id) {
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// A missing Status element or a non-numeric status throws a runtime exception; the
			// generic catch below handles it and sets product to null.
			int status = Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent());
			Log.i("status", status + "");
			if(status==1)
			{
				NodeList nodes = doc.getElementsByTagName("Product");
				for (int i = 0; i < nodes.getLength(); i++) {
					Node temp = nodes.item(i);
					NodeList childs = temp.getChildNodes();
					int prod_id = 0;
					String name = "";
					String description = "";
					float price = 0.0f;
					float onSalePrice = 0.0f;
					boolean newarrivals = false;
					float weight = 0.0f;
					String link_rewrite = "";
					// Colours are read from document-wide lists, not from this Product element, so
					// every Product in one response gets sets built from the same data.
					ArrayList<ColorSet> color = getProductColors(doc);

					// Children that are absent keep their defaults. Product_New uses
					// Boolean.parseBoolean, which is true only for "true" in any case; for
					// example, "1" gives false.
					for (int j = 0; j < childs.getLength(); j++)
						if (childs.item(j).getNodeName().equals("Id"))
							prod_id = Integer.parseInt(childs.item(j).getTextContent());
						else if (childs.item(j).getNodeName().equals("Name"))
							name = childs.item(j).getTextContent();
						else if (childs.item(j).getNodeName().equals("Description"))
							description = childs.item(j).getTextContent();
						else if (childs.item(j).getNodeName().equals("Price"))
							price = Float.parseFloat(childs.item(j).getTextContent());
						else if (childs.item(j).getNodeName().equals("On_Sale"))
							onSalePrice = Float.parseFloat(childs.item(j).getTextContent());
						else if (childs.item(j).getNodeName().equals("Weight"))
							weight = Float.parseFloat(childs.item(j).getTextContent());
						else if (childs.item(j).getNodeName().equals("Product_New"))
							newarrivals = Boolean.parseBoolean(childs.item(j).getTextContent());
						else if(childs.item(j).getNodeName().equals("link_rewrite"))
							link_rewrite = childs.item(j).getTextContent();
					// With several Product elements, each iteration overwrites product, so the
					// last one is what the listener receives.
					product = new ProductDetails(id, name, description, price, onSalePrice, weight, newarrivals, link_rewrite, color);
				}
			}else
			{
				// If no Error element exists, item(0) is null and the resulting exception reaches
				// the generic catch, which nulls product.
				String error = doc.getElementsByTagName("Error").item(0).getTextContent().toString();
				Log.e("Error ", error);
			}

		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
		catch(Exception e)
		{
			Log.e("Unknown Exeption Occurred", "pasd");
			// Any runtime failure, such as a bad number or a malformed colour code, discards
			// product. The listener then gets null rather than a half-built value.
			product = null;
			
		}
	}

	/**
	 * Builds ColorSet groups from parallel, document-wide lists of Color, ColorCode, Images, Size,
	 * Quantity and CombinationId elements, matched by the same index i. Consecutive entries with
	 * the same Color text share one ColorSet, and each entry adds one Size to the current set. The
	 * lists must be aligned, so every index reached needs its ColorCode, Images, Quantity and
	 * CombinationId element, plus a Size element when any Size exists.
	 */
	public ArrayList<ColorSet> getProductColors(Document doc) {
		ArrayList<ColorSet> colorlist = new ArrayList<ColorSet>();
		NodeList colors = doc.getElementsByTagName("Color");
		NodeList colorvaluelist = doc.getElementsByTagName("ColorCode");
		NodeList images = doc.getElementsByTagName("Images");
		NodeList size = doc.getElementsByTagName("Size");
		NodeList quantity = doc.getElementsByTagName("Quantity");
		NodeList combinations = doc.getElementsByTagName("CombinationId");
		String name = "";
		// name starts empty, so the first Color with non-empty text always opens a new set.
		ColorSet colorset = new ColorSet();
		for (int i = 0; i < colors.getLength(); i++) {
			// Only adjacent repeats merge; for example, Red, Red, Blue, Red produces three sets,
			// with the last Red kept separate from the first.
			if (!name.equals(colors.item(i).getTextContent())) {
				name = colors.item(i).getTextContent();
				colorset = new ColorSet();
				colorset.size = new ArrayList<Size>();
				colorset.name = colors.item(i).getTextContent();
				// ColorCode is read as "#RRGGBB": substring(1, 7) drops the first character and
				// the six hex digits are parsed in base 16. For example, "#FF8000" gives 0xFF8000
				// = 16744448. A shorter string throws, and the caller's generic catch then nulls
				// product.
				colorset.value = Integer.parseInt(colorvaluelist.item(i).getTextContent().substring(1, 7), 16);
				ArrayList<String> urls = new ArrayList<String>();
				
				// Each child node of the i-th Images element contributes the value of its Image
				// attribute, in document order.
				for (int j = 0; j< images.item(i).getChildNodes().getLength(); j++)
					urls.add(images.item(i).getChildNodes().item(j).getAttributes().getNamedItem("Image").getTextContent());
				colorset.imageUrls = urls.toArray(new String[urls.size()]);
				colorlist.add(colorset);
			}

			// When the response has no Size elements at all, every entry gets size 0. Otherwise
			// the i-th Size is paired with the i-th Quantity and CombinationId.
			if (size.getLength() > 0)
				colorset.size.add(new Size(Integer.parseInt(size.item(i).getTextContent()), Integer.parseInt(quantity.item(i).getTextContent()),
						Integer.parseInt(combinations.item(i).getTextContent())));
			else
				colorset.size.add(new Size(0, Integer.parseInt(quantity.item(i).getTextContent()), Integer.parseInt(combinations.item(i).getTextContent())));

		}

		return colorlist;
	}

	/**
	 * Besides ClientProtocolException and IOException, this version also catches any other
	 * exception, such as HttpGet rejecting a malformed URL, and returns null in that case.
	 */
	public static InputStream GetInputStreamfromUrl(String url) {
		InputStream is = null;

		try {
			DefaultHttpClient client = new DefaultHttpClient();
			Log.i("url", url);
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			is = resEntityGet.getContent();

		} catch (ClientProtocolException e) {
			Log.e("HTTP Request", "Client Protocol exception");
		} catch (IOException e) {
			Log.e("HTTP Request", "IO exception");
		}
		catch(Exception e)
		{
			Log.e("Exception","Exception");
		}
		return is;
	}
}
