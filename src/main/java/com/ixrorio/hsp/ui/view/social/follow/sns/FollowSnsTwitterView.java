/*
 * Shows the signed-in user's Twitter friends as a paged list, marking those who are also followed
 * members here and are currently in a game. onCreate verifies the Twitter session first, storing
 * the account id and screen name, or starts a Twitter login instead. Loading then runs as a chain
 * of callbacks: getTwitterFriend fetches followed member numbers, their game numbers and their
 * profiles; setSnsList maps Twitter ids to those profiles, fetches the friend id list and the
 * details of the next page; setListData trims and shows the result. The size of mTwitterList is
 * the paging cursor, so each "more" press continues where the last page ended.
 */
package com.ixrorio.hsp.ui.view.social.follow.sns;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.sns.HSPTwitter;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Twitter Follow List
 */
public class FollowSnsTwitterView extends ContentViewContainer{
	private static final String TAG = "HSP FollowSnsTwitterView";
	
	/**
	 * Backs the adapter directly, so entries added here appear after notifyDataSetChanged; its
	 * size is also the start index of the next page of friend ids.
	 */
	private List<FollowSns> mTwitterList;
    private FollowSnsTwitterAdapter mAdapter;

    private LinearLayout mEmptyView;
    private ListView mListView;
    private View mMoreButton;
    private View mMainView;
    
    /**
     * True when the last page came back with the extra 26th entry, meaning more friends remain to
     * load.
     */
    private boolean mIsMoreData;

    /**
     * Member number to current game number, filled from queryCurrentGameNos; entries are only
     * added or overwritten, never cleared, across page loads.
     */
    private Map<Long, Integer> mOnlineMap;
    private TextView mTwitterTextView;
    private TextView mTwitterEmptyTextView;
    
    /**
     * Twitter account id from the verification response, passed to requestFriendList; it stays
     * null if verification succeeded without data.
     */
    private String mMyId;
    
