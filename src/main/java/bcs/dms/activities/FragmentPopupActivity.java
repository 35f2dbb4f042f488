package bcs.dms.activities;

import bcs.dms.activities.helpers.Popupable;
import bcs.dms.fragments.PopupFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens: shows one popup at a time above the screen and closes it.
 */
public class FragmentPopupActivity extends SherlockFragmentActivity implements Popupable
{
	private PopupFragment popup = null;

	public void showPopup(PopupFragment popup)
	{
		showPopup(popup, true);
	}

	/**
	 * A popup that isn't cancelable stays until it is closed, whatever back or a tap does.
	 */
	public void showPopup(final PopupFragment popup, final boolean cancelable)
	{
		// Any thread may call. The old popup is dismissed before the new one is kept, so only one
		// is ever tracked.
		runOnUiThread(new Runnable() {
			public void run()
			{
				dismissPopup();
				FragmentPopupActivity.this.popup = popup;
				popup.setCancelable(cancelable);
				popup.show(getSupportFragmentManager(), "popup");
			}
		});
	}

	public void closePopup()
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				dismissPopup();
			}
		});
	}

	private void dismissPopup()
	{
		// Allowing state loss lets a popup close after the screen saved its state, where dismiss()
		// would throw.
		if (popup != null)
			popup.dismissAllowingStateLoss();
		popup = null;
	}
}
