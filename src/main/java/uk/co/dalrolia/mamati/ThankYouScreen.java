/*
 * Completes an order by emptying the stored shopping cart, resetting the saved cart id and showing
 * thank-you text chosen by the module_id extra. For modules 102, 103, 104 and 127 the text comes
 * from a server reply: GetInputStreamfromUrl fetches it and GetDataFromInputStream returns the
 * HTML inside its Success element. Any other id shows a fixed line. Fetching and parsing both run
 * inside onCreate before the screen appears. The return button finishes with RESULT_OK, the home
 * button with code 100, and key presses are consumed, so those buttons are the way out.
 */
package uk.co.dalrolia.mamati;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.databases.ShoppingCartDatabase;

public class ThankYouScreen extends Activity {
	
	Button returntoStoreButton;
	TextView transectioninformation;
	private float price;
	private int module_id;
	private String module_name;
	private String module_readablename;
	
	public void onCreate(Bundle savedInstanceState){		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_thank_you_screen);
		
		// Get the price paid from ShoppingCartScreen
		price = getIntent().getFloatExtra("price", 0);	
		// Get the Name,ID and ReadableName of the module used
		module_id = getIntent().getIntExtra("module_id", 0);	
		module_name = getIntent().getStringExtra("module_name");	
		module_readablename = getIntent().getStringExtra("module_readablename");
    	
    	// Cart rows are deleted and cart_id in LoginInfo is set to 0 each time this screen is
    	// created, before any payment text is fetched or its outcome is known.
    	ShoppingCartDatabase shopping = new ShoppingCartDatabase(getApplicationContext());
    	shopping.deleteAll("SHOPPINGCART");   
    	getSharedPreferences("LoginInfo", MODE_PRIVATE).edit().putInt("cart_id", 0).commit();
		
