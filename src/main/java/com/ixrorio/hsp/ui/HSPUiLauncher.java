/*
 * A single launcher owns the overlay: a vertical root holding the top bar, a content frame and the
 * navigation frame. The root is added once to the game activity and detached when the last view
 * closes. launch builds the URI's class by reflection on the UI thread, pauses the current view,
 * pushes the new one onto mHistory and shows it; close removes a view, runs its hooks, and shows
 * and resumes the one below. The history is guarded by the instance lock for readers on other
 * threads, while layout changes run on the UI thread. When the game activity changes, the old
 * overlay and history are dropped and rebuilt.
 */
package com.ixrorio.hsp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the view a UI URI names and shows it over the game activity: a top bar (unless
 * _topbarShow=false), the view, and the "gnb" navigation bar when one is registered (unless
 * _gnbShow=false). Launched views are kept in a history (unless _history=false) so that closing
 * one shows the one before; _closecurrentview=true closes the current view first.
 */
public final class HSPUiLauncher {
	private static final String TAG = "HSPUiLauncher";
	private static final HSPUiLauncher sInstance = new HSPUiLauncher();

	/**
	 * Oldest first, and the last entry is the view shown. A view appears at most once, because
	 * each launch adds a newly built instance.
	 */
	private final List<ContentViewContainer> mHistory = new ArrayList<ContentViewContainer>();
	/**
	 * The activity the overlay belongs to, compared with the game activity on every launch.
	 */
	private Activity mActivity;
	private LinearLayout mRoot;
	private View mTopBar;
	private FrameLayout mContent;
	private FrameLayout mGnbFrame;
	/**
	 * Built once per overlay from the "gnb" registration and kept across views; it is only hidden
	 * when a view asks.
	 */
	private ContentViewContainer mGnb;
	/**
	 * True only while doLaunch runs a view's constructor.
	 */
	private boolean mConstructing;

	private HSPUiLauncher() {
	}

	public static HSPUiLauncher getInstance() {
		return sInstance;
	}

	/** Builds the URI's view by its (HSPUiUri) constructor and shows it, on the UI thread. */
	public void launch(final HSPUiUri uri) {
		if (uri == null) {
			Log.w(TAG, "launch(null)");
			return;
		}
		Runnable launch = new Runnable() {
			public void run() {
				doLaunch(uri);
			}
		};
		// Posting keeps two launches apart, so the view still under construction is added and
		// shown before the view it launches.
		if (mConstructing) {
			// launched from a view's constructor: after that view is shown
			new Handler(Looper.getMainLooper()).post(launch);
		} else {
			UiThreadUtil.runOnUiThread(launch);
		}
	}

