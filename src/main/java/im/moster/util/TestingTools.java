/*
 * Checks whether a server answers an HTTP GET on its root path.
 */
package im.moster.util;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestingTools 
{

	public static boolean PingServer(String Server)
	{		
		try {
			URI myURL = new URI("http://" + Server);			
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpGet getMethod = new HttpGet(myURL);
	        HttpResponse httpResponse = httpClient.execute(getMethod);
	        HttpEntity entity = httpResponse.getEntity();
	        // Any response carrying an entity counts, whatever its status code; exceptions such as
	        // a failed connection yield false.
	        if(entity != null)
	        {
	           return true;
	        }
		} catch (Exception e) 
		{
			e.printStackTrace();
		}

		return false;
	}
	
	
	

}
