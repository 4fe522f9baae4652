/*
 * Sends a password-reset request for one email address on a background thread and reports a single
 * string back through OnLoginRequest. doInBackground builds the query with the URL-encoded email,
 * runs the GET and hands the body to response, which reads the Status element. On status 1 the
 * Email element's text is returned, otherwise the Error element's text, and null when the request
 * or parse failed. Both outcomes arrive as plain strings, so the listener must tell them apart
 * itself.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.variables.GLOBAL;

public class ForgotpasswordRequest extends AsyncTask<String, String, String>
{

	private Context context;
	private OnLoginRequest listener;

	public ForgotpasswordRequest(Context context)
	{
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params)
	{
		String data = null;
		try 
		{
			DefaultHttpClient http = new DefaultHttpClient();
			HttpGet httpMethod = new HttpGet();
			// params[0] is required; an empty params array throws ArrayIndexOutOfBoundsException,
			// which none of the catches below handle.
			String email = encode(params[0]);
			Log.i("URL", GLOBAL.FORGOTPASSWORDURL+"&email="+ email+ "&langid=1");
			// Encoding keeps special characters as data, e.g. 'a+b' becomes 'a%2Bb' and '&'
			// becomes '%26', so they cannot end the parameter early.
			httpMethod.setURI(new URI(GLOBAL.FORGOTPASSWORDURL + "&email="+ email + "&langid=1"));
			HttpResponse response = http.execute(httpMethod);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			data = response(is);
		} 
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return data;
	}

	// Escapes a value for use as a URL query parameter.
	private static String encode(String value)
	{
		try
		{
			// String.valueOf turns a null argument into the text 'null'; UTF-8 is a required
			// charset, so the fallback returning the raw value is not reached in practice.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	private String response(InputStream is) 
	{
		String result = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

		try 
		{
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			{
				// A missing Status element makes temp null; the resulting NullPointerException is
				// caught below and result stays null.
				Node temp = doc.getElementsByTagName("Status").item(0);
				if (temp.getNodeType() == Node.ELEMENT_NODE)
				{
					int status = Integer.parseInt(temp.getTextContent());
					Log.i("status", status+"");
					// Any status other than 1 is treated as failure and the Error text is passed
					// on instead.
					if(status == 1)
					{
						Node c = doc.getElementsByTagName("Email").item(0);
						if (c != null)
						{
							result = c.getTextContent();
						}
					}
					else
					{
						Node c = doc.getElementsByTagName("Error").item(0);
						if (c != null)
						{
							result = c.getTextContent();
						}
					}
				}
			}
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (NullPointerException | NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		return result;
		
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		if (listener != null)
		{
			// Called even when result is null, so the listener sees failures as a null argument.
			listener.OnResult(result);
		}
	}

	public interface OnLoginRequest 
	{
		public void OnResult(String email);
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
}
