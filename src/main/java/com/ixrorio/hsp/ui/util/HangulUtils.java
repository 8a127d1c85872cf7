/*
 * Maps Hangul syllables to their initial consonants, so that names can be grouped by first sound.
 */
package com.ixrorio.hsp.ui.util;

/**
 * Hangul helpers for grouping names.
 */
public final class HangulUtils {
	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
	private static final char FIRST_SYLLABLE = 0xAC00;
	private static final char LAST_SYLLABLE = 0xD7A3;

	private HangulUtils() {
	}

	/** Each Hangul syllable replaced by its initial consonant; other characters stay. */
	public static String getHangulInitialSound(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			// Each initial covers 21 vowels times 28 finals, which is 588 syllables. For example,
			// 나 is 0xB098, its offset is 1176, and 1176 / 588 = 2 picks ㄴ.
			out.append(c >= FIRST_SYLLABLE && c <= LAST_SYLLABLE ? INITIALS.charAt((c - FIRST_SYLLABLE) / (21 * 28)) : c);
		}
		return out.toString();
	}
}
