/*
 * Stand-in for the WebView's renderer, which Robolectric lacks: its WebView
 * records loadUrl but loads no page and runs no script. run() does the host's
 * part for the URLs the library loaded: it fetches an http(s) page, following
 * redirects, and tells the view's WebViewClient, or calls the
 * HTMLOUT interface for a javascript:window.HTMLOUT URL.
 */
package standin;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

public final class WebViewStandIn {

    private static final String SCRIPT = "javascript:window.HTMLOUT.";
    private static final Pattern HTML = Pattern.compile("(?is)<html[^>]*>(.*)</html>");

    private final WebView view;
    private String loaded;
    private String innerHtml = "";

    public WebViewStandIn(WebView view) {
        this.view = view;
    }

    /** Loads the URL the view was last asked for, and each one that loading it asks for */
    public void run() throws Exception {
        String url;
        while ((url = shadowOf(view).getLastLoadedUrl()) != null && !url.equals(loaded)) {
            loaded = url;
            if (url.startsWith(SCRIPT)) {
                callInterface(url.substring(SCRIPT.length(), url.indexOf('(')));
            } else {
                open(url);
            }
        }
    }

    private void open(String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String finalUrl;
        try {
            // HttpURLConnection follows redirects without offering them to
            // shouldOverrideUrlLoading, and only the final URL reaches onPageStarted, unlike a
            // WebView, which offers each redirect to the client.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            boolean failed = connection.getResponseCode() >= 400;
            try (InputStream in = failed ? connection.getErrorStream() : connection.getInputStream()) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Matcher html = HTML.matcher(page);
                innerHtml = html.find() ? html.group(1) : page;
            }
            finalUrl = connection.getURL().toString();
        } catch (IOException e) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.getMessage(), url);
            return;
        }
        client.onPageStarted(view, finalUrl, null);
        client.onPageFinished(view, finalUrl);
    }

    private void callInterface(String name) throws Exception {
        Object target = shadowOf(view).getJavascriptInterface("HTMLOUT");
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                if (method.getParameterCount() == 1) {
                    method.invoke(target, "<head>" + innerHtml + "</head>");
                } else {
                    method.invoke(target);
                }
                return;
            }
        }
    }
}
