/*
 * Builds the more menu from the hsp_more layout. Through GnbView.setEntry, its three tagged rows
 * launch the settings, account and SNS screens.
 */
package com.ixrorio.hsp.ui.view.more;

import android.view.View;

import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.GnbView;

/**
 * The "more" menu: settings, account and SNS.
 */
public class MoreView extends ContentViewContainer {
	public MoreView(HSPUiUri uri) {
		super(uri);
		View mainView = ResourceUtil.getLayout("hsp_more");
		setView(mainView);

		GnbView.setEntry(mainView, "hsp.more.settings", "settings");
		GnbView.setEntry(mainView, "hsp.more.account", "settings.account");
		GnbView.setEntry(mainView, "hsp.more.sns", "settings.sns");
	}
}
