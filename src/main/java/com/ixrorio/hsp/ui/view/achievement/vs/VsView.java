/*
 * Shared setup for comparisons between two members. The constructor reads the game and owner
 * numbers. It then either redirects to a picker URI, or parses the opponent number, shows a
 * progress dialog and loads both profiles in one request. On success it calls showView, which
 * subclasses implement to load and render their own data.
 */
package com.ixrorio.hsp.ui.view.achievement.vs;

import android.view.ViewGroup;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the comparison screens (achievement.vs, ranking.vs). Parameters "gameNo",
 * "ownermemberNo" (both falling back to the core's) and "opponentmemberNo". Without an opponent it
 * hands over to the friend picker, which opens the comparison again with the one picked; with one
 * it loads both members' profiles and shows the comparison.
 */
public abstract class VsView extends ContentViewContainer {
	private static final String TAG = "VsView";

	protected final ViewGroup mMainView;
	/**
	 * Set in the constructor before any callback runs, so showView can read them.
	 */
	protected int mGameNo;
	protected long mOwnerMemberNo;
	protected long mOpponentMemberNo;

	protected VsView(HSPUiUri uri, String layout, String selectUriName) {
		super(uri);
		mMainView = (ViewGroup) ResourceUtil.getLayout(layout);
		setView(mMainView);

		mGameNo = (int) getNumberParameter("gameNo", HSPCore.getInstance().getGameNo());
		mOwnerMemberNo = getNumberParameter("ownermemberNo", HSPCore.getInstance().getMemberNo());
		// Parameter names are matched exactly as written, with "member" in lowercase.
		if (uri.getParameter("opponentmemberNo") == null) {
			// the picker (once this view is shown) in place of this empty view, so that the
			// comparison the picker opens takes its place
			HSPUiUri selectUri = HSPUiFactory.getUiUri(selectUriName);
			selectUri.setParameter("_closecurrentview", "true");
			HSPUiLauncher.getInstance().launch(selectUri);
			// Returning here leaves this view empty and the opponent number at 0; showView is
			// never called.
			return;
		}
		try {
			mOpponentMemberNo = Long.parseLong(uri.getParameter("opponentmemberNo"));
		} catch (NumberFormatException e) {
			// A malformed opponent number is logged, and the view stays empty without a progress
			// dialog.
			Log.e(TAG, e.toString(), e);
			return;
		}
		DialogManager.showProgressDialog();
		// The owner is listed first, so index 0 and index 1 of the answer map to the owner and the
		// opponent.
		HSPProfile.loadProfiles(Arrays.asList(mOwnerMemberNo, mOpponentMemberNo), new HSPProfile.HSPLoadProfilesCB() {
			@Override
			public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
				// A failure shows the alert and skips showView.
				if (!result.isSuccess()) {
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				showView(profiles.get(0), profiles.get(1));
			}
		});
	}

	/** Loads and shows the comparison of the two members; the progress dialog is up until it closes it. */
	protected abstract void showView(HSPProfile owner, HSPProfile opponent);
}
