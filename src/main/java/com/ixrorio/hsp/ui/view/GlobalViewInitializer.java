/*
 * Registers the global UI screens with HSPUiFactory by mapping dotted URI names to view class
 * names. HSPUiFactory.getUiUri and HSPUiLauncher then work with these names, as WelcomeView does
 * for its own screens. Several names resolve to the same class, and some registrations carry an
 * extra key=value string. Apart from those strings, the calls are plain name-to-class pairs with
 * no shared state in this class.
 */
package com.ixrorio.hsp.ui.view;

import android.content.Context;

import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.view.achievement.AchievementView;
import com.ixrorio.hsp.ui.view.achievement.vs.AchievementCompareView;
import com.ixrorio.hsp.ui.view.more.MoreView;
import com.ixrorio.hsp.ui.view.profile.MyProfileAccountInfoResetView;
import com.ixrorio.hsp.ui.view.profile.MyProfileAccountInfoView;
import com.ixrorio.hsp.ui.view.profile.MyProfileAccountView;
import com.ixrorio.hsp.ui.view.profile.MyProfileAgreementUseContactsView;
import com.ixrorio.hsp.ui.view.profile.MyProfileDetailView;
import com.ixrorio.hsp.ui.view.profile.MyProfileRecommendThisGameView;
import com.ixrorio.hsp.ui.view.profile.MyProfileSettingPhoneNumberView;
import com.ixrorio.hsp.ui.view.profile.MyProfileSettingPrivacyView;
import com.ixrorio.hsp.ui.view.profile.MyProfileSettingView;
import com.ixrorio.hsp.ui.view.profile.MyProfileSmsCertificationView;
import com.ixrorio.hsp.ui.view.profile.MyProfileSnsView;
import com.ixrorio.hsp.ui.view.profile.MyProfileView;
import com.ixrorio.hsp.ui.view.profile.RecentPlayedGameListView;
import com.ixrorio.hsp.ui.view.profile.UserProfileDetailView;
import com.ixrorio.hsp.ui.view.profile.UserProfileImageView;
import com.ixrorio.hsp.ui.view.profile.UserProfileView;
import com.ixrorio.hsp.ui.view.profile.VsSelectFriendView;
import com.ixrorio.hsp.ui.view.ranking.RankingDetailView;
import com.ixrorio.hsp.ui.view.ranking.RankingListView;
import com.ixrorio.hsp.ui.view.ranking.RankingVsView;
import com.ixrorio.hsp.ui.view.social.BlockView;
import com.ixrorio.hsp.ui.view.social.BlockingListView;
import com.ixrorio.hsp.ui.view.social.FollowView;
import com.ixrorio.hsp.ui.view.social.FollowingListView;
import com.ixrorio.hsp.ui.view.social.follow.FollowContactsView;
import com.ixrorio.hsp.ui.view.social.follow.FollowFollowersView;
import com.ixrorio.hsp.ui.view.social.follow.FollowNicknameView;
import com.ixrorio.hsp.ui.view.social.follow.sns.FollowSnsTwitterView;

/**
 * Global UI 등록을 관리
 */
