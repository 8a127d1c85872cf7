/*
 * Static picture helpers that use ResourceUtil's application context: a conversion from dip to
 * pixels by display density, and a circular crop of a bitmap into a drawable.
 */
package com.ixrorio.hsp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Picture helpers of the screens.
 */
public final class BitmapUtil {
	private BitmapUtil() {
	}

	/** Converts density-independent pixels to the screen's pixels, rounded. */
	public static int dipToPx(float dip) {
		// At density 1.5, 10 dip gives round(15.0) = 15 and 7 dip gives round(10.5) = 11.
		return Math.round(dip * ResourceUtil.getContext().getResources().getDisplayMetrics().density);
	}

	/** The picture cut to a circle (null for none). */
	public static Drawable getRoundPicture(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The circle fits the shorter side: a 120x80 bitmap gives an 80x80 result with radius 40,
		// drawn from the bitmap's top-left 80x80 because the shader is not shifted.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return new BitmapDrawable(ResourceUtil.getContext().getResources(), round);
	}
}
