/*
 * Loads and posts comments on a tagline, each between a sender and a target user. getComments
 * fetches the full list with user objects inlined and turns each entry into a comment with a
 * parsed send time. Ordering by that time is what lets TaglineCommentThread sort them.
 */
package bcs.dms.api;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaglineComment implements Comparable<TaglineComment> {

	private User sender = null;
	private User target = null;
	private String text;
	private Date sent;
	private int taglineId = 0;


	/**
	 * The result is only logged, so a failed post gives the caller no signal.
	 */
	public static void postTaglineComment(int tagline_id, int target_id, String text){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parent_id", ""+tagline_id);
		params.put("target_id", ""+target_id);
		params.put("comment", text);

		//publish/send message
		String url = "tagline/"+tagline_id+"/comment";
		try {

			ApiResponse response = Requester.doRequest(url, true, params);
			Log.d("Success?", response.isSuccess() ? "Yup" : "Nope");
			Log.d("Output", response.getResponseString());
		} catch(IOException e){
			Log.w("Problem in send", e.getMessage());
		}
	}
	
	public TaglineComment(){
	}
	
	public TaglineComment(User s, User t, int tag_id, String text){
		this.taglineId = tag_id;
		
		this.sender = s;
		this.target = t;
		this.text = text;
		
		this.sent = new Date();
	}
	
	public static List<TaglineComment> getComments(int tag_id){
		List<TaglineComment> comments = new ArrayList<TaglineComment>();
		ApiResponse response = null;
		
		try {
			response = Requester.doRequestNoJSON("/go/tagline_comments/"+tag_id+".json?full_users=1");
			
			// kk reads hours as 1 to 24, and Z expects an offset without a colon, hence the
			// rewrite below.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssZ", Locale.ENGLISH);
			
			JSONArray arr = response.getResponseArray();
			for(int i = 0; i < arr.length(); i++){
				JSONObject jcomment = arr.getJSONObject(i);
				
				TaglineComment comment = new TaglineComment();
				comment.sender = new User(jcomment.getJSONObject("user"));
				comment.target = new User(jcomment.getJSONObject("target"));
				comment.text = jcomment.getString("comment");
				comment.taglineId = tag_id;
				
				String date = jcomment.getString("created_at");
				// Drops the colon from a trailing offset: "+05:30" becomes "+0530".
				date = date.replaceAll(":(\\d\\d)$", "$1");
				comment.sent = sdf.parse(date);
				
				comments.add(comment);
				
			}
			
			
		} catch (IOException e) {
		} catch (JSONException e) {
		} catch (ParseException e) {
		}
		
		// Any JSON or date failure stops the loop, so the list holds only the comments parsed
		// before it, possibly none.
		return comments;
	}
	
	
	

	/**
	 * Returns the other party: the target if me sent the comment, otherwise the sender, which is
	 * also the result when me is neither.
	 */
	public User getYou(User me){
		return (sender.getId() == me.getId()) ? target : sender;
	}
	
	public User getSender(){
		return this.sender;
	}
	
	public User getTarget(){
		return this.target;
	}
	
	public String getText(){
		return this.text;
	}
	
	public Date getSent(){
		return this.sent;
	}


	public int getTaglineId(){
		return this.taglineId;
	}
	
	/**
	 * Orders by send time ascending, so the newest comment sorts last.
	 */
	@Override
	public int compareTo(TaglineComment other) {
		if(sent.getTime() < other.sent.getTime())
			return -1;
		else if(sent.getTime() > other.sent.getTime())
			return 1;
		else
			return 0;
	}
}
