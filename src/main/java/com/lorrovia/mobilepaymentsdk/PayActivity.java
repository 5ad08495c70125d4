/*
 * Reads the payment parameters from the launching intent, replaces spaces in them with %20, and
 * builds a CardPaymentForm that the listeners and requests in this SDK share. If a card type is
 * present, it inflates the card-entry layout and finds every view by resource name at runtime. It
 * then attaches the form's fields, the card-number watcher, the expiry spinners and the pay and
 * cancel buttons to that one form. Without a card type it builds a bank form and calls
 * GetNBUrlRequest.execute() instead. The static SslProtocolSocketFactory.processing flag is
 * cleared here and read by onKeyDown, so Back closes the screen only while that flag is false.
 */
package com.lorrovia.mobilepaymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.CancelClickListener;
import unnamed.CardNumberWatcher;
import unnamed.CardPaymentForm;
import unnamed.CustomSpinnerAdapter;
import unnamed.GetNBUrlRequest;
import unnamed.SslProtocolSocketFactory;
import unnamed.SubmitClickListener;

/**
 * Activity class
 */
public class PayActivity extends Activity {
    /**
     * Every field starts as an empty string and is overwritten only when the intent has extras.
     * After that, values from encodeSpacesOrNull can be null, while values from
     * encodeSpacesOrEmpty never are.
     */
    private String merchantId = "";
    private String txnAmount = "";
    private String loginId = "";
    private String password = "";
    private String prodId = "";
    private String txnCurrency = "";
    private String clientCode = "";
    private String customerAccount = "";
    private String channelId = "";
    private String amount = "";
    private String txnId = "";
    private String txnDate = "";
    private String cardType = "";
    private String cardAssociate = "";
    private String bankId = "";
    private String returnUrl = "";
    private String customerName = "";
    private String customerEmail = "";
    private String customerMobile = "";
    private String billingAddress = "";
    private String optionalUdf9 = "";

    /**
     * Replaces every space with %20 and passes null through unchanged; for example "John Smith"
     * becomes "John%20Smith".
     */
    private static String encodeSpacesOrNull(String s) {
        String result = null;
        if (s != null) {
            result = s.replaceAll(" ", "%20");
        }
        return result;

    }

    /**
     * Does the same replacement but turns a null input into an empty string, so the optional
     * customer fields below are never null.
     */
    private static String encodeSpacesOrEmpty(String s) {
        String result = "";
        if (s != null) {
            result = s.replaceAll(" ", "%20");
        }
        return result;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // When the intent has no extras, every field keeps its empty default, including cardType,
        // which is non-null, so the card branch below is taken.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Clears the shared flag that onKeyDown checks, so each new payment screen starts with
            // Back able to close it.
            SslProtocolSocketFactory.processing = false;
            merchantId = encodeSpacesOrNull(intent.getStringExtra("merchantId"));
            txnAmount = encodeSpacesOrNull(intent.getStringExtra("txnscamt"));
            loginId = encodeSpacesOrNull(intent.getStringExtra("loginid"));
            password = encodeSpacesOrNull(intent.getStringExtra("password"));
            prodId = encodeSpacesOrNull(intent.getStringExtra("prodid"));
            txnCurrency = encodeSpacesOrNull(intent.getStringExtra("txncurr"));
            clientCode = encodeSpacesOrNull(intent.getStringExtra("clientcode"));
            customerAccount = encodeSpacesOrNull(intent.getStringExtra("custacc"));
            channelId = encodeSpacesOrNull(intent.getStringExtra("channelid"));
            amount = encodeSpacesOrNull(intent.getStringExtra("amt"));
            txnId = encodeSpacesOrNull(intent.getStringExtra("txnid"));
            txnDate = encodeSpacesOrNull(intent.getStringExtra("date"));
            // If the "cardtype" extra is absent this becomes null, and that null is what sends
            // control to the bank branch below.
            cardType = encodeSpacesOrNull(intent.getStringExtra("cardtype"));
            cardAssociate = encodeSpacesOrNull(intent.getStringExtra("cardAssociate"));
            bankId = encodeSpacesOrNull(intent.getStringExtra("bankid"));
            // These optional customer details use the empty-string variant, so a missing extra
            // becomes "" and not null.
            customerName = encodeSpacesOrEmpty(intent.getStringExtra("customerName"));
            customerEmail = encodeSpacesOrEmpty(intent.getStringExtra("customerEmailID"));
            customerMobile = encodeSpacesOrEmpty(intent.getStringExtra("customerMobileNo"));
            billingAddress = encodeSpacesOrEmpty(intent.getStringExtra("billingAddress"));
            optionalUdf9 = encodeSpacesOrEmpty(intent.getStringExtra("optionalUdf9"));
            returnUrl = encodeSpacesOrNull(intent.getStringExtra("ru"));
        }

