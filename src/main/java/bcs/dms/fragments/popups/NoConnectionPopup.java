/*
 * Declares a popup type that adds nothing to PopupFragment's behavior.
 */
package bcs.dms.fragments.popups;

import bcs.dms.fragments.PopupFragment;

public class NoConnectionPopup extends PopupFragment {
}
