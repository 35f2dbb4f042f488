/*
 * Performs HTTP calls against the API and wraps each result in an ApiResponse. Every helper
 * funnels into the four-argument request. That method normalises the URL and, for a POST, first
 * fetches an authenticity token through a nested GET. It then reads the body, follows a 3xx
 * Location header by recursing, and classifies the body as a JSON object, a JSON array or plain
 * text.
 */
package bcs.dms.api;

import bcs.dms.utilities.RequestUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Requester {

	public static ApiResponse doRequest(String url) throws IOException{
		Requester r = new Requester();
		return r.request(url);
	}
	
	public static ApiResponse doRequestNoJSON(String url) throws IOException{
		Requester r = new Requester();
		return r.requestNoJSON(url);
	}

	public static ApiResponse doRequest(String url, boolean post,Map<String, String> postVars) throws IOException{
		Requester r = new Requester();
		return r.request(url, post, postVars, true);
	}
	
	public ApiResponse request(String url) throws IOException{
			return request(url, false, null, true);
	}

	public ApiResponse requestNoJSON(String url) throws IOException{
		return request(url, false, null, false);
	}

	public ApiResponse request(String urlstring, boolean post, Map<String, String> postVars, boolean json) throws IOException{
		if(!urlstring.endsWith(".json") && json)
			urlstring += ".json";
		if(!urlstring.contains("http://") && !urlstring.contains("https://")){
			urlstring = "https://api.service.example/" + urlstring;
		}
		URL url = new URL(urlstring);

		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setInstanceFollowRedirects(true);
		
		
		// The body must be written before getResponseCode, because reading the response sends the
		// request. A token failure comes back with serverError set.
		if(post)
			if(!setupPost(connection, postVars))
				return new ApiResponse(false, "Error in the post sequence", true);

		String responseString;
		
		int responseCode = connection.getResponseCode();		
		if(responseCode >= 500){
			return new ApiResponse(false, RequestUtilities.streamToString(connection.getErrorStream()), true);	
		}
		
		InputStream normalStream;
		// A 4xx body is read from the error stream but still parsed below, so callers get the
		// server's JSON with success false.
		if(responseCode >= 400){
			normalStream = connection.getErrorStream();
		}else{
			normalStream = connection.getInputStream();
		}
		
		responseString = RequestUtilities.streamToString(normalStream);

		// check for a redirect...		
		String locationUrl = connection.getHeaderField("Location");
		// Location is handled manually, and only on a 3xx redirect. POST data is resent only to the
		// same protocol, host and port; any other origin gets a GET with no parameters. There is no
		// limit on repeated redirects.
		if(locationUrl != null && responseCode >= 300 && responseCode < 400){
			URL location = new URL(url, locationUrl);
			if(sameOrigin(url, location))
				return request(location.toString(), post, postVars, json);
			return request(location.toString(), false, null, json);
		}

		
		// The body is tried as an object, then as an array, then kept as raw text. "[1,2]" fails
		// as an object and becomes a JSONArray, while "ok" ends up only in the response string.
		JSONObject object = null;
		try{
			object = new JSONObject(responseString);

			return new ApiResponse((responseCode >= 400 ? false : true), object);
		}catch(JSONException e){}

		JSONArray array = null;
		try {
			array = new JSONArray(responseString);

			return new ApiResponse((responseCode >= 400 ? false : true), array);
		} catch (JSONException e) {}

		return new ApiResponse((responseCode >= 400 ? false : true), responseString);
	}

	private static boolean sameOrigin(URL a, URL b){
		int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
		int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& a.getHost().equalsIgnoreCase(b.getHost())
				&& portA == portB;
	}

	/**
	 * Returns false without touching the connection if the token request fails. The token is read
	 * from the plain-text body and put into the caller's own map, so a reused map keeps it.
	 */
	private boolean setupPost(HttpURLConnection connection, Map<String, String> postVars)throws IOException{
		ApiResponse response = request("api/submit_token");
		if(!response.isSuccess())
			return false;

		connection.setDoOutput(true); // This makes it a post
		connection.setRequestMethod("POST");
		if(postVars == null)
			postVars = new HashMap<String, String>();

		postVars.put("authenticity_token", response.getResponseString().trim());

		String postString = RequestUtilities.mapToHTTPString(postVars);

		try{
			OutputStream stream = connection.getOutputStream();
			stream.write(postString.getBytes());
			stream.close();
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}


		return true;

	}
}
