/*
 * Hostname verifier usable wherever a HostnameVerifier instance is required, returning the
 * platform default's answer for each host.
 */
package bcs.dms.utilities;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Delegates to the platform's default hostname verifier.
 */
public class DefaultHostNameVerifier implements HostnameVerifier
{
	 public boolean verify(String hostname, SSLSession session)
	 {
		 return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	 }
}
