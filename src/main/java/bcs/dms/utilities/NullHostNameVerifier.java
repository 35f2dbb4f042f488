package bcs.dms.utilities;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Despite its name, this delegates to the platform's default hostname verifier.
 */
public class NullHostNameVerifier implements HostnameVerifier
{
	 public boolean verify(String hostname, SSLSession session)
	 {
		 return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	 }
}
