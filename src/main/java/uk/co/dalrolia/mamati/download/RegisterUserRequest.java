/*
 * Registers a new customer with one GET request built from 17 positional values and passes a
 * message to the listener. The Status in the XML reply picks which element is read: 1 reads
 * Success, and any other number reads Error. If that element is absent, or the request or parse
 * fails, the message is "Error Occured".
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uk.co.dalrolia.mamati.variables.GLOBAL;

public class RegisterUserRequest extends AsyncTask<String, String, String>
{

	// Parameter names in the order CreateNewUserActivity fills its 17 values.
	private static final String[] NAMES = { "email", "firstname", "lastname", "password", "gender", "birthday",
			"countryname", "CountryId", "alias", "company", "address1", "address2", "city", "phone", "mobile",
			"state", "pcode" };
	private Context context;
	private OnLoginRequest listener;

	public RegisterUserRequest(Context context)
	{
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params)
	{
		String url = GLOBAL.REGISTERUSERURL;
		for (int i = 0; i < NAMES.length; i++)
		{
			// Every name, the first included, follows an ampersand. params needs at least 17
			// entries.
			url += "&" + NAMES[i] + "=" + encode(params[i]);
		}
		url += "&langid=1";
		Log.i("URL", url);
		try
		{
			InputStream is = new DefaultHttpClient().execute(new HttpGet(url)).getEntity().getContent();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			doc.getDocumentElement().normalize();
			int status = Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent().trim());
			// The status only chooses the element, so the listener gets the server's text either
			// way and has to tell success from error by what that text says.
			Node message = doc.getElementsByTagName(status == 1 ? "Success" : "Error").item(0);
			if (message != null)
			{
				// The text is returned untrimmed, unlike the Status value above.
				return message.getTextContent();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "Error Occured";
	}

	// Escapes a value for use as a URL query parameter.
	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (listener != null)
		{
			listener.OnResult(result);
		}
	}

	public interface OnLoginRequest
	{
		public void OnResult(String result);
	}

	public void setOnLoginRequestListener(OnLoginRequest listener)
	{
		this.listener = listener;
	}
}
