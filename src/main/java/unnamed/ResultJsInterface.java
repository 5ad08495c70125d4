/*
 * Receives calls from page JavaScript under the HTMLOUT name, acting only while the form marks the
 * current page as on the gateway. processHTML pulls pipe-separated key=value pairs out of the page
 * and stores them on the form with a success or failure message. It then schedules FinishRunnable
 * to close the activity five seconds later. finishActivity closes the activity at once with the
 * same extras.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

final class ResultJsInterface {
	final CardPaymentForm request;

	ResultJsInterface(CardPaymentForm request, Context context) {
		this.request = request;
	}

	@JavascriptInterface
	public void processHTML(String html) {
		System.out.println("processHTML");
		if (!this.request.onGatewayPage) {
			return;
		}

		String response = html.replace("\n", "");

		// The pairs lie between the first "|" and the next "</h5>" after it. For example,
		// "x|a=1|b|c=2=3</h5>" gives keys a, b, c and values "1", "", "2=3". The split with limit
		// 2 keeps any later equals signs inside the value.
		int end = response.indexOf("</h5>", response.indexOf("|"));
		if (response.contains("|") && end != -1) {
			SslProtocolSocketFactory.processing = true;
			String paramsvalue = response.substring(response.indexOf("|") + 1,
					end);

			String[] params = paramsvalue.split("\\|");

			String[] keyArray = new String[params.length];
			String[] valueArray = new String[params.length];

			for (int i = 0; i < params.length; i++) {
				String[] pair = params[i].split("\\=", 2);

				if (pair.length == 1) {
					keyArray[i] = pair[0];
					valueArray[i] = "";
				} else if (pair.length == 2) {
					keyArray[i] = pair[0];
					valueArray[i] = pair[1];
				}
			}

			this.request.responseKeyArray = keyArray;
			this.request.responseValueArray = valueArray;
		}

		// The outcome depends only on whether "success_00" appears anywhere in the page, even when
		// no pairs were found.
		if (response.indexOf("success_00") != -1) {
			this.request.resultMessage = "Transaction Successful!";
		} else {
			this.request.resultMessage = "Transaction Failed!";
		}

		// The 5000 ms delay leaves the result page on screen before FinishRunnable closes the
		// activity.
		new Handler().postDelayed(new FinishRunnable(this), 5000L);
	}

	@JavascriptInterface
	public void finishActivity() {
		if (!this.request.onGatewayPage) {
			return;
		}
		Intent resultIntent = new Intent();
		resultIntent.putExtra("status", this.request.resultMessage);
		if ((this.request.responseKeyArray != null)
				&& (this.request.responseValueArray != null)) {
			resultIntent.putExtra("responseKeyArray",
					this.request.responseKeyArray);
			resultIntent.putExtra("responseValueArray",
					this.request.responseValueArray);
		}
		this.request.activity.setResult(1, resultIntent);
		this.request.activity.finish();
		this.request.activity.finishActivity(0);
	}
}
