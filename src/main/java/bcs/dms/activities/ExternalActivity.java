package bcs.dms.activities;

import android.os.Bundle;
import android.webkit.WebView;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.utilities.ActionBarUtilities;
import bcs.dms.utilities.ActivityUtilities;
import bcs.dms.utilities.SharedDataUtility;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.clients.ExternalWebViewClient;

/**
 * The logged-out screen: the site's landing page, where the user logs in or registers.
 */
public class ExternalActivity extends FragmentPopupActivity
{
	public static final String LANDING_URL = "https://app.example/";

	private WebView webView;
	/**
	 * Pages of the registration the page has gone through; back walks them back.
	 */
	private int registrationSteps = 0;
	/**
	 * Back walks the registration only while this is set.
	 */
	private boolean registering = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityUtilities.start(this);
		this.setContentView(R.layout.browser_fragment);
		ActionBarUtilities.start(this.getSupportActionBar(), false);

		WebViewUtilities.initialize(this);
		this.webView = (WebView)this.findViewById(R.id.webview);
		WebViewUtilities.prepareWebView(this.webView, new ExternalWebViewClient());
		this.webView.loadUrl(LANDING_URL);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityUtilities.resume(this);
	}

	@Override
	protected void onPause()
	{
		ActivityUtilities.pause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		ActivityUtilities.finish(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Outside a registration back acts as usual. Inside, it steps the page back while more
		// than one step is counted and there is history. At the first step, or with no history, it
		// returns to the landing page instead of closing the screen.
		if(!this.registering)
			super.onBackPressed();
		else if(this.registrationSteps > 1 && this.webView.canGoBack())
		{
			this.registrationSteps--;
			this.webView.goBack();
		}
		else
			this.stopRegistration();
	}

	/**
	 * Keeps the login the page gathered and logs in with it.
	 */
	public void doLogin(String username, String password)
	{
		// Stored before Globals.doLogin(), which finishes this screen and starts the one that
		// reads the login.
		SharedDataUtility.setLogin(this, 0, username, password);
		Globals.doLogin();
	}

	public void setRegistrationSteps(int steps)
	{
		this.registrationSteps = steps;
	}

	public void startRegistration()
	{
		this.registering = true;
	}

	/**
	 * Leaves the registration for the landing page.
	 */
	public void stopRegistration()
	{
		this.registering = false;
		// Zeroed so the next registration counts from the start.
		this.registrationSteps = 0;
		this.webView.loadUrl(LANDING_URL);
	}
}
