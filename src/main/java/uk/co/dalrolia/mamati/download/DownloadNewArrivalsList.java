/*
 * Downloads one page of new-arrival products in the background and reports the list along with a
 * RESULT outcome to a listener. execute must get two Integers: a start index and an element count.
 * getNewArrivals appends these to the products URL, and GetNewArrivalsFromInputStream parses the
 * reply. The parser fills the public list field and sets the result field, and onPostExecute
 * passes both on.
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

import uk.co.dalrolia.mamati.variables.GLOBAL;
import uk.co.dalrolia.mamati.variables.NewArrival;
import uk.co.dalrolia.mamati.variables.RESULT;

public class DownloadNewArrivalsList extends AsyncTask<Integer, String, String>
{
	public interface OnDownloadingdone{
		/**
		 * The list may be partly filled even when result is not SUCCESS.
		 */
		void OnDownloadingDone(ArrayList<NewArrival> list, RESULT result);
	}							

	
	private OnDownloadingdone listener ;
	private Context context;
	public ArrayList<NewArrival> list ;
	public boolean done=false;
	
	/**
	 * Stays FAILED when the stream is null, so a failed HTTP request reports FAILED, not
	 * NO_NETWORK_ACCESS.
	 */
	private RESULT result=RESULT.FAILED;
	public DownloadNewArrivalsList(Context applicationContext)
	{
		context=applicationContext;
	}
    @Override
    protected String doInBackground(Integer... params) {
         list=new ArrayList<NewArrival>();
     
    	// With fewer than two parameters this indexing throws.
    	getNewArrivals(params[0], params[1]);
    	return "";
    }
 
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	if(listener!=null)	{
    		// this.result is the RESULT field; the String parameter of the same name only holds
    		// the empty string.
    		listener.OnDownloadingDone(list, this.result);
    		done=true;
    	}
    }
    
    public void setOnDownloadDoneListener(OnDownloadingdone listener){
    	this.listener=listener;
    }
    
    
    
    
    public static String getCharacterDataFromElement(Node child) {
    	String data=null;
    	if(child instanceof CharacterData )
    	{
	        CharacterData cd = (CharacterData) child;
	        data= cd.getData();
    	}
        return data;
    }
    
    private void getNewArrivals(int start, Integer length)
    {
    	// For example, start 20 and length 10 add "index=20&elements=10". The base URL must supply
    	// the "?" or "&" before it, and no whitespace is removed here.
    	InputStream is =GetInputStreamfromUrl(GLOBAL.NEWPRODUCTSURL+
    			
    			"index="+start+"&elements="+length
    	); 
    	
    	if(is!=null)
    		GetNewArrivalsFromInputStream(is);
		
    	
    	
	}
    
    private void GetNewArrivalsFromInputStream(InputStream is)
    {
     	try{
    		
    		
    		
    		DocumentBuilderFactory dbFactory 	= DocumentBuilderFactory.newInstance();
	 		DocumentBuilder dBuilder 			= dbFactory.newDocumentBuilder();
	 		Document doc 						= dBuilder.parse(is);
	 		doc.getDocumentElement().normalize();

	 			// Only the first Status element is read, and only the value 1 counts as success.
	 			int status=Integer.parseInt(doc.getElementsByTagName("Status").item(0).getTextContent());
	 			if(status ==1){
	 			
	 			
	 			
	 			
		 		
		 		NodeList nodes		=doc.getElementsByTagName("Product");
		 		for(int i=0; i<nodes.getLength(); ++i)
		 		{
		 			Node temp =nodes.item(i);
		 			NodeList childs=temp.getChildNodes();
		 			String name					="";
		 			int prod_id					=0;
		 			String image				="";
		 			float price					=0;
		 			String description			="";
		 			
		 			
		 			for(int j=0;j<childs.getLength(); ++j)
		 			{
		 				if(childs.item(j).getNodeName().equals("Name"))
		 					name=childs.item(j).getTextContent();
		 				
		 				else if(childs.item(j).getNodeName().equals("Id")){
		 					// A bad Id or Price ends the loop through the catch-all below, leaving
		 					// earlier products in list with result FAILED.
		 					prod_id=Integer.parseInt(childs.item(j).getTextContent());
		 				}
		 				
		 				else if(childs.item(j).getNodeName().equals("Price")){
		 					price=Float.parseFloat(childs.item(j).getTextContent());
		 				}
		 				else if(childs.item(j).getNodeName().equals("Image"))
		 					image=childs.item(j).getTextContent();
		 				
		 				else if(childs.item(j).getNodeName().equals("Description"))
		 					description=childs.item(j).getTextContent();
		 				
		 				 				
		 			}
		 			
		 			
		 			list.add(new NewArrival(prod_id, name, price, description, image));
		 			
		 			
		    	}
		 		
		 		// Set only after every Product has been parsed.
		 		result=RESULT.SUCCESS;
	 		}
	 		
	 		else{
	 			// If the Error element is missing, the exception goes to the catch-all and result
	 			// stays FAILED.
	 			String error=doc.getElementsByTagName("Error").item(0).getTextContent().toString();
	 			Log.e("Error ", error);
	 			result=RESULT.FAILED;
	 			Toast.makeText(context, "Error : " + error, Toast.LENGTH_SHORT).show();
	 			
	 			
	 		}
    	

    	}catch(SAXException ex)	
	 	{
	 		Log.e("Parsing Exeption","SaxExeption");
	 		result=RESULT.FAILED;
	 	}catch(IOException ex)	
	 	{
	 		// This is the only path that reports NO_NETWORK_ACCESS: an I/O error while the body is
	 		// being read and parsed.
	 		result=RESULT.NO_NETWORK_ACCESS;
	 		Log.e("Parsing Exeption","IOException");	
	 	}catch(ParserConfigurationException ex)	
	 	{
	 		Log.e("Parsing Exeption","ParserConfigurationException");
	 		result=RESULT.FAILED;
	 	}catch(Exception ex)	
	 	{
	 		Log.e("Parsing Exeption","ParserConfigurationException"); 
	 		result=RESULT.FAILED;
	 	}
    	
    	
    	
    }
    
    
	
	/**
	 * Logs the URL, then returns the body stream whatever the HTTP status, or null after a logged
	 * protocol or I/O exception.
	 */
	public static InputStream GetInputStreamfromUrl(String url)	
	{
		InputStream is=null;
		try 
		{
			DefaultHttpClient client =	new DefaultHttpClient();
			Log.i("url",url);
			HttpGet get=	new HttpGet(url);
			HttpResponse responseGet=	client.execute(get);
			is=	responseGet.getEntity().getContent();
			
		}
		catch (ClientProtocolException ex) {Log.e("HTTP Request","Client Protocol exception");}
		catch (IOException ex) 		 	   { Log.e("HTTP Request","IO exception"); }
		return is;
	}
    
   
}
