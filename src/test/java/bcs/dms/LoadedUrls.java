package bcs.dms;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL and JavaScript that the app sends to any WebView, in order, and refuses calls
 * from any thread but the main one, as a phone does.
 */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView
{
	/**
	 * Tests clear it in AppTest.startServer. Adds happen only on the main thread, because of the
	 * check below.
	 */
	public static final List<String> ALL = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url)
	{
		// Fails the test as soon as a load comes from a background thread, where a phone's WebView
		// would not accept it.
		if(Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
		// Recorded before the shadow's own handling.
		ALL.add(url);
		super.loadUrl(url);
	}
}
