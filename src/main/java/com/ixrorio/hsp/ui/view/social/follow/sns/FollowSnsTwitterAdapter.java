/*
 * Shows FollowSns items as rows of the given layout, with parts found by tag. Every row gets the
 * nickname; rows whose friend has a member number also get the online mark, the added label and a
 * tap that opens that member's profile. Rows are recycled, so each part that differs between
 * friends is set on every call, not only when the row is inflated.
 */
package com.ixrorio.hsp.ui.view.social.follow.sns;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.List;

/**
 * Twitter friends of the signed-in member. A friend linked to a member I follow shows that
 * member's online mark and the "following" label, and opens the member's profile when tapped.
 */
public class FollowSnsTwitterAdapter extends ArrayAdapter<FollowSns> {
	private int mLayout;
	private LayoutInflater mInflater;

	public FollowSnsTwitterAdapter(Context context, int layout, List<FollowSns> itemList) {
		super(context, layout, itemList);
		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			// Hidden only when the row is first inflated; every recycled row this adapter receives
			// already has the button hidden.
			convertView.findViewWithTag("hsp.social.list.row.button").setVisibility(View.GONE);
		}
		final FollowSns friend = getItem(position);
		((TextView) convertView.findViewWithTag("hsp.social.list.row.nickname")).setText(friend.getNickName());

		// A memberNo of 0 gives an invisible mark, no added label and no click listener; any other
		// value gives all three.
		boolean isMember = friend.getMemberNo() != 0;
		ImageView onMark = (ImageView) convertView.findViewWithTag("hsp.social.list.row.onoff");
		// INVISIBLE rather than GONE, so the mark's space stays in the row for friends who are not
		// members.
		onMark.setVisibility(isMember ? View.VISIBLE : View.INVISIBLE);
		onMark.setImageDrawable(ResourceUtil.getDrawable(friend.isOnline() ? "hsp_common_user_on" : "hsp_common_user_off"));
		convertView.findViewWithTag("hsp.social.list.row.added").setVisibility(isMember ? View.VISIBLE : View.GONE);

		// Setting null for non-members matters with recycled rows: otherwise a row reused from a
		// member would still open that member's profile.
		convertView.findViewWithTag("hsp.social.list.row").setOnClickListener(!isMember ? null : new View.OnClickListener() {
			public void onClick(View v) {
				HSPUiUri uri = HSPUiFactory.getUiUri("profile.userprofile");
				uri.setParameter("memberNo", Long.toString(friend.getMemberNo()));
				HSPUiLauncher.getInstance().launch(uri);
			}
		});
		return convertView;
	}
}
