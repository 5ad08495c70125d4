/*
 * Runs when the pay button is pressed: it copies the form's view values into the shared
 * CardPaymentForm and checks them in order. The checks are non-empty fields, at least 13 digits,
 * isValidCardNumber, expiry not before the current month, and a CVV of at least three characters.
 * The first failing check shows a toast and stops. Once all pass, it hides the keyboard and
 * encrypts "number|cvv|year|month" into encryptedCardData. It then starts GetCardUrlRequest, which
 * receives the same form.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorrovia.ipg.data.security.SecureCardData;

import java.util.Calendar;

/**
 * Click listener for submit button
 */
public final class SubmitClickListener implements OnClickListener {

    private CardPaymentForm owner;

    public SubmitClickListener(CardPaymentForm cpform) {
        owner = cpform;
    }

    /**
     * This will encrypt the card data and make a call to server to
     * initiate a payment
     */

    public final void onClick(View v) {

        // These positions index the same expiryYears and expiryMonths arrays the spinner adapters
        // were built from.
        int expYearPosition = owner.expiryYearSpinner.getSelectedItemPosition();
        int expMonthPosition = owner.expiryMonthSpinner.getSelectedItemPosition();
        owner.cardName = owner.cardNameField.getText().toString();
        owner.cardNumber = owner.cardNumberField.getText().toString();
        // Spaces added by CardNumberWatcher are removed so the length and number checks see digits
        // only.
        owner.cardNumber = owner.cardNumber.replaceAll(" ", "");
        // When the CVV field is hidden (a 19-digit Maestro debit card), the fixed value "123" is
        // used, which passes the empty and length checks below.
        if (owner.cvvField.getVisibility() == View.VISIBLE) {
            owner.cvv = owner.cvvField.getText().toString();
        } else {
            owner.cvv = "123";
        }

        owner.expiryYear = owner.expiryYears[expYearPosition];
        owner.expiryMonth = owner.expiryMonths[expMonthPosition];

        if (!owner.cardName.equalsIgnoreCase("")
                && !owner.cardNumber.equalsIgnoreCase("")
                && !owner.cvv.equalsIgnoreCase("")) {
            // Any number shorter than 13 digits is rejected before isValidCardNumber is called.
            if (owner.cardNumber.length() < 13) {
                Toast.makeText(owner.activity,
                        "Invalid Card Number.",
                        Toast.LENGTH_LONG).show();
            } else if (!CardPaymentForm.isValidCardNumber(owner.cardNumber)) {
                Toast.makeText(owner.activity,
                        "Please enter valid Card Number.",
                        Toast.LENGTH_LONG).show();
            } else {

                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, matching the month
                // values parsed below.
                int month = now.get(Calendar.MONTH) + 1;

                System.out.println("DATE : " + year + " : " + month);

                // The year is rejected only if it is before the current one. In the same year the
                // month is rejected only when the current month is later: with current month 6,
                // expiry month 5 fails and expiry month 6 passes.
                if (year > Integer.parseInt(owner.expiryYear)) {
                    Toast.makeText(owner.activity,
                            "Expiry year should be greater than current",
                            Toast.LENGTH_LONG).show();
                } else if (year == Integer.parseInt(owner.expiryYear)
                        && month > Integer.parseInt(owner.expiryMonth)
                        && month != Integer.parseInt(owner.expiryMonth)) {
                    Toast.makeText(owner.activity,
                            "Expiry month should be greater than current",
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only a minimum is checked here; the maximum length comes from the input
                    // filter set in PayActivity (4 for CC, 3 for DC).
                    if (owner.cvv.length() < 3) {
                        Toast.makeText(owner.activity,
                                "Please enter valid CVV",
                                Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            // The keyboard is hidden only when some view has focus, because
                            // getCurrentFocus can return null.
                            InputMethodManager imm = (InputMethodManager) owner.activity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            View focus = owner.activity.getCurrentFocus();
                            if (focus != null) {
                                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                            }

                            // Fields are joined with "|" in the order number, CVV, year, month,
                            // for example "4111111111111111|123|2030|" followed by the selected
                            // month.
                            String ccData = owner.cardNumber + "|" + owner.cvv
                                    + "|" + owner.expiryYear + "|" + owner.expiryMonth;
                            /**
                             * This will store the encrypted card info in object
                             */
                            owner.encryptedCardData = new SecureCardData()
                                    .encryptData(ccData);
                        } catch (Exception e) {
                            // If encryption throws, only a stack trace is printed and the method
                            // returns without a toast or a request.
                            e.printStackTrace();
                            return;
                        }


                        // The request reads encryptedCardData and the other values from the same
                        // form object.
                        new GetCardUrlRequest(owner).execute();

                    }
                }
            }
        } else {
            Toast.makeText(owner.activity,
                    "Please enter all details.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
