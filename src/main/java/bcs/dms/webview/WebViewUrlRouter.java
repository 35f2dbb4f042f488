package bcs.dms.webview;

import android.util.Log;

import bcs.dms.Globals;
import bcs.dms.activities.ExternalActivity;
import bcs.dms.activities.MainActivity;
import bcs.dms.fragments.MessageFragment;
import bcs.dms.fragments.WebFragment;
import bcs.dms.fragments.popups.AlertPopup;
import bcs.dms.utilities.ActionBarUtilities;
import bcs.dms.utilities.ConnectionUtilities;

public class WebViewUrlRouter
{
	/**
	 * Last internal path opened. It is used to tell follow-up pages apart from new navigations.
	 */
	static String last = null;
	
	/**
	 * Tells the application what to do with the URL when loaded
	 */
	public static boolean route(String url)
	{
		// Fix the URL
		if(url.startsWith("https://app.example/"))
		{
			// Reduces same-site absolute URLs to a relative path so the internal branch below
			// handles them.
			url = url.replace("https://app.example/", "");
		}
		if(url.startsWith("http://") || url.startsWith("https://"))
		{
			// This is for an external URL. Pass it out to the external browser.
			if(Globals.currentActivity.getClass().equals(MainActivity.class))
			{
				((MainActivity)Globals.currentActivity).startExternalbrowser(url);
			}
		}
		else
		{
			// This is for an internal URL.
			if(url.startsWith("/"))
			{
				url = url.substring(1);
			}

			// An empty path on the main activity starts the login flow rather than opening a page.
			if(url.equals("") && Globals.isCurrentActivityMain())
			{
				// Initial login
				Globals.doLogin();
				return true;
			}

			if(url.startsWith("go/logout"))
			{
				Globals.logout();
				return true;
			}

			// Check for internet
			if(!ConnectionUtilities.isConnected())
			{
				AlertPopup alert = AlertPopup.createInstance(Globals.currentActivity, "No internet detected. Please try again.");
				Globals.showPopup(alert);
				return true;
			}

			// Conversations
			if(url.startsWith("messages/read") && Globals.isCurrentActivityMain())
			{
				((MainActivity)(Globals.currentActivity)).openFragment(MessageFragment.createInstance(url), false);
				return true;
			}

			// A new message to the user whose id the link gives
			if(url.startsWith("messages/new") && Globals.isCurrentActivityMain())
			{
				((MainActivity)(Globals.currentActivity)).openFragment(MessageFragment.createForUser(Integer.parseInt(url.split("\\D+")[1])), false);
				return true;
			}
			
			// A search index loaded right after a top level search is not a new page
			if(url.startsWith("search/index") && last != null && last.matches("^search/?$"))
			{
				// Do nothing
				last = url;
				// Returning false lets the current webview load this URL itself instead of opening
				// a new fragment.
				return false;
			}

			// Going from filters to results clears the back stack so the filters page is not
			// returned to.
			boolean clear = (url.startsWith("search/index") && last != null && last.startsWith("search/filters"));

			Log.d("Last", (last == null ? "NULL" : last));
			Log.d("URL", url);

			if(url.equals("go") || url.equals("search"))
			{
				// Clear everything
				clear = true;
			}

			WebFragment frag = WebFragment.createInstance(Globals.currentActivity, "https://app.example/" + url);
			if(url.equals("search/filters"))
			{
				frag.setActionBarType(ActionBarUtilities.SEARCH);
			}

			// The fragment anchor is stripped so "profile/edit#x" gets the same action bar.
			if(url.replaceAll("#.*$", "").equals("profile/edit"))
			{
				frag.setActionBarType(ActionBarUtilities.USEREDIT);
			}

			// Returning to the profile from the edit page pops the edit fragment and reloads,
			// rather than stacking a new profile page.
			if(url.equals("profile") && last != null && last.replaceAll("#.*$", "").equals("profile/edit"))
			{
				((MainActivity)(Globals.currentActivity)).popTopFragments(1);
				((MainActivity)(Globals.currentActivity)).reloadWebviews();
				last = url;
			}
			else
			{
				if(Globals.currentActivity.getClass().equals(MainActivity.class))
				{
					((MainActivity)(Globals.currentActivity)).openFragment(frag, clear);
				}

				last = url;
			}
		}

		return true;
	}

	/**
	 * Returns true to mean handled, which includes any time the current activity is not
	 * ExternalActivity.
	 */
	public static boolean external(String url)
	{
		if(Globals.currentActivity == null)
		{
			return true;
		}
		else if(!Globals.currentActivity.getClass().equals(ExternalActivity.class))
		{
			return true;
		}

		if(url.startsWith("https://app.example/"))
		{
			url = url.replace("https://app.example/", "");
		}
		
		if(url.startsWith("/"))
		{
			url = url.substring(1);
		}

		// Any path starting with "go" counts, including "google" or "gone".
		if(url.startsWith("go"))
		{
			Globals.doLogin();
			return true;
		}

		if(url.equals(""))
		{
			((ExternalActivity)(Globals.currentActivity)).stopRegistration();
			return true;
		}

		return false;
	}
}
