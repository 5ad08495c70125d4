/*
 * Groups the card number into blocks of four as the user types, using the shared CardPaymentForm.
 * For Maestro debit cards it also hides the CVV field while exactly 19 digits are entered.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

/**
 * Groups the card number in blocks of four and toggles the CVV field
 */
public final class CardNumberWatcher implements TextWatcher {

    private CardPaymentForm owner;

    public CardNumberWatcher(CardPaymentForm cpform) {
        owner = cpform;
    }

    public final void onTextChanged(CharSequence s, int start,
                              int before, int count) {

    }

    public final void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    public final void afterTextChanged(Editable s) {

        // Lengths 5, 10, 15 and so on are where a separator follows a full group. A trailing space
        // at such a length is deleted, so "1234 " becomes "1234" when the user backspaces over a
        // digit.
        if (s.length() > 0 && (s.length() % 5) == 0) {
            final char c = s.charAt(s.length() - 1);
            if (' ' == c) {
                s.delete(s.length() - 1, s.length());
            }
        }
        // If the character at a multiple-of-five length is a digit, a space is inserted before it,
        // so "12345" becomes "1234 5". No space is inserted once the text already splits into more
        // than four groups.
        if (s.length() > 0 && (s.length() % 5) == 0) {
            char c = s.charAt(s.length() - 1);
            if (Character.isDigit(c)
                    && TextUtils.split(s.toString(), " ").length <= 4) {
                s.insert(s.length() - 1, " ");
            }
        }
        /**
         *
         * For a Maestro debit card, hide the CVV field when the card number
         * has 19 digits
         */
        if (owner.cardType.equalsIgnoreCase("DC")) {
            if (owner.cardBrand.equalsIgnoreCase("MAESTRO")) {
                owner.cardNumber = owner.cardNumberField.getText()
                        .toString();
                // Spaces are stripped so that the 19-character check counts digits only.
                owner.cardNumber = owner.cardNumber.replaceAll(" ", "");
                if (owner.cardNumber.length() == 19) {
                    owner.cvvField.setVisibility(View.GONE);
                } else {
                    owner.cvvField.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
