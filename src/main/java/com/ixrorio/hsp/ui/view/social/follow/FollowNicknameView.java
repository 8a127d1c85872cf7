/*
 * Searches members by nickname: the constructor reveals the search bar of the shared list layout
 * and wires its button. Each search asks for up to 500 matching member numbers and shows them
 * through showFollowAddList. Nothing is listed until the first search answers.
 */
package com.ixrorio.hsp.ui.view.social.follow;

import android.view.View;
import android.widget.EditText;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.social.SocialListView;

import java.util.List;

/**
 * Finds members by nickname (social.follow.nickname) and lists them, each with a follow button
 * unless I follow them already.
 */
public class FollowNicknameView extends SocialListView {

	public FollowNicknameView(HSPUiUri uri) {
		super(uri);
		mMainView.findViewWithTag("hsp.social.list.layout.search").setVisibility(View.VISIBLE);
		mMainView.findViewWithTag("hsp.social.list.layout.search.button").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nickname = ((EditText) mMainView.findViewWithTag("hsp.social.list.layout.search.text")).getText().toString().trim();
				// The text is trimmed first, so an empty or all-spaces entry sends no request.
				if (nickname.length() > 0) {
					search(nickname);
				}
			}
		});
	}

	/**
	 * Each search replaces the shown adapter once its answer arrives; earlier results stay on
	 * screen until then.
	 */
	private void search(String nickname) {
		DialogManager.showProgressDialog();
		HSPSocial.queryMembersByNickname(nickname, 0, 500, new HSPSocial.HSPQueryMembersCB() {
			public void onMembersReceive(List<Long> memberNos, HSPResult result) {
				if (!isFailed(result, "queryMembersByNickname")) {
					showFollowAddList(memberNos);
				}
			}
		});
	}
}
