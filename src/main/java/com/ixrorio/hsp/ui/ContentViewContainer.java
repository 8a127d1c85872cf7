/*
 * Holds one HSP screen's URI and root View and forwards close requests to HSPUiLauncher, which
 * owns the history. Subclasses override the empty lifecycle hooks, and the launcher calls onPause,
 * onResume and onClose as views are stacked and closed.
 */
package com.ixrorio.hsp.ui;

import android.content.Intent;
import android.view.View;

import com.ixrorio.hsp.util.Log;

/**
 * The base of every HSP view: it holds its URI and the View that HSPUiLauncher shows over the
 * game activity. Views build their layout in the constructor and call {@link #setView}; the
 * launcher calls the lifecycle hooks.
 */
public class ContentViewContainer {
	private final HSPUiUri mUiUri;
	/**
	 * Null until a subclass calls setView; until then the launcher shows an empty content area for
	 * this container.
	 */
	private View mView;

	public ContentViewContainer(HSPUiUri uri) {
		mUiUri = uri;
	}

	public HSPUiUri getUiUri() {
		return mUiUri;
	}

	public View getView() {
		return mView;
	}

	/** The URI's parameter as a number; fallback when the URI has none or it is not a number. */
	protected long getNumberParameter(String key, long fallback) {
		try {
			// Example: "page"="3" gives 3. "abc" logs the NumberFormatException and gives
			// fallback, and a missing parameter gives fallback without logging.
			return mUiUri.getParameter(key) != null ? Long.parseLong(mUiUri.getParameter(key)) : fallback;
		} catch (NumberFormatException e) {
			Log.e(getClass().getSimpleName(), e.toString(), e);
			return fallback;
		}
	}

	/** Sets the View shown for this container; shown at once when this is the current view. */
	protected void setView(View view) {
		mView = view;
		// Inside the constructor this container is not yet in the launcher's history, so the call
		// only stores the view, and the launcher shows it once construction returns.
		HSPUiLauncher.getInstance().onViewChanged(this);
	}

	/** Closes this view; the one before it in the history shows again. */
	public void closeView() {
		// The close is queued on the UI thread, so the hooks run there and not within this call.
		HSPUiLauncher.getInstance().closeView(this);
	}

	/** Closes every HSP view and returns to the game. */
	public void closeAllView() {
		HSPUiLauncher.getInstance().closeAllView();
	}

	/** After the view is first shown. */
	protected void onCreate() {
	}

	/** When another view covers this one or it is closed. */
	protected void onPause() {
	}

	/** When this view is shown, first or again. */
	protected void onResume() {
	}

	/** When this view is closed for good. */
	protected void onClose() {
	}

	/** When the game activity turns (Configuration.ORIENTATION_*). */
	protected void onRotate(int orientation) {
	}

	/** When the top bar's title is pressed. */
	protected void onTopBarPressed() {
	}

	/** When back is pressed on this view: closes it. */
	protected void onBackButtonPressed() {
		// Overriding this lets a view stay open. The launcher reports the press as taken whenever
		// a view is open, whatever this method does.
		closeView();
	}

	/** The game activity's onActivityResult, handed to the current view. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