        /**
         * If user selected payment option by entering card details
         */
        if (cardType != null) {
            // Every constructor argument is a String, so swapping two of them still compiles but
            // sends values to the wrong form fields; the order must follow the constructor.
            CardPaymentForm cpf = new CardPaymentForm(PayActivity.this, amount, txnId,
                    txnDate, cardType, cardAssociate, merchantId, txnAmount,
                    loginId, password, prodId, txnCurrency, clientCode,
                    customerAccount, channelId, returnUrl, customerName,
                    customerEmail, customerMobile, billingAddress, optionalUdf9);

            // getIdentifier returns 0 when no resource has the given name. A renamed layout or id
            // therefore fails only at runtime, in setContentView or as a null view below.
            setContentView(PayActivity.this.getResources().getIdentifier(
                    "layout_card_payment_screen", "layout",
                    PayActivity.this.getPackageName()));
            TextView payAmount = (TextView) findViewById(
                    this.getResources().getIdentifier("payAmount", "id",
                            this.getPackageName()));
            // The label shows the form's displayAmount rather than the raw amount extra.
            payAmount.setText(cpf.displayAmount);
            ImageView payImage = (ImageView) findViewById(
                    this.getResources().getIdentifier(
                            "img_lib_atomlogo", "id", this.getPackageName()));
            payImage.setBackgroundResource(this.getResources().getIdentifier("atomlogo", "drawable",
                    this.getPackageName()));
            ImageView cardTypeImage = (ImageView) findViewById(
                    this.getResources().getIdentifier(
                            "img_cardType", "id", this.getPackageName()));
            TextView tv_CardDetails = (TextView) findViewById(
                    this.getResources().getIdentifier(
                            "tv_Card_Details_Label", "id",
                            this.getPackageName()));
            cpf.cardNameField = (EditText) findViewById(
                    this.getResources().getIdentifier("et_Card_Name", "id",
                            this.getPackageName()));
            cpf.cardNumberField = (EditText) findViewById(
                    this.getResources().getIdentifier("et_Card_No", "id",
                            this.getPackageName()));
            // The watcher reads cpf.cvvField, which is assigned only further down. This works
            // because the watcher runs only when the user edits the text, after onCreate has
            // finished.
            cpf.cardNumberField.addTextChangedListener(new CardNumberWatcher(
                    cpf));
            // The brand is compared without regard to case. A brand other than VISA, MASTER or
            // MAESTRO leaves the card image without a background, and a null cardBrand would throw
            // here.
            if (cpf.cardBrand.equalsIgnoreCase("VISA"))
                cardTypeImage.setBackgroundResource(this.getResources().getIdentifier(
                        "atom_lib_visa", "drawable",
                        this.getPackageName()));
            else if (cpf.cardBrand.equalsIgnoreCase("MASTER"))
                cardTypeImage.setBackgroundResource(this.getResources().getIdentifier(
                        "atom_lib_master", "drawable",
                        this.getPackageName()));
            else if (cpf.cardBrand.equalsIgnoreCase("MAESTRO"))
                cardTypeImage.setBackgroundResource(this.getResources().getIdentifier(
                        "atom_lib_maestro", "drawable",
                        this.getPackageName()));

            cpf.cvvField = (EditText) findViewById(
                    this.getResources().getIdentifier("et_CVV", "id",
                            this.getPackageName()));
            cpf.expiryYearSpinner = (Spinner) findViewById(
                    this.getResources().getIdentifier("sp_Exp_Year", "id",
                            this.getPackageName()));
            // Both spinners share this row layout.
            int layoutId = this.getResources().getIdentifier("custom_spinner", "layout", this.getPackageName());
            // SubmitClickListener indexes expiryYears and expiryMonths by the spinners' selected
            // positions, so each adapter must show its array in the same order.
            cpf.expiryYearSpinner.setAdapter(new CustomSpinnerAdapter(cpf, this, layoutId,
                    cpf.expiryYears));

            cpf.expiryMonthSpinner = (Spinner) findViewById(
                    this.getResources().getIdentifier("sp_Exp_Month", "id",
                            this.getPackageName()));
            cpf.expiryMonthSpinner.setAdapter(new CustomSpinnerAdapter(cpf, this, layoutId,
                    cpf.expiryMonths));
            // This compares the form's cardType. Any value other than CC or DC leaves the label
            // text unchanged and puts no length limit on the CVV field.
            if (cpf.cardType.equalsIgnoreCase("CC")) {
                tv_CardDetails.setText("CREDIT CARD");
                /**
                 *
                 * This is to restrict the maximum number of characters to 4
                 * for cvv field of Credit Card
                 */
                cpf.cvvField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
            } else if (cpf.cardType.equalsIgnoreCase("DC")) {
                tv_CardDetails.setText("DEBIT CARD");
                /**
                 *
                 * This is to restrict the maximum number of characters to 3 for
                 * CVV field of Debit Card
                 */
                cpf.cvvField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
            }
            Button btn_Card_Pay_Now = (Button) findViewById(
                    this.getResources().getIdentifier("btn_CardPayment_Now",
                            "id", this.getPackageName()));
            Button btn_Card_Cancel = (Button) findViewById(
                    this.getResources().getIdentifier("btn_CardPayment_Cancel",
                            "id", this.getPackageName()));
            // Both buttons work on the same form object, which holds the views and values assigned
            // above.
            btn_Card_Pay_Now.setOnClickListener(new SubmitClickListener(cpf));
            btn_Card_Cancel.setOnClickListener(new CancelClickListener(cpf));
        } else {

            /**
             * If user selected payment option by selecting bank
             */
            CardPaymentForm cardPayment = new CardPaymentForm(PayActivity.this, amount,
                    txnId, txnDate, bankId, merchantId, txnAmount, loginId,
                    password, prodId, txnCurrency, clientCode, customerAccount,
                    returnUrl, customerName, customerEmail,
                    customerMobile, billingAddress, optionalUdf9);

            // This branch never calls setContentView here; the bank flow continues through the
            // request built from the form.
            new GetNBUrlRequest(cardPayment).execute();

        }
    }

    /**
     * Returns true without adding any items, so the options menu has no entries.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. It finishes the activity only when no processing is flagged, so
        // while processing is true a Back press does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!SslProtocolSocketFactory.processing) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
