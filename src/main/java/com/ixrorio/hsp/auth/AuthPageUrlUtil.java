package com.ixrorio.hsp.auth;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.util.StringUtil;

/**
 * Addresses of the HSP server's login and account-mapping pages, and of the identity providers'
 * endpoints.
 */
public final class AuthPageUrlUtil {
	public static String getLoginPageUrl() {
		return getPageUrl("login") + "?gameNo=" + HSPCore.getInstance().getGameNo();
	}

	/** The mapping page for the given provider; an empty provider lets the member choose. */
	public static String getMappingPageUrl(String provider) {
		return getPageUrl("mapping") + "?gameNo=" + HSPCore.getInstance().getGameNo() + "&provider="
				+ StringUtil.getUrlEncodedString(provider == null ? "" : provider);
	}

	/** A page of the server, such as "login", "mapping" or "terms/use". */
	public static String getPageUrl(String page) {
		return HSPCore.getInstance().getConfiguration().getServerAddress() + "/auth/page/" + page;
	}

	/**
	 * An identity provider's endpoint (https://host/path), which the HSP server the core is
	 * configured with stands in for, at {server}/host/path.
	 */
	public static String getProviderUrl(String url) {
		String server = HSPCore.getInstance().getConfiguration().getServerAddress();
		if (server == null || url == null || url.startsWith(server)) {
			return url;
		}
		return server + "/" + url.replaceFirst("^https?://", "");
	}
}
