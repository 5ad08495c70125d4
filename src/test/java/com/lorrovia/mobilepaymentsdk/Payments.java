/*
 * Builds the Intents a merchant's app passes to PayActivity and plays the customer and the
 * browser. It types into fields, taps buttons, waits for the gateway and runs WebViewStandIn over
 * the pages the activity loads. Views are looked up by resource name, so a misspelt name gives
 * null to the caller. Results are read back from the activity's result Intent through its
 * Robolectric shadow.
 */
package com.lorrovia.mobilepaymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.WebViewStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts PayActivity as a merchant's app does and plays the customer's part
 */
final class Payments {

    /**
     * Tests compare the returned mer_txn pair against this id.
     */
    static final String TXN_ID = "ORD1001";

    /**
     * Adds the card type, the card association and channel id "MOB" to the common extras.
     */
    static Intent card(String cardType, String cardAssociate) {
        return payment().putExtra("cardtype", cardType)
                .putExtra("cardAssociate", cardAssociate).putExtra("channelid", "MOB");
    }

    static Intent netBanking(String bankId) {
        return payment().putExtra("bankid", bankId);
    }

    private static Intent payment() {
        return new Intent().putExtra("merchantId", "197").putExtra("loginid", "197")
                .putExtra("password", "Test@123").putExtra("prodid", "NSE")
                .putExtra("txncurr", "INR").putExtra("clientcode", "007")
                .putExtra("custacc", "100000036600").putExtra("amt", "100")
                .putExtra("txnscamt", "0").putExtra("txnid", TXN_ID)
                .putExtra("date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()))
                .putExtra("customerName", "Asha Rao").putExtra("customerEmailID", "asha@example.com")
                .putExtra("customerMobileNo", "9800000000").putExtra("ru", "https://merchant.example/return");
    }

    static PayActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, String name) {
        // An unknown name gives id 0, which matches no view, so null comes back.
        return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id",
                activity.getPackageName()));
    }

    /** Types text key by key into a field, as the customer does */
    static EditText type(Activity activity, String field, String text) {
        EditText editText = view(activity, field);
        editText.requestFocus();
        for (char c : text.toCharArray()) {
            // Appends one character at a time, so change listeners see each keystroke. The
            // digit-grouping and CVV-length checks depend on this.
            editText.append(String.valueOf(c));
        }
        return editText;
    }

    /** Fills the card form and taps Pay Now */
    static void payByCard(Activity activity, String name, String number, String cvv,
                          int monthPosition, int yearPosition) {
        type(activity, "et_Card_Name", name);
        type(activity, "et_Card_No", number);
        type(activity, "et_CVV", cvv);
        ((Spinner) view(activity, "sp_Exp_Month")).setSelection(monthPosition);
        ((Spinner) view(activity, "sp_Exp_Year")).setSelection(yearPosition);
        // The spinners are set before the click, so the form reads the chosen month and year.
        view(activity, "btn_CardPayment_Now").performClick();
    }

    /** Waits for the gateway's answer, then lets the WebView stand-in load the pages */
    static WebViewStandIn loadPages(Activity activity) throws Exception {
        // Stops waiting on either an early finish, such as a gateway refusal, or the appearance of
        // the WebView.
        await(() -> activity.isFinishing() || view(activity, "wv_nb_screen") != null);
        WebView webView = view(activity, "wv_nb_screen");
        // Null when the activity finished without showing a WebView.
        if (webView == null) {
            return null;
        }
        WebViewStandIn renderer = new WebViewStandIn(webView);
        renderer.run();
        return renderer;
    }

    /** loadPages, then the screen's 5 seconds on the result page */
    static void finishPayment(Activity activity) throws Exception {
        loadPages(activity);
        // Advances the main looper's clock by five seconds, running tasks posted for that span
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms sleeps plus main-looper idling, about ten seconds,
        // without failing. A timeout shows up only in the caller's next assertion.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String status(Activity activity) {
        // Throws NullPointerException if the activity set no result Intent.
        return shadowOf(activity).getResultIntent().getStringExtra("status");
    }

    static Map<String, String> pairs(Activity activity) {
        Intent result = shadowOf(activity).getResultIntent();
        String[] keys = result.getStringArrayExtra("responseKeyArray");
        String[] values = result.getStringArrayExtra("responseValueArray");
        Map<String, String> pairs = new LinkedHashMap<>();
        // Values are matched to keys by index, so both arrays must have the same length. A
        // repeated key keeps its last value.
        for (int i = 0; i < keys.length; i++) {
            pairs.put(keys[i], values[i]);
        }
        return pairs;
    }
}
