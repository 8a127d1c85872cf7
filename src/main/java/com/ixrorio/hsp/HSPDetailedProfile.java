package com.ixrorio.hsp;

/**
 * A member's detailed profile; here only the identity provider codes that the login uses.
 */
public class HSPDetailedProfile {
	/** The identity providers a member's account can be linked to, by their login name. */
	public enum HSPIDPCode {
		HSP_IDP_TWITTER("twitter"),
		HSP_IDP_FACEBOOK("facebook");

		private final String mName;

		HSPIDPCode(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}
	}
}
