/*
 * Builds the add-friend menu screen from the "hsp_social_follow" layout and wires each entry to
 * open another screen through HSPUiLauncher. The contacts entry is hidden in global locales. When
 * tapped, it first loads the user's own profile to choose between the contacts screen and the
 * consent screen for using contacts. Listeners are attached once in the constructor, after the
 * layout is set and the locale check has run.
 */
package com.ixrorio.hsp.ui.view.social;

import android.view.View;
import android.widget.LinearLayout;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

/**
 * The Class FollowView.
 */
public class FollowView extends ContentViewContainer {

    private static final String TAG = "HSP FollowView";
    private View mMainView;
    
    /**
     * Instantiates a new follow view.
     *
     * @param uri the uri
     */
    public FollowView(HSPUiUri uri) {
        super(uri);
        Log.d(TAG, "FollowView 생성자 호출!!!");
        
        // The layout root must be a LinearLayout for this cast, and every entry below is found
        // inside it by tag.
        this.mMainView = (LinearLayout)ResourceUtil.getLayout("hsp_social_follow");
        setView(this.mMainView);
        
        // The entry is only hidden; its click listener is still attached in setClickListener.
        if(HSPLocaleUtil.isGlobal()) {
            this.mMainView.findViewWithTag("hsp.social.follow.contacts").setVisibility(View.GONE);
        }
        
        setClickListener();
    }
    
    /**
     * Sets the click listener.
     */
    private void setClickListener(){
        
        // 별명으로 친구 추가
        this.mMainView.findViewWithTag("hsp.social.follow.nickname").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "별명으로 친구 추가!!!");
                HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("social.follow.nickname"));
            }
        });
        
        // 나를 추가한 사람 추가
        this.mMainView.findViewWithTag("hsp.social.follow.follower").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "나를 추가한 사람 추가!!!");
                HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("social.follow.followers"));
            }
        });
        
        // 추천 친구 추가
        this.mMainView.findViewWithTag("hsp.social.follow.recommend").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "추천 친구 추가하기");
                HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("social.recommendlist"));
            }
        });
        
        // 내 주소록 친구 추가
        this.mMainView.findViewWithTag("hsp.social.follow.contacts").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "내주소록 친구 추가!!!");
                
                // The progress dialog stays up while the profile loads and is closed on success
                // before the next screen opens.
                DialogManager.showProgressDialog();
                HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
                    public void onMyProfileLoad(HSPMyProfile profile, HSPResult result) {
                        if (result.isSuccess()) {
                            DialogManager.closeProgressDialog();
                            // Opens the contacts screen only when the profile already allows
                            // address book use; otherwise the user is sent to the consent screen
                            // first.
                            if (profile.useAddressBook()) {
                                HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("social.follow.contacts"));
                            }
                            else {
                                HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("profile.myprofile.agreement.usecontacts"));
                            }
                        }
                        else {
                            Log.w(TAG, "@@@@@> loadMyProfile fail ::" + result);
                            HSPResultUtil.showErrorAlertDialog(result);
                        }
                    }
                });
            }
        });

        // twitter 팔로잉 추가
        this.mMainView.findViewWithTag("hsp.social.follow.sns.twitter").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "twitter 팔로잉 추가!!!");
                
                // Opens the screen directly, with no server call before it.
                HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("social.follow.sns.twitter"));
            }
        });
    }
}
