/*
 * Sends JavaScript console output to the Android log, grants app-cache quota requests, and answers
 * page file uploads with a system content chooser. Each chooser request stores the page's upload
 * callback in a static map keyed by the activity and starts the chooser with request code 1. The
 * activity must forward its result to checkActivityResult, which hands the picked Uri, or null, to
 * that callback and removes the entry.
 */
package bcs.dms.webview.clients;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import java.util.HashMap;

/**
 * The WebChromeClient
 *
 */
public class BaseWebChromeClient extends WebChromeClient {
    Activity activity;
    /**
     * Static so the static result handler can find the callback; each activity holds one pending
     * callback, and a second request from the same activity replaces the first.
     */
    private static HashMap<Activity,ValueCallback<Uri>> aUploadMessage = new HashMap<Activity,ValueCallback<Uri>>();
    /**
     * Request code that checkActivityResult matches to recognise the chooser's result.
     */
    private static final int FILECHOOSER_RESULTCODE   = 1;

    public BaseWebChromeClient(Activity theActivity) {
        super();
        activity = theActivity;
    }

    //The following two forward Javascript console messages to the Android log
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.d("Web Log", message+ " --- From line " + lineNumber + " of " + sourceID);

    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d("ChromeClient", cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId() );
        // Returning true marks the message as handled.
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        aUploadMessage.put(activity, uploadMsg);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
    }

    /**
     * Unlike the other two overloads this one allows any file type, and acceptType is ignored.
     */
    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
        aUploadMessage.put(activity, uploadMsg);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                FILECHOOSER_RESULTCODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        aUploadMessage.put(activity, uploadMsg);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    public void onReachedMaxAppCacheSize(long spaceNeeded, long currentQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Asks for double the needed space, so 5 MB needed requests a 10 MB quota; currentQuota is
        // not used.
        quotaUpdater.updateQuota(spaceNeeded * 2);
    }

    /**
     * Returns true only for the chooser request code with a callback pending for this activity. A
     * cancelled pick or a null intent sends null, so the page's upload ends empty. Removing the
     * entry stops a later result from firing the same callback twice.
     */
    public static boolean checkActivityResult(Activity context, int requestCode, int resultCode, Intent intent){
        if(requestCode==FILECHOOSER_RESULTCODE && BaseWebChromeClient.aUploadMessage.get(context) != null){
            Uri result = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }
            BaseWebChromeClient.aUploadMessage.get(context).onReceiveValue(result);
            BaseWebChromeClient.aUploadMessage.remove(context);
            return true;
        } else {
            return false;
        }
    }

}
