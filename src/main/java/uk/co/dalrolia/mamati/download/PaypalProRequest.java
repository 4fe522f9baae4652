/*
 * Sends a card payment as one GET request built from positional values and reports a RESULT to the
 * listener on the main thread. The reply is read as XML, and its first Status element decides the
 * result. A Status of 1 gives SUCCESS, an IOException gives NO_NETWORK_ACCESS, and anything else,
 * including a missing or non-numeric Status, gives FAILED.
 */
package uk.co.dalrolia.mamati.download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;

import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.RESULT;

public class PaypalProRequest extends AsyncTask<String, String, RESULT>
{

	// Parameter names for ConfirmationScreen's values 0-24; voucher pairs follow from 25.
	private static final String[] NAMES = { "customer_securekey", "cart_id", "total_paid", "carrier_id",
			"invoice_address_id", "delivery_address_id", "firstname", "lastname", "card_number", "exp_month",
			"exp_year", "start_month", "start_year", "card_type", "cvv", "address1", "address2", "city", "country",
			"zip", "state", "shipping_price", "discount", "carrier_name", "weight" };
	private OnRequestCompletion listener;

	@Override
	protected RESULT doInBackground(String... params)
	{
		String url = GLOBAL.PAYPALPROREQUESTURL;
		for (int i = 0; i < NAMES.length; i++)
		{
			// The first name is joined straight to the base URL and each later one follows an
			// ampersand. params needs at least 25 entries.
			url += (i == 0 ? "" : "&") + NAMES[i] + "=" + encode(params[i]);
		}
		// Pairs are read until a null code or the end of params. With codes at 25 and 27 and
		// params[29] null, two Code/Price pairs are sent, and an unpaired last value is left out.
		for (int i = NAMES.length; i + 1 < params.length && params[i] != null; i += 2)
		{
			url += "&Code=" + encode(params[i]) + "&Price=" + encode(params[i + 1]);
		}
		url += "&language_id=1&currency_id=2";
		Log.i("URL", url);
		try
		{
			InputStream is = new DefaultHttpClient().execute(new HttpGet(url)).getEntity().getContent();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			doc.getDocumentElement().normalize();
			if (Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent().trim()) == 1)
			{
				return RESULT.SUCCESS;
			}
		}
		catch (IOException e)
		{
			Log.e("HTTP Request", "IO exception");
			return RESULT.NO_NETWORK_ACCESS;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return RESULT.FAILED;
	}

	// Escapes a value for use as a URL query parameter.
	private static String encode(String value)
	{
		try
		{
			// String.valueOf turns null into the text null, and UTF-8 encoding turns "a b&c" into
			// "a+b%26c".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	@Override
	protected void onPostExecute(RESULT result)
	{
		super.onPostExecute(result);
		if (listener != null)
		{
			listener.Result(result);
		}
	}

	public interface OnRequestCompletion
	{
		public void Result(RESULT result);
	}

	public void setOnRequestListener(OnRequestCompletion listener)
	{
		this.listener = listener;
	}
}
