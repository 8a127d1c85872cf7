/*
 * Hosts a JavaScript-enabled WebView as a content view. It reads the address from getWebUrl in
 * onCreate rather than in the constructor, because subclass fields are still unset while this
 * constructor runs. Back presses walk the page history before they close the view.
 */
package com.ixrorio.hsp.ui.view;

import android.webkit.WebView;

import com.ixrorio.hsp.HSPWebClient;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

/**
 * Shows a web page: by default its "weburl" parameter. The page is loaded when the view is first
 * shown, so that subclasses may give the address from their own fields.
 */
public class HSPWebView extends ContentViewContainer {
	private static final String TAG = "HSPWebView";
	protected final WebView mWebView;

	public HSPWebView(HSPUiUri uri) {
		super(uri);
		mWebView = new WebView(ResourceUtil.getActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// This client forwards to the view's own hook, so subclasses override onPageFinished
		// instead of installing a client of their own.
		mWebView.setWebViewClient(new HSPWebClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				HSPWebView.this.onPageFinished(view, url);
			}
		});
		setView(mWebView);
	}

	protected String getWebUrl() {
		return getUiUri().getParameter("weburl");
	}

	@Override
	protected void onCreate() {
		String url = getWebUrl();
		Log.d(TAG, "load: " + url);
		// A missing address leaves the view blank. A present one passes through
		// AuthPageUrlUtil.getProviderUrl before it is loaded.
		if (url != null) {
			mWebView.loadUrl(AuthPageUrlUtil.getProviderUrl(url));
		}
	}

	/**
	 * Does nothing by default.
	 */
	protected void onPageFinished(WebView view, String url) {
	}

	/** Goes back in the page's history, and closes the view at its first page. */
	@Override
	protected void onBackButtonPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			closeView();
		}
	}
}
