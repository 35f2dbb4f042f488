package bcs.dms.webview.clients;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import bcs.dms.fragments.NoPageFound;
import bcs.dms.live_events.Heartbeat;
import bcs.dms.webview.WebViewUrlRouter;

/**
 * Routes the links of the app's pages and shows the "try again" view when a page can't load.
 */
public class BaseWebViewClient extends WebViewClient {

    protected NoPageFound noPageFound = new NoPageFound();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True keeps the WebView from loading the url itself; the router decides what happens.
        return WebViewUrlRouter.route(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any error, whatever its code, swaps the page for the try-again view.
        noPageFound.reAdd(view);
    }

    /**
     * A page load refreshes the session as a heartbeat does.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Heartbeat.updated();
    }
}
