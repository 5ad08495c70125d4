/*
 * Closes the payment activity with result code 1. The status message from the form shared through
 * the JavaScript interface is returned as an intent extra, and the parsed response key and value
 * arrays are added when both are non-null.
 */
package unnamed;

import android.content.Intent;

final class FinishRunnable implements Runnable {
	private ResultJsInterface jsInterface;

	FinishRunnable(ResultJsInterface jsInterface) {
		this.jsInterface = jsInterface;
	}

	@Override
	public void run() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("status",
				this.jsInterface.request.resultMessage);
		if ((this.jsInterface.request.responseKeyArray != null)
				&& (this.jsInterface.request.responseValueArray != null)) {
			resultIntent.putExtra("responseKeyArray",
					this.jsInterface.request.responseKeyArray);
			resultIntent.putExtra("responseValueArray",
					this.jsInterface.request.responseValueArray);
		}
		this.jsInterface.request.activity.setResult(1, resultIntent);
		this.jsInterface.request.activity.finish();
		this.jsInterface.request.activity.finishActivity(0);
	}
}
