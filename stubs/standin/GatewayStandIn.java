/*
 * Stand-in for the payment gateway, which can't be had here: a plain HTTP
 * server from the JDK on 127.0.0.1, started in-process. Whoever starts it
 * points SslProtocolSocketFactory.baseUrl at baseUrl(). It declines every
 * payment unless a test's own call to approve() says otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayStandIn {

    /** The gateway's copy of the key it shares with SecureCardData */
    private static final byte[] KEY = {
            0x3a, 0x71, 0x0c, 0x5e, 0x29, 0x47, 0x68, 0x12,
            0x7d, 0x04, 0x33, 0x56, 0x1f, 0x62, 0x2b, 0x49};
    private static final String PATH = "/paynetz/epi/fts";
    private static final String RESULT_PATH = "/paynetz/param";

    private final HttpServer server;
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    private final AtomicLong nextTempTxnId = new AtomicLong(100001);
    private final SecureRandom random = new SecureRandom();
    private volatile boolean approving;

    public GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::fundTransfer);
        server.createContext(RESULT_PATH, this::result);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** From now on the gateway approves the payments it is asked for */
    public void approve() {
        approving = true;
    }

    public void stop() {
        server.stop(0);
    }

    private void fundTransfer(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (query.containsKey("txnStage")) {
            String tempTxnId = query.get("tempTxnId");
            if (find(tempTxnId, query.get("token")) == null) {
                send(exchange, 403, "text/plain", "Unknown transaction or token");
                return;
            }
            exchange.getResponseHeaders().set("Location", RESULT_PATH + "?tempTxnId=" + tempTxnId
                    + "&token=" + query.get("token"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String refusal = null;
        for (String name : new String[] {"login", "pass", "txnid"}) {
            if (query.getOrDefault(name, "").isEmpty()) {
                refusal = name + " is empty";
            }
        }
        if (refusal == null && !isPositive(query.get("amt"))) {
            refusal = "amt is not a positive amount";
        }
        if (refusal == null && "CCFundTransfer".equals(query.get("ttype"))) {
            refusal = readCard(query);
        }
        if (refusal != null) {
            send(exchange, 400, "text/plain", refusal);
            return;
        }
        String tempTxnId = String.valueOf(nextTempTxnId.getAndIncrement());
        byte[] token = new byte[16];
        random.nextBytes(token);
        query.put("tempTxnId", tempTxnId);
        query.put("token", HexFormat.of().formatHex(token));
        transactions.put(tempTxnId, query);
        send(exchange, 200, "text/xml", "<response><url>" + baseUrl() + PATH.substring(1) + "</url>"
                + "<param name=\"ttype\">" + query.get("ttype") + "</param>"
                + "<param name=\"tempTxnId\">" + tempTxnId + "</param>"
                + "<param name=\"token\">" + query.get("token") + "</param>"
                + "<param name=\"txnStage\">1</param></response>");
    }

    private void result(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Map<String, String> txn = find(query.get("tempTxnId"), query.get("token"));
        if (txn == null) {
            send(exchange, 403, "text/plain", "Unknown transaction or token");
            return;
        }
        boolean card = txn.containsKey("card_no");
        String pairs = "|mer_txn=" + txn.get("txnid") + "|mmp_txn=" + txn.get("tempTxnId")
                + "|amt=" + txn.get("amt") + "|date=" + txn.get("date")
                + "|udf9=" + txn.getOrDefault("udf9", "") + "|f_code=" + (approving ? "Ok" : "F")
                + "|discriminator=" + (card ? txn.get("cardtype") : "NB")
                + (card ? "|card_no=" + txn.get("card_no") : "|bank_id=" + txn.get("bankid"));
        send(exchange, 200, "text/html", "<html><head><title>Payment result</title></head><body>"
                + "<h5>response" + pairs + "</h5>"
                + (approving ? "<p>success_00</p>" : "<p>declined</p>") + "</body></html>");
    }

    private Map<String, String> find(String tempTxnId, String token) {
        Map<String, String> txn = tempTxnId == null ? null : transactions.get(tempTxnId);
        return txn != null && txn.get("token").equals(token) ? txn : null;
    }

    /** Decrypts mdd's card data into the masked card number, or says why it can't */
    private static String readCard(Map<String, String> query) {
        Map<String, String> mdd = new HashMap<>();
        for (String field : query.getOrDefault("mdd", "").split("\\|")) {
            String[] pair = field.split("=", 2);
            mdd.put(pair[0], pair.length == 2 ? pair[1] : "");
        }
        try {
            byte[] data = Base64.getDecoder().decode(mdd.get("carddata"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(data, 0, 16));
            String number = new String(cipher.doFinal(data, 16, data.length - 16),
                    StandardCharsets.UTF_8).split("\\|")[0];
            query.put("card_no", "X".repeat(Math.max(0, number.length() - 4))
                    + number.substring(Math.max(0, number.length() - 4)));
            query.put("cardtype", mdd.get("cardtype"));
            return null;
        } catch (Exception e) {
            return "carddata does not decrypt";
        }
    }

    private static boolean isPositive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String field : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = field.split("=", 2);
            query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
