package bcs.dms.activities.helpers;

import bcs.dms.fragments.PopupFragment;

/**
 * A screen that popups can be shown on and closed from.
 */
public interface Popupable
{
	/**
	 * FragmentPopupActivity accepts both calls from any thread.
	 */
	public void showPopup(PopupFragment popup);

	public void closePopup();
}
