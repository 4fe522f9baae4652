/*
 * Fetches the country list on a background thread, parses each Country element into a Country
 * object and passes the list to the listener from onPostExecute. doInBackground creates the list
 * field, GetCountryList opens the stream and GetCountriesFromInputStream fills the list, which
 * onPostExecute then reads on the main thread. Each numeric field is parsed on its own with a
 * fallback to 0. A bad ID, Zone, States or ZipCode value therefore zeroes only that field instead
 * of ending the whole parse.
 */
package uk.co.dalrolia.mamati.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

import uk.co.dalrolia.mamati.variables.Country;
import uk.co.dalrolia.mamati.variables.GLOBAL;

public class DownloadCountryList extends AsyncTask<Integer, String, String>
{
    /**
     * Called once from onPostExecute; without it the downloaded list is discarded.
     */
    private OnDownloadListener listener;

    /**
     * Turns true only after the listener has received the list.
     */
    public boolean done=false;
    private Context context;
    /**
     * Null until doInBackground runs, then empty until parsing adds countries; it stays empty if
     * the request failed.
     */
    public ArrayList<Country> list;

    public DownloadCountryList(Context applicationContext) {
        super();
        context=applicationContext;
    }

    @Override
    protected String doInBackground(Integer... uri) {
        list= new ArrayList<Country>();
        GetCountryList();
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(listener != null){
            listener.OnCountriesDownloadDone(list);
            done=true;
        }

    }

    /**
     * Must be called before the task finishes for the callback to fire.
     */
    public void setOnCountriesDownload(OnDownloadListener listener) {
        this.listener=listener;
    }

    public interface OnDownloadListener{
        public void OnCountriesDownloadDone(ArrayList<Country> countries);
    }

    /**
     * Given an element node, this returns null; only text-like nodes yield their data.
     */
    public static String getCharacterDataFromElement(Node child) {
        String iD;
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            iD = cd.getData();


        } else
            iD = null;
        return iD;
    }

    private void GetCountryList()
    {
        // Every whitespace character is removed from the URL before the request.
        InputStream is = GetInputStreamfromUrl(GLOBAL.COUNTRY_URL.replaceAll("\\s",""));
        // When the request threw, parsing is skipped and the listener gets an empty list.
        if(is != null)
            GetCountriesFromInputStream(is);
    }
    private void GetCountriesFromInputStream(InputStream is)
    {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            doc.getDocumentElement().normalize();
            // Country elements are matched at any depth and added in document order.
            NodeList nodes = doc.getElementsByTagName("Country");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node temp = nodes.item(i);
                NodeList childs = temp.getChildNodes();
                // A new Country is made for each element and added even if none of its child tags
                // is recognised.
                Country country=new Country();

                for (int j = 0; j < childs.getLength(); j++)
                {
                    if(childs.item(j).getNodeName().equals("Name"))
                        country.name=childs.item(j).getTextContent();
                    else if(childs.item(j).getNodeName().equals("ID"))
                    {
                        try
                        {
                            // Integer.parseInt does not trim, so "12" gives 12 but " 12 ", "abc"
                            // or an empty tag all fall back to 0.
                            country.id=Integer.parseInt(childs.item(j).getTextContent());
                        }
                        catch (Exception e)
                        {
                            country.id=0;
                        }

                    }
                    else if(childs.item(j).getNodeName().equals("Zone"))
                    {
                        try
                        {
                            country.zone_id=Integer.parseInt(childs.item(j).getTextContent());
                        }
                        catch (Exception e)
                        {
                            country.zone_id=0;
                        }

                    }
                    else if(childs.item(j).getNodeName().equals("States"))
                    {
                        try
                        {
                            country.states=Integer.parseInt(childs.item(j).getTextContent());
                        }
                        catch (Exception e)
                        {
                            country.states=0;
                        }

                    }
                    else if(childs.item(j).getNodeName().equals("ZipCode"))
                    {
                        try
                        {
                            // Parsed as an int, so leading zeros are lost, "0123" becomes 123, and
                            // any value with letters or spaces becomes 0.
                            country.postcode=Integer.parseInt(childs.item(j).getTextContent());
                        }
                        catch (Exception e)
                        {
                            country.postcode=0;
                        }

                    }
                }
                // Countries are appended one by one, so if an exception stops the loop, the ones
                // already added are kept.
                list.add(country);

            }


            return ;
        } catch (SAXException e) {
            Log.e("Parsing Exeption","SaxExeption");
        } catch (IOException e)
        {
            Log.e("Parsing Exeption","IOException");
        } catch (ParserConfigurationException e)
        {
            Log.e("Parsing Exeption","ParserConfigurationException");
        }
        catch (Exception e)
        {
            Log.e("Unknown Exeption","Unknown Exception");
        }

    }

    /**
     * Returns the body stream whatever the HTTP status, or null when the request throws
     * ClientProtocolException or IOException.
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
            Log.e("HTTP Request","Client Protocol exception");
        }
        catch (IOException e)
        {
            Log.e("HTTP Request","IO exception");
        }
        return is;
    }
}
