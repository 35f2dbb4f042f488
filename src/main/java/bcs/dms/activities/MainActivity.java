package bcs.dms.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.activities.helpers.ChatSidebar;
import bcs.dms.activities.helpers.MenuBuilder;
import bcs.dms.api.DeviceAPI;
import bcs.dms.fragments.ExternalWebFragment;
import bcs.dms.fragments.WebFragment;
import bcs.dms.live_events.Heartbeat;
import bcs.dms.live_events.LiveEvents;
import bcs.dms.services.HeartbeatReceiver;
import bcs.dms.utilities.ActionBarUtilities;
import bcs.dms.utilities.ActivityUtilities;
import bcs.dms.utilities.SharedDataUtility;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.clients.BaseWebChromeClient;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * The logged-in screen: the site's pages in a stack of fragments, the action bar with its counters,
 * the menu on the left and the chats on the right.
 */
public class MainActivity extends FragmentPopupActivity
{
	public static final String GCM_SENDER_ID = "bcs.dms";

	/**
	 * Opens a page of the site on the main screen, or starts the main screen on it.
	 */
	public static void openWithUrl(Activity activity, String url, boolean clear)
	{
		if(activity instanceof MainActivity)
			((MainActivity)activity).openFragment(WebFragment.createInstance(activity, "https://app.example/" + url), clear);
		else
		{
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("WEBVIEW_URL", url);
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityUtilities.start(this);
		this.setContentView(R.layout.activity_main);

		// The pages load with the login's session
		WebViewUtilities.initialize(this);
		WebViewUtilities.shareCookiesWithWebView(this);

		// An empty channel sets no live-events channel.
		if(!Globals.currentUser.getChannel().equals(""))
			LiveEvents.setChannel(Globals.currentUser.getChannel());

		MenuBuilder.start(this);
		// The chats come first: the action bar's home state shows their top bar view
		ChatSidebar.start(this);
		ActionBarUtilities.start(this.getSupportActionBar());

		String url = this.getIntent().getStringExtra("WEBVIEW_URL");
		// With no url given, the screen opens "go" in place of any pages.
		openWithUrl(this, url == null ? "go" : url, true);

		this.registerForPushes();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityUtilities.resume(this);
		ChatSidebar.resume();
		LiveEvents.awaken();
		Heartbeat.awaken();
		// In front, the in-process heartbeat runs and the alarm set in onPause is ended.
		HeartbeatReceiver.end();
		new DeviceState().execute(true);
	}

	@Override
	protected void onPause()
	{
		ActivityUtilities.pause(this);
		LiveEvents.begone();
		Heartbeat.begone();
		// Leaving for good (logout, a new login) keeps no alarm
		if(!this.isFinishing())
			HeartbeatReceiver.start(this);
		// Sent even when the screen is finishing.
		new DeviceState().execute(false);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		ActivityUtilities.finish(this);
		ActionBarUtilities.end();
		ChatSidebar.end();
		MenuBuilder.end();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// An open side bar takes the back press and nothing is popped.
		if(ChatSidebar.closeIfOpen() || MenuBuilder.closeIfOpen())
			return;

		// Every page, the first too, is a back stack entry. So the bottom page is never popped:
		// with one left, back finishes the screen.
		if(this.getSupportFragmentManager().getBackStackEntryCount() > 1)
			this.getSupportFragmentManager().popBackStack();
		else
			this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results the chrome client claims stop here; the rest go to super.
		if(!BaseWebChromeClient.checkActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the fragment in the main area, above the others or, with clear, in place of them all.
	 */
	public void openFragment(final Fragment fragment, final boolean clear)
	{
		// Any thread may call; the transaction runs on the UI thread. commitAllowingStateLoss lets
		// it run after the state was saved, where commit() would throw.
		this.runOnUiThread(new Runnable() {
			public void run()
			{
				FragmentManager manager = getSupportFragmentManager();
				if(clear)
					manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				manager.beginTransaction().replace(R.id.main_area, fragment).addToBackStack(null).commitAllowingStateLoss();
			}
		});
	}

	public void popTopFragments(int count)
	{
		// Once the stack is empty, further pops do nothing, so a count larger than the stack is
		// harmless.
		for(int i = 0; i < count; i++)
			this.getSupportFragmentManager().popBackStackImmediate();
	}

	public void reloadWebviews()
	{
		// The instanceof test also skips null entries in the list.
		for(Fragment fragment : this.getSupportFragmentManager().getFragments())
			if(fragment instanceof WebFragment)
				((WebFragment)fragment).reloadWebview();
	}

	public void startExternalbrowser(String url)
	{
		this.openFragment(ExternalWebFragment.createInstance(this, url), false);
	}

	public void callJavascript(String javascript)
	{
		Fragment top = this.getSupportFragmentManager().findFragmentById(R.id.main_area);
		if(top instanceof WebFragment)
			((WebFragment)top).callJavascript(javascript);
	}

	/**
	 * Registers the device for pushes once for each version of the app.
	 */
	private void registerForPushes()
	{
		final int version;
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		// Registers again when there is no id or the app's version code changed since the stored
		// one.
		if(!SharedDataUtility.registrationId(this).equals("") && SharedDataUtility.registeredVersion(this) == version)
			return;

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params)
			{
				try {
					// The id and version are stored only after registerDevice returns. An
					// IOException stores nothing, so the next launch tries again.
					String id = GoogleCloudMessaging.getInstance(MainActivity.this).register(GCM_SENDER_ID);
					DeviceAPI.registerDevice(id, Build.MODEL);
					SharedDataUtility.setRegistrationId(MainActivity.this, id);
					SharedDataUtility.setRegisteredVersion(MainActivity.this, version);
				} catch (IOException e) {}
				return null;
			}
		}.execute();
	}

	/**
	 * Tells the server whether the app is in front (true) or about to idle (false).
	 */
	private class DeviceState extends AsyncTask<Boolean, Void, Void>
	{
		@Override
		protected Void doInBackground(Boolean... params)
		{
			// Read when it runs: on the first launch the registration runs just before
			String uuid = SharedDataUtility.registrationId(MainActivity.this);
			// true comes from onResume, false from onPause.
			if(params[0])
				DeviceAPI.keep_alive(uuid);
			else
				DeviceAPI.about_to_idle(uuid);
			return null;
		}
	}
}
