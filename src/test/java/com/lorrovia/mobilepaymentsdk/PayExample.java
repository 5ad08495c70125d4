package com.lorrovia.mobilepaymentsdk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;
import unnamed.SslProtocolSocketFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: a merchant's app takes a credit card payment and a
 * net-banking one through the gateway stand-in, and prints what comes back.
 * Run it with: mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void pay() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        // Set before either payment starts, so the library's requests reach this in-process
        // server.
        SslProtocolSocketFactory.baseUrl = gateway.baseUrl();
        try {
            PayActivity card = Payments.start(Payments.card("CC", "VISA"));
            // Positions, not values: month 11 is "12", and year 2 is two years from now.
            Payments.payByCard(card, "Asha Rao", "4111111111111111", "123", 11, 2);
            Payments.finishPayment(card);
            print("Credit card", card);

            PayActivity netBanking = Payments.start(Payments.netBanking("1001"));
            // approve() is never called, so both payments print a declined result.
            Payments.finishPayment(netBanking);
            print("Net banking", netBanking);
        } finally {
            gateway.stop();
        }
    }

    private static void print(String payment, Activity activity) {
        System.out.println(payment + ": result code " + shadowOf(activity).getResultCode()
                + ", status " + Payments.status(activity));
        Payments.pairs(activity).forEach((key, value) -> System.out.println("  " + key + " = " + value));
    }
}
