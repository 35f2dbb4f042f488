/*
 * Keeps a loading view up until the page finishes, then hides the loader, shows the WebView and
 * notifies each registered SwapWebViewListener. The loader is found by id in the given parent, or
 * in the WebView's parent.
 */
package bcs.dms.webview.clients;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bcs.dms.fragments.NoPageFound;

import java.util.ArrayList;

/**
 * Webview client that hides the loader and shows the webview on finish load
 *
 */
public class SwapWebViewClient extends BaseWebViewClient {
    int loaderId;
    FragmentTransaction fragmentTransaction = null;
    ViewGroup parent = null;
    /**
     * Callers add to this public list directly; each listener is notified on every page finish,
     * not only the first.
     */
    public ArrayList<SwapWebViewListener> swapListeners = new ArrayList<SwapWebViewListener>();

    /**
     * Grab the loading view id
     * @param _loaderId R.id Value of the loading view
     */
    public SwapWebViewClient(int _loaderId) {
        loaderId = _loaderId;
        noPageFound = new NoPageFound(true);
    }

    public SwapWebViewClient(int _loaderId, ViewGroup _parent) {
        loaderId = _loaderId;
        parent = _parent;
        noPageFound = new NoPageFound(true);
    }


    public void setLoaderId(int _loaderId) {
        loaderId = _loaderId;
    }


    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        View parentView = parent!=null?parent:(View)view.getParent();
        parentView.findViewById(loaderId).setVisibility(View.GONE);
        // The WebView becomes visible only here, so it can stay hidden behind the loader until
        // loading ends.
        view.setVisibility(View.VISIBLE);
        for( SwapWebViewListener listener : swapListeners ) {
            listener.finishedSwap();
        }
        parentView.invalidate();
        view.invalidate();
        parentView.requestLayout();
    }


}
