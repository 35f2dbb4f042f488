/*
 * Posts a new message to a recipient id, or a reply to a message id, sending the text as
 * message_text and discarding the response and any IOException.
 */
package bcs.dms.api;

import java.io.IOException;
import java.util.HashMap;

public class Message {
	
	public static void send(int id, String message){		
		HashMap<String, String> postVars = new HashMap<String, String>();
		postVars.put("message_text", message);
		try {
			Requester.doRequest("messages/send_new_message/"+id, true, postVars);
		} catch (IOException e) {}
	}
	
	public static void reply(int message_id, String message){
		HashMap<String, String> postVars = new HashMap<String, String>();
		postVars.put("message_text", message);
		try {
			Requester.doRequest("messages/reply_new/"+message_id, true, postVars);
		} catch (IOException e) {}
	}
}
