/*
 * Resolves every lookup against the game activity fetched from HSPCore on each call, so resources
 * follow whichever activity is current. All typed getters go through getResourceId.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrorio.hsp.HSPCore;

/**
 * Finds the game activity's resources by name. Value resources (string, color, ...) keep their
 * dotted names; file resources (layout, drawable) cannot hold dots, so dots become underscores.
 */
public final class ResourceUtil {
	private ResourceUtil() {
	}

	public static Activity getActivity() {
		return HSPCore.getInstance().getGameActivity();
	}

	public static Context getContext() {
		return getActivity();
	}

	/** The resource id, or 0 when there is none of that name and type. */
	public static int getResourceId(String name, String type) {
		if ("layout".equals(type) || "drawable".equals(type)) {
			// Example: layout "hsp.common.dialog" is looked up as hsp_common_dialog, while string
			// "hsp.common.ok" keeps its dots.
			name = name.replace('.', '_');
		}
		Context context = getContext();
		// Looks only in the activity's own package, so resources of other packages are not found.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static View getLayout(String name) {
		// Inflated without a parent, so the root's layout attributes are not applied until the
		// view is added to one.
		return LayoutInflater.from(getContext()).inflate(getResourceId(name, "layout"), null);
	}

	/** Inflates the layout with root's layout parameters, attached to it when attachToRoot. */
	public static View getLayout(String name, ViewGroup root, boolean attachToRoot) {
		return LayoutInflater.from(getContext()).inflate(getResourceId(name, "layout"), root, attachToRoot);
	}

	public static String getString(String name, Object... formatArgs) {
		// An unknown name gives id 0, which Resources rejects with NotFoundException rather than
		// returning null.
		return getContext().getResources().getString(getResourceId(name, "string"), formatArgs);
	}

	public static int getColor(String name) {
		return getContext().getResources().getColor(getResourceId(name, "color"), null);
	}

	public static Drawable getDrawable(String name) {
		return getContext().getResources().getDrawable(getResourceId(name, "drawable"), null);
	}
}
