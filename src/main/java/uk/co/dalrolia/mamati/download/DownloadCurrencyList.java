/*
 * Downloads the currency list in the background and passes it to a listener on the UI thread.
 * doInBackground calls getCurrencyList, which opens an HTTP GET stream with GetInputStreamfromUrl
 * and hands it to getCurrenciesFromInputStream for DOM parsing. A list is built only when the
 * first Status element reads 1. Otherwise the Error text is stored in the error field, and
 * onPostExecute shows it as a toast. A listener set with setOnCountriesDownload before the task
 * finishes receives the list, which may be null.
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.dalrolia.mamati.variables.Currency;
import uk.co.dalrolia.mamati.variables.GLOBAL;

public class DownloadCurrencyList extends AsyncTask<Void, ArrayList<Currency>, ArrayList<Currency>>
{
	/**
	 * Receives the parsed list, which is null when the request, the parse or the Status check
	 * failed.
	 */
	public interface OnDownloadListener{
		void onCurrencyDownloadCompletion(ArrayList<Currency> list);
	}							

	
	private OnDownloadListener listener ;
	private Context context;
	/**
	 * Set during the background parse only when Status is not 1; onPostExecute reads it to decide
	 * whether to show a toast.
	 */
	private String error;
	/**
	 * Becomes true only after a listener has been called, so it stays false when none is
	 * registered.
	 */
	public boolean done=false; 
	public DownloadCurrencyList(Context applicationContext)
	{
		context=applicationContext;
	}
    @Override
    protected ArrayList<Currency> doInBackground(Void... params) {
         
    	return getCurrencyList();
    }
 
    
    @Override
    protected void onPostExecute(ArrayList<Currency> result) {
    	super.onPostExecute(result);
    	if(error!=null)
    		Toast.makeText(context, "Error : " + error, Toast.LENGTH_SHORT).show();
    	if(listener!=null)	{
    		listener.onCurrencyDownloadCompletion(result);
    		done=true;
    	}
    }
    
    public void setOnCountriesDownload(OnDownloadListener listener){
    	this.listener=listener;
    }
    
    
    
    
    /**
     * Returns the text of a text or CDATA node, and null for any other node type, including
     * elements.
     */
    public static String getCharacterDataFromElement(Node child) {
    	String data=null;
    	if(child instanceof CharacterData )
    	{
	        CharacterData cd = (CharacterData) child;
	        data= cd.getData();
    	}
        return data;
    }
    
    private ArrayList<Currency> getCurrencyList()
    {
    	ArrayList<Currency> list=null;
    	
    	
    	// The \\s pattern deletes every space, tab and newline anywhere in the URL, not only at
    	// the ends.
    	InputStream is =GetInputStreamfromUrl(GLOBAL.CURRENCY_URL.replaceAll("\\s","")); 
    	if(is!=null)
    		list=getCurrenciesFromInputStream(is);
		
		return list;
    	
    	
	}
    
    private ArrayList<Currency> getCurrenciesFromInputStream(InputStream is)
    {
    	ArrayList<Currency> list=null;
    	try{
    		
    		
    		
    		DocumentBuilderFactory dbFactory 	= DocumentBuilderFactory.newInstance();
	 		DocumentBuilder dBuilder 			= dbFactory.newDocumentBuilder();
	 		Document doc 						= dBuilder.parse(is);
	 		// Merges adjacent text nodes so that each getTextContent call sees one value.
	 		doc.getDocumentElement().normalize();

	 		NodeList Status=doc.getElementsByTagName("Status");
	 		// Only the first Status element is read; if there is none, item(0) is null, the
	 		// exception is caught by the catch-all below, and list stays null.
	 		int status=Integer.parseInt(Status.item(0).getTextContent());
	 		Log.i("status", status+"");
	 		
	 		if(status ==1){
	 		
		 		
		 		NodeList nodes		=doc.getElementsByTagName("Currency");
		 		list=new ArrayList<Currency>();
		    	// Children are matched by node name, and whitespace text nodes and unknown tags
		    	// are ignored, so a Currency with no known tags is still added with its defaults.
		    	for(int i=0; i<nodes.getLength(); ++i)
		    	{
		 			Node temp =nodes.item(i);
		 			NodeList childs=temp.getChildNodes();
		 			
		 			Currency currency=new Currency();
		 			for(int j=0;j<childs.getLength(); ++j)
		 			{
		 				if(childs.item(j).getNodeName().equals("Name"))
		 					currency.name=childs.item(j).getTextContent();
		 				
		 				
		 				else if(childs.item(j).getNodeName().equals("ID")){
		 					try{
		 						// A non-numeric ID becomes 0 rather than aborting the whole list.
		 						currency.id=Integer.parseInt(childs.item(j).getTextContent());
		 					}
		 					
		 					catch(Exception ex)
		 					{
		 						currency.id=0;
		 					}
		 				}
		 				
		 				
		 				else if(childs.item(j).getNodeName().equals("Code"))
		 					currency.Code=childs.item(j).getTextContent();
		 				
		 				
		 				else if(childs.item(j).getNodeName().equals("Sign"))
		 					currency.Sign=childs.item(j).getTextContent();
		 				
		 				else if(childs.item(j).getNodeName().equals("Rate")){
		 					try{
		 						// For example, "0.85" gives 0.85f, and text that cannot be parsed
		 						// gives 0.0f.
		 						currency.conversion=Float.parseFloat(childs.item(j).getTextContent()); 
		 					}catch(Exception ex)
		 					{
		 						currency.conversion=0.0f;
		 					}
		 					
		 				}
		 				
		 				
		 			}
		 			
		 			list.add(currency);	//add Currency
		    	}
		    		
		    	
		    	
	 		}
	 		
	 		else{
	 			// If no Error element exists, the catch-all handles the exception, error stays
	 			// null, and no toast appears.
	 			error=doc.getElementsByTagName("Error").item(0).getTextContent().toString();
	 			Log.e("Error ", error);
	 			
	 			
	 		}
	 		
    	}catch(SAXException ex)	
	 	{
	 		Log.e("Parsing Exeption","SaxExeption");			
	 	}catch(IOException ex)	
	 	{
	 		Log.e("Parsing Exeption","IOException");			
	 	}catch(ParserConfigurationException ex)	
	 	{
	 		Log.e("Parsing Exeption","ParserConfigurationException");			
	 	}catch(Exception ex)	
	 	{
	 		Log.e("Unknown Exeption","Unknown Exception");			
	 	}
    	
    	return list;
    	
    }
    
	
	
	
	/**
	 * Makes a new client per call and returns the response body stream whatever the HTTP status;
	 * the caller owns that stream. Protocol or I/O failures are logged and give null.
	 */
	public static InputStream GetInputStreamfromUrl(String url)	
	{
		InputStream is=null;
		try 
		{
			DefaultHttpClient client =	new DefaultHttpClient();
			HttpGet get=	new HttpGet(url);
			HttpResponse responseGet=	client.execute(get);
			is=	responseGet.getEntity().getContent();
			
		}
		catch (ClientProtocolException ex) {Log.e("HTTP Request","Client Protocol exception");}
		catch (IOException ex) 		 	   { Log.e("HTTP Request","IO exception"); }
		return is;
	}
    
   
}
