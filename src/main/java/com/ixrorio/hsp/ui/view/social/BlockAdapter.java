/*
 * Binds member profiles to list rows that offer a block button. Each row gets a round profile
 * photo from a per-adapter cache, an online mark, a tap that opens the member's profile, and a
 * button that blocks the member. getView reads rows from mFilterItemList. The filter from
 * getFilter searches mAllItemList by nickname, and publishResults copies the matches into both
 * mFilterItemList and the list ArrayAdapter counts from. Members blocked here are recorded in
 * mBlockedMap so recycled rows keep their button hidden. Callers toggle setIsScroll to skip photo
 * loading during scrolls and replace the search source through setAllItemList.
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
import android.widget.Filter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ArrayAdapter of profiles whose getCount comes from the list handed to the superclass, which
 * publishResults refills so it holds the same items as mFilterItemList.
 */
public class BlockAdapter extends ArrayAdapter<HSPProfile> {
    
    private static final String TAG = "HSP BlockAdapter";
    
    private int mLayout = 0;
    /**
     * Rows currently shown; this starts as the constructor's list object and is replaced by each
     * filter result.
     */
    private List<HSPProfile> mFilterItemList;

    /**
     * Search source for the filter, kept as a private copy; the object is also the lock shared by
     * setAllItemList and the filter thread.
     */
    private List<HSPProfile> mAllItemList;
    
    private Filter mFilter;
    /**
     * Members blocked through this adapter; only the presence of a key is checked, and the stored
     * value is always true.
     */
    private Map<Long, Boolean> mBlockedMap;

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
     * Instantiates a new block adapter.
     *
     * @param context the context
     * @param layout the layout
     * @param itemList the item list
     * @param onlineMap online state by member number
     */
    public BlockAdapter(Context context, int layout, List<HSPProfile> itemList, final Map<Long, Integer> onlineMap) {
        super(context, layout, itemList);
        this.mLayout = layout;
        this.mFilterItemList = itemList;
        // Copied because ArrayAdapter clears and refills the list it was given when publishResults
        // runs, and that must not empty the search source.
        this.mAllItemList = new ArrayList<HSPProfile>(itemList);
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mBlockedMap = new HashMap<Long, Boolean>();
        this.mOnlineMap = onlineMap;
        this.mPhotoCacheData = new PhotoCacheData();
    }

    /**
     * Clear cache.
     */
    public void clearCache() {
        if (this.mPhotoCacheData != null) {
            this.mPhotoCacheData.clearCache();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(final int position, View convertView, ViewGroup parent){
        final BlockViewHolder holder;
        
        // Row views are inflated and looked up only for a new row; a recycled row reuses the
        // holder stored in its tag, so the button background, the button label and the "blocked"
        // text are set once per inflated row.
        if (convertView == null) {
            convertView = this.mInflater.inflate(this.mLayout, parent, false);

            holder = new BlockViewHolder();
            holder.rowLayout = (RelativeLayout)convertView.findViewWithTag("hsp.social.list.row");
            holder.userIcon = (ImageView)convertView.findViewWithTag("hsp.social.list.row.photo");
            holder.nickname = (TextView)convertView.findViewWithTag("hsp.social.list.row.nickname");
            holder.onMark = (ImageView)convertView.findViewWithTag("hsp.social.list.row.onoff");
            holder.addBlockButton = (Button)convertView.findViewWithTag("hsp.social.list.row.button");
            holder.addBlockButton.setBackgroundDrawable(ResourceUtil.getDrawable("hsp_common_btn_delete"));
            holder.addBlockButton.setText(ResourceUtil.getString("hsp.social.button.addblocking"));
            ((TextView)convertView.findViewWithTag("hsp.social.list.row.added")).setText(ResourceUtil.getString("hsp.social.list.blocked"));
            convertView.setTag(holder);
        }
        else {
            holder = (BlockViewHolder) convertView.getTag();
        }
        
        // Clears the previous member's photo so a recycled row does not show it while the new
        // photo loads or while scrolling.
        holder.userIcon.setImageDrawable(null);
        final HSPProfile profile = this.mFilterItemList.get(position);
        
        if(profile != null){
            // The member number as a string is both the cache key and the icon's tag that marks
            // which member the row currently shows.
            final String hashImageKey = String.valueOf(profile.getMemberNo());
            holder.userIcon.setTag(hashImageKey);

            // During a scroll there is no cache lookup and no download, so the icon stays blank
            // until the row is bound again with scrolling off.
            if (!this.mIsScroll) {
                Drawable drawableImage = this.mPhotoCacheData.getImageFromCache(hashImageKey);

                if(drawableImage == null){
                    Log.d(TAG, "============================================================ profile Image Down!!");
                    profile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
                        public void onProfileImageDownload(Bitmap image, HSPResult result) {
                            if(result.isSuccess()){
                                // The row may be recycled for another member before the download
                                // finishes. For example, a view bound to member 42 and then
                                // rebound to 77 carries tag "77", so the photo for 42 is neither
                                // shown nor cached.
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
                else{
                    holder.userIcon.setImageDrawable(drawableImage);
                }
            }
            
            holder.nickname.setText(profile.getNickname());
            
            boolean isOnline = false;
            // The on mark needs a map value above zero and a profile that allows exposure. A value
            // of 1 with exposure shows on, while 0, a missing entry or hidden exposure shows off.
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
            
            // Listeners are set again on every bind, so a recycled row acts on the member it now
            // shows through the captured final profile.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG,"Select MemberNo >>>>>>>>>>>>>>>>>>>>>>>> " + profile.getMemberNo());
                    
                    HSPUiUri uri = HSPUiFactory.getUiUri("profile.userprofile");
                    uri.setParameter("memberNo", Long.toString(profile.getMemberNo()));

                    HSPUiLauncher.getInstance().launch(uri);
                }
            });
            
            // Visibility is set in both directions because a recycled row may still carry the
            // state of the member it showed before.
            if (this.mBlockedMap.get(profile.getMemberNo()) != null) {
                holder.addBlockButton.setVisibility(View.GONE);
            } else {
                holder.addBlockButton.setVisibility(View.VISIBLE);
            }
            
            holder.addBlockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {

                    // Blocking takes two server calls in order: the current blocked count is
                    // fetched first, and the block request is sent only below the limit, so a
                    // count of 499 proceeds while 500 shows the alert.
                    HSPSocial.queryBlockingMemberCount(new HSPSocial.HSPQueryBlockingMemberCountCB() {
                        public void onMemberCountReceive(int count, HSPResult result) {
                            if (result.isSuccess()) {
                                // at most 500 members can be blocked
                                if (count >= 500) {
                                    DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.social.block.max.error.alert"), null);
                                    return;
                                }
                                
                                List<Long> blockList = new ArrayList<Long>();
                                blockList.add(profile.getMemberNo());
                                Log.d(TAG, "친구 차단 !!!! Sno " + profile.getMemberNo());

                                DialogManager.showProgressDialog();
                                HSPSocial.blockMembers(blockList, new HSPSocial.HSPBlockMembersCB() {
                                    public void onMembersBlock(List<Long> memberNos, HSPResult result) {
                                        if (result.isSuccess()) {
                                            // v is the clicked button, hidden only while its row still
                                            // shows this member. Recording the member in mBlockedMap
                                            // keeps the button hidden when a row is bound to it later.
                                            if (hashImageKey.equals(holder.userIcon.getTag())) {
                                                v.setVisibility(View.GONE);
                                            }
                                            mBlockedMap.put(profile.getMemberNo(), true);
                                            
                                            DialogManager.closeProgressDialog();
                                        }
                                        else {
                                            Log.w(TAG, "@@@@@> blockMembers fail ::" + result);
                                            HSPResultUtil.showErrorAlertDialog(result);
                                        }
                                    }
                                });
                            } else {
                                Log.w(TAG, "@@@@@> queryBlockingMemberCount fail ::" + result);
                                HSPResultUtil.showErrorAlertDialog(result);
                            }
                        }
                    });
                }
            });
        }

        return convertView;
    }
    
