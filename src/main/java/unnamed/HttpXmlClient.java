/*
 * Fetches gateway answers with plain GET requests and parses answer text as XML. sendRequest does
 * not throw for HTTP or I/O failures; it returns them as text beginning with "Error". A caller can
 * only tell such a failure from a real answer by that prefix.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Asks the gateway over HTTP(S) and parses its XML answers
 */
final class HttpXmlClient {

    /**
     * Sends a GET request to url + params and returns the answer's text, or a
     * text starting with "Error" that gives the reason
     */
    String sendRequest(String url, String params) {
        HttpURLConnection connection = null;
        try {
            // params is appended with no separator or encoding added, so it must carry its own "?"
            // and escaping.
            URL target = new URL(url + params);
            if ("https".equalsIgnoreCase(target.getProtocol())) {
                // Only https targets go through SslProtocolSocketFactory; an http URL uses the
                // default connection.
                SslProtocolSocketFactory.installSocketFactory();
            }
            connection = (HttpURLConnection) target.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection)
                        .setHostnameVerifier(SslProtocolSocketFactory.hostnameVerifier);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                // A 400 whose body is "txnid is empty" becomes "Error 400: txnid is empty".
                return "Error " + code + ": "
                        + (error == null ? connection.getResponseMessage() : read(error));
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            // A refused connection arrives here as an IOException when the response code is read.
            return "Error: " + e.getMessage();
        } finally {
            // Runs on every path, including the error returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream after reading. The bytes are decoded as UTF-8 whatever charset the
        // response declares.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Throws on text that is not well-formed XML, such as an "Error ..." string from sendRequest.
     */
    static Document parseXml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
