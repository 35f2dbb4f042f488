/*
 * Shows a web page in a popup. The factories store the URL, and optionally a width and height that
 * default to 0. onCreateView inflates the web layout into the base container, prepares the WebView
 * with a client that is given the loader's id, and starts loading the stored URL. The fields are
 * protected so subclasses such as UpgradePopup can reach them.
 */
package bcs.dms.fragments.popups;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bcs.dms.R;
import bcs.dms.fragments.PopupFragment;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.clients.SwapWebViewClient;

public class WebPopup extends PopupFragment {

    protected int asset = R.layout.popup__webview;

    protected ViewGroup webArea;
    protected WebView webView;
    protected String url;

    protected int width = 0;
    protected int height = 0;

    public static WebPopup createInstance(Activity activity, String url) {
        WebPopup popup = new WebPopup();
        popup.activity = activity;
        popup.url = url;
        return popup;
    }
    public static WebPopup createInstance(Activity activity, String url, int width, int height) {
        WebPopup popup = new WebPopup();
        popup.activity = activity;
        popup.url = url;
        popup.width = width;
        popup.height = height;
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        webArea = (ViewGroup)inflater.inflate(R.layout.popup__webview, getPopupContainer()).findViewById(R.id.webarea);
        webView = (WebView)webArea.findViewById(R.id.webview);
        // prepareWebView runs before loadUrl, so the client is in place for the first page load.
        WebViewUtilities.prepareWebView(webView, new SwapWebViewClient(R.id.loader));
        webView.loadUrl(url);
        return v;
    }

    /**
     * Detaches the web area from the shared container and destroys the WebView before base
     * teardown.
     */
    @Override
    public void onDestroyView()
    {
        ((ViewGroup)webArea.getParent()).removeView(webArea);
        // destroy runs only after the view leaves its parent. Both references are then nulled so
        // the destroyed WebView is not reused.
        webView.destroy();
        webArea = null;
        webView = null;
        super.onDestroyView();
    }
}
