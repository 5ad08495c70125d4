/*
 * Holds the inputs and running state of one payment. Two constructors take the merchant's payment
 * parameters, one for a card payment and one for a net-banking payment. The card constructor
 * chains to the net-banking one with a null bank id and then fills in the card fields, so every
 * final field is assigned in one place. Construction also works out the amount text and the
 * choices for the expiry month and year lists. The non-final fields start out null and are left
 * for other classes of the package to fill in later. isValidCardNumber is a standalone Luhn check.
 */
package unnamed;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * State of one payment, shared by the screen, its listeners and the
 * gateway requests
 */
public final class CardPaymentForm {

    final Activity activity;
    final String amount;
    final String txnId;
    final String date;
    final String txnScAmount;
    final String login;
    final String password;
    final String prodId;
    final String currency;
    final String clientCode;
    final String custAcc;
    final String returnUrl;
    /**
     * udf1 to udf4 receive the customer's name, email, mobile number and billing address, in that
     * order.
     */
    final String udf1;
    final String udf2;
    final String udf3;
    final String udf4;
    final String udf9;

    /**
     * Set only by the card constructor, so it stays null for a net-banking payment.
     */
    public String cardType;
    public String cardBrand;
    String card;
    String cardPrefix;
    /**
     * Null for a card payment, because the card constructor passes null for it.
     */
    String bankId;

    /**
     * Built from currency and amount. For example, "INR" and "100" give "INR 100.00", and "12.345"
     * gives "12.35" under HALF_UP.
     */
    public final String displayAmount;
    public final String[] expiryMonths = new String[12];
    public final String[] expiryYears = new String[20];

    public EditText cardNameField;
    public EditText cardNumberField;
    public EditText cvvField;
    public Spinner expiryMonthSpinner;
    public Spinner expiryYearSpinner;

    String cardName;
    String cardNumber;
    String cvv;
    String expiryMonth;
    String expiryYear;
    String encryptedCardData;
    String mdd;

    String ttypeKey;
    String ttypeValue;
    String tempTxnIdKey;
    String tempTxnIdValue;
    String tokenKey;
    String tokenValue;
    String txnStageKey;
    String txnStageValue;

    WebView webView;
    /** Whether the WebView shows the gateway's page, the only one the bridge answers */
    volatile boolean onGatewayPage;
    String errorMessage;
    String resultMessage;
    String[] responseKeyArray;
    String[] responseValueArray;

    /**
     * A card payment
     */
    public CardPaymentForm(Activity activity, String amount, String txnId,
                           String date, String cardType, String cardAssociate,
                           String merchantId, String txnScAmount, String login,
                           String password, String prodId, String currency,
                           String clientCode, String custAcc, String channelId,
                           String returnUrl, String customerName,
                           String customerEmail, String customerMobile,
                           String billingAddress, String udf9) {
        // this(...) has to be the first statement, so the card fields are assigned after it
        // returns.
        this(activity, amount, txnId, date, null, merchantId, txnScAmount,
                login, password, prodId, currency, clientCode, custAcc,
                returnUrl, customerName, customerEmail, customerMobile,
                billingAddress, udf9);
        this.cardType = cardType;
        this.cardBrand = cardAssociate;
        // card and cardBrand both receive cardAssociate.
        this.card = cardAssociate;
        // The channel id is kept as cardPrefix.
        this.cardPrefix = channelId;
    }

    /**
     * A net-banking payment
     */
    public CardPaymentForm(Activity activity, String amount, String txnId,
                           String date, String bankId, String merchantId,
                           String txnScAmount, String login, String password,
                           String prodId, String currency, String clientCode,
                           String custAcc, String returnUrl,
                           String customerName, String customerEmail,
                           String customerMobile, String billingAddress,
                           String udf9) {
        this.activity = activity;
        this.amount = amount;
        this.txnId = txnId;
        this.date = date;
        this.bankId = bankId;
        this.txnScAmount = txnScAmount;
        this.login = login;
        this.password = password;
        this.prodId = prodId;
        this.currency = currency;
        this.clientCode = clientCode;
        this.custAcc = custAcc;
        this.returnUrl = returnUrl;
        this.udf1 = customerName;
        this.udf2 = customerEmail;
        this.udf3 = customerMobile;
        this.udf4 = billingAddress;
        this.udf9 = udf9;
        // new BigDecimal throws on a null or non-numeric amount, so construction fails before the
        // expiry lists are filled.
        this.displayAmount = currency + " "
                + new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP);
        for (int i = 0; i < expiryMonths.length; i++) {
            // Index 0 becomes "01" and index 11 becomes "12". A list position therefore maps
            // directly to a month.
            expiryMonths[i] = String.format("%02d", i + 1);
        }
        // The year is read once, so index 0 is the current year and index 19 is nineteen years
        // later.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i < expiryYears.length; i++) {
            expiryYears[i] = String.valueOf(year + i);
        }
    }

    /**
     * Luhn check of a card number
     */
    static boolean isValidCardNumber(String number) {
        int sum = 0;
        boolean doubled = false;
        // Walks from the rightmost digit, doubling every second digit to its left.
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            // Any non-digit, including a space, fails the check. An empty string skips the loop
            // and gives a sum of 0, which returns true.
            if (!Character.isDigit(c)) {
                return false;
            }
            int digit = c - '0';
            if (doubled) {
                digit *= 2;
                // Subtracting 9 equals adding the two digits of the product. For example, 8
                // doubles to 16, which becomes 7.
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        // For "4111111111111111", the eight undoubled 1s give 8, the seven doubled 1s give 14, and
        // the doubled 4 gives 8, for a total of 30, which is valid. Ending in 2 instead gives 31,
        // which is invalid.
        return sum % 10 == 0;
    }
}
