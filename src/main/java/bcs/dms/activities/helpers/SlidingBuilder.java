package bcs.dms.activities.helpers;

import android.app.Activity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Base of the screen's side menus: builds a sliding menu from a layout on one side of the activity.
 */
public class SlidingBuilder
{
	protected Activity activity;
	protected SlidingMenu menu;

	protected SlidingBuilder(Activity activity)
	{
		this.activity = activity;
	}

	protected void build(int side, int layout)
	{
		this.menu = new SlidingMenu(this.activity);
		this.menu.setMode(side);
		// Menus start swipeable from the edge; MenuBuilder.setTouchMode can switch this.
		this.menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		this.menu.setMenu(layout);
		// SLIDING_CONTENT slides the content only, leaving the action bar in place.
		this.menu.attachToActivity(this.activity, SlidingMenu.SLIDING_CONTENT);
	}
}
