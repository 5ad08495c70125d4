/*
 * Logs each spinner selection to standard output and ignores a cleared selection.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

/**
 * Listener for spinner item selection
 */
final class SpinnerSelectionListener implements OnItemSelectedListener {

    private CardPaymentForm owner;

    SpinnerSelectionListener(CardPaymentForm cpform) {
        owner = cpform;
    }

    public final void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        System.out.println("SELECTED : " + parent.getItemAtPosition(pos) + " - "
                + parent.getItemAtPosition(pos));

    }

    public final void onNothingSelected(AdapterView<?> parent) {

    }

}
