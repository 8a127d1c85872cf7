/*
 * Binds recommended profiles into list rows: each row shows a round photo from a shared cache or a
 * download, the nickname, an online mark and an add button. Tapping the add button runs a chain of
 * callbacks: it shows a progress dialog, checks the caller's following count against a limit,
 * loads the member's detailed profile and asks for confirmation if that member is blocked. Only
 * then does it call followFriend. A successful follow is recorded in mFriendMap so later bindings
 * keep that member's button hidden, and mIsScroll decides whether getView loads photos at all.
 */
package com.ixrorio.hsp.ui.view.social;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * 게임 공통 - 친구 추천 목록 Adapter
 */
public class FollowingRecommendListAdapter extends ArrayAdapter<HSPProfile> {
	private static final String TAG = "HSP FollowingRecommendListAdapter";
    
	private int mLayout = 0;
	private LayoutInflater mInflater;   
	
	/**
	 * While true, getView clears the photo and neither reads the cache nor downloads, so rows
	 * bound during that time stay without a photo until getView binds them again.
	 */
	private boolean mIsScroll = false;
	/**
	 * getView reads rows from this list by position, while the row count comes from the adapter,
	 * so both must hold the same items.
	 */
	private List<HSPProfile> mItemList;
	/**
	 * Member numbers followed from this adapter; only the presence of a key is checked, and
	 * followFriend always stores true.
	 */
	private Map<Long, Boolean> mFriendMap;
	
	/**
	 * Member number to online value, where a value above zero means online; kept as the given
	 * reference and only read here.
	 */
	private Map<Long, Integer> mOnlineMap;

    /**
     * Round profile photos keyed by the member number as a string, shared by all rows so a
     * scrolled-back row shows its photo without a new download.
     */
    private PhotoCacheData mPhotoCacheData;
	
    /**
     * 생성자
     * @param context 컨텍스트
     * @param layout 레이아웃
     * @param itemList 친구 추천 목록
     * @param onlineMap 친구목록의 온라인 상태 정보 map
     */
	public FollowingRecommendListAdapter(Context context, int layout, List<HSPProfile> itemList, Map<Long, Integer> onlineMap) { 
        super(context, layout, itemList); 
        mLayout = layout;
        
        // The same list object handed to the superclass, so getView and the adapter's count see
        // the same items.
        mItemList = itemList;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        mFriendMap = new HashMap<Long, Boolean>();
        
   	    mPhotoCacheData = new PhotoCacheData();
   	    
		mOnlineMap = onlineMap;
    }
    
	/**********************************************************************************************	
     *                                     캐시관련
     **********************************************************************************************/
    
	/**
	 * 캐시 내용을 삭제함
	 */
    public void clearCache() {
    	if (mPhotoCacheData != null) {
    		mPhotoCacheData.clearCache();
    	}
    }
	
    /**
     * 레이아웃 객체 구성하기 
     */
    public View getView(int position, View convertView, ViewGroup parent) {       
		final FollowingRecommendListViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			
			holder = new FollowingRecommendListViewHolder();
			holder.rowLayout = (RelativeLayout) convertView.findViewWithTag("hsp.social.list.row");	
			
			holder.userIcon = (ImageView) convertView.findViewWithTag("hsp.social.list.row.photo");
			holder.nickname = (TextView) convertView.findViewWithTag("hsp.social.list.row.nickname");
			holder.onMark = (ImageView) convertView.findViewWithTag("hsp.social.list.row.onoff");
			holder.addButton = (Button) convertView.findViewWithTag("hsp.social.list.row.button");
			
			convertView.setTag(holder);
		} else {
			holder = (FollowingRecommendListViewHolder) convertView.getTag();
		}
		
		// A recycled row would otherwise keep the previous member's photo while loading is skipped
		// during scrolling or a download is still pending.
		holder.userIcon.setImageDrawable(null);
				
