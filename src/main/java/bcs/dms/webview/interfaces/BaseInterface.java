/*
 * Exposes methods to page JavaScript, each acting on whatever activity Globals.currentActivity
 * holds at call time. Many check that activity's class first and do nothing on a mismatch: login
 * works only from an ExternalActivity, and confirm or postTagline only from a MainActivity. Popup
 * calls cast the activity to FragmentPopupActivity. Network work runs in AsyncTasks whose
 * onPostExecute continues on the UI thread, and postTagline pushes its result back into the page
 * through Globals.callJavascript.
 */
package bcs.dms.webview.interfaces;

import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import bcs.dms.Globals;
import bcs.dms.activities.ExternalActivity;
import bcs.dms.activities.FragmentPopupActivity;
import bcs.dms.activities.MainActivity;
import bcs.dms.activities.helpers.ChatSidebar;
import bcs.dms.activities.helpers.Purchaser;
import bcs.dms.api.Tagline;
import bcs.dms.api.User;
import bcs.dms.api.UserImage;
import bcs.dms.fragments.CommentsPopup;
import bcs.dms.fragments.popups.AlertPopup;
import bcs.dms.fragments.popups.LoaderPopup;
import bcs.dms.fragments.popups.RatingPopup;
import bcs.dms.fragments.popups.WebPopup;
import bcs.dms.utilities.ConnectionUtilities;
import bcs.dms.utilities.SharedDataUtility;

import org.apache.commons.lang3.StringEscapeUtils;

public class BaseInterface {
    /**
     * Checks if the connection is active
     * @return Is the user connected
     */
    @JavascriptInterface
	 public boolean connectionActive() {
    	return ConnectionUtilities.isConnected();
    }

    /**
     * Logs the user in by the session
     */
    @JavascriptInterface
    public void login() {
        if (Globals.currentActivity.getClass().getName() == ExternalActivity.class.getName()) {
            Globals.doLogin();
        }
    }
    /**
     * Logs the user in via the parameters
     * @param username String Username
     * @param password String Password
     */
    @JavascriptInterface
    public void login(String username, String password) {
        if (Globals.currentActivity.getClass().getName() == ExternalActivity.class.getName()) {
            ((ExternalActivity) Globals.currentActivity).doLogin(username, password);
        }
    }
    @JavascriptInterface
    public void gatherLogin(String username, String password) {
        if (Globals.currentActivity.getClass().getName() == ExternalActivity.class.getName()) {
            // Only stores the credentials; unlike login(username, password), it does not log in.
            SharedDataUtility.setLogin(Globals.currentActivity, 0, username, password);
        }
    }
    /*
     * Does nothing
     */
    @JavascriptInterface
    public void goTo(String url) {

    }
    /*
     * Open a Tagline
     */
    @JavascriptInterface
    public void openTagline(String id) {
        if (Globals.currentActivity != null && Globals.currentActivity.getClass().getName().equals(MainActivity.class.getName())) {
            MainActivity activity = (MainActivity)Globals.currentActivity;
            // The id arrives as a string, so a non-numeric value makes parseInt throw
            // NumberFormatException.
            CommentsPopup popup = CommentsPopup.createInstance(activity,Integer.parseInt(id)) ;
            activity.openFragment(popup, false);
        }
    }


    /*
     * Closes a popup
     */
    @JavascriptInterface
    public void closePopup() {
        if (Globals.currentActivity != null) {
            FragmentPopupActivity activity = (FragmentPopupActivity)Globals.currentActivity;
            activity.closePopup();
        }
    }

    /*
     * Open a Popup (defaults size of 0x0)
     */
    @JavascriptInterface
    public void openPopup(String location) {
        // Passes 0 for both width and height, for WebPopup to interpret.
        openPopup(location, 0, 0);
    }

    /*
     * Open a Popup
     */
    @JavascriptInterface
    public void openPopup(String location, int width, int height) {
        if (Globals.currentActivity != null) {
            FragmentPopupActivity activity = (FragmentPopupActivity)Globals.currentActivity;
            // location is appended to a fixed base address, so pages pass a relative path.
            WebPopup popup = WebPopup.createInstance(activity, "https://android.app.example/" + location, width,height);
            activity.showPopup(popup);
        }
    }

    /**
     * Starts a Loader Popup
     */
    @JavascriptInterface
    public void startLoading() {
        if (Globals.currentActivity != null) {
            FragmentPopupActivity activity = (FragmentPopupActivity)Globals.currentActivity;
            LoaderPopup popup = LoaderPopup.createInstance(activity);
            activity.showPopup(popup);
        }

    }
    /**
     * Stops the loader popup (If you'd like to be explicit)
     */
    @JavascriptInterface
    public void stopLoading() {
        // Delegates to closePopup, so the loader closes through the same FragmentPopupActivity
        // call as any other popup.
        closePopup();
    }
    @JavascriptInterface
	 public void upgrade( String upgrade ){
		 // "rate", in any letter case, opens a rating popup; any other value is treated as a
		 // purchase sku and handed to DoUpgrade on the UI thread.
		 if( upgrade.equalsIgnoreCase("rate")) {
            if (Globals.currentActivity != null) {
                FragmentPopupActivity activity = (FragmentPopupActivity) Globals.currentActivity;
                RatingPopup popup = RatingPopup.createInstance(activity);
                activity.showPopup(popup, false);
            }
		 } else Globals.currentActivity.runOnUiThread(new DoUpgrade( upgrade ));
	}
	
