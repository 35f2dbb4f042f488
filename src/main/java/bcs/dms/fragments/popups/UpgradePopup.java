/*
 * A WebPopup subtype that overrides and adds nothing.
 */
package bcs.dms.fragments.popups;

public class UpgradePopup extends WebPopup {
}
