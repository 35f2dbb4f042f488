/*
 * Keeps login credentials, push registration data and three new-item counters in the private
 * preferences file "DMSPrefs". Each getter falls back to 0 or an empty string for a missing key.
 * Each setter writes with commit, which saves synchronously on the calling thread.
 */
package bcs.dms.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedDataUtility
{
	/**
	 * Returns the app's private shared preferences.
	 */
	private static SharedPreferences getPrefs(Context c)
	{
		return c.getSharedPreferences("DMSPrefs", Context.MODE_PRIVATE);
	}
	
	public static int loginId(Context c)
	{
		// Returns 0 both when no login was ever stored and after logout, which writes 0 back.
		return getPrefs(c).getInt("userid", 0);
	}
	
	public static String loginUsername(Context c)
	{
		return getPrefs(c).getString("username", "");
	}
	
	public static String loginPassword(Context c)
	{
		return getPrefs(c).getString("password", "");
	}
	
	public static String registrationId(Context c)
	{
		return getPrefs(c).getString("registration_id", "");
	}
	
	public static int registeredVersion(Context c)
	{
		return getPrefs(c).getInt("registered_version", 0);
	}
	
	public static int newMessages(Context c)
	{
		return getPrefs(c).getInt("new_messages", 0);
	}
	
	public static int newFaves(Context c)
	{
		return getPrefs(c).getInt("new_faves", 0);
	}
	
	public static int newViews(Context c)
	{
		return getPrefs(c).getInt("new_views", 0);
	}
	
	public static void setLogin(Context c, int user_id, String username, String password)
	{
		// Signing in also zeroes the message, fave and view counters in the same commit, so counts
		// from an earlier account do not carry over.
		getPrefs(c).edit().putInt("userid", user_id).putString("username", username).putString("password", password).putInt("new_messages", 0).putInt("new_faves", 0).putInt("new_views", 0).commit();
	}
	
	public static void logout(Context c)
	{
		// Only the three login keys are reset; the counters and the registration id and version
		// stay as they were.
		getPrefs(c).edit().putInt("userid", 0).putString("username", "").putString("password", "").commit();
	}
	
	public static void setRegistrationId(Context c, String id)
	{
		getPrefs(c).edit().putString("registration_id", id).commit();
	}
	
	public static void setRegisteredVersion(Context c, int version)
	{
		getPrefs(c).edit().putInt("registered_version", version).commit();
	}
	
	public static void setNewMessages(Context c, int amount)
	{
		getPrefs(c).edit().putInt("new_messages", amount).commit();
	}
	
	public static void setNewFaves(Context c, int amount)
	{
		getPrefs(c).edit().putInt("new_faves", amount).commit();
	}
	
	public static void setNewViews(Context c, int amount)
	{
		getPrefs(c).edit().putInt("new_views", amount).commit();
	}
}
