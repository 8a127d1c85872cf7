/*
 * Base of the social member lists. The constructor inflates the shared list layout and finds the
 * list and its empty view by tag; subclasses start their requests in onCreate. Member numbers go
 * through loadProfiles, which first fills mOnlineMap with current game numbers and then loads the
 * profiles. showList then sets the adapter, switches between the list and the empty view, and
 * closes the progress dialog. isFailed is the common error path: it logs, shows an alert and
 * returns true so the caller stops.
 */
package com.ixrorio.hsp.ui.view.social;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.view.social.follow.FollowAddAdapter;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the social list screens: the list layout with its empty view, and the members' profiles
 * loaded with their current game numbers (the online map the adapters read).
 */
public abstract class SocialListView extends ContentViewContainer {
	private static final String TAG = "HSP SocialListView";

	protected final LinearLayout mMainView;
	protected final ListView mListView;
	protected final LinearLayout mEmptyView;
	/**
	 * Maps member number to current game number. putAll only adds, so entries from earlier
	 * loadProfiles calls on this view remain, and adapters share this same map object.
	 */
	protected final Map<Long, Integer> mOnlineMap = new HashMap<Long, Integer>();

	/** Called with the profiles once they are loaded; errors are shown before it would be. */
	protected interface ProfilesLoaded {
		void onLoad(List<HSPProfile> profiles);
	}

	protected SocialListView(HSPUiUri uri) {
		super(uri);
		mMainView = (LinearLayout) ResourceUtil.getLayout("hsp_social_list_layout");
		setView(mMainView);
		// Views are looked up by tag, so the layout must carry these exact tags for the fields to
		// be non-null.
		mListView = (ListView) mMainView.findViewWithTag("hsp.social.list.layout.list");
		mEmptyView = (LinearLayout) mMainView.findViewWithTag("hsp.social.list.layout.empty");
	}

	protected static int getRowLayout() {
		return ResourceUtil.getResourceId("hsp_social_list_row", "layout");
	}

	/**
	 * Loads the profiles of the members, after their current game numbers. No members give an
	 * empty list without a request.
	 */
	protected void loadProfiles(final List<Long> memberNos, final ProfilesLoaded loaded) {
		// The empty list still reaches the caller and usually showList, which then shows the empty
		// view and closes the progress dialog.
		if (memberNos == null || memberNos.isEmpty()) {
			loaded.onLoad(new ArrayList<HSPProfile>());
			return;
		}
		HSPProfile.queryCurrentGameNos(memberNos, new HSPProfile.HSPQueryCurrentGameNosCB() {
			public void onCurrentGameNosReceive(Map<Long, Integer> gameNoMap, HSPResult result) {
				// A failed game number query is not treated as an error: the map keeps what it had
				// and the profiles load anyway, so those members' rows get no game number.
				if (result.isSuccess() && gameNoMap != null) {
					mOnlineMap.putAll(gameNoMap);
				}
				// Profiles are requested only after the game numbers answer, so mOnlineMap is
				// filled before any adapter reads it.
				HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
					public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
						// On failure, loaded is never called; the alert from isFailed is the only
						// sign of it.
						if (isFailed(result, "loadProfiles")) {
							return;
						}
						loaded.onLoad(profiles);
					}
				});
			}
		});
	}

	/** Loads the profiles of the members I follow (the first 500). */
	protected void loadFollowingProfiles(final ProfilesLoaded loaded) {
		// Offset 0 and count 500, the same window the other list queries use.
		HSPSocial.queryFollowingMembers(0, 500, new HSPSocial.HSPQueryFollowingMembersCB() {
			public void onMembersReceive(List<Long> memberNos, HSPResult result) {
				if (!isFailed(result, "queryFollowingMembers")) {
					loadProfiles(memberNos, loaded);
				}
			}
		});
	}

	/** Shows the members' rows with a follow button, hidden on those I follow already. */
	protected void showFollowAddList(final List<Long> memberNos) {
		// The followed profiles load first and the given members second; both pass through
		// loadProfiles, so mOnlineMap also gains the followed members' game numbers.
		loadFollowingProfiles(new ProfilesLoaded() {
			public void onLoad(final List<HSPProfile> followingProfiles) {
				loadProfiles(memberNos, new ProfilesLoaded() {
					public void onLoad(List<HSPProfile> profiles) {
						showList(new FollowAddAdapter(ResourceUtil.getContext(), getRowLayout(), profiles, followingProfiles, mOnlineMap));
					}
				});
			}
		});
	}

	/** Shows the error of a failed request; true when it failed. */
	protected static boolean isFailed(HSPResult result, String request) {
		if (result.isSuccess()) {
			return false;
		}
		Log.w(TAG, "@@@@@> " + request + " fail: " + result);
		HSPResultUtil.showErrorAlertDialog(result);
		return true;
	}

	/** Shows the adapter's rows, or the empty view when it has none. */
	protected void showList(ListAdapter adapter) {
		mListView.setAdapter(adapter);
		// An adapter with zero rows, such as one built from loadProfiles' empty list, selects the
		// empty view.
		if (adapter.isEmpty()) {
			setEmptyView();
		} else {
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
		// Every list that reaches showList closes the progress dialog that the subclass's onCreate
		// or search opened.
		DialogManager.closeProgressDialog();
	}

	/** Shows the empty view in place of the list. */
	public void setEmptyView() {
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onTopBarPressed() {
		// Tapping the top bar scrolls back to the first row.
		mListView.setSelection(0);
	}
}
