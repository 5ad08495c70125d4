/*
 * Drives PayActivity under Robolectric against a GatewayStandIn server that each test starts fresh
 * and stops afterwards. Each test starts the activity with an Intent built by Payments. It then
 * plays the customer's and the web page's part through the Payments helpers. Finally it reads the
 * result code, the status text and the returned key/value pairs from the activity's result Intent.
 * The server declines every payment unless approve() is called, so only the first test sees
 * "Transaction Successful!".
 */
package com.lorrovia.mobilepaymentsdk;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayStandIn;
import standin.WebViewStandIn;
import unnamed.SslProtocolSocketFactory;

import static com.lorrovia.mobilepaymentsdk.Payments.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    private static final String VISA = "4111111111111111";
    /**
     * These are positions in the expiry-year spinner, not years.
     */
    private static final int THIS_YEAR = 0;
    private static final int NEXT_YEAR = 1;
    /**
     * Position 11 is the twelfth entry in the expiry-month spinner.
     */
    private static final int DECEMBER = 11;
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStandIn();
        // Set before any activity starts. The port differs in each test because the server binds
        // port 0.
        SslProtocolSocketFactory.baseUrl = gateway.baseUrl();
    }

    @After
    public void stopGateway() {
        // Runs even when a test fails, so no server outlives its test.
        gateway.stop();
    }

    @Test
    public void approvedCardPaymentHandsBackTheGatewaysPairs() throws Exception {
        // The server reads this flag when it serves the result page, so it must be set before the
        // payment finishes.
        gateway.approve();
        PayActivity activity = start(card("CC", "VISA"));
        assertEquals("INR 100.00", ((TextView) view(activity, "payAmount")).getText().toString());
        assertEquals("CREDIT CARD", ((TextView) view(activity, "tv_Card_Details_Label")).getText().toString());

        payByCard(activity, "Asha Rao", VISA, "123", DECEMBER, NEXT_YEAR);
        finishPayment(activity);

        assertTrue(activity.isFinishing());
        // Cancelling also gives result code 1, so only the status text tells the two outcomes
        // apart.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("Transaction Successful!", status(activity));
        Map<String, String> pairs = pairs(activity);
        assertEquals(TXN_ID, pairs.get("mer_txn"));
        assertEquals("CC", pairs.get("discriminator"));
        // The server masks all but the last four digits, so only the ending can be compared.
        assertTrue(pairs.get("card_no").endsWith("1111"));
    }

    @Test
    public void declinedNetBankingEndsOnlyAfterTheResultIsShown() throws Exception {
        PayActivity activity = start(netBanking("1001"));
        loadPages(activity);

        // While the payment is under way the back key does not end the activity. It ends only
        // after the result page and the five-second wait.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertFalse(activity.isFinishing());
        finishPayment(activity);

        assertTrue(activity.isFinishing());
        assertEquals("Transaction Failed!", status(activity));
        assertEquals("1001", pairs(activity).get("bank_id"));
    }

    @Test
    public void cancelAndBackEndTheCardForm() {
        PayActivity cancelled = start(card("CC", "VISA"));
        view(cancelled, "btn_CardPayment_Cancel").performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(1, shadowOf(cancelled).getResultCode());
        assertEquals("Transaction Failed!", status(cancelled));

        PayActivity left = start(card("CC", "VISA"));
        left.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(left.isFinishing());
    }

    @Test
    public void cardFormChecksEachShowAToastAndKeepTheForm() {
        assertRefused("", VISA, "123", DECEMBER, NEXT_YEAR, "Please enter all details.");
        assertRefused("Asha Rao", "411111111111", "123", DECEMBER, NEXT_YEAR, "Invalid Card Number.");
        assertRefused("Asha Rao", "4111111111111112", "123", DECEMBER, NEXT_YEAR,
                "Please enter valid Card Number.");
        // In January no earlier month of the current year exists, so this case is skipped.
        if (Calendar.getInstance().get(Calendar.MONTH) > 0) {
            assertRefused("Asha Rao", VISA, "123", 0, THIS_YEAR,
                    "Expiry month should be greater than current");
        }
        assertRefused("Asha Rao", VISA, "12", DECEMBER, NEXT_YEAR, "Please enter valid CVV");
    }

    /**
     * Each case starts a fresh activity so that input from an earlier case cannot carry over.
     */
    private static void assertRefused(String name, String number, String cvv, int month, int year,
                                      String toast) {
        PayActivity activity = start(card("CC", "VISA"));
        payByCard(activity, name, number, cvv, month, year);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cardNumberEntryGroupsDigitsAndFitsTheCvvToTheCard() {
        PayActivity credit = start(card("CC", "VISA"));
        assertEquals("4111 1111 1111 1111", type(credit, "et_Card_No", VISA).getText().toString());
        // Five digits are typed but only four are kept for this card.
        assertEquals("1234", type(credit, "et_CVV", "12345").getText().toString());

        PayActivity maestro = start(card("DC", "MAESTRO"));
        assertEquals(maestro.getResources().getIdentifier("atom_lib_maestro", "drawable",
                maestro.getPackageName()),
                shadowOf(((ImageView) view(maestro, "img_cardType")).getBackground()).getCreatedFromResId());
        EditText cvv = type(maestro, "et_CVV", "1234");
        assertEquals("123", cvv.getText().toString());
        // With the 19-digit number the CVV field is hidden. Deleting the last digit shows the
        // field again.
        EditText number = type(maestro, "et_Card_No", "6759649826438453111");
        assertEquals(View.GONE, cvv.getVisibility());
        number.getText().delete(number.length() - 1, number.length());
        assertEquals(View.VISIBLE, cvv.getVisibility());
    }

    @Test
    public void gatewayRefusalReachesTheCaller() throws Exception {
        // An empty txnid makes the server answer 400, so the status begins with "Error". await
        // polls until the activity finishes.
        PayActivity activity = start(netBanking("1001").putExtra("txnid", ""));
        await(activity::isFinishing);
        assertTrue(status(activity).startsWith("Error"));
    }

    @Test
    public void pageThatFailsToLoadReachesTheCaller() throws Exception {
        PayActivity activity = start(netBanking("1001"));
        await(() -> view(activity, "wv_nb_screen") != null);
        // Stopping the server once the WebView exists makes the page load fail. The connection
        // error message is then expected as the status.
        gateway.stop();
        loadPages(activity);
        assertTrue(activity.isFinishing());
        assertEquals("Connection refused", status(activity));
    }

    @Test
    public void pageOfAnotherSiteDoesNotEndThePayment() throws Exception {
        GatewayStandIn otherSite = new GatewayStandIn();
        PayActivity activity = start(netBanking("1001"));
        await(() -> view(activity, "wv_nb_screen") != null);
        WebView webView = view(activity, "wv_nb_screen");
        // The other server listens on a different port, so this URL has the result path but not
        // the gateway's base URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                otherSite.baseUrl() + "paynetz/param");
        finishPayment(activity);
        otherSite.stop();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageCallingFinishActivityEndsAtOnceWithTheResultSoFar() throws Exception {
        PayActivity activity = start(netBanking("1001"));
        WebViewStandIn renderer = loadPages(activity);
        ((WebView) view(activity, "wv_nb_screen")).loadUrl("javascript:window.HTMLOUT.finishActivity();");
        renderer.run();
        assertTrue(activity.isFinishing());
        assertEquals("Transaction Failed!", status(activity));
        // The Intent from Payments sets no udf9 extra, and the declined result page already loaded
        // lists udf9 as empty.
        assertEquals("", pairs(activity).get("udf9"));
    }
}
