/*
 * Shows one member's profile screen. The constructor picks the member from the URI, inflates the
 * layout and starts a chain of asynchronous queries. Their callbacks fill in the photo, nickname,
 * online state, recent and current game, achievement score, representative ranking grade and
 * address-book name. Every view is found by tag inside mMainView, and each callback writes only
 * its own views, so the loads can finish in any order. The follow and block buttons follow
 * mRelationType, which the detailed-profile load sets and the follow, block and unblock callbacks
 * change, swapping button labels and listeners to match.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPAchievement;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPRanking;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPScore;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.GameDataUtil;
import com.ixrorio.hsp.ui.util.RankingUtil;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for one member's profile. It is built from an HSPUiUri whose optional memberNo parameter
 * selects the member, and it is filled entirely by asynchronous callbacks started from the
 * constructor.
 */
public class UserProfileView extends ContentViewContainer {
    private final static String TAG = "UserProfileView";

    private final ViewGroup mMainView;
    /**
     * Member shown on this screen. It falls back to the signed-in member (HSPCore.getMemberNo)
     * when the URI has no memberNo or the value cannot be parsed. Click handlers read it at click
     * time.
     */
    private long mMemberNo;

    /**
     * Both buttons come from the layout by tag. Their label, style and click listener are replaced
     * whenever the relation changes, so they always reflect the last known relation.
     */
    private final Button followButton;
    private final Button blockButton;
    /**
     * Relation from the signed-in member to the shown member. It is set from the detailed profile
     * and changed after a successful follow (FOLLOW), block (BLOCK) or unblock (NONE). The follow
     * listener reads it when a tap is handled, so it must be kept current before buttons are
     * reset.
     */
    private HSPDetailedProfile.HSPRelationType mRelationType;

    /**
     * Member number mapped to the number of the game that member is currently in. It is filled
     * only by the current-game query in showView. A missing entry or a value of 0 or less counts
     * as offline.
     */
    private Map<Long, Integer> mOnlineMap = new HashMap<Long, Integer>();

    /**
     * Parses memberNo as a long. For example "123" shows member 123, while "abc" throws
     * NumberFormatException, which is logged, and the signed-in member is shown instead. setView
     * must run before showView so the callbacks write into the view that is already displayed.
     */
    public UserProfileView(HSPUiUri uri) {
        super(uri);

        String memberNoParam = uri.getParameter("memberNo");
        if (memberNoParam != null) {
            try {
                mMemberNo = Long.parseLong(memberNoParam);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString(), e);
                mMemberNo = HSPCore.getInstance().getMemberNo();
            }
        } else {
            mMemberNo = HSPCore.getInstance().getMemberNo();
        }

        // Layout is looked up by resource name. All later lookups go through findViewWithTag on
        // this tree, so the tags used below must exist in the layout, or the casts and calls will
        // fail on null.
        mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_userprofile");
        followButton = (Button) mMainView.findViewWithTag("hsp.profile.userprofile.social.follow");
        blockButton = (Button) mMainView.findViewWithTag("hsp.profile.userprofile.social.block");

        setView(mMainView);