	public FollowSnsTwitterView(HSPUiUri uiUri) {
		super(uiUri);
		 Log.d(TAG, "FollowSnsTwitterView 생성자 호출!!!");
		 mTwitterList = new ArrayList<FollowSns>();
	     mOnlineMap = new HashMap<Long, Integer>();
	     mMainView  = (LinearLayout) ResourceUtil.getLayout("hsp_social_list_layout");
		 setView(mMainView);
		 
	     int layoutId = ResourceUtil.getResourceId("hsp_social_list_row","layout");
	     mAdapter = new FollowSnsTwitterAdapter( ResourceUtil.getContext(), layoutId, mTwitterList);

	     mMoreButton = ResourceUtil.getLayout("hsp_common_list_footer_more", mListView, false);
	     
	     Drawable twitterDrawable = ResourceUtil.getDrawable("hsp_social_twitter_logo");
	     
	     mListView = (ListView) mMainView.findViewWithTag("hsp.social.list.layout.list");
	     mListView.addHeaderView(ResourceUtil.getLayout("hsp_social_list_sns_header", mListView, false));
	     mListView.setAdapter(mAdapter);
	     mListView.setDivider(ResourceUtil.getDrawable("hsp_common_line_default"));
	     
	     mListView.addFooterView(mMoreButton);
	     ((ImageView) mListView.findViewWithTag("hso.social.list.sns.header.icon")).setImageDrawable(twitterDrawable);
	     mTwitterTextView = (TextView) mListView.findViewWithTag("hso.social.list.sns.header.nickname");   
	     mTwitterTextView.setText(ResourceUtil.getString("hsp.social.follow.sns.twitter.screenname"));
	     	     
	     mEmptyView = (LinearLayout) mMainView.findViewWithTag("hsp.social.list.layout.empty");
	     // A second copy of the SNS header goes at index 0 of the empty view so the logo and
	     // screen name stay visible when the list itself is hidden.
	     mEmptyView.addView( ResourceUtil.getLayout("hsp_social_list_sns_header", mEmptyView, false), 0);
	     ((ImageView) mEmptyView.findViewWithTag("hso.social.list.sns.header.icon")).setImageDrawable(twitterDrawable);
	     mTwitterEmptyTextView = (TextView) mEmptyView.findViewWithTag("hso.social.list.sns.header.nickname");   
	     mTwitterEmptyTextView.setText(ResourceUtil.getString("hsp.social.follow.sns.twitter.screenname"));

	     ((TextView) mEmptyView.findViewWithTag("hsp.social.list.nodata")).setText(ResourceUtil.getString("hsp.social.follow.sns.twitter.nodata"));
	     // Each press reruns the whole load chain, appending the next page to mTwitterList.
	     mMoreButton.findViewWithTag("hsp.common.list.footer.button.more").setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View buttonView) {
				getTwitterFriend();
			}
		});
	}


    @Override
    protected void onCreate() {
    	DialogManager.showProgressDialog();

    	// The friend list loads only after verification succeeds, because requestFriendList needs
    	// mMyId from this response.
    	HSPTwitter.verifyAuthentication(new HSPTwitter.HSPTwitterVerifyAuthenticationCB() {
			
			@Override
			public void onAuthenticationVerify(Map<String, Object> data, HSPResult result) {
				if(result.isSuccess()){
					if(data != null){
						mTwitterTextView.setText(data.get("screen_name").toString());
						mTwitterEmptyTextView.setText(data.get("screen_name").toString());
						mMyId = data.get("id").toString();
					}
					else{
						Log.d(TAG, "data null !!");
					}
					DialogManager.closeProgressDialog();
					getTwitterFriend();
				}
				else{
                     // On failed verification the URI's _history parameter is set to "false"
                     // before login; the login callback only closes the progress dialog and does
                     // not load friends.
                     getUiUri().setParameter("_history", "false");
					 HSPTwitter.login(false, new HSPTwitter.HSPTwitterLoginCB() {
						
						 @Override
					     public void onLogin(HSPResult result) {
							 DialogManager.closeProgressDialog();
							 Log.d(TAG, "Twitter Login!! :: "+result);
						 }
					 });
				}
			}
		});
    }
   
    @Override
    protected void onTopBarPressed() {
    	// Position 0 is the SNS header row, so this scrolls to the very top.
    	mListView.setSelection(0);
    }
    
    private void getTwitterFriend(){
    	DialogManager.showProgressDialog();
    	// Asks for followed members from offset 0, at most 500; only those can be matched to
    	// Twitter friends later.
    	HSPSocial.queryFollowingMembers(0, 500, new HSPSocial.HSPQueryFollowingMembersCB() {
			
			@Override
			public void onMembersReceive(final List<Long> memberNos, HSPResult result) {
				Log.d(TAG, "Follow Member No : "+memberNos);
				if(result.isSuccess()){
					if(memberNos.size() > 0){
						HSPProfile.queryCurrentGameNos(memberNos, new HSPProfile.HSPQueryCurrentGameNosCB() {	
							@Override
							public void onCurrentGameNosReceive(Map<Long, Integer> gameNoMap, HSPResult result) {
								if(result.isSuccess()){
									if(gameNoMap != null && gameNoMap.size() > 0){
										mOnlineMap.putAll(gameNoMap);
									}
								}
								// Profiles load even if the game-number query failed; those
								// members then simply show as offline.
								HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
									
									@Override
									public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
										if(result.isSuccess()){
											DialogManager.closeProgressDialog();
											setSnsList(profiles);
										}
										else{
											Log.w(TAG, "@@@@@> loadProfiles fail ::"+result);
											HSPResultUtil.showErrorAlertDialog(result);
										}
									}
								});
							}
						});
					}
					else{
						Log.d(TAG, "@@@@>>> FollowingMembers Empty!!");
						DialogManager.closeProgressDialog();
						// With no followed members, an empty profile list still goes through
						// setSnsList so Twitter friends are shown, just with no matches.
						setSnsList(new ArrayList<HSPProfile>());
					}
				}
				else {
					Log.w(TAG, "@@@@@> queryFollowingMembers fail ::"+result);
					DialogManager.closeProgressDialog();
				}
			}
		});
    }
    
    private void showTwitterError(String code){ 
    	String message = "";    	
    	// Only the prefix of the code is checked: "401" gives the authentication alert, and any
    	// other code, such as "500", falls to the generic send-failure message.
    	if(code.startsWith("400")){
    		message = ResourceUtil.getString("hsp.social.follow.sns.twitter.api.callover.alert");
    	}
    	else if(code.startsWith("401")){
    		message = ResourceUtil.getString("hsp.social.follow.sns.twitter.auth.fail.alert");
    	}
    	else if(code.startsWith("403")){
    		message = ResourceUtil.getString("hsp.social.follow.sns.twitter.message.duplicate.alert");
    	}
    	else{
    		message = ResourceUtil.getString("hsp.social.follow.sns.twitter.send.fail.alert");
    	}
    	DialogManager.showAlertDialogWithOkButton(message, null);
    }
    
    private void setSnsList(final List<HSPProfile> profiles){
    	DialogManager.showProgressDialog();
    	HSPSocial.queryFollowingMemberIDs(HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER, 0, 500, new HSPSocial.HSPQueryFollowingMemberIDsCB() {
			
			@Override
			public void onMemberIDsReceive(List<Long> memberNos, List<String> idpIds, HSPResult result) {
				if(result.isSuccess()){
					// Keyed by the Twitter id string, because friends are looked up later by
					// friendId.toString(); memberNos and idpIds are parallel lists, and the first
					// profile matching a member number wins.
					final HashMap<String, HSPProfile> friendMap = new HashMap<String, HSPProfile>();
					for(int i=0; i<memberNos.size(); i++){
						for(int j=0; j<profiles.size(); j++){
							HSPProfile profile = profiles.get(j);
							if(memberNos.get(i) == profile.getMemberNo()){
								String idpId = idpIds.get(i);
								Log.d(TAG, ">>>>TwitterList"+idpId+"::"+profile.getNickname());
								if(idpId != null){
									friendMap.put(idpId, profile);
								}
								break;
							}
						}
					}
					HSPTwitter.requestFriendList(mMyId, new HSPTwitter.HSPTwitterRequestFriendListCB() {
						@Override
						public void onFriendListReceive(List<Long> friendIds,HSPResult result) {
							if(result.isSuccess()){
								final List<Long> friendIdsList = new ArrayList<Long>();
								
								// Fetch one page (25) plus one extra to detect whether more data exists
								if(friendIds != null && friendIds.size() > 0){
									// Takes up to 26 ids from the current list size onward.
									// Example: on first load the list is empty, so indices 0 to 25
									// are taken; after setListData drops the extra one the size is
									// 25, so the next press starts at index 25 and requests that
									// dropped id again.
									for(int i=mTwitterList.size(); i<mTwitterList.size()+26; i++){
										if(friendIds.size() > i){
											friendIdsList.add(friendIds.get(i));
											Log.w(TAG, "followerIDs ==> "+ String.valueOf(friendIds.get(i)));
										}
										else{
											break;
										}
									}
								}
								// Only the selected page of ids is sent, not the full friend list.
								HSPTwitter.requestFriendInfos(friendIdsList,  new HSPTwitter.HSPTwitterRequestFriendInfosCB() {
									@Override
									public void onFriendInfosReceive(List<Long> idArray, List<String> nameArray,List<String> imageUrlArray, HSPResult result) {
										if(result.isSuccess()){
											int listCount = 0;
											for(int i=0; i<friendIdsList.size(); i++){
												Long friendId =  friendIdsList.get(i);
												
												FollowSns friend = new FollowSns();
												HSPProfile profile = friendMap.get(friendId.toString());
												if(profile != null){
													Integer onlineVal = mOnlineMap.get(profile.getMemberNo());
													// A friend shows online only when matched to a
													// followed member whose game number is positive and
													// whose profile allows online exposure.
													if(onlineVal != null && onlineVal>0 && profile.isOnlineExposed()){
														friend.setOnline(true);
													}
													else{
														friend.setOnline(false);
													}
													friend.setMemberNo(profile.getMemberNo());
												}
												else{
													friend.setOnline(false);
												}
												if(nameArray != null){
													// The reply arrays are read with the same index as
													// friendIdsList, so they are taken to be in request
													// order and at least as long.
													friend.setNickName(nameArray.get(i));
												}
												if(idArray != null){
													friend.setSnsID(Long.toString(idArray.get(i)));
													// listCount grows only when idArray is present; if
													// it is null the count stays 0 and the page reports
													// no more data.
													listCount++;
												}
												
												if(imageUrlArray != null){
													friend.setImageUrl(imageUrlArray.get(i));
												}
												mTwitterList.add(friend);
												
												Log.d(TAG, "List ==>> "+friend.getSnsID()+" :: "+friend.getNickName());
											}
											setListData(listCount);
											DialogManager.closeProgressDialog();
										}
										else{
											if(result != null){
												Log.w(TAG, result.toString());
											}
											// Twitter failures show an alert chosen by the code
											// prefix, while the progress dialog stays as it is.
											showTwitterError(String.valueOf(result.getCode()));
										}
									}
								});
							}
							else{
								if(result != null){
									Log.w(TAG, result.toString());
								}
								showTwitterError(String.valueOf(result.getCode()));
							}
						}
					});
				}
				else{
					Log.w(TAG, "@@@@@> queryFollowingMemberIDs fail ::"+result);
					HSPResultUtil.showErrorAlertDialog(result);
				}
			}
		});
    }
    
    private void setListData(int dataCount){	
    	// Example: 26 entries received, so the last appended one is removed, 25 stay and more data
    	// is flagged; 12 received keeps all and clears the flag.
    	if(dataCount > 25){
    		mTwitterList.remove(mTwitterList.size() - 1);
    		mIsMoreData = true;
    	}   
    	else{
    		mIsMoreData = false;
    	}
    	if(mTwitterList.size() == 0){
    		mListView.setVisibility(View.GONE);
    		mEmptyView.setVisibility(View.VISIBLE);
    	}
    	else{
    		mListView.setVisibility(View.VISIBLE);
    		mEmptyView.setVisibility(View.GONE);
    	}
    	if(!(mIsMoreData)){
    		// Once removed, the footer is never added back by this code, so paging ends for the
    		// life of the view.
    		mListView.removeFooterView(mMoreButton);
    	}
    	mAdapter.notifyDataSetChanged();
    }

}
