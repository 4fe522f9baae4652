/*
 * Asks the payment server to start a payment for the cart with six fixed values plus any voucher
 * pairs, and passes text to the listener. When the XML reply's Status is 1, the result is the
 * trimmed text of its first Success element. Every other outcome, including a network error or a
 * missing element, gives "Fail".
 */
package uk.co.dalrolia.mamati.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

import uk.co.dalrolia.mamati.variables.GLOBAL;

public class PaypalRequest extends AsyncTask<String, String, String>
{

	private OnRequestCompletion listener;

	@Override
	protected String doInBackground(String... params)
	{
		// Only 0-5 and the voucher pairs from 23 are filled; 6-22 are null.
		String url = GLOBAL.PAYPALREQUESTURL + "customer_securekey=" + encode(params[0]) + "&cart_id=" + encode(params[1])
				+ "&total_paid=" + encode(params[2]) + "&carrier_id=" + encode(params[3]) + "&invoice_address_id="
				+ encode(params[4]) + "&delivery_address_id=" + encode(params[5]) + "&language_id=1&currency_id=2";
		// Reads Code/Price pairs from index 23 on, and stops at the first null code or when no
		// full pair is left.
		for (int i = 23; i + 1 < params.length && params[i] != null; i += 2)
		{
			url += "&Code=" + encode(params[i]) + "&Price=" + encode(params[i + 1]);
		}
		Log.i("URL", url);
		try
		{
			InputStream is = new DefaultHttpClient().execute(new HttpGet(url)).getEntity().getContent();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			doc.getDocumentElement().normalize();
			if (Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent().trim()) == 1)
			{
				// A Status of 1 with no Success element throws here, so that case also ends in
				// "Fail".
				return doc.getElementsByTagName("Success").item(0).getTextContent().trim();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// ConfirmationScreen compares with == "Fail", so this must stay the literal.
		return "Fail";
	}

	// Escapes a value for use as a URL query parameter.
	private static String encode(String value)
	{
		try
		{
			// Spaces become + and reserved characters become percent escapes, so a value cannot
			// break up the query.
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
			listener.Result(result);
		}
	}

	public interface OnRequestCompletion
	{
		public void Result(String result);
	}

	public void setOnRequestListener(OnRequestCompletion listener)
	{
		this.listener = listener;
	}
}
