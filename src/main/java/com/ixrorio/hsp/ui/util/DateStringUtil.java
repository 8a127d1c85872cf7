/*
 * Turns a date into list text: the localized "today" string when the date falls on the current
 * day, otherwise the locale's medium date format.
 */
package com.ixrorio.hsp.ui.util;

import android.text.format.DateUtils;

import com.ixrorio.hsp.ui.ResourceUtil;

import java.text.DateFormat;
import java.util.Date;

/**
 * A date as the lists show it: "today" for today, the date otherwise.
 */
public final class DateStringUtil {
	private DateStringUtil() {
	}

	/**
	 * date must not be null, since getTime is called on it first; isToday compares against the
	 * device's current day.
	 */
	public static String getDateString(Date date) {
		if (DateUtils.isToday(date.getTime())) {
			return ResourceUtil.getString("hsp.view.date.today");
		}
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}
}
