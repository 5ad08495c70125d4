/*
 * Keeps every navigation inside the payment web view and records whether the current page is on
 * the gateway base URL. It shows the shared progress dialog while a page loads. When a page whose
 * URL contains "/param" finishes, it injects JavaScript that hands the page's HTML to the HTMLOUT
 * bridge. A load error ends the activity with the error description as status.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PaymentWebViewClient extends WebViewClient {
	private CardPaymentForm request;

	PaymentWebViewClient(CardPaymentForm request) {
		this.request = request;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the URL here and returning true keeps redirects and links in this view instead
		// of handing them to another app.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		System.out.println("NB MyBrowser : onPageStarted");
		// Set before each page loads. ResultJsInterface ignores bridge calls while this is false,
		// so only pages under baseUrl can report a result.
		this.request.onGatewayPage = url.startsWith(SslProtocolSocketFactory.baseUrl);
		if (SslProtocolSocketFactory.progressDialog == null) {
			System.out.println("In null");
			SslProtocolSocketFactory.showProgressDialog(this.request.activity);
			return;
		}
		if (!SslProtocolSocketFactory.progressDialog.isShowing()) {
			System.out.println("In show");
			SslProtocolSocketFactory.progressDialog.show();
		}
		System.out.println("in.......");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if ((SslProtocolSocketFactory.progressDialog != null)
				&& SslProtocolSocketFactory.progressDialog.isShowing()) {
			SslProtocolSocketFactory.progressDialog.dismiss();
		}
		super.onPageFinished(this.request.webView, url);
		if (url.indexOf("/param") != -1) {
			// The script wraps the inner HTML of the html element in head tags and passes it to
			// processHTML.
			this.request.webView
					.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
	}

	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		if ((SslProtocolSocketFactory.progressDialog != null)
				&& SslProtocolSocketFactory.progressDialog.isShowing()) {
			SslProtocolSocketFactory.progressDialog.dismiss();
		}
		Intent resultIntent = new Intent();
		resultIntent.putExtra("status", description);
		this.request.activity.setResult(1, resultIntent);
		this.request.activity.finish();
		this.request.activity.finishActivity(0);
	}
}