	public void closeCurrentView() {
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				ContentViewContainer current = getCurrentView();
				if (current != null) {
					close(current);
				}
			}
		});
	}

	void closeView(final ContentViewContainer view) {
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				close(view);
			}
		});
	}

	public void closeAllView() {
		UiThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				// Closes from the top down. Each close of the top shows and resumes the view below
				// before the loop closes that one too, and the last close detaches the overlay.
				while (!mHistory.isEmpty()) {
					close(mHistory.get(mHistory.size() - 1));
				}
			}
		});
	}

	/** The view now shown, or null when no HSP view is open. */
	public synchronized ContentViewContainer getCurrentView() {
		return mHistory.isEmpty() ? null : mHistory.get(mHistory.size() - 1);
	}

	/** The open views, oldest first; the last is the one shown. */
	public synchronized List<ContentViewContainer> getHistory() {
		// A copy, so callers can iterate over it while views open and close.
		return new ArrayList<ContentViewContainer>(mHistory);
	}

	/** The navigation bar's view when one is shown, else null. */
	public ContentViewContainer getGnbView() {
		// Null before the overlay is built, and while the current view hides the navigation bar.
		return mGnbFrame != null && mGnbFrame.getVisibility() == View.VISIBLE ? mGnb : null;
	}

	/** For the game activity's onConfigurationChanged: the current view turns. */
	public void onRotate(int orientation) {
		ContentViewContainer current = getCurrentView();
		if (current != null) {
			current.onRotate(orientation);
		}
	}

	/** For the game activity's onActivityResult: handed to the current view. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ContentViewContainer current = getCurrentView();
		if (current != null) {
			current.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** For the game activity's onBackPressed: true when an HSP view took the press. */
	public boolean onBackPressed() {
		ContentViewContainer current = getCurrentView();
		if (current == null) {
			return false;
		}
		current.onBackButtonPressed();
		// Always true while a view is open, even when its override ignores the press.
		return true;
	}

	void onViewChanged(ContentViewContainer view) {
		// Only the current view is redrawn. A view under another keeps its new View until it is
		// shown again, and a view still being constructed is not yet current.
		if (view == getCurrentView()) {
			show(view);
		}
	}

	private void doLaunch(HSPUiUri uri) {
		Log.d(TAG, "launch " + uri);
		// A new game activity makes the overlay built for the old one useless; the old history is
		// dropped without onClose calls.
		if (mActivity != HSPCore.getInstance().getGameActivity()) {
			reset();
		}
		ContentViewContainer view;
		mConstructing = true;
		try {
			view = (ContentViewContainer) Class.forName(uri.getClassName()).getConstructor(HSPUiUri.class).newInstance(uri);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Log.e(TAG, "view " + uri.getClassName() + " failed", e.getCause());
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "no view " + uri.getClassName(), e);
			return;
		} finally {
			mConstructing = false;
		}
		ContentViewContainer current = getCurrentView();
		// The current view is closed first when the new URI asks for it, or when that view was
		// launched with _history=false, so such a view never stays under another. Closing it
		// resumes the view below, which is paused again right after.
		if (current != null && ("true".equals(uri.getParameter("_closecurrentview"))
				|| "false".equals(current.getUiUri().getParameter("_history")))) {
			close(current);
			current = getCurrentView();
		}
		if (current != null) {
			current.onPause();
		}
		// Only the history change is locked; the hooks and the layout work run outside the lock.
		synchronized (this) {
			mHistory.add(view);
		}
		show(view);
		// onCreate and onResume follow show, so both hooks run with the view already attached.
		view.onCreate();
		view.onResume();
	}

	private void close(ContentViewContainer view) {
		// Read before removal, because afterwards the next view is the current one.
		boolean wasCurrent = view == getCurrentView();
		synchronized (this) {
			// A view no longer in the history, such as one closed twice, is ignored.
			if (!mHistory.remove(view)) {
				return;
			}
		}
		if (wasCurrent) {
			view.onPause();
		}
		view.onClose();
		ContentViewContainer next = getCurrentView();
		if (next == null) {
			// With no view left, the overlay is detached from the activity but kept for the next
			// launch.
			if (mRoot != null && mRoot.getParent() != null) {
				((ViewGroup) mRoot.getParent()).removeView(mRoot);
			}
		} else if (wasCurrent) {
			// The view below is shown and resumed only when the top view closed; closing a view
			// under others leaves the screen as it is.
			show(next);
			next.onResume();
		}
	}

	private void show(ContentViewContainer view) {
		if (mRoot == null) {
			build();
		}
		// Attached lazily, so the first launch and any launch after the overlay was detached put
		// it back over the game's layout.
		if (mRoot.getParent() == null) {
			mActivity.addContentView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mContent.removeAllViews();
		View content = view.getView();
		if (content != null) {
			// Android throws if a View that still has a parent is added, so it is first detached
			// from wherever it was.
			if (content.getParent() != null) {
				((ViewGroup) content.getParent()).removeView(content);
			}
			mContent.addView(content);
		}
		HSPUiUri uri = view.getUiUri();
		mTopBar.setVisibility("false".equals(uri.getParameter("_topbarShow")) ? View.GONE : View.VISIBLE);
		// The bar shows only when gnb is registered and the view did not pass _gnbShow=false; the
		// gnb view is built the first time it is needed.
		boolean gnb = !"false".equals(uri.getParameter("_gnbShow")) && HSPUiFactory.isRegistered("gnb");
		if (gnb && mGnb == null) {
			HSPUiUri gnbUri = HSPUiFactory.getUiUri("gnb");
			try {
				mGnb = (ContentViewContainer) Class.forName(gnbUri.getClassName()).getConstructor(HSPUiUri.class).newInstance(gnbUri);
				mGnbFrame.addView(mGnb.getView());
			} catch (ReflectiveOperationException e) {
				Log.e(TAG, "no gnb view " + gnbUri.getClassName(), e);
				mGnb = null;
			}
		}
		mGnbFrame.setVisibility(gnb && mGnb != null ? View.VISIBLE : View.GONE);
	}

	private void reset() {
		// Detached from the old activity's layout before the fields are cleared; with mRoot null,
		// the next show builds the overlay afresh.
		if (mRoot != null && mRoot.getParent() != null) {
			((ViewGroup) mRoot.getParent()).removeView(mRoot);
		}
		synchronized (this) {
			mHistory.clear();
		}
		mActivity = HSPCore.getInstance().getGameActivity();
		mRoot = null;
		mGnb = null;
	}

	private void build() {
		mRoot = new LinearLayout(mActivity);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mRoot.setBackgroundColor(ResourceUtil.getColor("hsp.common.background"));
		// Clickable, so touches on empty parts of the overlay are consumed instead of reaching the
		// game below.
		mRoot.setClickable(true);

		LinearLayout topBar = new LinearLayout(mActivity);
		Button back = new Button(mActivity);
		back.setText(ResourceUtil.getString("hsp.common.topbar.back"));
		// Each top-bar control is tagged with its resource name, so it can be found with
		// findViewWithTag.
		back.setTag("hsp.common.topbar.back");
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView title = new TextView(mActivity);
		title.setText(ResourceUtil.getString("hsp.common.topbar.title"));
		title.setTag("hsp.common.topbar.title");
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContentViewContainer current = getCurrentView();
				if (current != null) {
					current.onTopBarPressed();
				}
			}
		});
		Button close = new Button(mActivity);
		close.setText(ResourceUtil.getString("hsp.common.topbar.close"));
		close.setTag("hsp.common.topbar.close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends every open view, not just the current one.
				closeAllView();
			}
		});
		topBar.addView(back);
		topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		topBar.addView(close);
		mTopBar = topBar;

		mContent = new FrameLayout(mActivity);
		mGnbFrame = new FrameLayout(mActivity);
		mRoot.addView(mTopBar);
		// Zero height with weight 1 lets the content take whatever height the top bar and the
		// navigation bar leave.
		mRoot.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		mRoot.addView(mGnbFrame);
	}
}
