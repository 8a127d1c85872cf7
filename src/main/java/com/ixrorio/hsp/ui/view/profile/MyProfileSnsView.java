/*
 * Shows the signed-in member's Twitter and Facebook link state as a two-row list, each row with a
 * button that links or unlinks that service. The constructor inflates the layout and starts
 * showView, which loads the member's own profile and then its detailed profile, and only then
 * hands off to loadSnsProfile. That method adds both rows in a fixed order (Twitter at index 0,
 * Facebook at index 1), binds the adapter and asks each service to verify its session, with a
 * lookup by stored account ID as the fallback. setSnsItem marks a row linked and redraws the list.
 * The row button's listener logs in or out, and a logout resets both the row view and the row's
 * SnsItem.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.sns.HSPFacebook;
import com.ixrorio.hsp.sns.HSPTwitter;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyProfileSnsView extends ContentViewContainer {

    private final ViewGroup mMainView;
    private final ListView mListView;

    /**
     * Besides labelling the rows, these titles identify each row's service in the button listener,
     * which compares them with SnsItem.title, so the two strings must differ.
     */
    private final String mTwitterTitle;
    private final String mFacebookTitle;

    /**
     * Row order is fixed by loadSnsProfile, and every callback reaches a row by index (0 for
     * Twitter, 1 for Facebook) rather than by title.
     */
    private List<SnsItem> mSnsItemList = new ArrayList<SnsItem>();
    /**
     * Stays null until loadSnsProfile runs. setSnsItem calls notifyDataSetChanged on it, so the
     * verification callbacks are only registered after it is assigned.
     */
    private ArrayAdapter<SnsItem> mAdapter;

    /**
     * Row model: loggedIn chooses which of getView's two layouts a row gets, and nickname is only
     * read when loggedIn is true.
     */
    private static class SnsItem {
        private String title;
        private String nickname;
        private boolean loggedIn;

        private void setNickname(String nickname) {
            this.nickname = nickname;
        }

        private void setLoggedIn(boolean isLoggedIn) {
            this.loggedIn = isLoggedIn;
        }

        private SnsItem(String title, String nickname, boolean loggedIn) {
            this.title = title;
            this.nickname = nickname;
            this.loggedIn = loggedIn;
        }
    }

    public MyProfileSnsView(HSPUiUri initialUri) {
        super(initialUri);

        // The layout has to be inflated and the list found before setView and showView run,
        // because the later callbacks write into mListView.
        mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_sns_list");
        mListView = (ListView) mMainView.findViewWithTag("hsp.profile.myprofile.sns.list");
        mTwitterTitle = ResourceUtil.getString("hsp.profile.myprofile.detail.twitter.title");
        mFacebookTitle = ResourceUtil.getString("hsp.profile.myprofile.detail.facebook.title");

        setView(mMainView);
        showView();
    }

    /**
     * Two chained async loads: the detailed profile can only be requested from the HSPMyProfile
     * returned by the first call. On success the rows are built before the progress dialog is
     * closed. A failure at either step shows an error alert.
     */
    private void showView() {

        DialogManager.showProgressDialog();
        HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
            @Override
            public void onMyProfileLoad(final HSPMyProfile myProfile, final HSPResult result) {
                if (result.isSuccess()) {

                    // The detailed profile carries the per-service account IDs that loadSnsProfile
                    // uses when a session cannot be verified.
                    myProfile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
                        @Override
                        public void onDetailedProfileLoad(final HSPDetailedProfile detailedProfile, final HSPResult result) {
                            if (result.isSuccess()) {
                                loadSnsProfile(detailedProfile);
                                DialogManager.closeProgressDialog();
                            } else {
                                HSPResultUtil.showErrorAlertDialog(result);
                            }
                        }
                    });
                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }

        });
    }

    private void loadSnsProfile(HSPDetailedProfile detailedProfile) {

        // Both rows start unlinked with no nickname, so the list shows the "none" state until a
        // verification callback promotes a row.
        mSnsItemList.add(new SnsItem(mTwitterTitle, null, false));
        mSnsItemList.add(new SnsItem(mFacebookTitle, null, false));

        int resId = ResourceUtil.getResourceId("hsp.profile.myprofile.sns.list.row", "layout");
        mAdapter = new ItemListAdapter(ResourceUtil.getContext(), resId, mSnsItemList);
        mListView.setAdapter(mAdapter);

        // Each service shows its own progress dialog, and the matching verification callback
        // closes it. The two checks run independently, and either may finish first.
        DialogManager.showProgressDialog();
        // Null or empty when no Twitter account is stored on the profile. In that case a failed
        // verification leaves the row unlinked.
        final String twitterId = detailedProfile.getIdpID(HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER);
        HSPTwitter.verifyAuthentication(new HSPTwitter.HSPTwitterVerifyAuthenticationCB() {
            @Override
            public void onAuthenticationVerify(final Map<String, Object> myData, final HSPResult result) {

                // A verified session marks row 0 linked straight away. Otherwise, if an ID is
                // stored, the row is marked linked through a name lookup by ID.
                if (result.isSuccess()) {
                    // With a verified session the shown name comes from the "screen_name" entry of
                    // the returned data.
                    String twitterName = (String)myData.get("screen_name");

                    if (HSPLocaleUtil.isKorea()) {
                        setSnsItem(mSnsItemList.get(0), twitterName);
                    } else {
                        setSnsItem(mSnsItemList.get(0), twitterName);
                    }

                } else if (twitterId != null && twitterId.length() > 0){

                    // The row is marked linked whatever the lookup returns, because the stored ID
                    // itself counts as proof of a link.
                    HSPTwitter.requestUserName(twitterId, new HSPTwitter.HSPTwitterRequestUserNameCB() {
                        @Override
                        public void onUserNameReceive(final String name, final HSPResult result) {

                            // The ID is the fallback label. For example, if the lookup for ID
                            // "12345" fails or returns a null name, the row shows "12345".
                            String twitterName = twitterId;
                            if (result.isSuccess() && name != null) {
                                twitterName = name;
                            }

                            if (HSPLocaleUtil.isKorea()) {
                                setSnsItem(mSnsItemList.get(0), twitterName);
                            } else {
                                setSnsItem(mSnsItemList.get(0), twitterName);
                            }
                        }
                    });
                }
                // Runs in every branch, so the dialog closes before any requestUserName reply
                // arrives. That reply updates the row later.
                DialogManager.closeProgressDialog();
            }
        });

        DialogManager.showProgressDialog();
        // Facebook follows the same pattern as Twitter, but works on row 1 and reads the "name"
        // entry of the verified data instead of "screen_name".
        final String facebookId = detailedProfile.getIdpID(HSPDetailedProfile.HSPIDPCode.HSP_IDP_FACEBOOK);
        HSPFacebook.verifyAuthentication(new HSPFacebook.HSPFacebookVerifyAuthenticationCB() {
            @Override
            public void onAuthenticationVerify(final Map<String, Object> myData, final HSPResult result) {

                if (result.isSuccess()) {
                    String facebookName = (String)myData.get("name");
                    if (HSPLocaleUtil.isKorea()) {
                        setSnsItem(mSnsItemList.get(1), facebookName);
                    } else {
                        setSnsItem(mSnsItemList.get(1), facebookName);
                    }

                } else if (facebookId != null && facebookId.length() > 0){

                    HSPFacebook.requestUserName(facebookId, new HSPFacebook.HSPFacebookRequestUserNameCB() {
                        @Override
                        public void onUserNameReceive(final String name, final HSPResult result) {

                            // As with Twitter, the stored ID is shown when the name lookup fails
                            // or yields null.
                            String facebookName = facebookId;
                            if (result.isSuccess() && name != null) {
                                facebookName = name;
                            }

                            if (HSPLocaleUtil.isKorea()) {
                                setSnsItem(mSnsItemList.get(1), facebookName);
                            } else {
                                setSnsItem(mSnsItemList.get(1), facebookName);
                            }
                        }
                    });
                }
                DialogManager.closeProgressDialog();
            }
        });
    }

    /**
     * Used by every path that promotes a row. notifyDataSetChanged makes the list call getView
     * again, which rebuilds every row from its SnsItem, so the model must be changed before the
     * call.
     */
    private void setSnsItem(SnsItem snsItem, String nickname) {
        snsItem.setNickname(nickname);
        snsItem.setLoggedIn(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts an already built row view into the unlinked look (the same texts, colour and drawable
     * as getView's unlinked branch) without redrawing the list. Callers reset the SnsItem
     * separately, so that later getView calls agree with it.
     */
    private void setLogoutUI(View itemView) {
        ((TextView) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.nickname")).setText(ResourceUtil.getString("hsp.profile.myprofile.detail.none"));
        ((TextView) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.nickname")).setTextColor(ResourceUtil.getColor("hsp.profile.myprofile.sns.no.nickname"));
        ((Button) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.interlock")).setText(ResourceUtil.getString("hsp.profile.myprofile.detail.sns.interlock"));
        ((Button) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.interlock")).setBackgroundDrawable(ResourceUtil.getDrawable("hsp_common_btn_page"));
    }

    /**
     * Backed by mSnsItemList itself, so changes made through setSnsItem show after a notify
     * without re-adding items.
     */
    private class ItemListAdapter extends ArrayAdapter<SnsItem> {

        public ItemListAdapter(Context context, int textViewResourceId, List<SnsItem> snsItemList) {
            super(context, textViewResourceId, snsItemList);
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused, so each listener
            // captures its own row view and SnsItem.
            final View itemView = ResourceUtil.getLayout("hsp_profile_myprofile_sns_list_row");
            final SnsItem snsItem = mSnsItemList.get(position);

            ((TextView) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.title"))
                .setText(snsItem.title);
            Button interlockButton = (Button)itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.interlock");
            // An unlinked row shows the "none" text in the no-nickname colour and an interlock
            // button. A linked row shows the nickname and a clear-interlock button with the lock
            // drawable.
            if (!snsItem.loggedIn) {
                ((TextView) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.nickname")).setText(ResourceUtil.getString("hsp.profile.myprofile.detail.none"));
                ((TextView) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.nickname")).setTextColor(ResourceUtil.getColor("hsp.profile.myprofile.sns.no.nickname"));
                interlockButton.setText(ResourceUtil.getString("hsp.profile.myprofile.detail.sns.interlock"));
                interlockButton.setBackgroundDrawable(ResourceUtil.getDrawable("hsp_common_btn_page"));

            } else {
                ((TextView) itemView.findViewWithTag("hsp.profile.myprofile.sns.list.row.nickname")).setText(snsItem.nickname);
                interlockButton.setText(ResourceUtil.getString("hsp.profile.myprofile.detail.sns.clear.interlock"));
                interlockButton.setBackgroundDrawable(ResourceUtil.getDrawable("hsp_common_btn_lock"));
            }

            // The button acts on the row's state as it was when this view was built. Logging in
            // leaves the row unchanged, and logging out resets it, so a button's next press still
            // matches what the row shows.
            interlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DialogManager.showProgressDialog();
                    // The service is chosen by title, so any title that matches neither service
                    // leaves the progress dialog open with no request sent.
                    if (mTwitterTitle.equals(snsItem.title)) {

                        if (!snsItem.loggedIn) {

                            // 연동 등록
                            HSPTwitter.login(true, new HSPTwitter.HSPTwitterLoginCB() {
                                @Override
                                public void onLogin(HSPResult result) {
                                    // A successful login does not change the row here. Failures
                                    // alert unless their code is HSPTwitter.CODE_CANCELED.
                                    DialogManager.closeProgressDialog();
                                    if (!result.isSuccess() && result.getCode() != HSPTwitter.CODE_CANCELED) {
                                        HSPResultUtil.showErrorAlertDialog(result);
                                    }
                                }
                            });
                        } else {

                            // 연동 해제
                            HSPTwitter.logout(new HSPTwitter.HSPTwitterLogoutCB() {
                                @Override
                                public void onLogout(HSPResult result) {
                                    DialogManager.closeProgressDialog();
                                    if (result.isSuccess()) {
                                        setLogoutUI(itemView);
                                        if (HSPLocaleUtil.isKorea()) {
                                            SnsItem twitter = mSnsItemList.get(0);
                                            twitter.setNickname(null);
                                            twitter.setLoggedIn(false);
                                        } else {
                                            SnsItem twitter = mSnsItemList.get(0);
                                            twitter.setNickname(null);
                                            twitter.setLoggedIn(false);
                                        }
                                    } else {
                                        if (result.getCode() != 16389) {
                                            HSPResultUtil.showErrorAlertDialog(result);
                                        }
                                    }
                                }
                            });
                        }
                    } else if (mFacebookTitle.equals(snsItem.title)) {
                        if (!snsItem.loggedIn) {

                            // 연동 등록
                            HSPFacebook.login(true, new HSPFacebook.HSPFacebookLoginCB() {
                                @Override
                                public void onLogin(HSPResult result) {
                                    // As with Twitter, a successful login leaves the row as it is,
                                    // and failures with code HSPFacebook.CODE_NOT_AUTHENTICATED raise no alert.
                                    DialogManager.closeProgressDialog();
                                    if (!result.isSuccess() && result.getCode() != HSPFacebook.CODE_NOT_AUTHENTICATED) {
                                        HSPResultUtil.showErrorAlertDialog(result);
                                    }
                                }
                            });
                        } else {

                            // 연동 해제
                            HSPFacebook.logout(new HSPFacebook.HSPFacebookLogoutCB() {
                                @Override
                                public void onLogout(HSPResult result) {
                                    DialogManager.closeProgressDialog();
                                    // Unlike Twitter, the row view switches to the unlinked look
                                    // whatever the result, while row 1's model is cleared only on
                                    // success. A later redraw after a failed logout therefore
                                    // shows the row as linked again.
                                    setLogoutUI(itemView);
                                    if (result.isSuccess()) {
                                        if (HSPLocaleUtil.isKorea()) {
                                            SnsItem facebook = mSnsItemList.get(1);
                                            facebook.setNickname(null);
                                            facebook.setLoggedIn(false);
                                        } else {
                                            SnsItem facebook = mSnsItemList.get(1);
                                            facebook.setNickname(null);
                                            facebook.setLoggedIn(false);
                                        }
                                    } else {
                                        if (result.getCode() != 16389) {
                                            HSPResultUtil.showErrorAlertDialog(result);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });

            return itemView;
        }

    }

}
