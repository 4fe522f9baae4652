/*
 * Downloads the user's favourite products in the background and passes them to a listener on the
 * UI thread. GetProductList reads the stored secure key, builds the request URL, and opens the
 * stream with GetInputStreamfromUrl. GetProductsFromInputStream parses each Product element, using
 * getProductColors for its colour list. Results go into the public list field, which
 * doInBackground replaces on every run. onPostExecute passes that field, not the empty string
 * returned by doInBackground, to the listener.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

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

import uk.co.dalrolia.mamati.variables.Color;
import uk.co.dalrolia.mamati.variables.Favourite;
import uk.co.dalrolia.mamati.variables.GLOBAL;

public class DownloadFavoritesList extends AsyncTask<Void, String, String>
{
	public interface OnDownloadingdone{
		void OnDownloadingDone(ArrayList<Favourite> list);
	}							

	
	/**
	 * Called in onPostExecute only if it has been set by then; otherwise the list is only
	 * reachable through the public field.
	 */
	private OnDownloadingdone listener ;
	private Context context;
	public ArrayList<Favourite> list ;
	public boolean done=false; 
	public DownloadFavoritesList(Context applicationContext)
	{
		context=applicationContext;
	}
    @Override
    protected String doInBackground(Void... params) {
         // A fresh list per run means a failed run yields an empty list, never null.
         list=new ArrayList<Favourite>();
    	
    	GetProductList();
    	return "";
    }
 
    
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	if(listener!=null)	{
    		listener.OnDownloadingDone(list);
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
    
    private void GetProductList()
    {
    	//****** get shared preference**********
    	SharedPreferences mPrefs	= context.getSharedPreferences("LoginInfo",	Context.MODE_PRIVATE);
    	// With no stored key the default is used, so the URL ends in "&SecureKeyId=" with no
    	// value.
    	String securekey			= mPrefs.getString("securekey", "");
    	Log.i("url",GLOBAL.FAVOURITESURL);
    	// The key is joined with "&" as one more query parameter, and all whitespace is then
    	// removed from the whole URL.
    	InputStream is =GetInputStreamfromUrl((GLOBAL.FAVOURITESURL+"&SecureKeyId="+securekey).replaceAll("\\s","")); 
    	
    	if(is!=null)
    		GetProductsFromInputStream(is);
		
    	
    	
	}
    
    private void GetProductsFromInputStream(InputStream is)
    {
     	try{
    		
    		
    		
    		DocumentBuilderFactory dbFactory 	= DocumentBuilderFactory.newInstance();
	 		DocumentBuilder dBuilder 			= dbFactory.newDocumentBuilder();
	 		Document doc 						= dBuilder.parse(is);
	 		doc.getDocumentElement().normalize();

	 		// No Status element is checked here; every Product element in the document is read.
	 		NodeList nodes		=doc.getElementsByTagName("Product");
	 		for(int i=0; i<nodes.getLength(); ++i)
	 		{
	 			Node temp =nodes.item(i);
	 			NodeList childs=temp.getChildNodes();
	 			// These defaults are what a Favourite receives when its tag is missing.
	 			String name					="";
	 			int prod_id					=0;
	 			String image				="";
	 			float price					=0;
	 			ArrayList<Color> colors		=new ArrayList<Color>();
	 			
	 			for(int j=0;j<childs.getLength(); ++j)
	 			{
	 				
	 				
	 				if(childs.item(j).getNodeName().equals("Name"))
	 					name=childs.item(j).getTextContent();
	 				
	 				else if(childs.item(j).getNodeName().equals("Id")){
	 					// Id and Price are parsed without a local catch. Bad text ends the whole
	 					// loop through the NumberFormatException handler below, and products added
	 					// before it stay in list.
	 					prod_id=Integer.parseInt(childs.item(j).getTextContent());
	 				}
	 				
	 				else if(childs.item(j).getNodeName().equals("Price")){
	 					price=Float.parseFloat(childs.item(j).getTextContent());
	 				}
	 				else if(childs.item(j).getNodeName().equals("Image"))
	 					image=childs.item(j).getTextContent();
	 				
	 				
	 				else if(childs.item(j).getNodeName().equals("Colors"))
	 					colors=getProductColors(childs.item(j));
	 				
	 			}
	 			
	 			int index=0; 
	 			// The index is always 0, and the second and seventh arguments are always empty
	 			// strings.
	 			list.add(new Favourite(name, "", prod_id, price, image, colors, "", index));
	 			
	 			Log.i("sds",name + " " + prod_id  +"  " + price + " " + image+" "+index);
	 			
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
	 	}catch(NumberFormatException | StringIndexOutOfBoundsException ex)
	 	{
	 		Log.e("Parsing Exeption",ex.toString());
	 	}
    	
    	
    	
    }
    
    /**
     * Builds one Color per Color child and ignores other children. Each is given an empty name and
     * a code parsed from characters 1 to 6 as hexadecimal.
     */
    public ArrayList<Color> getProductColors(Node colornode)
    {
    	 ArrayList<Color> colorlist=new ArrayList<Color>();
    	 NodeList colors=colornode.getChildNodes();
    	 int colorcode=0;
    	 String color="";

 		for(int j=0;j<colors.getLength(); ++j)
 		{
 			if(colors.item(j).getNodeName().equals("Color")) {
 				
 				// For example, "#FF8800" gives "FF8800", which is 16746496. Characters after the
 				// sixth hex digit are dropped, and text shorter than seven characters throws.
 				colorcode=Integer.parseInt(colors.item(j).getTextContent().substring(1, 7), 16);
 				Log.i("color", colors.item(j).getTextContent().substring(1, 7));
 				colorlist.add(new Color(color, colorcode));
 			}
 		}
		
    	return colorlist;
    }
    
	
	
	
	/**
	 * Returns the response body stream whatever the HTTP status, and null after a logged protocol
	 * or I/O exception. Closing the stream is left to the caller.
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
