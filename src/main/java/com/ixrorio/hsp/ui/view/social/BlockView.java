package com.ixrorio.hsp.ui.view.social;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.List;

/**
 * The members I follow, each with a block button (social.block); the nickname box above narrows
 * the rows.
 */
public class BlockView extends SocialListView {

	public BlockView(HSPUiUri uri) {
		super(uri);
		mMainView.findViewWithTag("hsp.social.list.layout.search").setVisibility(View.VISIBLE);
		mMainView.findViewWithTag("hsp.social.list.layout.search.button").setVisibility(View.GONE);
	}

	@Override
	protected void onCreate() {
		DialogManager.showProgressDialog();
		loadFollowingProfiles(new ProfilesLoaded() {
			public void onLoad(List<HSPProfile> profiles) {
				final BlockAdapter adapter = new BlockAdapter(ResourceUtil.getContext(), getRowLayout(), profiles, mOnlineMap);
				showList(adapter);
				((EditText) mMainView.findViewWithTag("hsp.social.list.layout.search.text")).addTextChangedListener(new TextWatcher() {
					// Each change filters on the whole current text. The watcher exists only once
					// the profiles have loaded, so text typed before then takes effect at the next
					// change.
					public void afterTextChanged(Editable s) {
						adapter.getFilter().filter(s.toString());
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}
		});
	}
}
