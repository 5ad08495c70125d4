/*
 * Wraps a platform SSLSocketFactory so that each SSL socket it creates has every protocol that
 * socket supports enabled. installSocketFactory sets this wrapper as the HttpsURLConnection
 * default. The class also holds static state used across the SDK: the processing flag that
 * PayActivity's Back handling checks, the current progress dialog and the base URL. Cipher suites
 * and socket creation are passed straight to the wrapped factory; only the enabled protocols
 * change.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p>
 * This factory creates socket for SSL connection
 * </p>
 */

public final class SslProtocolSocketFactory extends SSLSocketFactory {

    /**
     * PayActivity.onCreate resets this to false; while it is true, the Back key is swallowed
     * without closing the screen.
     */
    public static boolean processing;
    /**
     * Holds only the most recently shown dialog, because each call to showProgressDialog replaces
     * it.
     */
    public static Dialog progressDialog;
    public static String baseUrl = "https://gateway.example/";

    /**
     * The wrapped factory that every socket and cipher-suite call is passed to.
     */
    private SSLSocketFactory factory;

    SslProtocolSocketFactory(SSLSocketFactory factory) {
        this.factory = factory;
    }

    /**
     * Verifies host names with the platform's default verifier
     */
    public static final HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier();

    /**
     * This will display the processing dialog
     */

    public static void showProgressDialog(Context activity) {
        // A new Dialog is built on each call, so calling this twice without dismissing leaves the
        // first dialog showing with no reference kept to it.
        progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutId = activity.getResources().getIdentifier("processing", "layout", activity.getPackageName());
        progressDialog.setContentView(layoutId);
        // This finds the image by name inside the "processing" layout; if that id is missing, img
        // is null and the next line throws.
        ImageView img = (ImageView) progressDialog.findViewById(activity.getResources().getIdentifier("progress_img", "id", activity.getPackageName()));
        img.setBackgroundResource(activity.getResources().getIdentifier("process", "drawable", activity.getPackageName()));
        progressDialog.show();

    }

    @Override
    public final String[] getDefaultCipherSuites() {
        // Cipher suites are reported unchanged from the wrapped factory.
        return factory.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port,
                                     boolean autoClose) throws IOException {
        // This layered variant wraps an already connected socket; the result gets the same
        // protocol change as freshly opened ones.
        return enableAllProtocols(factory.createSocket(s, host, port, autoClose));
    }

    /**
     * This will enable all the protocol to make connection.
     */

    private static Socket enableAllProtocols(Socket s) {
        // A null socket is returned as is, and a socket that is not an SSLSocket is returned
        // untouched.
        if (s != null) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
        }
        return s;
    }

    @Override
    public final Socket createSocket(String host, int port)
            throws IOException {
        return enableAllProtocols(factory.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableAllProtocols(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port)
            throws IOException {
        return enableAllProtocols(factory.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port,
                                     InetAddress localAddress, int localPort) throws IOException {
        return enableAllProtocols(factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * This will install the default HTTPS socket factory using TLS else SSL
     */

    public static void installSocketFactory() {
        try {
            // TLS is tried first. If any exception is thrown, the catch block repeats the setup
            // with "SSL". If that also fails, only a stack trace is printed and the default
            // factory stays as it was.
            SSLContext context = SSLContext.getInstance("TLS");

            System.out.println("In TLS Connection" + context);

            // Null key and trust managers make the context use the platform defaults for both.
            context.init(null, null, new SecureRandom());

            // This affects HttpsURLConnection instances created afterwards, so it must run before
            // the SDK opens its connections.
            HttpsURLConnection.setDefaultSSLSocketFactory(new SslProtocolSocketFactory(context.getSocketFactory()));
        } catch (Exception e) {
            System.out.println("In TLS Connection");
            e.printStackTrace();

            try {
                SSLContext context = SSLContext.getInstance("SSL");
                System.out.println("In SSL Connection" + context);

                context.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(new SslProtocolSocketFactory(context.getSocketFactory()));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

}
