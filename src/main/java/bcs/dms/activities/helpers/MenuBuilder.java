/*
 * start() builds the menu once on the given activity through SlidingBuilder and wires each item to
 * close the menu and route the page in its tag. The open and close listeners switch ChatSidebar's
 * swipe off and back on, so the right panel can't be dragged while this one is open.
 * generateTopbarView() gives the action bar a button that opens the menu, and closeIfOpen() lets
 * back close it first.
 */
package bcs.dms.activities.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import bcs.dms.R;
import bcs.dms.webview.WebViewUrlRouter;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Left-hand sliding menu with the site's main pages. A single instance exists between start() and
 * end(), and the static methods do nothing while there is none.
 */
public class MenuBuilder extends SlidingBuilder
{
	private static MenuBuilder singleton = null;

	private ViewGroup topbarView = null;

	public static void start(Activity activity)
	{
		// A second start() without end() keeps the instance already built, with its first
		// activity.
		if(singleton == null)
		{
			singleton = new MenuBuilder(activity);
			singleton.build();
		}
	}

	public static void end()
	{
		singleton = null;
	}

	public static void setTouchMode(boolean onoff)
	{
		// Margin mode opens the menu by a swipe from the screen's edge; none turns the swipe off,
		// leaving showMenu() calls to open it.
		if(singleton != null)
			singleton.menu.setTouchModeAbove(onoff ? SlidingMenu.TOUCHMODE_MARGIN : SlidingMenu.TOUCHMODE_NONE);
	}

	public static void generateTopbarView(ViewGroup parent, boolean attach)
	{
		if(singleton != null)
		{
			LayoutInflater inflater = LayoutInflater.from(singleton.activity);
			// With attach true, inflate returns parent itself, so the listener goes on the parent.
			singleton.topbarView = (ViewGroup)inflater.inflate(R.layout.actionbar__home__left, parent, attach);
			singleton.topbarView.setOnTouchListener(singleton.new OpenMenu());
		}
	}

	public static boolean closeIfOpen()
	{
		if(singleton != null && singleton.menu.isMenuShowing())
		{
			singleton.menu.showContent();
			return true;
		}
		return false;
	}

	private MenuBuilder(Activity activity)
	{
		super(activity);
	}

	private void build()
	{
		super.build(SlidingMenu.LEFT, R.layout.menu);

		// Each item carries the page it opens as its tag
		ViewGroup items = (ViewGroup)this.menu.getMenu().findViewById(R.id.menu_items);
		for(int i = 0; i < items.getChildCount(); i++)
			items.getChildAt(i).setOnClickListener(new OpenPage());

		this.menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			public void onOpen()
			{
				ChatSidebar.setTouchMode(false);
			}
		});
		this.menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			public void onClosed()
			{
				ChatSidebar.setTouchMode(true);
			}
		});
	}

	private class OpenMenu implements View.OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				MenuBuilder.this.menu.showMenu(true);
			// Returning false lets the view's own touch handling run as well.
			return false;
		}
	}

	private class OpenPage implements View.OnClickListener
	{
		public void onClick(View v)
		{
			MenuBuilder.this.menu.showContent();
			WebViewUrlRouter.route((String)v.getTag());
		}
	}
}