	/*
	 * Opens a user chat window
     * @param user_id Integer User id
	 */
	@JavascriptInterface
	public void openChat( int user_id ) {
        // The user is fetched off the UI thread, and the chat opens in onPostExecute.
        new DoOpenChat().execute(user_id);
    }


    /*
     * Sets the different steps in registration
     */
    @JavascriptInterface
    public void registrationSteps( int steps ) {
        if( Globals.currentActivity != null && Globals.currentActivity.getClass().equals(ExternalActivity.class)) {
            ((ExternalActivity)Globals.currentActivity).setRegistrationSteps(steps);
        }
    }

    /*
     * Starts registration
     */
    @JavascriptInterface
    public void startRegistration() {
        if( Globals.currentActivity.getClass().equals(ExternalActivity.class)) {
            // JavaScript interface methods run off the UI thread, so registration is posted to it.
            Globals.currentActivity.runOnUiThread( new Runnable() {
                public void run() {
                    ((ExternalActivity)Globals.currentActivity).startRegistration();
                }
            });
        }
    }

    /*
     * Show a confirm popup
     */
    @JavascriptInterface
    public void confirm( String html ) {
        if (Globals.currentActivity != null && Globals.currentActivity.getClass().getName().equals(MainActivity.class.getName())) {
            MainActivity activity = (MainActivity)Globals.currentActivity;
            AlertPopup popup = AlertPopup.createInstance(activity, html );
            activity.showPopup(popup);
        }
    }

    /*
     * Posts a tagline while showing a loader popup
     */
    @JavascriptInterface
    public void postTagline( final String tagline ) {
        if (Globals.currentActivity != null && Globals.currentActivity.getClass().getName().equals(MainActivity.class.getName())) {
            final MainActivity activity = (MainActivity)Globals.currentActivity;
            // DoPostTagline closes this loader through closePopup once the post completes.
            activity.showPopup(LoaderPopup.createInstance(activity), false);
            new DoPostTagline().execute( tagline );
        }
    }

    /**
     * Keeps the text in a field so onPostExecute can echo it into the page together with the
     * Integer that Tagline.postTagline returns.
     */
    private class DoPostTagline extends AsyncTask<String, Integer, Integer> {
        String tagline;
        protected Integer doInBackground(String... params ) {
            tagline = params[0];
            return Tagline.postTagline( params[0] );
        }

        protected void onPostExecute(Integer result) {
            if (Globals.currentActivity != null && Globals.currentActivity.getClass().getName().equals(MainActivity.class.getName())) {
                User u = Globals.currentUser;
                // Builds a Taglines.build_post call. It passes the current user's small picture
                // address, username and tagline as escaped JavaScript string literals, then the
                // user id and post result as bare values. Escaping stops quotes in user text from
                // ending a literal early.
                Globals.callJavascript("Taglines.build_post(\""+
                        StringEscapeUtils.escapeEcmaScript("https://static1.app.example/809244/pics" + u.getPicture(UserImage.sizeToString(UserImage.SMALL)))+"\",\""+
                        StringEscapeUtils.escapeEcmaScript(u.getUsername())+"\",\""+StringEscapeUtils.escapeEcmaScript(tagline)+"\","+u.getId()+","+result+")");
                closePopup();
            }
        }
    }

    private class DoOpenChat extends AsyncTask<Integer, Integer, User> {

        /**
         * @param params Integer id of the user
         * @return The user
         */
        protected User doInBackground(Integer... params ) {
            return User.getById(params[0]);
        }

        /**
         * Opens the chat with the loaded user
         * @param user Result
         */
        protected void onPostExecute( final User user ) {
                // Runs on the UI thread; the user loaded by User.getById goes straight to
                // ChatSidebar.firstChat.
                ChatSidebar.firstChat(user);
        }
    }

	 /**
	  * Extends Thread but is only passed to runOnUiThread, so run() executes on the UI thread, not
	  * on a new thread.
	  */
	 private class DoUpgrade extends Thread {
	 	String sku;

		public DoUpgrade( String upgrade ){
	 		sku=upgrade;
	 	}

		@Override
	     public void run(){
            // Closes the current popup before the purchase flow begins.
            closePopup();
	    	Purchaser.simpleBuy( sku );
	    }

	}
}
