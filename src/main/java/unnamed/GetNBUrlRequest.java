/*
 * Starts a net-banking payment along the same path as the card flow. It posts with ttype
 * NBFundTransfer and a bankid in place of the encoded card block. The reply's ttype, txnStage,
 * tempTxnId and token params are copied onto the shared form. On success onPostExecute opens the
 * gateway page in a web view wired to the HTMLOUT bridge; on failure it finishes the activity with
 * the error as status. The result code 0 or 1 from doInBackground is the only link between the two
 * phases.
 */
package unnamed;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class GetNBUrlRequest extends AsyncTask<Void, Void, Integer> {

	private CardPaymentForm request;

	public GetNBUrlRequest(CardPaymentForm request) {
		super();
		this.request = request;
	}

	protected void onPreExecute() {
		System.out.println("GetNBUrlRequest onPreExecute");
		SslProtocolSocketFactory.showProgressDialog(this.request.activity);
		super.onPreExecute();
	}

	protected Integer doInBackground(Void... params) {
		System.out.println("GetNBUrlRequest doInBackground");
		try {
			String nbURL = SslProtocolSocketFactory.baseUrl
					+ "paynetz/epi/fts?";

			// The password and return URL are encoded here. The bank id and the other fields are
			// appended unchanged, so they must not contain & or =.
			String nbURLParam = "login=" + this.request.login + "&pass="
					+ URLEncoder.encode(this.request.password, "UTF-8") + "&ttype=NBFundTransfer&prodid="
					+ this.request.prodId + "&amt=" + this.request.amount
					+ "&txncurr=" + this.request.currency + "&txnscamt="
					+ this.request.txnScAmount + "&clientcode="
					+ this.request.clientCode + "&txnid=" + this.request.txnId
					+ "&date=" + this.request.date + "&custacc="
					+ this.request.custAcc + "&ru=" + URLEncoder.encode(this.request.returnUrl, "UTF-8")
					+ "&bankid=" + this.request.bankId;

			// Optional udf values are added only when non-null and non-empty, and each one is
			// URL-encoded. A missing field produces no parameter at all.
			if ((this.request.udf1 != null)
					&& !(this.request.udf1.equalsIgnoreCase(""))) {
				nbURLParam = nbURLParam + "&udf1=" + URLEncoder.encode(this.request.udf1, "UTF-8");
			}
			if ((this.request.udf2 != null)
					&& !this.request.udf2.equalsIgnoreCase("")) {
				nbURLParam = nbURLParam + "&udf2=" + URLEncoder.encode(this.request.udf2, "UTF-8");
			}
			if ((this.request.udf3 != null)
					&& !this.request.udf3.equalsIgnoreCase("")) {
				nbURLParam = nbURLParam + "&udf3=" + URLEncoder.encode(this.request.udf3, "UTF-8");
			}
			if ((this.request.udf4 != null)
					&& !this.request.udf4.equalsIgnoreCase("")) {
				nbURLParam = nbURLParam + "&udf4=" + URLEncoder.encode(this.request.udf4, "UTF-8");
			}
			if ((this.request.udf9 != null)
					&& !this.request.udf9.equalsIgnoreCase("")) {
				nbURLParam = nbURLParam + "&udf9=" + URLEncoder.encode(this.request.udf9, "UTF-8");
			}
			// the parameters carry the password, so only the endpoint is logged
			System.out.println("URL :: " + nbURL);

			String response = new HttpXmlClient().sendRequest(nbURL,
					nbURLParam);
			// A reply beginning with "Error" skips parsing and becomes the failure status with
			// result 1.
			if (response.startsWith("Error")) {
				this.request.errorMessage = response;
				return 1;
			}
			Document responseXML = HttpXmlClient.parseXml(response);

			NodeList urlNodes = responseXML.getElementsByTagName("url");
			// Throws when the reply has no url element, since item(0) is then null; the catch
			// converts that into result 1. The value is only printed.
			String url = urlNodes.item(0).getTextContent();
			System.out.println(" -----------URL ----------- " + url);

			NodeList paramNodes = responseXML.getElementsByTagName("param");

			// Each of the four expected names is matched case-insensitively and stored with its
			// server spelling and trimmed text, because onPostExecute puts both into the URL. Any
			// other param is ignored.
			for (int i = 0; i < paramNodes.getLength(); i++) {
				Element paramElement = (Element) paramNodes.item(i);
				String name = paramElement.getAttribute("name").trim();

				if (name.equalsIgnoreCase("ttype")) {
					this.request.ttypeKey = name;
					this.request.ttypeValue = paramElement.getTextContent()
							.trim();
				} else if (name.equalsIgnoreCase("tempTxnId")) {
					this.request.tempTxnIdKey = name;
					this.request.tempTxnIdValue = paramElement.getTextContent()
							.trim();
				} else if (name.equalsIgnoreCase("token")) {
					this.request.tokenKey = name;
					this.request.tokenValue = paramElement.getTextContent()
							.trim();
				} else if (name.equalsIgnoreCase("txnStage")) {
					this.request.txnStageKey = name;
					this.request.txnStageValue = paramElement.getTextContent()
							.trim();
				}
			}

		} catch (Exception e) {
			// Any exception from encoding, the request or XML parsing ends here. Its message,
			// possibly null, becomes the status shown to the caller.
			e.printStackTrace();
			this.request.errorMessage = e.getMessage();
			return 1;
		}
		return 0;
	}

	protected void onPostExecute(Integer result) {
		System.out.println("GetNBUrlRequest onPostExecute");
		// Closes the static dialog opened in onPreExecute before either outcome is handled.
		SslProtocolSocketFactory.progressDialog.dismiss();
		if (result == 0) {
			this.request.activity
					.setContentView(this.request.activity
							.getResources()
							.getIdentifier(
									"nb_webview_screen",
									"layout",
									this.request.activity
											.getPackageName()));
			this.request.webView = (WebView) this.request.activity
					.findViewById(this.request.activity
							.getResources()
							.getIdentifier("wv_nb_screen", "id",
									this.request.activity
											.getPackageName()));
			// Navigation is kept inside this view by PaymentWebViewClient. ResultJsInterface,
			// reachable from page scripts as HTMLOUT once JavaScript is on, reads the final page.
			this.request.webView
					.setWebViewClient(new PaymentWebViewClient(
							request));
			
			this.request.webView.getSettings()
					.setLoadsImagesAutomatically(true); // load images

			this.request.webView.getSettings().setJavaScriptEnabled(true);
			this.request.webView.addJavascriptInterface(
					new ResultJsInterface(request, this.request.activity),
					"HTMLOUT");

			this.request.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// Builds the gateway URL from the four stored pairs in the order ttype, txnStage,
			// tempTxnId, token. A pair the reply lacked shows up as "null" text.
			this.request.webView.loadUrl(SslProtocolSocketFactory.baseUrl
					+ "paynetz/epi/fts?" + this.request.ttypeKey + "="
					+ this.request.ttypeValue + "&"
					+ this.request.txnStageKey + "="
					+ this.request.txnStageValue + "&"
					+ this.request.tempTxnIdKey + "="
					+ this.request.tempTxnIdValue + "&"
					+ this.request.tokenKey + "=" + this.request.tokenValue);
		} else {
			// The failure path also uses result code 1, with the error text as the only
			// distinguishing extra.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("status", this.request.errorMessage);
			this.request.activity.setResult(1, resultIntent);
			this.request.activity.finish();
			this.request.activity.finishActivity(0);
		}
	}
}
