/*
 * Logs a user in by sending email and password as URL-encoded query parameters and parsing the XML
 * reply into a UserInfo holding the secure key and names. doInBackground expects the email in
 * params[0] and the password in params[1] and calls getLoginInformation. That method opens the
 * stream with GetInputStreamfromUrl and passes it to getInformation. onPostExecute delivers the
 * UserInfo, or null when no User element arrived or the request failed, to the listener if one is
 * set.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
import uk.co.dalrolia.mamati.variables.UserInfo;

public class LoginRequest extends AsyncTask<String, UserInfo, UserInfo>
{

	private Context context;
	private OnLoginRequest listener;

	public LoginRequest(Context context)
	{
		this.context = context;
	}

	@Override
	protected UserInfo doInBackground(String... params)
	{
		// Fewer than two params throws ArrayIndexOutOfBoundsException on the background thread,
		// and nothing here catches it.
		return getLoginInformation(params[0], params[1]);

	}

	private UserInfo getLoginInformation(String email, String password)
	{
		UserInfo user = null;
		// This log line includes the email but not the password.
		Log.i("url", "http://shop.example/scripts/LoginDetail.php?display=login&email=" + email); 
		// Both values are encoded so characters such as '&' or '=' in a password cannot split the
		// query string.
		InputStream is = GetInputStreamfromUrl(GLOBAL.LOGINURL + "&email=" + encode(email) + "&password=" + encode(password));
		if (is != null)
		{
			user = getInformation(is);
		}
		return user;
	}

	// Escapes a value for use as a URL query parameter.
	private static String encode(String value)
	{
		try
		{
			// String.valueOf turns a null argument into the literal text 'null'.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	private UserInfo getInformation(InputStream is)
	{
		UserInfo user = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		NodeList nodes = null;
		try
		{
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// With several User elements, a new UserInfo is made for each and only the last one is
			// returned.
			nodes = doc.getElementsByTagName("User");

			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node temp = nodes.item(i);

				NodeList childs = temp.getChildNodes();

				// A User element with none of the three children still yields a UserInfo whose
				// fields keep their initial values.
				user = new UserInfo();
				for (int j = 0; j < childs.getLength(); j++)
				{
					// Names are matched case-sensitively, and all other children are ignored.
					if (childs.item(j).getNodeName().equals("SecureKey"))
					{
						user.securekey = childs.item(j).getTextContent();
					}
					if (childs.item(j).getNodeName().equals("FirstName"))
					{
						user.firstname = childs.item(j).getTextContent();
					}
					if (childs.item(j).getNodeName().equals("LastName"))
					{
						user.lastname = childs.item(j).getTextContent();
					}
				}
			}
		} catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (Exception e) {
			// This catch-all also covers runtime errors; the method then returns whatever user
			// holds, which is null if parsing itself failed.
			Log.e("Parsing Exeption", "ParserConfigurationException");
		}
		return user;
	}

	@Override
	protected void onPostExecute(UserInfo result) {
		super.onPostExecute(result);
		if (listener != null)
		{
			// Runs on the UI thread; result is null when login data could not be read.
			listener.OnResult(result);
		}
	}

	public interface OnLoginRequest 
	{
		public void OnResult(UserInfo user);
	}

	public void setOnLoginRequestListener(OnLoginRequest listener) 
	{
		this.listener = listener;
	}
	
	public static String getCharacterDataFromElement(Node child)
	{
		String data = null;
		if (child instanceof CharacterData)
		{
			CharacterData cd = (CharacterData) child;
			data = cd.getData();
		}
		return data;
	}

	/**
	 * Returns the response body stream for any HTTP status, or null after logging when the request
	 * throws.
	 */
	public static InputStream GetInputStreamfromUrl(String url)
	{
		InputStream is = null;
		try 
		{
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			is = resEntityGet.getContent();
		} 
		catch (ClientProtocolException e)
		{
			Log.e("HTTP Request", "Client Protocol exception");
		} 
		catch (IOException e) 
		{
			Log.e("HTTP Request", "IO exception");
		}
		return is;
	}
}
