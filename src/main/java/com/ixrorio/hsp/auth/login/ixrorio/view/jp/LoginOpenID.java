/*
 * Shows the login web page, using the address the view's URI gives when there is one and the auth
 * page address otherwise.
 */
package com.ixrorio.hsp.auth.login.ixrorio.view.jp;

import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.HSPWebView;

/**
 * The HSP server's login page, where the member picks an identity provider; its links
 * (HSPLSP://OpenIdpLogin?provider=...) open that provider's login view.
 */
public class LoginOpenID extends HSPWebView {
	public LoginOpenID(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected String getWebUrl() {
		String url = super.getWebUrl();
		// A null from the base view means the URI carried no address, so the default login page
		// address is loaded.
		return url != null ? url : AuthPageUrlUtil.getLoginPageUrl();
	}
}
