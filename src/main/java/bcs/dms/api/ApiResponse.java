/*
 * Carries the outcome of one HTTP call: a success flag, a flag for server-side or pre-request
 * failures, and the body. The body is held as exactly one of a plain string, a JSON object or a
 * JSON array, chosen by which constructor built it.
 */
package bcs.dms.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {

	private boolean success;
	private boolean serverError = false;
	/**
	 * Defaults to the empty string, so a response built from JSON returns "" here rather than
	 * null.
	 */
	private String responseString = "";
	private JSONObject responseObject = null;
	private JSONArray responseArray = null;
	
	public ApiResponse(boolean success){
		this.success = success;
	}
	
	public ApiResponse(boolean success, String text){
		this.success = success;
		this.responseString = text;
	}
	
	public ApiResponse(boolean success, String text, boolean serverError){
		this.success = success;
		this.responseString = text;
		this.serverError = serverError;
	}
	
	public ApiResponse(boolean success, JSONArray responseArray){
		this.success = success;
		this.responseArray = responseArray;
	}
	
	public ApiResponse(boolean success, JSONObject responseObject){
		this.success = success;
		this.responseObject = responseObject;
	}
	
	public boolean isSuccess(){
		return this.success;
	}
	
	public boolean hasServerError(){
		return serverError;
	}
	
	public String getResponseString(){
		return this.responseString;
	}
	
	public JSONObject getResponseObject(){
		return this.responseObject;
	}
	
	public JSONArray getResponseArray(){
		return this.responseArray;
	}
}
