/*
 * Static helpers that post chat actions for a chat id through Requester and swallow IOException.
 */
package bcs.dms.api;

import java.io.IOException;
import java.util.HashMap;

public class Chat {

	public static void typing(int id){
		try{Requester.doRequest("chat/typing/"+id, true, null);}catch(IOException e){}
	}
	
	
	/**
	 * Returns null when the request throws. The full URL skips Requester's base prefix, but
	 * ".json" is still appended.
	 */
	public static ApiResponse message(int id, String message){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("message", message);
		ApiResponse response = null;
		
		try {
			response = Requester.doRequest("https://api.service.example/chat/message/" + id, true, params);
		} catch (IOException e){}

		return  response;
	}
	
	public static void updateRead(int id){

		try{Requester.doRequest("chat/update_read/"+id, true, null);}catch(IOException e){}
	}
	
	public static void removeChat(int id){
		try{Requester.doRequest("chat/close_current/"+id, true, null);}catch(IOException e){}
	}
}
