/*
 * Downloads the category tree from the server, flattens it into rows linking a parent id to each
 * child's name and Id, and then replaces the stored category table with them. doInBackground
 * starts at category 1. getAllSubcategroiesfromID requests one category's children and recurses
 * into every child whose CategoryInfo is "yes", so there is one request per category with
 * children, all on the background thread and all appending to the shared list. onPostExecute
 * remaps some rows and writes them through CategoryDatabase only if any were found. It then shows
 * a toast if the server reported an error and notifies the listener.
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

import uk.co.dalrolia.mamati.databases.CategoryDatabase;
import uk.co.dalrolia.mamati.variables.DataBase_Category;
import uk.co.dalrolia.mamati.variables.GLOBAL;

public class DownloadCategoryInformation extends AsyncTask<String, String, String> {

	private OnDownloadingdone listener;

	private Context context;
	public ArrayList<DataBase_Category> list;
	/**
	 * Set only when a response's Status is not 1 and is never cleared, so after the recursion it
	 * holds the last error text seen, even if later requests succeeded.
	 */
	private String error;

	public DownloadCategoryInformation(Context applicationContext) {
		super();
		this.context = applicationContext;
	}

	@Override
	protected String doInBackground(String... uri) {
		list = new ArrayList<DataBase_Category>();
		// Category 1 is the root of the walk; its direct children get parent id 1.
		getAllSubcategroiesfromID(1);
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Subcategories 23 and 24 are moved under category 2
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).subcat_id == 23 || list.get(i).subcat_id == 24)
				list.get(i).cat_id = 2;
		}
		try {
			CategoryDatabase catdatabase = new CategoryDatabase(context);
			// When nothing was downloaded, for example after a network failure, the existing table
			// is kept instead of being wiped.
			if (!list.isEmpty()) {
				// All old rows are deleted before inserting, so categories removed on the server
				// do not linger.
				catdatabase.deleteAll("CATEGORIES");
				catdatabase.setCategories(list);
			}
		} catch (Exception e) {
			Log.e("DataBaseExeption", "DataBaseExeption");
		}
		if (error != null)
			Toast.makeText(context, "Error : " + error, Toast.LENGTH_SHORT).show();
		// The listener is called even when the download or database write failed; it receives no
		// data and must read the database itself.
		if (listener != null)
			listener.OnDownloadingDone();
	}

	public void setOnDownloadDoneListener(OnDownloadingdone listener) {
		this.listener = listener;
	}

	public interface OnDownloadingdone {
		public void OnDownloadingDone();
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

	public void getAllSubcategroiesfromID(int id) {
		// A null stream ends this branch quietly; sibling categories fetched by the caller's loop
		// are still processed.
		InputStream is = GetInputStreamfromUrl(GLOBAL.CATEGORYURL + "&id=" + id);
		if (is != null)
			DownloadCategoryInformationusingInputStream(is, id);

	}

	public void DownloadCategoryInformationusingInputStream(InputStream is, int id) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);

			doc.getDocumentElement().normalize();

			NodeList Status = doc.getElementsByTagName("Status");

			// A missing Status element throws NullPointerException and a non-numeric one throws
			// NumberFormatException. Both are caught below and end only this call, because each
			// recursive call has its own try.
			int status = Integer.parseInt(Status.item(0).getTextContent());

			if (status == 1) {

				NodeList nodes = doc.getElementsByTagName("Category");
				for (int i = 0; i < nodes.getLength(); i++) {

					Node temp = nodes.item(i);

					NodeList childs = temp.getChildNodes();

					// Defaults are reset for each Category element; a missing or zero Id means no
					// row is added for it, though its children are still fetched if CategoryInfo
					// is "yes".
					String name = "";
					int subcat_id = 0;
					boolean subcat = false;

					for (int j = 0; j < childs.getLength(); j++) {

						// CategoryInfo must equal exactly "yes", case-sensitive, for recursion;
						// any other value or a missing tag means the category is treated as a
						// leaf.
						if (childs.item(j).getNodeName().equals("Name"))
							name = childs.item(j).getTextContent();
						else if (childs.item(j).getNodeName().equals("Id"))
							subcat_id = Integer.parseInt(childs.item(j).getTextContent());
						else if (childs.item(j).getNodeName().equals("CategoryInfo"))
							if (childs.item(j).getTextContent().equals("yes"))
								subcat = true;
							else
								subcat = false;

					}
					// The row pairs the requested id with the child's name and Id. Fetching id 1
					// with a child Id 5 adds a row with parent 1 and child 5; if that child says
					// "yes", id 5 is then requested and its children get parent 5.
					if (subcat_id != 0)
						list.add(new DataBase_Category(id, name, subcat_id));
					// Categories that have children are fetched recursively
					if (subcat) {
						// The recursion runs before the next sibling is read, so the list ends up
						// in depth-first order.
						getAllSubcategroiesfromID(subcat_id);
					}
				}

			} else {
				// A non-1 status with no Error element throws NullPointerException here, which the
				// last catch logs, leaving error unset.
				error = doc.getElementsByTagName("Error").item(0).getTextContent().toString();
				Log.e("Error ", error);
			}
		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (NullPointerException | NumberFormatException e) {
			Log.e("Parsing Exeption", e.toString());
		}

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
