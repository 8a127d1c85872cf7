package com.ixrorio.hsp.ui.view.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.DateStringUtil;
import com.ixrorio.hsp.ui.util.GameSelectUtil;
import com.ixrorio.hsp.ui.util.PhotoCacheData;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 친구 목록 Adapter
 */
public class FollowingListAdapter extends ArrayAdapter<HSPProfile> {
	private static final String TAG = "HSP FollowingListAdapter";
    
	private int mLayout = 0;
	private LayoutInflater mInflater;   
	
	private boolean mIsScroll = false;
	
	private String mCurrentView;
	/**
	 * Same list object the ArrayAdapter was built with, until a filter result or setAllItemList
	 * replaces it.
	 * getView reads rows from here while the row count comes from the adapter, so both must hold
	 * the same items.
	 */
	private List<HSPProfile> mFilterItemList;
	/**
	 * Unfiltered source for the filter, kept as a separate copy so changing the displayed list
	 * leaves it intact. The filter thread reads it under its own lock.
	 */
	private List<HSPProfile> mAllItemList;

	/* 온라인 상태 정보 (memberNo, 값이 0보다 크면 온라인) */
	private Map<Long, Integer> mOnlineMap;
	private List<HSPGame> mGameList;
    private PhotoCacheData mPhotoCacheData;
    
    private Filter mFilter;
	
    /**
     * 생성자
     * @param context 컨텍스트
     * @param layout 친구목록 Layout
     * @param currentView 현재 화면의 액션
     * @param itemList 친구목록
     * @param gameList 게임목록
     * @param onlineMap '온라인' 상태를 담은 map
     */
    public FollowingListAdapter(Context context, int layout, String currentView, List<HSPProfile> itemList, List<HSPGame> gameList, Map<Long, Integer> onlineMap) { 
        super(context, layout, itemList); 
        mLayout = layout;
        
        mFilterItemList = itemList;
        mAllItemList = new ArrayList<HSPProfile>(itemList);
        mGameList = gameList;
        mCurrentView = currentView;
		mOnlineMap = onlineMap;

		mInflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE); 
        
