/*
 * Hands each URL to WebViewUrlRouter.external, whose result decides whether the WebView skips
 * loading it.
 */
package bcs.dms.webview.clients;

import android.webkit.WebView;

import bcs.dms.webview.WebViewUrlRouter;

/**
 * External strength webviewclient
 *
 */
public class ExternalWebViewClient extends BaseWebViewClient {

    public ExternalWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return WebViewUrlRouter.external(url);
    }
}
