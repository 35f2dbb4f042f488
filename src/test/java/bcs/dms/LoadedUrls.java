package bcs.dms;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL and JavaScript that the app sends to any WebView, in order.
 */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView
{
	public static final List<String> ALL = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url)
	{
		ALL.add(url);
		super.loadUrl(url);
	}
}
