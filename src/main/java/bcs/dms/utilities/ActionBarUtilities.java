/*
 * Drives a custom action bar with a menu slider on the left, three counter buttons, and a
 * right-hand area whose content depends on the current screen state. start builds the single
 * static instance, sets up the bar and registers a live-event listener; end unregisters it and
 * drops the instance. After setup, a background request fetches the counts, fills the counters and
 * passes the returned channel to LiveEvents, whose events then keep the counters current. Each
 * counter change is also written to SharedDataUtility, the values the push service compares
 * against.
 */
package bcs.dms.utilities;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.activities.MainActivity;
import bcs.dms.activities.helpers.ChatSidebar;
import bcs.dms.activities.helpers.MenuBuilder;
import bcs.dms.api.ApiResponse;
import bcs.dms.api.Requester;
import bcs.dms.fragments.WebFragment;
import bcs.dms.live_events.LiveEventListener;
import bcs.dms.live_events.LiveEvents;

import com.actionbarsherlock.app.ActionBar;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionBarUtilities
{
	public static final int HOME = 1;
	public static final int SEARCH = 2;
	public static final int USEREDIT = 3;
	public static final int USEREDITPICTURES = 4;

	private static ActionBarUtilities singleton = null;
	private static LiveEventListener liveListener = null;

	/**
	 * 0 means no state applied yet, so the first changeState skips fromState.
	 */
	private int state = 0;

	public static void start(ActionBar actionBar)
	{
		singleton = new ActionBarUtilities(actionBar);

		singleton.setup();

		liveListener = new LiveEventer();

		LiveEvents.addLiveEventListener(liveListener);
	}

	/**
	 * With show false the bar is only hidden: no custom view, counters or count request are set
	 * up.
	 */
	public static void start(ActionBar actionBar, boolean show)
	{
		singleton = new ActionBarUtilities(actionBar);

		if (show)
		{
			singleton.setup();
		} else
		{
			singleton.actionBar.hide();
		}

		liveListener = new LiveEventer();

		LiveEvents.addLiveEventListener(liveListener);
	}

	public static void end()
	{
		LiveEvents.removeLiveEventListener(liveListener);

		liveListener = null;

		singleton = null;
	}

	/**
	 * Ignored before start or when the state is unchanged. Otherwise the old state's right-hand
	 * content is torn down before the new one is built; e.g. SEARCH to HOME removes the checkmark
	 * and its touch listener, then HOME inserts the chat topbar.
	 */
	public static void changeState(int state)
	{
		if (singleton == null || singleton.state == state)
		{
			return;
		}

		if (singleton.state != 0)
		{
			ActionBarUtilities.fromState(singleton.state);
		}

		ActionBarUtilities.toState(state);

		singleton.state = state;
	}

	/**
	 * Only SEARCH and USEREDIT attach a touch listener to the right area, so only they are undone
	 * here; HOME is not undone here.
	 */
	private static void fromState(int state)
	{
		final ViewGroup right = (ViewGroup)singleton.actionBar.getCustomView().findViewById(R.id.actionbar_right);

		switch (state)
		{
		case ActionBarUtilities.SEARCH:
		case ActionBarUtilities.USEREDIT:
			right.removeAllViews();
			right.setOnTouchListener(null);
			break;
		}
	}

	private static void toState(int state)
	{
		final ViewGroup right = (ViewGroup)singleton.actionBar.getCustomView().findViewById(R.id.actionbar_right);
		LayoutInflater inflater = (LayoutInflater)singleton.actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String js;

		// USEREDITPICTURES and unknown codes match no case, so the right area keeps whatever it
		// already holds.
		switch (state)
		{
		case ActionBarUtilities.HOME:
			right.removeAllViews();
			ChatSidebar.generateTopbarView(right, false);
			right.addView(ChatSidebar.detachAndGetTopbarView());

			right.invalidate();
			right.refreshDrawableState();
			break;

		case ActionBarUtilities.SEARCH:
		case ActionBarUtilities.USEREDIT:
			right.removeAllViews();
			js = "";

			// The same state picks the page script that the checkmark's touch runs to submit that
			// screen's form.
			switch (state)
			{
			case ActionBarUtilities.SEARCH:
				js = "submit_filter_form()";
				break;
			case ActionBarUtilities.USEREDIT:
				js = "Profile.Editing.submit_form()";
				break;
			}

			right.setOnTouchListener(new ClickSubmit(js));

			// Inflating with right as root attaches the checkmark layout to it.
			inflater.inflate(R.layout.actionbar__searchfilter__checkmark, right);

			singleton.actionBar.getCustomView().invalidate();
			break;
		}
	}

	/**
	 * Opens its URL in a new WebFragment only while the main activity is current; returning false
	 * leaves the event to the view's own handling.
	 */
	private static class UrlToucher implements View.OnTouchListener
	{
		String url;

		public UrlToucher(String url)
		{
			super();
			this.url = url;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Only the touch's down event opens the page, so a tap opens it once.
			if (event.getAction() == MotionEvent.ACTION_DOWN && Globals.isCurrentActivityMain())
			{
				MainActivity activity = (MainActivity)Globals.currentActivity;

				activity.openFragment(WebFragment.createInstance(activity, url), false);
			}
			return false;
		}
	}

	private static class ClickSubmit implements View.OnTouchListener
	{
		String js;

		public ClickSubmit(String javascript)
		{
			super();
			this.js = javascript;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Runs the script on touch down only, so one tap submits once.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				Globals.callJavascript(this.js);

			return false;
		}

	}

	private ActionBar actionBar;

	private ActionBarUtilities(ActionBar actionBar)
	{
		this.actionBar = actionBar;
	}

	private void setup()
	{
		// The bar stays hidden until setCounts shows it, which happens only when the count request
		// finishes with a null or successful response.
		this.actionBar.hide();

		// display Chat and Menu Buttons
		this.actionBar.setCustomView(R.layout.actionbar__default);
		this.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		this.actionBar.getCustomView().findViewById(R.id.topbar_messages).setOnTouchListener(new UrlToucher("https://app.example/messages"));
		this.actionBar.getCustomView().findViewById(R.id.topbar_faves).setOnTouchListener(new UrlToucher("https://app.example/messages/saves"));
		this.actionBar.getCustomView().findViewById(R.id.topbar_views).setOnTouchListener(new UrlToucher("https://app.example/messages/views"));

		// set up slider
		MenuBuilder.generateTopbarView((ViewGroup)this.actionBar.getCustomView().findViewById(R.id.actionbar_left), true);

		ActionBarUtilities.toState(ActionBarUtilities.HOME);

		new GatherCounts().execute(0);
	}

	private class GatherCounts extends AsyncTask<Integer, Integer, ApiResponse>
	{

		@Override
		protected ApiResponse doInBackground(Integer... params)
		{
			ApiResponse response = null;

			try
			{
				response = Requester.doRequest("user/count_new");
			} catch (IOException ex)
			{
			}

			return response;
		}

		@Override
		protected void onPostExecute(ApiResponse response)
		{
			// A failed request shows every counter as zero; a non-success response changes nothing
			// and the bar stays hidden.
			if (response == null)
			{
				ActionBarUtilities.this.setCounts(0, 0, 0);
			} else if (response.isSuccess())
			{
				try
				{
					ActionBarUtilities.this.setCounts(response.getResponseObject().getInt("messages"), response.getResponseObject().getInt("saved"), response.getResponseObject().getInt("viewed"));
					// The channel is read after the counts are set, so a missing key, including
					// channel, zeroes all counters and leaves live events without a channel.
					LiveEvents.setChannel(response.getResponseObject().getString("channel"));
				} catch (JSONException ex)
				{
					ActionBarUtilities.this.setCounts(0, 0, 0);
				}
			}
		}

	}

	/**
	 * A null argument leaves that counter unchanged; the bar is shown in every case.
	 */
	public void setCounts(Integer messages, Integer saves, Integer views)
	{
		final View view = this.actionBar.getCustomView();

		if (messages != null)
		{
			this.resetAmount(view, R.id.topbar_messages, messages, R.drawable.messages_topbar_on, R.drawable.messages_topbar_off);
		}

		if (saves != null)
		{
			this.resetAmount(view, R.id.topbar_faves, saves, R.drawable.topbar_icon_on, R.drawable.topbar_icon_off);
		}

		if (views != null)
		{
			this.resetAmount(view, R.id.topbar_views, views, R.drawable.views_topbar_on, R.drawable.views_topbar_off);
		}

		this.actionBar.show();
	}

	/**
	 * Sets the counter text, stores the count for that counter, and switches the icon and
	 * visibility: e.g. 3 shows the on icon and a visible 3, while 0 shows the off icon and hides
	 * the number. Returns early if the layout lacks the counter.
	 */
	private void resetAmount(View parent, int asset, int amount, int image_on, int image_off)
	{
		final View view = parent.findViewById(asset);
		if (view == null)
		{
			return;
		}

		final ImageView icon = (ImageView)view.findViewById(R.id.icon);
		final TextView count = (TextView)view.findViewById(R.id.count);

		count.setText(amount + "");

		switch (asset)
		{
		case R.id.topbar_messages:
			SharedDataUtility.setNewMessages(this.actionBar.getThemedContext(), amount);
			break;

		case R.id.topbar_views:
			SharedDataUtility.setNewViews(this.actionBar.getThemedContext(), amount);
			break;

		case R.id.topbar_faves:
			SharedDataUtility.setNewFaves(this.actionBar.getThemedContext(), amount);
			break;
		}

		if (amount == 0)
		{
			icon.setImageResource(image_off);
			count.setVisibility(View.INVISIBLE);
		} else
		{
			icon.setImageResource(image_on);
			count.setVisibility(View.VISIBLE);
			count.setTextColor(this.actionBar.getThemedContext().getResources().getColor(R.color.topbar_on));
		}
	}

	/**
	 * Ignores events while no bar or custom view exists. Each notify key updates its counter from
	 * its total, and a malformed entry is skipped without affecting the others.
	 */
	private static class LiveEventer implements LiveEventListener
	{

		@Override
		public void handleResponse(JSONObject event)
		{
			if (ActionBarUtilities.singleton == null || ActionBarUtilities.singleton.actionBar == null)
			{
				return;
			}

			final View view = ActionBarUtilities.singleton.actionBar.getCustomView();

			if (view == null)
			{
				return;
			}

			Log.v("Notify", event.toString());

			if (event.has("notify:fave"))
			{
				try
				{
					ActionBarUtilities.singleton.resetAmount(view, R.id.topbar_faves, event.getJSONObject("notify:fave").getInt("total"), R.drawable.topbar_icon_on,
							R.drawable.topbar_icon_off);
				} catch (JSONException ex)
				{
				}
			}

			if (event.has("notify:view"))
			{
				try
				{
					ActionBarUtilities.singleton.resetAmount(view, R.id.topbar_views, event.getJSONObject("notify:view").getInt("total"), R.drawable.views_topbar_on,
							R.drawable.views_topbar_off);
				} catch (JSONException ex)
				{
				}
			}

			if (event.has("notify:message"))
			{
				try
				{
					ActionBarUtilities.singleton.resetAmount(view, R.id.topbar_messages, event.getJSONObject("notify:message").getInt("total"),
							R.drawable.messages_topbar_on, R.drawable.messages_topbar_off);
				} catch (JSONException ex)
				{
				}
			}
		}

	}
}
