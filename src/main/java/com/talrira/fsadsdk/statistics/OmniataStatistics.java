/*
 * Sends Omniata event and user requests over HTTP to a base address given at construction.
 * parseParameters turns parameter maps into URL-encoded query strings. sendEvent puts that string
 * in a GET query and reports whether the status was 200; sendUser posts it as a form body and
 * reads the first line of a 200 response as the user ID. Requests run on the calling thread, with
 * a new client each time.
 */
package com.talrira.fsadsdk.statistics;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fssdk.account.AccountManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class OmniataStatistics {
	private String mBaseServerAddress="";
	
	public OmniataStatistics(String baseServerAddress)
	{
		mBaseServerAddress=baseServerAddress;
	}
	
	/**
	 * Returns the response only for status 200; any other status or an exception is logged and
	 * yields null.
	 */
	private HttpResponse httpPost(String action, String params)
	{
		HttpResponse response;
		try {
		   DefaultHttpClient httpclient = new DefaultHttpClient();
		   HttpPost httpPost  = new HttpPost(mBaseServerAddress +action);
		   httpPost .addHeader("content-type", "application/x-www-form-urlencoded");
		   AccountManager.log("OMNIATA POST: " +mBaseServerAddress +action);
		   
		   StringEntity postParams= new StringEntity(params);
		   
		   httpPost.setEntity(postParams);
		   response = httpclient.execute(httpPost);
		   AccountManager.log("Response code is " +response.getStatusLine().getStatusCode());
			
		   if (response.getStatusLine().getStatusCode()==200)
			   return response;
			else
				AdUtils.log("OMNIATA RESULT FAILED " +response.getStatusLine().getStatusCode());
        }
		catch(Exception ex)
		{
			 AdUtils.log("OMNIATA FAIL Post exception: " +ex);
		}

		return null;
	}
	
	/**
	 * Joins the entries as key=value pairs separated by &, so {a=1, b=2} gives "a=1&b=2" in
	 * HashMap order. An empty map gives "". Keys and values are URL-encoded as UTF-8.
	 */
	private String parseParameters(HashMap<String,String> params) throws Exception
	{
		String request="";
		// keys[p] is paired with values[p], which relies on the key set and the values of the same
		// unchanged map iterating in the same order.
		String keys[]=params.keySet().toArray(new String[0]);		
		String values[]=params.values().toArray(new String[0]);
		for (int p=0; p < keys.length; p++)
		{
			String seperator="";
			if(p!=0) { seperator="&";}
			request=request+seperator+URLEncoder.encode(keys[p],"UTF-8")+"="+URLEncoder.encode(values[p],"UTF-8");
		}
		
		return request;
	}
	
	public boolean sendEvent(HashMap<String, String> eventParams) {

		boolean result = false;

		// A null map skips the request and returns false.
		if (eventParams != null) {
			try {

				String params = parseParameters(eventParams);
				String url = mBaseServerAddress + "/event?" + params;

				// Any failure drops the event, and false is returned.
				URI correctedUri = new URI(url);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(correctedUri);

				HttpResponse response = httpClient.execute(httpGet);
				AdUtils.log("Response code is " + response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() == 200) {
					result = true;
				}

			} catch (Exception e) {
				// Failures are ignored
			}

		}
		return result;
	}

	public String sendUser(HashMap<String,String> userParams)
	{
		String userID =null;
		String parameters;
		
		try
		{				
			parameters=parseParameters(userParams);
			// A non-200 status gives null here; reading its status line then throws into the catch
			// below, so userID stays null.
			HttpResponse response = httpPost("/user",parameters);		
			if (response.getStatusLine().getStatusCode()==200)
			{
				// Only the first line of the body is taken, and the try-with-resources closes the
				// reader and the response stream.
				try (BufferedReader reader=new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8")))
				{
					userID=reader.readLine();
				}
			}
		}
		catch(Exception ex)
		{

		}
		return userID;
	}
}
