/*
 * Binds blocked members' profiles to list rows that carry an unblock button. Each row also gets a
 * round profile photo from a per-adapter cache, an online mark, and a tap that opens the member's
 * profile. Tapping unblock sends one member number to the server. On success the member is removed
 * from the shown list, the owning BlockingListView is told when none remain, and the rows are
 * refreshed. Callers toggle setIsScroll to skip photo loading while scrolling.
 */
package com.ixrorio.hsp.ui.view.social;

import android.content.Context;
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
import java.util.List;
import java.util.Map;

/**
 * List adapter for blocked members, with an unblock button on each row.
 */
public class BlockingListAdapter extends ArrayAdapter<HSPProfile> {

    private static final String TAG = "HSP BlockingListAdapter";
    
    private int mLayout = 0;
    /**
     * Same list object as the one passed to ArrayAdapter, so removing an item here also changes
     * what the adapter counts.
     */
    private List<HSPProfile> mFilterItemList;

    /**
     * Receives setEmptyView once the last shown member is unblocked.
     */
    private BlockingListView mBlockingListView;
    private LayoutInflater mInflater;
    private PhotoCacheData mPhotoCacheData;
    
    /**
     * While true, profile images are not loaded in getView.
     */
    private boolean mIsScroll = false;

    /**
     * Online state by member number; online when the value is above 0.
     */
    private Map<Long, Integer> mOnlineMap;

    /**
     * Instantiates a new blocking list adapter.
     *
     * @param context the context
     * @param layout the layout
     * @param itemList the item list
     * @param blockingListView the view told when the list becomes empty
     * @param onlineMap online state by member number
     */
    public BlockingListAdapter(Context context, int layout, List<HSPProfile> itemList, BlockingListView blockingListView, final Map<Long, Integer> onlineMap) {
        super(context, layout, itemList);
        this.mLayout = layout;
        this.mFilterItemList = itemList;
        this.mBlockingListView = blockingListView;
        this.mOnlineMap = onlineMap;
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mPhotoCacheData = new PhotoCacheData();
    }