		// Process the return to store button
        returntoStoreButton = (Button) findViewById(R.id.returntostore);
        returntoStoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent returnIntent = new Intent();        		
				// RESULT_OK, unlike code 100, is not the home request that onActivityResult
				// forwards.
				setResult(RESULT_OK,returnIntent);
				finish();
            }
        });
        
        transectioninformation = (TextView) findViewById(R.id.transectioninformation);
     // Load the tranction information for COD
	    if(module_id == 102){
			String url = "http://shop.example/MamatiNewScripts/MamatiCODTexts.php?display=getCODThanks";
	    	// Whitespace is stripped from the URL before the request; a null stream from a failed
	    	// request leaves the text view with its layout content.
	    	InputStream is = GetInputStreamfromUrl(url.replaceAll("\\s", ""));
			if(is!=null){
				String d = GetDataFromInputStream(is);
				Log.i("Data", d);
				transectioninformation.setText(Html.fromHtml(d));
			}
		}
	 // Load the tranction information for Western Union
		else if(module_id == 103){
			String information = 
					"Your order on MAMATI is complete.\n\n"
			    	+"Please send us a WesternUnion transfer with: \n\n"+
	    			"\t- An amout of $"+price+"\n\n"+
	    			"\t-Name: Alex Sample\n\n" +
	    			"\t-TELEPHONE #: 000-00-0000000\n\n"+
	    			"\t-ADDRESS: Dubai, UAE\n\n"+
	    			"When the payment is transferred, Please send us MTCN Number, "+
	    			"Sender Name, Amount Sent and Your Mobile Number to billing@shop.example, with your ORDER #, we will send confirmation. \n\n"+
	    			"You can contact our customer support. for any information";
			// The price goes into the query string as String.valueOf writes it, so a price of
			// 12.5f becomes amount=$12.5, and replaceAll then removes any whitespace.
			String url = "http://shop.example/MamatiNewScripts/MamatiwesternUnionTexts.php?display=getWesternUnionThanks&amount=$"+String.valueOf(price);
	    	InputStream is = GetInputStreamfromUrl(url.replaceAll("\\s", ""));
			if(is!=null){
				String d = GetDataFromInputStream(is);
				Log.i("Data", d);
				transectioninformation.setText(Html.fromHtml(d));
			}
			
		}
	 // Load the tranction information for Alansari
		else if(module_id == 104){
			String information = "Your order on MAMATI is complete.\n\n"
			    	+"Please send us an Al Ansari transfer with:\n\n"+
	    			"\t- An amout of $"+price+"\n\n"+
	    			"\t-Name: Alex Sample\n\n" +
	    			"\t-TELEPHONE #: 000-00-0000000\n\n"+
	    			"\t-ADDRESS: Dubai, UAE\n\n"+
	    			"When the payment is transferred, Please send us MTCN Number, "+
	    			"Sender Name, Amount Sent and Your Mobile Number to billing@shop.example, with your ORDER #, we will send confirmation. \n\n"+
	    			"You can contact our customer support. for any information";
			String url = "http://shop.example/MamatiNewScripts/MamatiAlansariTexts.php?display=getAlansariThanks&amount=$"+String.valueOf(price);
	    	InputStream is = GetInputStreamfromUrl(url.replaceAll("\\s", ""));
			if(is!=null){
				String d = GetDataFromInputStream(is);
				Log.i("Data", d);
				transectioninformation.setText(Html.fromHtml(d));
			}
			
		}
	 //Load the tranction information for Paypal
		else if(module_id == 127){
			// Same pattern as the branches above: the amount goes in the query string and the
			// reply's Success text is rendered as HTML.
			String url = "http://shop.example/MamatiNewScripts/MamatiPaypalTexts.php?display=getPayPalConfirm&amount=$"+String.valueOf(price);
	    	InputStream is = GetInputStreamfromUrl(url.replaceAll("\\s", ""));
			if(is!=null){
				String d = GetDataFromInputStream(is);
				Log.i("Data", d);
				transectioninformation.setText(Html.fromHtml(d));
			}
	    	
		}
		else{
			String information =  "Thank you for shopping here.";
			transectioninformation.setText(information);
		}
		ImageButton homeButton = (ImageButton) findViewById(R.id.homebutton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	Intent intent = new Intent();
            	setResult(100, intent);
            	finish();
            }
        });
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 100){
			Intent rIntent  = new Intent();
			setResult(100, rIntent);
			finish();
		}
	}
	
    /**
     * Returns true for every key without calling the superclass, so the activity's default key
     * handling, back key included, never runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// return true, so that the other part of the keydown does not process
    	return true;
    }	
    
	private String GetDataFromInputStream(InputStream is) {
		// Returned when the stream cannot be parsed, when Status is missing and the lookup throws,
		// when the first Status node is not an element, or when Status is not 1.
		String data = "<p>No Data Found</p>";
		try{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();
			NodeList s = doc.getElementsByTagName("Status");
			Node temp = s.item(0);
			if(temp.getNodeType()==Node.ELEMENT_NODE){
				int status = Integer.parseInt(temp.getTextContent());
				Log.i("status", ""+ status);
				if(status==1){
					// Only the first Success element is used; its text content is the HTML shown
					// to the user.
					NodeList hData = doc.getElementsByTagName("Success");
					Node htmlData = hData.item(0);
					data = htmlData.getTextContent();
				}else{
					data = "<p>No Data Found</p>";
				}
			}
		}catch (SAXException e) {
			Log.e("Parsing Exeption", "SaxExeption");
		} catch (IOException e) {
			Log.e("Parsing Exeption", "IOException");
		} catch (ParserConfigurationException e) {
			Log.e("Parsing Exeption", "ParserConfigurationException");
		} catch (Exception e){
			Log.e("Unknown Exeption", "Unknown Exception");			
		}
		return data;
	}

	/**
	 * Returns the raw response body of a GET whatever its status code, or null if the request
	 * throws ClientProtocolException or IOException, so callers must check for null; the stream is
	 * not closed here.
	 */
	public static InputStream GetInputStreamfromUrl(String URL){
		InputStream is = null;
		try{
			DefaultHttpClient httpClient1 = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(URL);
			HttpResponse httpresp = httpClient1.execute(httpGet);
			HttpEntity entity = httpresp.getEntity();
			is = entity.getContent();
		}catch (ClientProtocolException e) {
			Log.e("HTTP Request", "Client Protocol exception");
		} catch (IOException e) {
			Log.e("HTTP Request", "IO exception");
		}
		return is;			
	}	
}
