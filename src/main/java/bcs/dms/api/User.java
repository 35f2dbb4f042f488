/*
 * Holds a user record as the JSON object the server returned, with typed accessors that fall back
 * to defaults when a key is missing. Login and logout replace Globals.currentUser. They also start
 * or stop a background thread that re-checks premium status each minute while the cached expiry is
 * past. Upgrade calls post a plan or a rating and, on success, mark the user premium with the
 * returned expiry.
 */
package bcs.dms.api;

import android.util.Log;

import bcs.dms.Globals;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends JSONObject {

	private boolean is_premium = false;
	private Date premium_expires = null;
	/**
	 * Non-null only while this user's checker is meant to run; stopPremiumChecker clears it.
	 */
	PremiumChecker premiumChecker = null;
	/**
	 * Message describing why upgradeRating returned false.
	 */
	protected String error;

	public static ApiResponse login(String id, String password) throws IOException{
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("login", id);
		hash.put("password", password);

		ApiResponse response = Requester.doRequest("user/login", true, hash);
		if(response.isSuccess()){
			try {
				// Premium state is forced from the server before the checker starts, so the
				// checker begins with the server's expiry.
				Globals.currentUser = new User(response.getResponseObject());
				Globals.currentUser.isPremium(true);
				Globals.currentUser.startPremiumChecker();
			} catch (JSONException e) {}
		}
		return response;
	}

	public static User refreshUser(String password){
		User user = null;
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("password", password);
		try {
			ApiResponse response = Requester.doRequest("user/refresh_mobile_user", true, hash);
			// A user is built only when the post succeeded and the body says "response":
			// "success"; the user data sits under "user". Null is returned otherwise.
			if(!response.hasServerError() && response.isSuccess() && response.getResponseObject() != null){
				if(response.getResponseObject().has("response") && response.getResponseObject().getString("response").equals("success"))
					user = new User(response.getResponseObject().getJSONObject("user"));
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return user;
	}
	
	
	public static User getById(int id){
		User user = null;
		
		try {
			ApiResponse response = Requester.doRequest("user/"+id);
			if(response.isSuccess()){
				user = new User( response.getResponseObject() );
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return user;
	}

	public static void logout(){
		try {
			Requester.doRequest("user/logout", true, null);
		} catch (IOException e) {}
		// The old checker's flag is cleared before the current user is swapped for an empty User,
		// so that thread ends after its current sleep.
		Globals.currentUser.stopPremiumChecker();
		Globals.currentUser = new User();
	}
	
	public User(){

	}

	public User(JSONObject obj) throws JSONException{
		super(obj.toString());
	}

	private void startPremiumChecker(){
		// A stopped checker is replaced rather than restarted, since a finished Thread cannot be
		// started again.
		if(premiumChecker == null || !premiumChecker.logged_in){
			premiumChecker = new PremiumChecker();
			premiumChecker.start();
		}
	}

	private void stopPremiumChecker(){
		if(premiumChecker != null){
			premiumChecker.logged_in = false;
			premiumChecker = null;
		}
	}

	public int getId(){
		int id = 0;
		try{
			id = getInt("id");
		}catch(JSONException e){}
		return id;
	}

	public void setId(int id){
		try{
			put("id", id);
		}catch(JSONException e){}
	}
	
	public String getUsername(){
		String nickname = "";
		try{
			nickname = getString("nickname");
		}catch(JSONException e){}
		return nickname;
	}

	public void setUsername(String username){
		try {
			this.put("nickname", username);
		} catch (JSONException e) {}
	}
	
	public String getPrimaryEmail(){
		return "";
	}

	public String getChannel(){
		String channel = "";
		try{
			channel = this.getString("channel");
		}catch(JSONException e){}
		return channel;
	}

	public void setChannel(String channel){
		try {
			put("channel", channel);
		} catch (JSONException e) {}
	}


	/**
	 * Only keys present in newUser are copied, so missing ones keep this user's values.
	 */
	public void copyInto(User newUser){
		try{
			if(newUser.has("nickname"))
				this.setUsername(newUser.getUsername());
			if(newUser.has("channel"))
				this.put("channel", newUser.getChannel());
			if(newUser.has("picture"))
				this.put("picture", newUser.getJSONObject("picture"));
		}catch(JSONException e){}
	}

	
	public String getPicture(String size){
		String picture = null;
		try{
			picture = getJSONObject("picture").getString(size);
		}catch(JSONException e){
			Log.e("bad JSON","BAD JSON!! ");
		}
		return picture;
	}
	
	public void setPicture(String picture, String size){
		try {
			if(!has("picture"))
				this.put("picture", new JSONObject());
			
			getJSONObject("picture").put(size, picture);
		} catch (JSONException e) {}
	}
	
	
	
	public boolean upgrade(String planKey){

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("plan", planKey);
		params.put("os", "android");
		params.put("channel", this.getChannel());

		ApiResponse response;
		try {
			response = Requester.doRequest("user/upgrade", true, params);
		} catch (IOException e) {
			return false;
		}

		if(response.isSuccess() && !response.hasServerError()){
			return finishedUpgrade(response);
		}

		return false;
	}

	public boolean upgradeRating(){
		HashMap<String, String> params = new HashMap<String, String>();

		// Set before the request, so a network or server failure returns false with this message.
		// Once the call succeeds, a false result instead means the rating was already used.
		error = "There was a server problem";
		ApiResponse response;
		try {
			response = Requester.doRequest("user/upgrade_rating", true, params);
		} catch (IOException e) {
			return false;
		}

		if(response.isSuccess() && !response.hasServerError()){
			error = "You have already rated this app";
			return finishedUpgrade(response);
		}

		return false;
	}

	private boolean finishedUpgrade(ApiResponse response){
		// Needs both "success" and "expired_at"; without expired_at the user is not marked
		// premium.
		if(response.getResponseObject().has("success")){
			try {
				this.premium_expires = Globals.parseDateTime(response.getResponseObject().getString("expired_at"));
				return (is_premium = true);
			} catch (JSONException e) {}
		}
		return false;
	}

	public String getError(){
		return error;
	}
	
	public boolean isPremium(){
		return isPremium(false);
	}

	public boolean premiumExpired(){
		return premium_expires == null ? true : premium_expires.before(new Date());
	}

	/**
	 * Without force the cached flag is returned. With force the flag is reset to false first, so
	 * any failed or malformed response leaves the user non-premium.
	 */
	public boolean isPremium(boolean force){
		if(!force)
			return is_premium;

		ApiResponse response;
		try {
			response = Requester.doRequest("settings/is_premium");
		} catch (IOException e) {
			return (is_premium = false);
		}
		is_premium = false;
		if(!response.hasServerError() && response.isSuccess() && response.getResponseObject() != null){
			if(response.getResponseObject().has("premium")){
				JSONObject object = response.getResponseObject();
				try{
					is_premium = object.getBoolean("premium");
					premium_expires = Globals.parseDateTime(object.getString("expired_at"));
				}catch(JSONException e){}
			}
		}

		return is_premium;
	}

	protected class PremiumChecker extends Thread{
		protected boolean logged_in = true;

		@Override
		public void run() {
			// When expired_at was absent the expiry stays null and premiumExpired reports true, so
			// the server is queried on every one-minute pass.
			while(logged_in){
				if(premiumExpired())
					isPremium(true);

				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {}
			}
		}
	}
}
