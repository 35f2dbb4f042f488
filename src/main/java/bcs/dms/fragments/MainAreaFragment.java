package bcs.dms.fragments;

import android.support.v4.app.Fragment;

import bcs.dms.utilities.ActionBarUtilities;

/**
 * A superclass for the main area Fragments.  Sets the state of the action bar
 * whenever the Fragment is resumed.
 */
public class MainAreaFragment extends Fragment
{
	@Override
	public void onResume()
	{
		super.onResume();
		// The action bar is reset on every resume, so returning to this fragment restores its own
		// state.
		ActionBarUtilities.changeState(this.actionbarType);
	}
	/**
	 * Subclasses or callers set this before the fragment resumes.
	 */
	protected int actionbarType = ActionBarUtilities.HOME;
	public void setActionBarType(int s)
	{
		this.actionbarType = s;
	}
}
