/*
 * Each address the web view is about to open is passed to HSPWebClientHandlerManager.process. Its
 * return value decides whether the web view skips loading the address. The handler answers later
 * through the HSPWebClientCB built here, which holds the view and the callback name.
 */
package com.ixrorio.hsp;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.webclient.HSPWebClientHandlerManager;

/**
 * The web client of the SDK's web views: a link whose scheme and name have a handler in
 * {@link HSPWebClientHandlerManager} (e.g. HSPLSP://OpenIdpLogin?provider=facebook) goes to that
 * handler instead of being loaded. When the link names a JavaScript function in its "callback"
 * parameter, the handler's result code is handed to it.
 */
public class HSPWebClient extends WebViewClient {
	private static final String TAG = "HSPWebClient";

	/** The answer of a handler to the page that called it. */
	public interface HSPWebClientCB {
		void onResult(Object data, HSPResult result);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		// The callback name is read from the address before process runs, so the closure can call
		// into the same page when the handler answers.
		final String callback = Uri.parse(url).getQueryParameter("callback");
		return HSPWebClientHandlerManager.process(url, new HSPWebClientCB() {
			public void onResult(Object data, HSPResult result) {
				Log.d(TAG, "web client handler result: " + result);
				if (callback != null) {
					// Only the numeric code reaches the page. For example, a success runs
					// javascript:done(0) when callback=done; the data argument and the message are
					// not passed.
					view.loadUrl("javascript:" + callback + "(" + result.getCode() + ")");
				}
			}
		});
	}
}
