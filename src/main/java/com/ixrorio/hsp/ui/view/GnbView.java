/*
 * Builds the navigation bar from the hsp_gnb layout and wires three tagged entries to their
 * screens. setEntry is shared: other views call it to make any tagged view launch a named URI.
 */
package com.ixrorio.hsp.ui.view;

import android.view.View;

import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * The navigation bar shown under every launched view that does not set _gnbShow=false. Each entry
 * opens its screen.
 */
public class GnbView extends ContentViewContainer {
	private final View mMainView;

	public GnbView(HSPUiUri uri) {
		super(uri);
		mMainView = ResourceUtil.getLayout("hsp_gnb");
		setView(mMainView);

		setEntry(mMainView, "hsp.gnb.myprofile", "profile.myprofile");
		setEntry(mMainView, "hsp.gnb.social", "social.followinglist");
		setEntry(mMainView, "hsp.gnb.more", "more");
	}

	/**
	 * Makes the view tagged tag open the URI named uriName.
	 */
	public static void setEntry(View mainView, String tag, final String uriName) {
		// The tag must exist in mainView; otherwise findViewWithTag gives null and this line
		// throws.
		mainView.findViewWithTag(tag).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URI is looked up on each click, not once at setup.
				HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri(uriName));
			}
		});
	}
}
