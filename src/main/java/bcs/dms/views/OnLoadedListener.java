package bcs.dms.views;

/**
 * A listener we can use with asynchronous view elements like UserImage to make
 * sure the display happens after the view is loaded.
 * 
 */
public interface OnLoadedListener
{
	/**
	 * Called on the UI thread once loading finishes; a listener fires at most once.
	 */
	public void onLoaded();
}