public final class GlobalViewInitializer {
	/**
	 * Everything is registered in one pass. Nickname and today-words editing are both registered
	 * to MyProfileSettingView, so the same class backs both names.
	 */
	public static void initialize(Context ctx) {
		// "gnb" maps to GnbView. Other screens pass a _gnbShow value either at registration or
		// when launched, as WelcomeView does with "false".
		HSPUiFactory.registerUiUri("gnb", GnbView.class.getName());
		
		HSPUiFactory.registerUiUri("profile.myprofile", MyProfileView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.detail", MyProfileDetailView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.setting.nickname", MyProfileSettingView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.setting.todaywords", MyProfileSettingView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.setting.phonenumber", MyProfileSettingPhoneNumberView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.setting.privacy", MyProfileSettingPrivacyView.class.getName());
		// The top-level "settings" name reuses the privacy settings class, so it and
		// profile.myprofile.setting.privacy resolve to the same view.
		HSPUiFactory.registerUiUri("settings", MyProfileSettingPrivacyView.class.getName());
		HSPUiFactory.registerUiUri("settings.account", MyProfileAccountView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.accountinfo", MyProfileAccountInfoView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.accountinfo.reset", MyProfileAccountInfoResetView.class.getName());
		// The settings.account.mapping and reset names alias the two accountinfo classes
		// registered just above under profile names.
		HSPUiFactory.registerUiUri("settings.account.mapping", MyProfileAccountInfoView.class.getName());
		HSPUiFactory.registerUiUri("settings.account.reset", MyProfileAccountInfoResetView.class.getName());
		HSPUiFactory.registerUiUri("settings.sns", MyProfileSnsView.class.getName());
		
		// The third argument is a key=value string in the same form WelcomeView passes through
		// setParameter. Here, _gnbShow=false goes with every profile.imageview registration.
		HSPUiFactory.registerUiUri("profile.imageview", UserProfileImageView.class.getName(), "_gnbShow=false");
		
		HSPUiFactory.registerUiUri("profile.myprofile.smscertification", MyProfileSmsCertificationView.class.getName());
		HSPUiFactory.registerUiUri("profile.myprofile.agreement.usecontacts", MyProfileAgreementUseContactsView.class.getName());
		
		HSPUiFactory.registerUiUri("profile.myprofile.recommendthisgame", MyProfileRecommendThisGameView.class.getName());

		HSPUiFactory.registerUiUri("profile.recentplayedgamelist", RecentPlayedGameListView.class.getName());
		
		HSPUiFactory.registerUiUri("profile.userprofile", UserProfileView.class.getName());
		HSPUiFactory.registerUiUri("profile.userprofile.detail", UserProfileDetailView.class.getName());

		HSPUiFactory.registerUiUri("achievement.list", AchievementView.class.getName());
		HSPUiFactory.registerUiUri("achievement.vs", AchievementCompareView.class.getName());
		// VsSelectFriendView is registered twice, once here and once under ranking.vs.select, and
		// both registrations carry _history=false.
		HSPUiFactory.registerUiUri("achievement.vs.select", VsSelectFriendView.class.getName(), "_history=false");
		
		HSPUiFactory.registerUiUri("ranking.list", RankingListView.class.getName());
		HSPUiFactory.registerUiUri("ranking.detail", RankingDetailView.class.getName());
		HSPUiFactory.registerUiUri("ranking.vs", RankingVsView.class.getName());
		HSPUiFactory.registerUiUri("ranking.vs.select", VsSelectFriendView.class.getName(), "_history=false");

		HSPUiFactory.registerUiUri("social.followinglist", FollowingListView.class.getName());
		// The recommend list reuses FollowingListView. Only the socialListType=recommendList
		// string separates it from social.followinglist.
		HSPUiFactory.registerUiUri("social.recommendlist", FollowingListView.class.getName(), "socialListType=recommendList");
		HSPUiFactory.registerUiUri("social.blockinglist", BlockingListView.class.getName());
		
		HSPUiFactory.registerUiUri("social.follow", FollowView.class.getName());
		HSPUiFactory.registerUiUri("social.block", BlockView.class.getName());

		// These follow sub-screens sit under the social.follow name and map to their own classes
		// in the follow and follow.sns packages.
		HSPUiFactory.registerUiUri("social.follow.contacts", FollowContactsView.class.getName());
		HSPUiFactory.registerUiUri("social.follow.followers", FollowFollowersView.class.getName());
		HSPUiFactory.registerUiUri("social.follow.sns.twitter", FollowSnsTwitterView.class.getName());
		HSPUiFactory.registerUiUri("social.follow.nickname", FollowNicknameView.class.getName());

		// "more" maps to MoreView and is the last registration.
		HSPUiFactory.registerUiUri("more", MoreView.class.getName());
	}
}
