package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks the server's host name with the platform's default verifier
 */

final class PlatformHostnameVerifier implements HostnameVerifier {

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Each check is delegated to whatever default verifier HttpsURLConnection holds when the
        // check runs.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

}