    /**
     * Replaces the full item list used by the filter.
     * @param list
     */
    public void setAllItemList(List<HSPProfile> list){
        // The list object is kept and refilled in place, so only the next filtering sees the new
        // contents and the shown rows stay as they are. The filter thread reads it under the same lock.
        synchronized (this.mAllItemList) {
            this.mAllItemList.clear();
            this.mAllItemList.addAll(list);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getFilter()
     */
    public Filter getFilter(){
        // The filter is created lazily and then reused, so every call returns the same instance.
        if(this.mFilter == null){
            this.mFilter = new FriendAddFilter();   
        }
        
        return this.mFilter;
    }
    
    /**
     * getView reads the flag when it binds a row; setting it does not refresh rows already on
     * screen.
     */
    public void setIsScroll(boolean isScroll) {
        this.mIsScroll = isScroll;
    }

    public boolean isScroll() {
        return this.mIsScroll;
    }

    /**
     * 차단글 holder
     */
    private class BlockViewHolder{
        RelativeLayout rowLayout = null;
        ImageView userIcon = null;
        TextView nickname = null;
        ImageView onMark = null;
        public Button addBlockButton;
        
    }
    
    /**
     * Filter 기능 추가 기능
     */
    private class FriendAddFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive and may start anywhere in the nickname: both sides are
            // lowercased, so "Bo" matches both "bob" and "Jimbo".
            CharSequence filterSeq = constraint == null ? null : constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            
            // A null or empty constraint goes to the else branch and yields the whole list.
            if(filterSeq != null && filterSeq.toString().length() > 0){
                ArrayList<HSPProfile> filt = new ArrayList<HSPProfile>();
                ArrayList<HSPProfile> lItems = new ArrayList<HSPProfile>();
                
                // The source is copied under the lock and scanned outside it, so setAllItemList
                // waits only while the copy is made.
                synchronized (mAllItemList) {
                    lItems.addAll(mAllItemList);
                }
                
                int l = lItems.size();
                for(int i = 0; i < l; i++){
                    HSPProfile m = lItems.get(i);
                    if(m.getNickname().toLowerCase().contains(filterSeq)){
                        filt.add(m);
                    }
                }
                
                result.count = filt.size();
                result.values = filt;
            }
            else{
                synchronized (mAllItemList) {
                    // An empty constraint yields a copy of the full list, never the list itself.
                    result.values = new ArrayList<HSPProfile>(mAllItemList);
                    result.count = mAllItemList.size();
                }
            }
            
            Log.d(TAG,">>>>>>>>>>>>>>>> 목록!! " + result.values + "::" + result.count);
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering always returns a fresh list, so clearing the adapter's own list
            // below does not empty mFilterItemList before its items are added back.
            mFilterItemList = (ArrayList<HSPProfile>) results.values;
            notifyDataSetChanged();

            // Rebuilds the list ArrayAdapter counts from, so getCount matches the positions
            // getView reads from mFilterItemList.
            clear();
            int l = mFilterItemList.size();

            for(int i = 0 ; i < l; i++){
                add(mFilterItemList.get(i));
            }
            
            notifyDataSetInvalidated();
        }
    }


}
