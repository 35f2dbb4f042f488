/*
 * Swaps a WebView for a "no connection" view in the same parent and back again. reAdd stores the
 * WebView, inflates the error view once, hides the WebView (and loader, if any) and appends the
 * error view; swapBack reverses this, and a touch on the retry control reloads the page and swaps
 * back.
 */
package bcs.dms.fragments;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bcs.dms.Globals;
import bcs.dms.R;

public class			NoPageFound			{
	
	View			view;
	WebView			webView;
	boolean			hasLoader		=	false;
	
	/**
	 * Set after the first inflation so later reAdd calls reuse the same view and listener.
	 */
	boolean			generated		=	false;
	
	public NoPageFound(boolean loader) {
		
		hasLoader	=	loader;
	}
	
	public NoPageFound() {
		this(false);
	}
	
	private void			generate			()	{
		if(!generated) {
			generated		=	true;

			LayoutInflater				inflater	=	LayoutInflater.from(Globals.currentActivity);
			// The parent supplies layout params, but attachToRoot false leaves adding the view to
			// add.
			view			=	inflater.inflate(R.layout.no_connection, (ViewGroup)webView.getParent(), false);
			
			view.findViewById(R.id.click_try_again).setOnTouchListener(new RetryLoad());
		}
	}
	private void			add					()	{
		ViewGroup				parent			=	(ViewGroup)webView.getParent();
		if(hasLoader)
			parent.findViewById(R.id.loader).setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		
		// A view with a parent cannot be added again, so it is detached from any earlier parent
		// first.
		if(view.getParent()		!= null)		((ViewGroup)view.getParent()).removeView(view);
		if(webView.getParent()	!= null)		((ViewGroup)webView.getParent()).addView(view);
	}
	
	public void				reAdd				(WebView wv) 			{
		webView		=	wv;

		// The inflater needs Globals.currentActivity; without it reAdd only stores the WebView.
		if(Globals.currentActivity != null) {
			generate								();
			add										();
		}
	}
	
	public void				swapBack			()				{
		// With a loader, the loader is shown in place of the WebView rather than the WebView
		// itself.
		if(hasLoader) {
			((ViewGroup)webView.getParent()).findViewById(R.id.loader).setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		} else
			webView.setVisibility(View.VISIBLE);
		
		if(view.getParent() != null)
			((ViewGroup)view.getParent()).removeView(view);
	}
	
	private class		RetryLoad			implements			View.OnTouchListener	{

		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				webView.reload();
				swapBack					();
			}
			
			// Returning true consumes every touch, but only ACTION_DOWN triggers the retry.
			return		true;
		}
	}
}
