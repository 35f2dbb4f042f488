/*
 * Shows a loading view while a WebView page loads and hides it when the page finishes, letting the
 * WebView load every URL itself. The loader is found by id in the given parent, or in the
 * WebView's own parent when none is given.
 */
package bcs.dms.webview.clients;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Webviewclient that shows a loader while a page loads
 *
 */
public class BrowserWebViewClient extends BaseWebViewClient {

    int loaderId;
    ViewGroup parent = null;

    public BrowserWebViewClient(int _loaderId) {
        loaderId = _loaderId;
    }

    public BrowserWebViewClient(int _loaderId, ViewGroup _parent) {
        loaderId = _loaderId;
        parent = _parent;
    }

    public void setLoaderId(int _loaderId) {
        loaderId = _loaderId;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Without an explicit parent, the WebView's parent must be a View that contains the loader
        // id.
        View parentView = parent!=null?parent:(View)view.getParent();
        parentView.findViewById(loaderId).setVisibility(View.VISIBLE);
        parentView.invalidate();
        view.invalidate();
        parentView.requestLayout();
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        View parentView = parent!=null?parent:(View)view.getParent();
        // GONE rather than INVISIBLE frees the loader's layout space, and requestLayout below
        // applies it.
        parentView.findViewById(loaderId).setVisibility(View.GONE);
        parentView.invalidate();
        view.invalidate();
        parentView.requestLayout();
    }

}
