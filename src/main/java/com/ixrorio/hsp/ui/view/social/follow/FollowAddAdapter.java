/*
 * Lists member profiles as rows with a photo, nickname, online mark and a follow button, and
 * starts follow requests and profile screens from those rows. The constructor turns the
 * already-followed list into a member-number lookup that getView uses to hide the button.
 * followFriend adds to that lookup after a successful follow, so recycled rows keep the button
 * hidden. A button tap runs a chain of callbacks: a following-count query, then a detailed-profile
 * load that checks for a block relation, then followFriend. Profile photos are downloaded per row,
 * rounded, and kept in a PhotoCacheData keyed by member number.
 */
package com.ixrorio.hsp.ui.view.social.follow;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.PhotoCacheData;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FollowAddAdapter extends ArrayAdapter<HSPProfile> implements Filterable {

	private static final String TAG = "HSP FollowAddAdapter";
	
	private int mLayout = 0;
	private LayoutInflater mInflater;
	/**
	 * Members already followed; only the presence of a key matters, since every stored value is
	 * true.
	 */
	private Map<Long,Boolean> mFriendMap;
	/**
	 * Online state by member number, held by reference from the caller; a value above zero counts
	 * as online.
	 */
	private Map<Long,Integer> mOnlineMap;
	private PhotoCacheData mPhotoCacheData;

	public FollowAddAdapter(Context context, int textViewResourceId, List<HSPProfile> friendList,
	    List<HSPProfile> followInfoList, Map<Long,Integer> onlineInfoMap) {
		super(context, textViewResourceId, friendList);
		// The id passed as textViewResourceId is inflated as the whole row layout in getView, not
		// as a single text view.
		mLayout = textViewResourceId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFriendMap = new HashMap<Long,Boolean>();
		// A member listed twice just overwrites the same key.
		for (HSPProfile profile : followInfoList) {
				mFriendMap.put(profile.getMemberNo(), true);
		}
		
		mPhotoCacheData = new PhotoCacheData();

		mOnlineMap = onlineInfoMap;		
	}
	
	/**
	 * cache 데이터를 모두 삭제한다.
	 */
	public void clearCache(){
		if(mPhotoCacheData != null){
			mPhotoCacheData.clearCache();
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		FollowAddViewHolder holder;

		// New rows are inflated and their child views looked up by tag string once; recycled rows
		// reuse the holder stored in the row's own tag.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);

			holder = new FollowAddViewHolder();
			holder.rowLayout = (RelativeLayout) convertView.findViewWithTag("hsp.social.list.row");
			holder.userIcon = (ImageView) convertView.findViewWithTag("hsp.social.list.row.photo");

			holder.nickname = (TextView) convertView.findViewWithTag("hsp.social.list.row.nickname");

			holder.onMark = (ImageView) convertView.findViewWithTag("hsp.social.list.row.onoff");
			
			holder.addButton = (Button) convertView.findViewWithTag("hsp.social.list.row.button");
			
			convertView.setTag(holder);
		} else {
			holder = (FollowAddViewHolder)convertView.getTag();
		}

		// Clearing the icon first keeps a recycled row from showing the previous member's photo
		// while the new one loads.
		holder.userIcon.setImageDrawable(null);
		final HSPProfile profile = getItem(position);
		if (profile != null) {

			final String hashImageKey = String.valueOf(profile.getMemberNo());
			// The icon's tag records which member the row shows now, so the download callback can
			// detect reuse; e.g. a row binds member 42, scrolls and is rebound to member 77, and
			// the late image for 42 finds tag "77" and is dropped.
			holder.userIcon.setTag(hashImageKey);
			Log.d(TAG, ">>>> position : " + position + "::" + profile.getMemberNo() + "::" + profile.getNickname());
			
			Drawable drawableImage = mPhotoCacheData.getImageFromCache(hashImageKey);

			if (drawableImage == null) {
				final FollowAddViewHolder rowHolder = holder;
				profile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
					public void onProfileImageDownload(Bitmap image, HSPResult result) {
						if(result.isSuccess()) {
							if(hashImageKey.equals(rowHolder.userIcon.getTag())) {
								Drawable drawableImage = BitmapUtil.getRoundPicture(image);
								rowHolder.userIcon.setImageDrawable(drawableImage);
								// Only images that reached a still-matching row are cached; a
								// dropped download is fetched again the next time that member is
								// bound.
								mPhotoCacheData.addImageToCache(hashImageKey, drawableImage);
							} else {
								Log.d(TAG, "============ other Position!!");
							}
						} else {
							Log.w(TAG, "@@@@@> downloadProfileImage fail ::" + result);
						}
					}
				});
			} else {
				holder.userIcon.setImageDrawable(drawableImage);
			}
			holder.nickname.setText(profile.getNickname());
			
			// Online needs both a state above zero and an exposed online status; state 1 with
			// exposure off still shows the off icon.
			boolean isUserOnline = false;
			Integer onlineState = mOnlineMap.get(profile.getMemberNo());
			if (onlineState != null && onlineState.intValue() > 0) {
				if (profile.isOnlineExposed()) {
					isUserOnline = true;
				}
			}

			if (isUserOnline) {
				holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_on"));
			} else {
				holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_off"));
			}

			// Visibility is set in both branches because a recycled row keeps whatever its
			// previous member left.
			if(mFriendMap.get(profile.getMemberNo()) != null) {
				holder.addButton.setVisibility(View.GONE);
			} else {
				holder.addButton.setVisibility(View.VISIBLE);
			}
			// A new listener per bind captures this row's profile and replaces the one from the
			// row's earlier use.
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {

					// Following yourself only shows an alert and sends no request.
					if (HSPCore.getInstance().getMemberNo() == profile.getMemberNo()) {
						DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.social.alert.follow.self.message"), null);
					} else {
						final List<Long> addList = new ArrayList<Long>();

						addList.add(profile.getMemberNo());
						Log.d(TAG, "친구 추가!!!!! Sno " + profile.getMemberNo());

						// The progress dialog opened here is closed in followFriend once the
						// follow succeeds.
						DialogManager.showProgressDialog();
						
						// 현재 팔로잉 멤버수를 체크한다.
						HSPSocial.queryFollowingMemberCount(new HSPSocial.HSPQueryFollowingMemberCountCB() {
							@Override
							public void onMemberCountReceive(int cnt, HSPResult result) {
									Log.d(TAG, "친구 숫자!!" + cnt);
									if(result.isSuccess()) {
										// A current following count of 500 or more stops with an
										// alert; 499 still goes on to the block check.
										if (cnt >= 500) {
											DialogManager.showAlertDialogWithOkButton(
													ResourceUtil.getString("hsp.social.following.max.error.alert"),
													null);
										} else {
											// 차단 관계인지를 체크하고 이에 따른 액션을 한다.
											profile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
												public void onDetailedProfileLoad(HSPDetailedProfile detailedProfile, HSPResult result) {
													if(result.isSuccess()) {
														// For a blocked member the user must confirm with OK
														// to follow anyway; cancel ends the flow.
														if(detailedProfile.getRelationTypeFromMe() == HSPDetailedProfile.HSPRelationType.HSP_RELATIONTYPE_BLOCK) {
															DialogManager.showAlertDialogWithOkCancelButton(
																	ResourceUtil.getString("hsp.social.alert.follow.already.blocked.message",profile.getNickname()), 
																	new DialogInterface.OnClickListener() {
																		
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			followFriend(addList, profile, v);
																		}
																	},
																	null);
														} else {
															followFriend(addList, profile, v);
														}
													} else {
														Log.w(TAG, "@@@@@> loadDetailedProfile fail ::" + result);
														HSPResultUtil.showErrorAlertDialog(result);
													}
												}
											});
										}
									} else {
										Log.w(TAG, "@@@@@> queryFollowingMemberCount fail ::" + result);
										HSPResultUtil.showErrorAlertDialog(result);
									}
								}

						});
					}
				}
			});
			
			// Tapping the row opens the user profile screen, passing the member number as a
			// decimal string.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "Select MemberNo >>>>>>>>>>>>>>>>>>>>>>>> " + profile.getMemberNo());
					HSPUiUri uri = HSPUiFactory.getUiUri("profile.userprofile");
					uri.setParameter("memberNo", Long.toString(profile.getMemberNo()));
					HSPUiLauncher.getInstance().launch(uri);
				}
			});
		}

		return convertView;
	}
	
	/**
	 * follow 처리를 한다.
	 */
	private void followFriend(List<Long> addList, final HSPProfile profile, final View v) {
		HSPSocial.followMembers(addList, new HSPSocial.HSPFollowMembersCB() {
																
			@Override
			public void onMembersFollow(List<Long> memberNos, HSPResult result) {
				if(result.isSuccess()) {
					mFriendMap.put(profile.getMemberNo(), new Boolean(true));
					v.setVisibility(View.GONE);
					DialogManager.closeProgressDialog();
				
				} else {
					Log.w(TAG, "@@@@@> followMembers fail ::" + result);
					HSPResultUtil.showErrorAlertDialog(result);
				}
			}
		});
	}

	/**
	 * Child views found once per inflated row and kept in the row's tag.
	 */
	private class FollowAddViewHolder {
		RelativeLayout rowLayout;
		ImageView userIcon;
		TextView nickname;
		ImageView onMark;
		Button addButton;
	}

}
