/*
 * Hosts a WebView on a given URL and keeps webArea and webView across view recreation until
 * onDestroy, so the page is not reloaded each time the view is rebuilt. While the fragment is
 * paused, a Reloader thread wakes every 90 seconds and, if the fragment is not visible, posts
 * justReload to the UI thread. reloadWebview discards the WebView, builds a new one on the last
 * URL and starts a fresh Reloader. Stopping a Reloader only clears its flag, so the thread ends
 * after its current sleep.
 */
package bcs.dms.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bcs.dms.R;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.clients.SwapWebViewClient;

public class WebFragment extends MainAreaFragment {
	
	protected int				asset					=	R.layout.webview_fragment;
	protected String			url;
	protected Activity			activity;
	public Reloader				reloader				=	null;
	protected WebView			webView;
	protected ViewGroup			webArea;
	
	/**
	 * Runs on the UI thread; while the fragment is resumed it skips the reload.
	 */
	private Runnable			justReload				=	new Runnable()	{
		public void				run						()			{
			if(!active)
				webView.reload();
		} 
	};
	
	boolean			active			=	false;
	
	public static WebFragment createInstance(Activity activity, String url)		{
		WebFragment				frag		=	new WebFragment();
		frag.activity		=	activity;
		frag.url			=	url;
		
		return					frag;
	}
	
	public void		callJavascript					(String javascript)			{
		if(webView != null)		webView.loadUrl("javascript:" + javascript);
	}
	
	public WebView		getWebView				()					{
		return		webView;
	}
	
	public void			reloadWebview			()					{
		if(webView != null) {

			if(reloader != null) reloader.reloading	=	false;
			
			// The current URL is taken before destroy so navigation inside the page survives the
			// swap.
			url					=	webView.getUrl();
			
			ViewGroup			parent				=	(ViewGroup)webView.getParent();
			parent.removeView						(webView);
			
			webView.destroy							();
			webView			=	new WebView(activity);
			webView.setLayoutParams					(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Keeping the same id lets later findViewById(R.id.webview) calls find the
			// replacement.
			webView.setId							(R.id.webview);
			
			parent.addView							(webView);
			
			// When the layout has a loader, the new WebView starts hidden behind it until the swap
			// client changes it.
			if(webArea.findViewById(R.id.loader) != null) {
				webView			.setVisibility			(View.GONE);
				webArea.findViewById(R.id.loader).setVisibility(View.VISIBLE);
			}
			
			WebViewUtilities.prepareWebView	(webView, new SwapWebViewClient(R.id.loader, webArea));
			
			webView.loadUrl					(url);
			
			reloader		=	new Reloader			();
			reloader							.start				();
		}
	}
	
	//////////////////////////////////////////////////////
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View						v						=	super.onCreateView(inflater, container, savedInstanceState);
		
		// A webArea kept from an earlier view is reused; a fresh one is inflated unattached and
		// added below.
		if(webArea == null)				webArea		=	(ViewGroup)inflater.inflate(asset, container, false).findViewById(R.id.webview_fragment);
		
		container.addView(webArea);
		
		// An existing WebView keeps its loaded page, so only the first view creation loads url.
		if(webView == null) {
			webView		=	(WebView)webArea.findViewById(R.id.webview);
			
			SwapWebViewClient			client					=	new SwapWebViewClient(R.id.loader, webArea);
			WebViewUtilities.prepareWebView	(webView, client);

			webView.loadUrl					(url);
		}
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Resuming stops the pending reloader, so reloads only happen after onPause.
		if(reloader != null) {
			reloader.reloading	=	false;
			reloader			=	null;
		}
		
		active					=	true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The old thread is signalled before being replaced so only the newest one keeps looping.
		if(reloader != null) reloader.reloading = false;
		
		reloader		=	new Reloader();
		reloader.start();
		
		active			=	false;
	}
	
	@Override
	public void onDestroyView() {
		// Detaching lets the same webArea be added to a container again in the next onCreateView.
		if(webArea != null)
			((ViewGroup)webArea.getParent()).removeView(webArea);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		webArea			=	null;
		// webView.destroy runs before the field is cleared, so the Reloader's null check then
		// skips.
		destroyObjects();
		
		super.onDestroy();
	}
	
	public void			destroyObjects			()			{
		// A fragment that the system restored and never showed has no WebView
		if(webView != null)		webView.destroy	();
		webView									=	null;
		
		if(reloader != null) {
			reloader.reloading					=	false;
			reloader							=	null;
		}
	}
	
	private class		Reloader			extends			Thread			{
		public volatile boolean	reloading		=	true;
		
		public void				run				()						{
			while(reloading) {
				// 1000*90 is 90 000 ms; an interrupt just ends the sleep early and the loop checks
				// again.
				try							{ sleep(1000*90); } catch (InterruptedException e) {  }
				
				if(webView == null)			continue;

				// The flag is checked again after the sleep, since it may have been cleared while
				// the thread slept.
				if(!reloading)				break;
				
				// isVisible is false when the fragment is hidden or not attached, which is when a
				// background reload is posted.
				if(!isVisible()) {
					Log.d("Reloading", "YUP");
					activity						.runOnUiThread(justReload);
				}
			}
		}
	}
}