		final HSPProfile profile = mItemList.get(position);
		if(profile != null) {
	        final String hashImageKey = String.valueOf(profile.getMemberNo());
	        // The download callback compares this tag to decide whether the row still shows this
	        // member. For example, if a row is rebound from member 7 to member 12, the tag becomes
	        // "12" and the late result for "7" is dropped.
	        holder.userIcon.setTag(hashImageKey);
	        
	        Log.d(TAG, ">>>> position : " +  position + "::" + profile.getMemberNo() + "::" + profile.getNickname() );
        
	        holder.addButton.setVisibility(View.VISIBLE);
	        
        	if (!mIsScroll ) {
		   	    Drawable drawableImage = mPhotoCacheData.getImageFromCache(hashImageKey);
	    	    // On a cache miss the photo is downloaded, and it is both shown and cached only
	    	    // when the row still carries the same key.
	    	    if (drawableImage == null) {	    	    	
	    			// 프로파일 이미지 다운로드
	    	    	profile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
	    	            @Override
	    	            public void onProfileImageDownload(Bitmap image, HSPResult result) {
	    	                if (result.isSuccess()) {
		            	    	if (hashImageKey.equals(holder.userIcon.getTag())) {
			            	    	Drawable drawableImage = BitmapUtil.getRoundPicture(image);
			            	    	holder.userIcon.setImageDrawable(drawableImage);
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
	        }
	        
	        holder.nickname.setText(profile.getNickname());
	        
			boolean isOnline = false;
			Integer onlineVal= mOnlineMap.get(profile.getMemberNo());
			// A member counts as online only if the map holds a value above zero and the profile
			// exposes its online state; a member missing from the map shows as offline.
			if(onlineVal != null && onlineVal > 0 && profile.isOnlineExposed() ) {
				isOnline = true;
			}
       
	        if (isOnline) {
	        	holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_on"));
	        } else {
	        	holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_off"));
	        }
        
        
	        // Recycled rows carry the previous member's button state, so visibility is set
	        // explicitly from mFriendMap on every bind.
	        if (mFriendMap.get(profile.getMemberNo()) != null) {
	            holder.addButton.setVisibility(View.GONE);
	        } else {
	            holder.addButton.setVisibility(View.VISIBLE);
	        }

	        // Each bind replaces the listener, so a tap always acts on the profile currently in
	        // the row; v is the add button that followFriend hides on success.
	        holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(final View v) {
					DialogManager.showProgressDialog();
					// 팔로잉 가능지 체크
					HSPSocial.queryFollowingMemberCount(new HSPSocial.HSPQueryFollowingMemberCountCB() {
						@Override
						public void onMemberCountReceive(int count, HSPResult result) {
							Log.d(TAG, "친구 숫자!!" + count);
							if (result.isSuccess()) { 
							    // 500 is the cutoff: a count of 500 or more shows the limit alert
							    // and stops, while 499 goes on to load the detailed profile.
							    if (count >= 500) {
							        DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.social.following.max.error.alert"), null);   
							    } else {
							    	// followMembers takes a list, so the single member is wrapped
							    	// in a one-element list.
							    	final List<Long> addList = new ArrayList<Long>();
							    	addList.add(profile.getMemberNo());
							    	
							    	Log.d(TAG, "친구 추가!!!!! Sno " + profile.getMemberNo()); 
							    	profile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
							            @Override
										public void onDetailedProfileLoad(final HSPDetailedProfile detailedProfile, HSPResult result) {
							                if (result.isSuccess()) {
							        			// For a member the caller has blocked, the follow
							        			// happens only if the confirmation's OK is pressed;
							        			// the cancel listener is null, so cancelling does
							        			// nothing further.
							        			if (detailedProfile.getRelationTypeFromMe() == HSPDetailedProfile.HSPRelationType.HSP_RELATIONTYPE_BLOCK) {
												    DialogManager.showAlertDialogWithOkCancelButton(ResourceUtil.getString("hsp.social.alert.follow.already.blocked.message", profile.getNickname()), 
										                    new DialogInterface.OnClickListener() {
										                        public void onClick(DialogInterface dialog, int which) {
										                            followFriend(addList, profile, v);
										                        }
										                    }, null); 
													} else {
														followFriend(addList, profile, v);
													}
							                }else {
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
			}});
			
			// Tapping the row outside the button opens the user profile screen with this member's
			// number as the memberNo parameter.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					Log.d(TAG, "Select MemberNo >>>>>>>>>>>>>>>>>>>>>>>> " +  profile.getMemberNo());
					HSPUiUri profileDetailUri = HSPUiFactory.getUiUri("profile.userprofile");
					profileDetailUri.setParameter("memberNo", Long.toString(profile.getMemberNo()));
					HSPUiLauncher.getInstance().launch(profileDetailUri);
			    }
			});
		}
	
		return convertView;		
    }
    
	/**
	 * 선택한 회원을 팔로우하고, 성공 시 추가 버튼을 숨김
	 */
	private void followFriend(final List<Long> followList, final HSPProfile profile, final View v) {
	    // On success it hides the clicked add button, records the member in mFriendMap so later
	    // binds keep the button hidden, and closes the progress dialog. On failure it logs and
	    // shows the error alert for the result.
	    HSPSocial.followMembers(followList, new HSPSocial.HSPFollowMembersCB() {
		@Override
	        public void onMembersFollow(List<Long> memberNos, HSPResult result) {
	            if (result.isSuccess()) {
	                v.setVisibility(View.GONE);
	                mFriendMap.put(profile.getMemberNo(), new Boolean(true));
	                DialogManager.closeProgressDialog();
	            } else {
	            	Log.w(TAG, "@@@@@> followMembers fail ::" + result);
	            	HSPResultUtil.showErrorAlertDialog(result);
	            } 
	        }
	    });
	}
	
    /**
     * 행 클래스
     */
    private class FollowingRecommendListViewHolder {
    	/**
    	 * These views are looked up once by tag when the row is inflated, then reused through the
    	 * row's tag on every later bind.
    	 */
    	RelativeLayout rowLayout;
    	ImageView userIcon;
		TextView nickname;
		ImageView onMark;
		Button addButton;
    }
    
	/**
	 * 스크롤 여부를 설정함
	 * @param isScroll 스크롤이 되고 있으면 true 아니면 false
	 */
	public void setIsScroll(boolean isScroll) {
		// Only affects rows bound after this call; rows already on screen keep whatever getView
		// last gave them.
		mIsScroll = isScroll;
	}
	
	/**
	 * 스트롤 여부를 리턴함
	 * @return 스크롤 중이면 true
	 */
	public boolean isScroll() {
		return mIsScroll;
	}
}
