package bcs.dms.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bcs.dms.R;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.clients.BrowserWebViewClient;

/**
 * A browser fragment that shows an external web page
 */
public class ExternalWebFragment extends WebFragment
{
	protected int asset = R.layout.browser_fragment;
	
	public static ExternalWebFragment createInstance(Activity activity, String url)
	{
		ExternalWebFragment frag = new ExternalWebFragment();
		frag.activity = activity;
		frag.url = url;
		return frag;
	}
	
    @Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) 
    {
        // The web area and WebView are reused when the view is recreated, so the page is not
        // reloaded.
        if (webArea == null)
        {
        	webArea = (ViewGroup) inflater.inflate(asset, container, false);
        	webArea = (ViewGroup) webArea.findViewById(R.id.webview_fragment);
        }
        //Load all the content (if not already done)
        if (webView == null)
        {
        	webView = (WebView) webArea.findViewById(R.id.webview);
        	WebViewUtilities.prepareWebView(webView, new BrowserWebViewClient(R.id.loader,webArea));
        	webView.loadUrl(url);
        }
        // Built first, so that WebFragment only adds the web area to the container.
		return super.onCreateView(inflater, container, savedInstanceState);
    }
}
