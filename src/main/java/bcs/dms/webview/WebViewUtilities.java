/*
 * Prepares the process-wide web environment for the app: platform default trust for
 * HttpsURLConnection, a java.net cookie handler, and per-WebView settings with JavaScript, an app
 * cache, the login bridge and the app's clients. initialize performs the global part once under
 * the class lock unless forced, while prepareWebView is applied to each view.
 * shareCookiesWithWebView copies cookies that java.net connections gathered for the app host into
 * the WebView cookie store. It needs the default handler to be a java.net.CookieManager.
 */
package bcs.dms.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bcs.dms.Globals;
import bcs.dms.webview.clients.BaseWebChromeClient;
import bcs.dms.webview.clients.BaseWebViewClient;
import bcs.dms.webview.interfaces.LoginInterface;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebViewUtilities
{
	/**
	 * Read and set only inside the synchronized initialize, so concurrent first calls run the
	 * setup once.
	 */
	private static boolean initialized = false;
	private static String cachedAppDir = null;

	public static synchronized void initialize(Context c)
	{
		initialize(c, false);
	}
	
	public static synchronized void initialize(Context c, boolean force)
	{
		if(!initialized || force)
		{
			initialized = true;
			useDefaultTrust();
			// startCookieSharing empties the WebView cookies, so a forced re-initialize also drops
			// its session cookies.
			startCookieSharing(c);
		}
	}

	public static void prepareWebView(WebView view)
	{
		prepareWebView(view, new BaseWebViewClient());
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public static void prepareWebView(WebView view, WebViewClient client)
	{
		// Intial setup defaults
		view.getSettings().setJavaScriptEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// setLayerType exists only from Honeycomb on, hence the version check.
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		view.getSettings().setSavePassword(false);
		view.getSettings().setSaveFormData(false);

		// Instantiate the JS interface using our login class
		view.addJavascriptInterface(new LoginInterface(), "Android");

		// Set up caching and the app folder cache
		view.getSettings().setAppCacheEnabled(true);
		// 8388608 bytes is 8 MiB.
		view.getSettings().setAppCacheMaxSize(8388608);
		view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// The cache directory is resolved from the first activity seen and then reused; views
		// prepared before any activity exists get no cache path.
		if(cachedAppDir == null && Globals.currentActivity != null)
		{
			cachedAppDir = Globals.currentActivity.getCacheDir().getAbsolutePath();
		}
		
		if(cachedAppDir != null)
		{
			view.getSettings().setAppCachePath(cachedAppDir);
		}

		// These are the clients we created
		view.setWebViewClient(client);
		view.setWebChromeClient(new BaseWebChromeClient(Globals.currentActivity));
	}

	/**
	 * Installs a default cookie handler, starts cookie syncing with the webview
	 * and clears the webview's cookies.
	 */
	public static void startCookieSharing(Context context)
	{
		// Use the cookie manager
		if(CookieHandler.getDefault() == null)
		{
			CookieHandler.setDefault(new java.net.CookieManager());
		}

		// Start sharing the cookies with the webview
		CookieSyncManager.createInstance(context);
		
		clearCookies();
	}
	
	public static void clearCookies()
	{
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * Copies the cookies of the default cookie store into the webview.
	 */
	public static void shareCookiesWithWebView(Context c)
	{
		CookieSyncManager.createInstance(c);
		CookieManager webCookieManager = CookieManager.getInstance();
		webCookieManager.setAcceptCookie(true);
		// Throws ClassCastException if some other CookieHandler type was installed as the default.
		CookieStore rawCookieStore = ((java.net.CookieManager)CookieHandler.getDefault()).getCookieStore();
		URI uri = null;
		try
		{
			uri = new URI("https://app.example/");
		}
		catch(URISyntaxException e)
		{}
		List<HttpCookie> cookies = rawCookieStore.get(uri);
		String url = uri.toString();
		for(HttpCookie cookie : cookies)
		{
			// HttpCookie.toString gives the name=value part; domain and path are appended so the
			// WebView scopes the cookie as java.net stored it.
			String cookieString = cookie.toString() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
			webCookieManager.setCookie(url, cookieString);
		}
	}

	/**
	 * Sets up HTTPS connections with the platform's default certificate validation.
	 */
	public static void useDefaultTrust()
	{
		// Install the platform's default trust managers
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust anchors.
			tmf.init((java.security.KeyStore) null);
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
			// Applies to HttpsURLConnection objects created afterwards; if any step throws, the
			// previous factory stays in place.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch(GeneralSecurityException e)
		{}
	}
}