   	    mPhotoCacheData = new PhotoCacheData();
    }
    
    /**
     * 캐시 데이터 삭제
     */
    public void clearCache() {
    	if (mPhotoCacheData != null) {
    		mPhotoCacheData.clearCache();
    	}
    }
    
    /**
     * ListView에 item 구성하기
     */
    public View getView(int position, View convertView, ViewGroup parent) {
		final FollowingListViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			
			holder = new FollowingListViewHolder();
			// '+' 버튼을 사용하지 않고, 게임버튼과 날짜 표시줄을 사용
			convertView.findViewWithTag("hsp.social.list.row.gamebutton").setVisibility(View.VISIBLE);
			convertView.findViewWithTag("hsp.social.list.row.date").setVisibility(View.VISIBLE);
			convertView.findViewWithTag("hsp.social.list.row.button").setVisibility(View.GONE);
			convertView.findViewWithTag("hsp.social.list.row.added").setVisibility(View.GONE);
			
			holder.rowLayout = (RelativeLayout) convertView.findViewWithTag("hsp.social.list.row");	
			holder.userIcon = (ImageView) convertView.findViewWithTag("hsp.social.list.row.photo");
			holder.nickname = (TextView) convertView.findViewWithTag("hsp.social.list.row.nickname");
			holder.onMark = (ImageView) convertView.findViewWithTag("hsp.social.list.row.onoff");
			
			holder.date = (TextView) convertView.findViewWithTag("hsp.social.list.row.date");
			holder.gameButton = (ImageView) convertView.findViewWithTag("hsp.social.list.row.gamebutton");
			
			convertView.setTag(holder);
		} else {
			holder = (FollowingListViewHolder) convertView.getTag();
		}
		
		// Clear both images, the game icon's tag and its click handler first, because a recycled row
		// would otherwise keep the previous member's photo, game icon and game. This matters while
		// loading is skipped during scrolling or a download is still pending.
		holder.userIcon.setImageDrawable(null);
		holder.gameButton.setImageDrawable(null);
		holder.gameButton.setTag(null);
		holder.gameButton.setOnClickListener(null);
		holder.gameButton.setClickable(false);
		
		final HSPProfile profile = mFilterItemList.get(position);

		if( profile != null ) {
			final String hashImageKey = String.valueOf(profile.getMemberNo());
			// The tag records which member this view currently shows. The download callback
			// compares against it so a late image for a recycled view is not drawn on the wrong
			// row.
			holder.userIcon.setTag(hashImageKey);
			
		    Log.d(TAG, ">>>> position : "+  position +  "::" + profile.getMemberNo() + "::" + profile.getNickname());
		    
        	// While the list scrolls, neither the cache nor the network is used, and the photo
        	// stays empty until the row is bound again.
        	if (!mIsScroll ) {
		   	    Drawable drawableImage = mPhotoCacheData.getImageFromCache(hashImageKey);
	    	    if (drawableImage == null) {	    	    	
	    	    	Log.d(TAG, "============================================================ profile Image Down!!");
	    			// 프로파일 이미지 다운로드
	    	    	profile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
	    	            @Override
	    	            public void onProfileImageDownload(Bitmap image, HSPResult result) {
	    	                if (result.isSuccess()) {
		            	    	// A mismatch means the view was rebound to another member. The
		            	    	// image is then neither shown nor cached, so the next bind
		            	    	// downloads it again.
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
	        // A missing last login date is shown with the "today" label rather than a formatted
	        // date.
	        if (profile.getLastLoginDate() == null) {
	        	holder.date.setText(ResourceUtil.getString("hsp.view.date.today"));
	        	Log.d(TAG, "=========================================>>>>>>>> time :: " + holder.date.getText());
	        } else {
	        	holder.date.setText(DateStringUtil.getDateString(profile.getLastLoginDate()));
	        }
        
			boolean isOnline = false;
			// A member absent from the map counts as offline. The map itself must not be null.
			Integer onlineVal= mOnlineMap.get(profile.getMemberNo());
			// Online is shown only when the value is above zero and the member allows the status
			// to be exposed.
			if(onlineVal != null && onlineVal > 0 && profile.isOnlineExposed() ) {
				isOnline = true;
			}

	        if (isOnline) {
	        	holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_on"));
	        } else {
	        	holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_off"));
	        }
        
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					Log.d(TAG, "Action : " + mCurrentView + " Select MemberNo >>>>>>>>>>>>>>>>>>>> " +  profile.getMemberNo());
					
					// All three achievement views open the comparison screen for the current game,
					// the signed-in member and the tapped member.
					if( "achievement.list".equals(mCurrentView) || "achievement.vs".equals(mCurrentView) || "achievement.vs.select".equals(mCurrentView) ) {
						// 업적 비교페이지로 이동
						HSPUiUri vsUri = HSPUiFactory.getUiUri("achievement.vs");
						vsUri.setParameter("gameNo", Integer.toString(HSPCore.getInstance().getGameNo()));
						vsUri.setParameter("ownermemberNo", Long.toString(HSPCore.getInstance().getMemberNo()));
						vsUri.setParameter("opponentmemberNo", Long.toString(profile.getMemberNo()));
						
						HSPUiLauncher.getInstance().launch(vsUri);
					} else if( "ranking.vs.select".equals(mCurrentView) ) {
						HSPUiUri vsUri = HSPUiFactory.getUiUri("ranking.vs");
						vsUri.setParameter("gameNo", Integer.toString(HSPCore.getInstance().getGameNo()));
						vsUri.setParameter("ownermemberNo", Long.toString(HSPCore.getInstance().getMemberNo()));
						vsUri.setParameter("opponentmemberNo", Long.toString(profile.getMemberNo()));
						
						HSPUiLauncher.getInstance().launch(vsUri);
					} else {
						// 해당 유저의 프로파일 화면으로 이동
						Log.d(TAG, "Select MemberNo >>>>>>>>>>>>>>>>>>>>>>>> " +  profile.getMemberNo());
						HSPUiUri profileDetailUri = HSPUiFactory.getUiUri("profile.userprofile");
						profileDetailUri.setParameter("memberNo", Long.toString(profile.getMemberNo()));
						HSPUiLauncher.getInstance().launch(profileDetailUri);
					}					
			    }
			});
			
	        // 최근 플레이한 게임 찾기
	        HSPGame game = null;
	        // Linear search for each bound row. With no match, the game button keeps the image
	        // cleared above.
	        for(HSPGame g:mGameList) {
	        	if(profile.getRecentPlayedGameNo() == g.getGameNo()) {
		        	game = g;
		        	break;
	        	}
	        }
			
			
			if (game != null ) {
				// The icon URL doubles as the cache key, so rows whose members played the same
				// game share one cached icon.
				final String hashGameIconKey = String.valueOf(game.getGameIconURL());
				final HSPGame finalGame = game;
				holder.gameButton.setTag(hashGameIconKey);
				
				// Game numbers 0 and 99 get neither a click handler nor an icon download.
				Boolean noUrl = (finalGame.getGameNo() == 0 ) || (finalGame.getGameNo() == 99 );

				if (!noUrl) {
					holder.gameButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GameSelectUtil.onSelectGame(finalGame);
						}
					});
					
					if (!mIsScroll) {
						Drawable drawableGameImage = mPhotoCacheData.getImageFromCache(hashGameIconKey);
						if (drawableGameImage == null) {	    	    	
							Log.d(TAG, "============================================================ profile Image Down!!");
							// 게임 아이콘 다운로드
							game.downloadGameIcon(new HSPGame.HSPDownloadGameIconCB() {
								@Override
	                            public void onIconDownload(Bitmap icon, HSPResult result) {
	                                if (result.isSuccess()) {
			            	    		// Same recycling check as the profile photo, keyed by icon
			            	    		// URL instead of member number.
			            	    		if (hashGameIconKey.equals(holder.gameButton.getTag())) {
					            	    	Drawable drawableIcon = BitmapUtil.getRoundPicture(icon);
					            	    	holder.gameButton.setImageDrawable(drawableIcon);
					            	        mPhotoCacheData.addImageToCache(hashGameIconKey, drawableIcon);
			            	    		} else {
			            	    			Log.d(TAG, "============ other Position!!");
			            	    		}
	                                } else {
	                                    Log.w(TAG, "@@@@@> downloadGameIcon fail ::" + result);
	                                }
	                            }
							});
						} else {
							holder.gameButton.setImageDrawable(drawableGameImage);
						}
					}
						
					Log.d(TAG, "*************************************************** 게임 번호!! :: " + finalGame.getGameNo());				
				} 
		    }	// end gamebutton setting
		}
		
		return convertView;		
    }
    
    /**
     * 행 클래스
     */
    private class FollowingListViewHolder {
    	RelativeLayout rowLayout;
    	ImageView userIcon;
		TextView nickname;
		ImageView onMark;
		TextView date;
		ImageView gameButton;
    }
    
    /**
     * 새로운 전체 친구 목록 지정
     * @param allItemList 새로운 친구 목록
     */
    public void setAllItemList(List<HSPProfile> allItemList) {
    	// The full list is refilled under the lock the filter thread reads it with.
    	synchronized (mAllItemList) {
    		mAllItemList.clear();
    		mAllItemList.addAll(allItemList);
    	}
    	
    	// The displayed list becomes a copy of it, and the adapter's rows with it, which also
    	// notifies the list view of the new count.
    	mFilterItemList = new ArrayList<HSPProfile>(allItemList);
    	clear();
    	addAll(mFilterItemList);
    }
    
    /**
     * 필터 얻어오기
     */
    public Filter getFilter() {
        // Created once and reused, so every call returns the same filter.
        if (mFilter == null) {
        	mFilter = new FriendListFilter();
        }
		return mFilter;
	}

	/**
	 * 친구 목록 필터
	 */
    private class FriendListFilter extends Filter {
		@Override
		public FilterResults performFiltering(CharSequence constraint) {
			// Create a FilterResults object
			constraint = constraint == null ? null : constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			
			// If the constraint (search string/pattern) is null or its length is 0, i.e., its empty then
			// we just set the `values` property to the original contacts list which contains all of them
			if (constraint != null && constraint.toString().length() > 0) {
				// Some search copnstraint has been passed so let's filter accordingly
				ArrayList<HSPProfile> filt = new ArrayList<HSPProfile>();
				ArrayList<HSPProfile> lItems = new ArrayList<HSPProfile>();
				
				// We'll go through all the contacts and see if they contain the supplied string
				synchronized (mAllItemList) {
					lItems.addAll(mAllItemList);
				}
				int l = lItems.size();
				for(int i = 0; i < l; i++) {
					HSPProfile m = lItems.get(i);
					// Substring match, e.g. the query "Ki" matches the nickname "mikim". Every
					// nickname must be non-null here.
					if( m.getNickname().toLowerCase().contains(constraint)) {
						filt.add(m);
					}
				}
				// Finally set the filtered values and size/count
				result.count = filt.size();							
				result.values = filt;
			} else {
				// Add all the contacts 
				synchronized(mAllItemList) {
					// A copy of the full list is returned, so the displayed list never is
					// mAllItemList itself.
					result.values = new ArrayList<HSPProfile>(mAllItemList);
					result.count = mAllItemList.size();
				}						
			}	
			return result;
		}
	
		@Override
	    public void publishResults(CharSequence constraint, FilterResults results) {
			
			// Now we have to inform the adapter about the new list filtered
			mFilterItemList = (ArrayList<HSPProfile>) results.values;
			notifyDataSetChanged();							
			clear();
			for(int i = 0, l = mFilterItemList.size(); i < l; i++) {
				add(mFilterItemList.get(i));
			}
			notifyDataSetInvalidated();
		}
	}

	/**
	 * 스크롤 여부 지정
	 * @param isScroll 스크롤 여부(스크롤 중이면 TRUE, 아니면 FALSE)
	 */
	public void setIsScroll(boolean isScroll) {
		// While true, getView skips both cache lookups and downloads, leaving rows bound meanwhile
		// without images.
		mIsScroll = isScroll;
	}
	
	/**
	 * 스크롤 여부 확인
	 * @return 스크롤 중이면 true
	 */
	public boolean isScroll() {
		return mIsScroll;
	}
}