    /**
     * Clear cache.
     */
    public void clearCache(){
        if (this.mPhotoCacheData != null) {
            this.mPhotoCacheData.clearCache();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(final int position, View convertView, ViewGroup parent){
        final BlockingViewHolder holder;
        
        // Row views are inflated and looked up only for a new row, and the button label is set
        // once per inflated row; recycled rows take the holder from their tag.
        if (convertView == null) {
            convertView = this.mInflater.inflate(this.mLayout, parent, false);
            holder = new BlockingViewHolder();
            holder.rowLayout = (RelativeLayout)convertView.findViewWithTag("hsp.social.list.row");
            holder.userIcon = (ImageView)convertView.findViewWithTag("hsp.social.list.row.photo");
            holder.nickname = (TextView)convertView.findViewWithTag("hsp.social.list.row.nickname");
            holder.onMark = (ImageView)convertView.findViewWithTag("hsp.social.list.row.onoff");
            holder.unBlockButton = (Button)convertView.findViewWithTag("hsp.social.list.row.button");
            
            holder.unBlockButton.setText(ResourceUtil.getString("hsp.social.button.unblocking"));
            convertView.setTag(holder);
        }
        else {
            holder = (BlockingViewHolder) convertView.getTag();
        }
        
        // Clears the previous member's photo so a recycled row does not show it while loading or
        // scrolling.
        holder.userIcon.setImageDrawable(null);
        final HSPProfile profile = this.mFilterItemList.get(position);
        
        if(profile != null) {
            final String hashImageKey = String.valueOf(profile.getMemberNo());
            holder.userIcon.setTag(hashImageKey);
            // The button carries the member number as a Long, and the click handler reads the
            // member to unblock back from the button.
            holder.unBlockButton.setTag(Long.valueOf(profile.getMemberNo()));
            
            // During a scroll there is no cache lookup and no download, so the icon stays blank
            // until the row is bound again with scrolling off.
            if (!this.mIsScroll) {

                Drawable drawableImage = this.mPhotoCacheData.getImageFromCache(hashImageKey);
                if(drawableImage == null){
                    Log.d(TAG, "============================================================ profile Image Down!!");
                    profile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
                        public void onProfileImageDownload(Bitmap image, HSPResult result) {
                            if(result.isSuccess()){
                                // Drops the photo if the row was rebound meanwhile; for example, a
                                // view rebound from member 42 to 77 has tag "77", so the image for
                                // 42 is neither shown nor cached.
                                if(hashImageKey.equals(holder.userIcon.getTag())){
                                    Drawable drawableImage = BitmapUtil.getRoundPicture(image);
                                    holder.userIcon.setImageDrawable(drawableImage);
                                    mPhotoCacheData.addImageToCache(hashImageKey, drawableImage);
                                }
                                else{
                                    Log.d(TAG, "============ other Position!!");
                                }
                            }
                            else{
                                Log.w(TAG, "@@@@@> downloadProfileImage fail ::" + result);
                            }
                        }
                    });
                }
                else {
                    holder.userIcon.setImageDrawable(drawableImage);
                }
            }
            
            holder.nickname.setText(profile.getNickname());
            boolean isOnline = false;
            // The on mark needs a value above zero and exposure allowed: 1 with exposure shows on,
            // while 0, no entry or hidden exposure shows off.
            Integer onlineVal = this.mOnlineMap.get(profile.getMemberNo());
            if (onlineVal != null) {
                if (onlineVal.intValue() > 0 && profile.isOnlineExposed()) {
                    isOnline = true;
                }
            }
            
            if(isOnline){
                holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_on"));
            }
            else{
                holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_off"));
            }
            

            // Listeners are set on every bind so a recycled row acts on the member it now shows.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG,"Select MemberNo >>>>>>>>>>>>>>>>>>>>>>>> " + profile.getMemberNo());
                    
                    HSPUiUri uri = HSPUiFactory.getUiUri("profile.userprofile");
                    uri.setParameter("memberNo", Long.toString(profile.getMemberNo()));
                    HSPUiLauncher.getInstance().launch(uri);
                }
            });
            
            holder.unBlockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {

                    List<Long> unblockList = new ArrayList<Long>();
                    unblockList.add((Long)v.getTag());
                    Log.d(TAG, "친구 차단 해제!!!!! Sno " + v.getTag());

                    DialogManager.showProgressDialog();
                    HSPSocial.unblockMembers(unblockList, new HSPSocial.HSPUnblockMembersCB() {
                        public void onMembersUnblock(HSPResult result) {
                            if (result.isSuccess()) {
                                Log.d(TAG, "친구 차단 해제 성공!!!!! ");

                                // Removes only the first row whose member number equals the
                                // button's tag and stops there.
                                for(int i = 0; i <mFilterItemList.size(); i++){
                                    HSPProfile profile = mFilterItemList.get(i);
                                    if(profile.getMemberNo() == ((Long)v.getTag()).longValue()){
                                        mFilterItemList.remove(i);
                                        break;
                                    }
                                }
                                
                                if(mFilterItemList.size() == 0){
                                    // 화면에서 리스트가 없다는 정보를 처리
                                    mBlockingListView.setEmptyView();
                                }
                                
                                // Needed because the removal went straight to the backing list
                                // instead of through ArrayAdapter's remove, which would notify on
                                // its own.
                                notifyDataSetChanged();
                                
                                // 프로그레스 바 close
                                DialogManager.closeProgressDialog();
                            }
                            else {
                                Log.w(TAG, "@@@@@> unblockMembers fail ::" + result);
                                HSPResultUtil.showErrorAlertDialog(result);
                            }
                        }
                    });
                }
                }); 
        }
        
        return convertView;
    }

    public void setIsScroll(boolean isScroll) {
        this.mIsScroll = isScroll;
    }

    public boolean isScroll() {
        return this.mIsScroll;
    }
    
    /**
     * View holder for a blocked member row.
     */
    private class BlockingViewHolder{
        RelativeLayout rowLayout = null;
        ImageView userIcon = null;
        TextView nickname = null;
        ImageView onMark = null;
        Button unBlockButton = null;
        
    }
}
