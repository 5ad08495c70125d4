/*
 * Handles the cancel button: it returns result code 1 with a "status" extra of "Transaction
 * Failed!" and closes the activity held by the shared form.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Click listener for cancel button
 */
public final class CancelClickListener implements OnClickListener {

    private CardPaymentForm owner;

    public CancelClickListener(CardPaymentForm cpform) {
        owner = cpform;
    }

    public final void onClick(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("status", "Transaction Failed!");
        owner.activity.setResult(1, returnIntent);
        owner.activity.finish();
        owner.activity.finishActivity(0);
    }
}
