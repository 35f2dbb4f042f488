package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * STAND-IN for the SlidingMenu library, which no registry serves: a small working side menu with
 * only the members this app calls. The menu lies over the activity's content on its side and
 * opens and closes at once; a tap beside it closes it. Swiping isn't rebuilt: the touch mode is
 * only kept.
 */
public class SlidingMenu extends FrameLayout
{
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener
	{
		public void onOpen();
	}

	public interface OnCloseListener
	{
		public void onClose();
	}

	public interface OnClosedListener
	{
		public void onClosed();
	}

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private View menu;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Activity activity)
	{
		super(activity);
		setVisibility(View.GONE);
		setBackgroundColor(Color.argb(0x80, 0, 0, 0));
		setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				showContent();
			}
		});
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode)
	{
		this.touchModeAbove = touchMode;
	}

	public void setMenu(int layout)
	{
		menu = LayoutInflater.from(getContext()).inflate(layout, this, false);
		menu.setClickable(true);
		int width = getResources().getDisplayMetrics().widthPixels * 4 / 5;
		addView(menu, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
	}

	public View getMenu()
	{
		return menu;
	}

	/**
	 * The slideStyle argument is ignored here, and the menu is always added over the content view,
	 * unlike the library, which uses it to choose between wrapping the window's decor or the
	 * content view.
	 */
	public void attachToActivity(Activity activity, int slideStyle)
	{
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		content.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing()
	{
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * The animate flag is ignored here and the menu appears at once, unlike the library, which
	 * slides it in when animate is true.
	 */
	public void showMenu(boolean animate)
	{
		if (isMenuShowing())
			return;
		if (openListener != null)
			openListener.onOpen();
		bringToFront();
		setVisibility(View.VISIBLE);
	}

	public void showContent()
	{
		if (!isMenuShowing())
			return;
		if (closeListener != null)
			closeListener.onClose();
		setVisibility(View.GONE);
		if (closedListener != null)
			closedListener.onClosed();
	}

	public void setOnOpenListener(OnOpenListener listener)
	{
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener)
	{
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener)
	{
		closedListener = listener;
	}
}
