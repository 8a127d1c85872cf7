package com.ixrorio.hsp.util;

import com.ixrorio.hsp.ui.ResourceUtil;

public final class BitmapUtil {
	/** Converts density-independent pixels to the screen's pixels, rounded. */
	public static int dipToPx(float dip) {
		return Math.round(dip * ResourceUtil.getContext().getResources().getDisplayMetrics().density);
	}
}
