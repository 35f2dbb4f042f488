package bcs.dms.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.api.ApiResponse;
import bcs.dms.api.User;
import bcs.dms.utilities.ActivityUtilities;
import bcs.dms.utilities.SharedDataUtility;
import bcs.dms.webview.WebViewUtilities;

import java.io.IOException;

/**
 * Launch activity that tests the stored login and forwards to the
 * matching screen.
 * 
 */
public class StartupActivity extends Activity
{
	/**
	 * Creates the view for this activity
	 * 
	 * @param savedInstanceState  The memory of anything that was active
	 * when it was quit before
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Order matters here: shared utilities and the generic WebView are set up before the login
		// task starts, so the screen it forwards to finds them ready.
		super.onCreate(savedInstanceState);
		
		// Initialize our generally used data
		ActivityUtilities.start(this);
		
		// Set this activity's user interface layout
		this.setContentView(R.layout.activity_startup);
		
		// Initialize our generic WebView to load on the fly
		WebViewUtilities.initialize(this, true);
		
		// Start the login process
		new LoginTest().iAm(this).execute(SharedDataUtility.loginUsername(this),SharedDataUtility.loginPassword(this));
		
	}
	
	/**
	 * If we need to display a no connection view, we do it here
	 */
	protected void startNeedConnection()
	{
		// Replaces the startup layout, so the retry target only exists after this call. A later
		// successful retry still leaves this activity through finish().
		this.setContentView(R.layout.no_connection);
		this.findViewById(R.id.click_try_again).setOnTouchListener(new RetryConnection(this));
	}
	
	/**
	 * We have to implement this function for all Activities
	 * 
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityUtilities.resume(this);
	}
	
	/**
	 * We use this function for all Activities as well
	 */
	@Override
	protected void onPause()
	{
		ActivityUtilities.pause(this);
		super.onPause();
	}

	/**
	 * This function is for all Activities as well
	 */
	@Override
	protected void onDestroy()
	{
		ActivityUtilities.finish(this);
		super.onDestroy();	
	}

	/**
	 * Touch listener on the retry view that starts a fresh login attempt with the stored
	 * credentials.
	 */
	private class RetryConnection implements View.OnTouchListener {
		
		Activity activity;
		
		public RetryConnection(Activity _activity)
		{
			this.activity = _activity;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A new task is needed each time, because an AsyncTask instance can only be executed
			// once. Only the touch's down event starts one, so a tap starts a single login attempt.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				new LoginTest().iAm(this.activity).execute(SharedDataUtility.loginUsername(this.activity),SharedDataUtility.loginPassword(this.activity));
			
			return false;
		}
		
	}
	
	/**
	 * Task that tests whether the stored login succeeds
	 * 
	 * Expects the username and password as its two parameters
     */
	private class LoginTest extends AsyncTask<String, Integer, ApiResponse> {
		
		/**
		 * Activity that is launched from and finished once the login result is known; set through
		 * iAm() before execute().
		 */
		private Activity me;
		String username, password;
		
		/**
		 * Returns this task so the activity can be attached and the task executed in one
		 * expression.
		 */
		public LoginTest iAm(Activity _me)
		{
			this.me = _me;
			return this;
		}
		
		@Override
		protected ApiResponse doInBackground(String... params) {
			
			ApiResponse rtn = null;
			
			try {
				// Kept on the task so that a successful login can store the same credentials that
				// were tested.
				this.username = params[0];
				this.password = params[1];
				rtn = User.login(params[0],params[1]);
			} catch (IOException e) {return rtn;}
			
			return rtn;
		}
	
		@Override
		protected void onPostExecute(ApiResponse resp)
		{
			// If we couldn't connect, then just inform them of
			// no connection and allow for a retry
			if(resp == null)
			{
				// Null means the request failed, not that the login was refused, so the user is
				// offered a retry instead of the external screen.
				StartupActivity.this.startNeedConnection();
				return;
			}
			else if(this.me == null)
				return;
			
			Intent startIntent;
			
			// If we connected successfully...
			if(resp.isSuccess())
			{
				// Relies on Globals.currentUser having been set by the login call that reported
				// success.
				SharedDataUtility.setLogin(this.me,Globals.currentUser.getId(),this.username,this.password);
				
				startIntent = new Intent(this.me,MainActivity.class);
				startIntent.putExtra("WEBVIEW_URL", "go");
				
				StartupActivity.this.startActivity(startIntent);
				
				// Both outcomes finish this activity, so it does not stay on the back stack.
				this.me.finish();
			}
			// Or the login was rejected
			else {
				
				startIntent = new Intent(this.me,ExternalActivity.class);
				
				StartupActivity.this.startActivity(startIntent);
				
				this.me.finish();
			}
		}
		
	}
	

}