        // Only starts the asynchronous loading. The constructor returns before any profile data
        // has arrived.
        showView();
    }

    
    /**
     * The current-game query runs before loadProfiles because showUserProfileData reads mOnlineMap
     * to decide the online state. If this query fails, the map stays empty and the member is shown
     * offline; it does not stop the profile from loading.
     */
    private void showView() {

        // The profile APIs take lists, so the single member is wrapped in a one-element list. That
        // is why only profiles.get(0) is read later.
        final List<Long> memberNos = new ArrayList<Long>();
        memberNos.add(mMemberNo);

        // Tapping the basic-info area opens the detailed profile screen for mMemberNo. The
        // listener is attached before any data loads, so it works even if the later queries fail.
        mMainView.findViewWithTag("hsp.profile.userprofile.basic").setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				HSPUiUri userDetailUri = HSPUiFactory.getUiUri("profile.userprofile.detail");
				userDetailUri.setParameter("memberNo", Long.toString(mMemberNo));

				HSPUiLauncher.getInstance().launch(userDetailUri);
				
			}
		});
        
        DialogManager.showProgressDialog();

        HSPProfile.queryCurrentGameNos(memberNos, new HSPProfile.HSPQueryCurrentGameNosCB() {

            @Override
            public void onCurrentGameNosReceive(Map<Long, Integer> gameNoMap, HSPResult result) {
                // Entries are copied only on success with a non-empty map. A null or empty map
                // adds nothing, and the loadProfiles call below runs either way.
                if (result.isSuccess() && (gameNoMap != null) && (gameNoMap.size() > 0)) {
                    mOnlineMap.putAll(gameNoMap);
                }

                // Nested inside the current-game callback so that mOnlineMap is already filled
                // when showUserProfileData checks it.
                HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
                    @Override
                    public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {
                        if (result.isSuccess()) {
                            // Only the first profile is used, matching the one-element request
                            // list. Failure shows an error dialog and none of the later loads
                            // start.
                            showUserProfileData(profiles.get(0));
                        } else {
                            HSPResultUtil.showErrorAlertDialog(result);
                        }
                    }
                });
            }
        });
    }

    
    /**
     * Sets nickname and online state right away, then starts four independent loads: the profile
     * image, the recent game, the current game (which goes on to achievements and ranking), and
     * the detailed profile (which sets the social buttons). Each has its own progress dialog and
     * callback.
     */
    private void showUserProfileData(final HSPProfile userProfile) {
    	
        DialogManager.showProgressDialog();
        
        // The callback runs later. Until then the layout's default photo stays, and it also stays
        // when the download fails or gives no bitmap.
        userProfile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {
            
        	@Override
            public void onProfileImageDownload(Bitmap image, HSPResult result) {
                DialogManager.closeProgressDialog();

                // If success, replace the photo with a rounded version of the new image.
                if (result.isSuccess() && image != null) {
                    ImageView myPhoto = (ImageView) mMainView.findViewWithTag("hsp.profile.userprofile.basic.myphoto");
                    Drawable drawableImage = BitmapUtil.getRoundPicture(image);

                    myPhoto.setImageDrawable(drawableImage);
                }
            }
        });
        
        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.basic.nickname"))
                .setText(userProfile.getNickname());
        
        Drawable connectStateImage;
        String connectStateText;

        boolean isOnline = false;

        // Online needs all three conditions. For example, with map {1001 -> 7} and member 1001
        // whose isOnlineExposed is true, the value 7 is above 0, so the member shows as online. If
        // isOnlineExposed is false, or the entry is missing or 0, the member shows as offline.
        Integer onlineVal = mOnlineMap.get(userProfile.getMemberNo());
        if ((onlineVal != null) && (onlineVal > 0) && (userProfile.isOnlineExposed())) {
            isOnline = true;
        }
        
        // The icon and label are chosen together so the image and text always agree.
        if (isOnline) {
            connectStateImage = ResourceUtil.getDrawable("hsp_common_user_on");
            connectStateText = ResourceUtil.getString("hsp.view.connectstate.on");
        } else {
            connectStateImage = ResourceUtil.getDrawable("hsp_common_user_off");
            connectStateText = ResourceUtil.getString("hsp.view.connectstate.off");
        }

        ((ImageView) mMainView.findViewWithTag("hsp.profile.userprofile.basic.connectstate.image"))
                .setImageDrawable(connectStateImage);
        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.basic.connectstate.text"))
                .setText(connectStateText);
        
        DialogManager.showProgressDialog();
        // Looks up the profile's most recently played game. On success the name view gets the game
        // name, or, when the game is null, a tap handler that shows the "no exist" alert instead.
        GameDataUtil.getGame(userProfile.getRecentPlayedGameNo(), new GameDataUtil.GetGameCallback() {
            @Override
            public void onLoadGameName(HSPGame game, HSPResult result) {
                DialogManager.closeProgressDialog();
                if (result.isSuccess()) {
                	
                	// A null game with a successful result is a normal case here, not an error.
                	// The name text keeps whatever the layout had.
                	if( game != null )
                	{
                		String gameName = game.getGameName();
                        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.recentplayedgame.name")).setText(gameName);
                	}
                	else
                	{
                		((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.recentplayedgame.name")).setOnClickListener(new View.OnClickListener() {
                			
                			@Override
                			public void onClick(View v) {
                				
                				DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.profile.userprofile.recentplayedgame.alert.noexist"), null);
                				
                			}
                		});
                	}
                    

                    // The recent-game row opens the recently played list for this profile's
                    // member. It is attached only after a successful lookup, whether or not a game
                    // was found.
                    mMainView.findViewWithTag("hsp.profile.userprofile.recentplayedgame").setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HSPUiUri recentplayedgamelistUri = HSPUiFactory.getUiUri("profile.recentplayedgamelist");
                            recentplayedgamelistUri.setParameter("memberNo", Long.toString(userProfile.getMemberNo()));
                            HSPUiLauncher.getInstance().launch(recentplayedgamelistUri);
                        }
                    });
                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });
        // Started without waiting for the recent-game lookup. It uses the game this app is running
        // (HSPCore.getGameNo), not a game taken from the profile.
        showPlayingGameData(userProfile);

        DialogManager.showProgressDialog();

        // The detailed profile supplies address-book name, today words, game user data and the
        // relation. On failure the social buttons keep their layout defaults and no relation is
        // set.
        userProfile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
            @Override
            public void onDetailedProfileLoad(HSPDetailedProfile detailedProfile, HSPResult result) {
                DialogManager.closeProgressDialog();

                if (result.isSuccess()) {
                   

                    // userProfile is passed along because the follow and block handlers need the
                    // member number and nickname from it.
                    showUserDetailedProfileData(userProfile, detailedProfile);
                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });
    }

    /**
     * Fills the parts that need the detailed profile, then sets the two social buttons from the
     * relation. The address-name view is hidden for global locales, but the name is still loaded
     * and written into it.
     */
    private void showUserDetailedProfileData(HSPProfile userProfile, HSPDetailedProfile userDetailedProfile) {
        final TextView addressNameView = (TextView) mMainView.findViewWithTag("hsp.profile.userprofile.basic.addressname");
        if (HSPLocaleUtil.isGlobal()) {
            addressNameView.setVisibility(View.GONE);
        }

        DialogManager.showProgressDialog();

        // The address-book name arrives asynchronously. The captured final addressNameView is what
        // the callback writes into.
        userDetailedProfile.loadNameInAddressBook(new HSPDetailedProfile.HSPLoadNameInAddressBookCB() {
            @Override
            public void onNameLoad(String name, HSPResult result) {
                DialogManager.closeProgressDialog();

                if (result.isSuccess()) {
                    String addressName;
                    // A null name is shown as the "no exist" string, and either value is then put
                    // into the addressname format string. For example, a null name gives the
                    // format filled with the noexist text.
                    if (name != null) {
                        addressName = name;
                    } else {
                        addressName = ResourceUtil.getString("hsp.view.noexist");
                    }
                    
                    addressNameView.setText(ResourceUtil.getString("hsp.profile.userprofile.basic.addressname", addressName));
                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });

        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.basic.todaywords"))
                .setText(userDetailedProfile.getTodayWords());

        // Game user data is shown inside the container tagged hsp.profile.userprofile by the
        // helper.
        GameUserDataViewHelper.showGameUserData(userDetailedProfile.getGameUserData(),
                (ViewGroup) mMainView.findViewWithTag("hsp.profile.userprofile"));

        // Stored in the field so the follow listener can later tell whether following would undo a
        // block.
        mRelationType = userDetailedProfile.getRelationTypeFromMe();
        // Button states by relation: FOLLOW shows a disabled "following" plus "block". NONE shows
        // "follow" plus "block". BLOCK shows "follow" plus "unblock". A value not listed leaves
        // both buttons as the layout defines them.
        switch (mRelationType) {
        case HSP_RELATIONTYPE_FOLLOW:
            setFollowingButton();
            setBlockButton(userProfile, userDetailedProfile);
            break;
        case HSP_RELATIONTYPE_NONE:
            setFollowButton(userProfile, userDetailedProfile);
            setBlockButton(userProfile, userDetailedProfile);
            break;
        case HSP_RELATIONTYPE_BLOCK:
            setFollowButton(userProfile, userDetailedProfile);
            setUnBlockButton(userProfile, userDetailedProfile);
            break;
        }
        DialogManager.closeProgressDialog();
    }

    /**
     * Loads the game this app is running. On success with a game, it shows its name and starts the
     * achievement and ranking loads with that game's number. A null game with success shows
     * nothing more and no error, and only a failed result shows an error dialog.
     */
    private void showPlayingGameData(final HSPProfile userProfile) {
        DialogManager.showProgressDialog();
        GameDataUtil.getGame(HSPCore.getInstance().getGameNo(), new GameDataUtil.GetGameCallback() {
            @Override
            public void onLoadGameName(HSPGame game, HSPResult result) {
                DialogManager.closeProgressDialog();
                if (result.isSuccess() && game != null) {
                    ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.playinggame.name")).setText(game
                            .getGameName());
                    showPlayingGameAchievementData(game.getGameNo(), userProfile);
                    showPlayingGameRankingData(game.getGameNo(), userProfile);
                } else if (!result.isSuccess()) {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });
    }

    /**
     * The achievement section is made visible only when the game defines at least one achievement
     * (totalCount > 0). Otherwise it keeps its layout visibility and gets no click handler. The
     * score text is the format string filled with totalAchievedScore.
     */
    private void showPlayingGameAchievementData(int playingGameNo, final HSPProfile userProfile) {
        DialogManager.showProgressDialog();
        HSPAchievement.loadAchievements(playingGameNo, userProfile.getMemberNo(), new HSPAchievement.HSPLoadAchievementsCB() {
            @Override
            public void onAchievementsLoad(List<HSPAchievement> achievements, int totalScore, int totalCount,
                    int totalAchievedScore, int totalAchievedCount, HSPResult result) {
                DialogManager.closeProgressDialog();
                if (result.isSuccess()) {
                    if (totalCount > 0) {
                        mMainView.findViewWithTag("hsp.profile.userprofile.achievement").setVisibility(View.VISIBLE);
                        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.achievement.score"))
                                .setText(ResourceUtil.getString("hsp.profile.basic.achievement.score", totalAchievedScore));
                        mMainView.findViewWithTag("hsp.profile.userprofile.achievement").setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        HSPUiUri achievementlistUri = null;

                                        // For the signed-in member's own profile, the plain
                                        // achievement list opens. For anyone else, the comparison
                                        // screen opens with the shown member as owner and the
                                        // signed-in member as opponent. The gameNo parameter is
                                        // read from HSPCore when the tap happens.
                                        if (HSPCore.getInstance().getMemberNo() == userProfile.getMemberNo()) {
                                            achievementlistUri = HSPUiFactory.getUiUri("achievement.list");
                                            achievementlistUri.setParameter("gameNo",
                                                    Integer.toString(HSPCore.getInstance().getGameNo()));
                                            achievementlistUri.setParameter("memberNo",
                                                    Long.toString(userProfile.getMemberNo()));
                                        } else {
                                            achievementlistUri = HSPUiFactory.getUiUri("achievement.vs");
                                            achievementlistUri.setParameter("gameNo", Integer.toString((HSPCore
                                                    .getInstance().getGameNo())));
                                            achievementlistUri.setParameter("ownermemberNo",
                                                    Long.toString(userProfile.getMemberNo()));
                                            achievementlistUri.setParameter("opponentmemberNo",
                                                    Long.toString(HSPCore.getInstance().getMemberNo()));
                                        }

                                        HSPUiLauncher.getInstance().launch(achievementlistUri);
                                    }

                                });
                    }
                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });
    }

    /**
     * Finds the game's representative ranking. repFactor -1 means there is none, and nothing is
     * shown. Otherwise the first ranking whose factor equals repFactor is used. For example,
     * factors [1, 3] with repFactor 3 pick the second ranking's name. If no factor matches, the
     * section stays as the layout has it.
     */
    private void showPlayingGameRankingData(final int playingGameNo, final HSPProfile userProfile) {
        DialogManager.showProgressDialog();

        HSPRanking.loadRankings(playingGameNo, new HSPRanking.HSPLoadRankingsCB() {
            @Override
            public void onRankingsLoad(List<HSPRanking> rankings, int repFactor, HSPRanking.HSPRankingPeriod repPeriod,
                    HSPResult result) {
                DialogManager.closeProgressDialog();
                if (result.isSuccess()) {
                    Log.d(TAG, "repFactor: " + repFactor);

                    if (repFactor != -1) {
                        for (HSPRanking ranking : rankings) {
                            if (ranking.getFactor() == repFactor) {
                                setRepRanking(playingGameNo, userProfile.getMemberNo(), repFactor, repPeriod,
                                        ranking.getName());
                                break;
                            }
                        }
                    }
                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });
    }

    /**
     * Makes the ranking section visible with the ranking's name, then queries this member's score
     * for the single key built from repFactor and repPeriod. The click handler is attached right
     * away, independent of the score query's outcome.
     */
    private void setRepRanking(int playingGameNo, final long memberNo, int repFactor, HSPRanking.HSPRankingPeriod repPeriod,
            String rankingName) {
        mMainView.findViewWithTag("hsp.profile.userprofile.ranking").setVisibility(View.VISIBLE);

        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.ranking.name")).setText(rankingName);

        List<HSPRanking.HSPRankingKey> rankingKeys = new ArrayList<HSPRanking.HSPRankingKey>();
        rankingKeys.add(HSPRanking.HSPRankingKey.getRankingKey(repFactor, repPeriod));

        DialogManager.showProgressDialog();
        HSPRanking.queryScores(memberNo, playingGameNo, rankingKeys, new HSPRanking.HSPQueryScoresCB() {
            @Override
            public void onScoresReceive(List<HSPScore> scores, HSPResult result) {
                DialogManager.closeProgressDialog();
                if (result.isSuccess()) {
                    // No score, an empty list, or a grade that RankingUtil reports as out of range
                    // all show the "none" grade text. Only a usable grade shows the formatted
                    // grade and makes the link indicator visible.
                    if ((scores == null) || (scores.size() == 0)
                            || RankingUtil.IsOutOfRangeRankingGrade(scores.get(0).getGrade())) {
                        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.ranking.grade"))
                                .setText(ResourceUtil.getString("hsp.profile.basic.ranking.grade.none"));
                    } else {
                        ((TextView) mMainView.findViewWithTag("hsp.profile.userprofile.ranking.grade"))
                                .setText(ResourceUtil.getString("hsp.profile.basic.ranking.grade", scores.get(0)
                                        .getGrade()));
                        mMainView.findViewWithTag("hsp.profile.userprofile.ranking.link").setVisibility(View.VISIBLE);
                    }
                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });

        mMainView.findViewWithTag("hsp.profile.userprofile.ranking").setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HSPUiUri myRankingDetailUri = null;

                // The same own-profile versus other-member split as for achievements: ranking.list
                // with memberNo for oneself, otherwise ranking.vs with the shown member as owner
                // and the signed-in member as opponent.
                if (HSPCore.getInstance().getMemberNo() == memberNo) {
                    myRankingDetailUri = HSPUiFactory.getUiUri("ranking.list");
                    myRankingDetailUri.setParameter("gameNo", Integer.toString(HSPCore.getInstance().getGameNo()));
                    myRankingDetailUri.setParameter("memberNo", Long.toString(memberNo));
                } else {
                    myRankingDetailUri = HSPUiFactory.getUiUri("ranking.vs");
                    myRankingDetailUri.setParameter("gameNo", Integer.toString(HSPCore.getInstance().getGameNo()));
                    myRankingDetailUri.setParameter("ownermemberNo", Long.toString(memberNo));
                    myRankingDetailUri.setParameter("opponentmemberNo", Long.toString(HSPCore.getInstance().getMemberNo()));
                }

                HSPUiLauncher.getInstance().launch(myRankingDetailUri);
            }
        });
    }

    /**
     * Restores the enabled "follow" look and attaches the follow flow. setClickable(true) is
     * needed because setFollowingButton turns clicking off, and that state would otherwise persist
     * after a later block.
     */
    private void setFollowButton(final HSPProfile userProfile, final HSPDetailedProfile userDetailedProfile) {
        followButton.setText(ResourceUtil.getString("hsp.profile.userprofile.social.follow"));
        followButton.setClickable(true);
        followButton.setTextColor(ResourceUtil.getColor("hsp.common.white"));
        followButton.setBackgroundDrawable(ResourceUtil.getDrawable("hsp_common_btn_page"));
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // Following oneself is refused locally with an alert and no server call.
                if (HSPCore.getInstance().getMemberNo() == userProfile.getMemberNo()) {

                    DialogManager.showAlertDialogWithOkButton(
                            ResourceUtil.getString("hsp.social.alert.follow.self.message"), null);

                } else {
                    DialogManager.showProgressDialog();
                    HSPSocial.queryFollowingMemberCount(new HSPSocial.HSPQueryFollowingMemberCountCB() {
                        @Override
                        public void onMemberCountReceive(int count, HSPResult result) {
                            DialogManager.closeProgressDialog();
                            if (result.isSuccess()) {
                                // The limit is checked on the signed-in member's current following
                                // count. For example, 499 lets the follow go ahead, while 500 or
                                // more shows the over-following alert and stops.
                                if (count >= 500) {
                                    DialogManager.showAlertDialogWithOkButton(
                                            ResourceUtil.getString("hsp.profile.userprofile.social.alert.overfollowing"),
                                            null);
                                } else if (mRelationType == HSPDetailedProfile.HSPRelationType.HSP_RELATIONTYPE_BLOCK) {
                                    // When the member is currently blocked, the user must confirm
                                    // first. Only the OK listener calls followMember, and cancel
                                    // does nothing. mRelationType is read here, when the count
                                    // arrives, not when the button was set up.
                                    DialogManager.showAlertDialogWithOkCancelButton(
                                            ResourceUtil.getString("hsp.profile.userprofile.social.alert.followblock",
                                                    userProfile.getNickname()), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                    followMember(userProfile, userDetailedProfile);

                                                }
                                            }, null);
                                } else {
                                    followMember(userProfile, userDetailedProfile);
                                }
                            } else {
                                HSPResultUtil.showErrorAlertDialog(result);
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * On success the state matches the FOLLOW case in showUserDetailedProfileData. Follow is
     * disabled and the block button offers "block" again, even if it showed "unblock" before.
     */
    private void followMember(final HSPProfile userProfile, final HSPDetailedProfile userDetailedProfile) {
        List<Long> memberNos = new ArrayList<Long>();
        memberNos.add(userProfile.getMemberNo());

        DialogManager.showProgressDialog();

        HSPSocial.followMembers(memberNos, new HSPSocial.HSPFollowMembersCB() {
            @Override
            public void onMembersFollow(List<Long> memberNos, HSPResult result) {
                DialogManager.closeProgressDialog();
                if (result.isSuccess()) {
                    mRelationType = HSPDetailedProfile.HSPRelationType.HSP_RELATIONTYPE_FOLLOW;
                    setFollowingButton();
                    setBlockButton(userProfile, userDetailedProfile);
                } else {

                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });
    }

    /**
     * Shows the "following" state and turns clicking off instead of removing the listener. A later
     * setFollowButton must turn clicking back on.
     */
    private void setFollowingButton() {
        followButton.setText(ResourceUtil.getString("hsp.profile.userprofile.social.following"));
        followButton.setClickable(false);
        followButton.setTextColor(ResourceUtil.getColor("hsp.common.button.disabledtext"));
        followButton.setBackgroundDrawable(ResourceUtil.getDrawable("hsp_common_btn_page_disable"));
    }

    /**
     * Puts "block" on the block button and attaches the block flow: refuse self, check the
     * blocking count, then block. The button keeps no relation of its own; the state is kept in
     * mRelationType.
     */
    private void setBlockButton(final HSPProfile userProfile, final HSPDetailedProfile userDetailedProfile) {
        blockButton.setText(ResourceUtil.getString("hsp.profile.userprofile.social.block"));
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HSPCore.getInstance().getMemberNo() == userProfile.getMemberNo()) {

                    DialogManager.showAlertDialogWithOkButton(
                            ResourceUtil.getString("hsp.social.alert.block.self.message"), null);

                } else {

                    DialogManager.showProgressDialog();

                    HSPSocial.queryBlockingMemberCount(new HSPSocial.HSPQueryBlockingMemberCountCB() {
                        @Override
                        public void onMemberCountReceive(int count, HSPResult result) {
                            DialogManager.closeProgressDialog();

                            if (result.isSuccess()) {
                                // The same limit pattern as following. For example, a count of 500
                                // or more shows the over-blocking alert, and 499 lets the block
                                // request go ahead.
                                if (count >= 500) {
                                    DialogManager.showAlertDialogWithOkButton(
                                            ResourceUtil.getString("hsp.profile.userprofile.social.alert.overblocking"),
                                            null);
                                } else {
                                    List<Long> memberNos = new ArrayList<Long>();
                                    memberNos.add(userProfile.getMemberNo());

                                    // The callback's memberNos parameter hides the local list, so
                                    // the contains check below reads the list of members the
                                    // server reports as blocked.
                                    HSPSocial.blockMembers(memberNos, new HSPSocial.HSPBlockMembersCB() {
                                        @Override
                                        public void onMembersBlock(List<Long> memberNos, HSPResult result) {
                                            if (result.isSuccess()) {
                                                // The UI changes only if the server's list includes
                                                // this member. Blocking then shows "unblock" and
                                                // re-enables "follow", matching the BLOCK case in
                                                // showUserDetailedProfileData.
                                                if (memberNos.contains(userProfile.getMemberNo())) {
                                                    mRelationType = HSPDetailedProfile.HSPRelationType.HSP_RELATIONTYPE_BLOCK;
                                                    setUnBlockButton(userProfile, userDetailedProfile);
                                                    setFollowButton(userProfile, userDetailedProfile);
                                                }
                                            } else {
                                                HSPResultUtil.showErrorAlertDialog(result);
                                            }
                                        }
                                    });
                                }
                            } else {
                                HSPResultUtil.showErrorAlertDialog(result);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Puts "unblock" on the block button. Unlike blocking, it checks neither self nor any count.
     * On success the relation becomes NONE and the button goes back to "block". The follow button
     * is not touched, since it already shows "follow" in the blocked state.
     */
    private void setUnBlockButton(final HSPProfile userProfile, final HSPDetailedProfile userDetailedProfile) {
        blockButton.setText(ResourceUtil.getString("hsp.profile.userprofile.social.unblock"));
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Long> memberNos = new ArrayList<Long>();
                memberNos.add(userProfile.getMemberNo());

                DialogManager.showProgressDialog();

                HSPSocial.unblockMembers(memberNos, new HSPSocial.HSPUnblockMembersCB() {
                    @Override
                    public void onMembersUnblock(HSPResult result) {
                        DialogManager.closeProgressDialog();

                        if (result.isSuccess()) {
                            // Set before setBlockButton so any follow tap after this sees NONE and
                            // skips the follow-blocked confirmation.
                            mRelationType = HSPDetailedProfile.HSPRelationType.HSP_RELATIONTYPE_NONE;
                            setBlockButton(userProfile, userDetailedProfile);
                        } else {
                            HSPResultUtil.showErrorAlertDialog(result);
                        }
                    }
                });
            }
        });
    }
}
