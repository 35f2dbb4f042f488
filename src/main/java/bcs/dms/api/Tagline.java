/*
 * Represents a tagline stored as its own JSON object. getTagline lifts the user, text and creation
 * time into fields, and postTagline posts new text and returns the id the server assigns, or 0 on
 * failure.
 */
package bcs.dms.api;

import bcs.dms.Globals;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Tagline extends JSONObject {

	private User user = null;
	private String text;
	private Date created;
	/**
	 * Read from the JSON's "id"; 0 when it has none.
	 */
	private int id;
	
	public static int postTagline(String text){
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("text", text);
		
		try {
			ApiResponse response = Requester.doRequest("go/add_update", true, hash);
			Tagline tag = new Tagline(response.getResponseObject());
			return tag.getId();
		} catch (IOException e) {
			return 0;
		} catch (JSONException e){
			return 0;
		}
	}
	
	
	public Tagline(){}
	
	public Tagline(JSONObject obj) throws JSONException{
		// Copies the source through its string form, so later edits to obj do not reach this
		// tagline.
		super(obj.toString());
		this.id = optInt("id");
	}
	
	public static Tagline getTagline(int id){
		Tagline tag = null;
		try {
			ApiResponse response = Requester.doRequestNoJSON("/tagline/"+id+".json");
			// Fields are filled in order, so a missing key returns a Tagline with only the earlier
			// fields set. A failed request returns null.
			tag = new Tagline(response.getResponseObject());
			tag.user = new User(tag.getJSONObject("user"));
			tag.text = tag.getString("tagline");
			tag.created = Globals.parseDateTime( tag.getString("created_at") );
		} catch (IOException e) {
		} catch (JSONException e2) {
		}
		
		return tag;
	}
	
	public User getUser(){
		return this.user;
	}
	
	public String getText(){
		return this.text;
	}
	
	public Date getCreated(){
		return this.created;
	}
	
	public int getId(){
		return this.id;
	}
	
}
