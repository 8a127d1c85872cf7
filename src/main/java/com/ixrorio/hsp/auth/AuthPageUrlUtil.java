/*
 * Builds every page address from HSPCore's configured server address, so the core must be
 * configured before any of these calls. The login and mapping pages carry the game number as the
 * gameNo query parameter.
 */
package com.ixrorio.hsp.auth;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.util.StringUtil;

/**
 * Addresses of the HSP server's login and account-mapping pages, and of the identity providers'
 * endpoints.
 */
public final class AuthPageUrlUtil {
	/** System property: the server that stands in for the identity providers' endpoints, e.g. http://127.0.0.1:PORT. */
	public static final String PROVIDER_SERVER = "hsp.provider.server";

	public static String getLoginPageUrl() {
		return getPageUrl("login") + "?gameNo=" + HSPCore.getInstance().getGameNo();
	}

	/** The mapping page for the given provider; an empty provider lets the member choose. */
	public static String getMappingPageUrl(String provider) {
		// The provider is URL-encoded, and a null provider becomes the empty value, so the address
		// always ends in "&provider=" followed by a value, possibly empty.
		return getPageUrl("mapping") + "?gameNo=" + HSPCore.getInstance().getGameNo() + "&provider="
				+ StringUtil.getUrlEncodedString(provider == null ? "" : provider);
	}

	/** A page of the server, such as "login", "mapping" or "terms/use". */
	public static String getPageUrl(String page) {
		return HSPCore.getInstance().getConfiguration().getServerAddress() + "/auth/page/" + page;
	}

	/**
	 * An identity provider's endpoint (https://host/path): when the system property
	 * hsp.provider.server is set, the server it names stands in for it, at {server}/host/path;
	 * unset, and for the HSP server's own pages, the address stays.
	 */
	public static String getProviderUrl(String url) {
		String server = System.getProperty(PROVIDER_SERVER);
		if (server == null || url == null || url.startsWith(server)
				|| url.startsWith(HSPCore.getInstance().getConfiguration().getServerAddress())) {
			return url;
		}
		return server + "/" + url.replaceFirst("^https?://", "");
	}
}
