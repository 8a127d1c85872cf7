/*
 * isEmpty is true for null or zero length. getUrlEncodedString form-encodes in UTF-8, so a space
 * becomes +; every Java platform must support UTF-8, so the exception branch is not expected to
 * run.
 */
package com.ixrorio.hsp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtil {
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/** Encodes the text for a URL query in UTF-8. */
	public static String getUrlEncodedString(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
