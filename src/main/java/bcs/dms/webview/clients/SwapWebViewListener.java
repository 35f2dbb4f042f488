package bcs.dms.webview.clients;

/**
 * Notified when a SwapWebViewClient has finished loading its page
 *
 */
public interface SwapWebViewListener {
    /**
     * Runs on every page finish, after the loader is hidden and the WebView made visible.
     */
    public void finishedSwap();
}
