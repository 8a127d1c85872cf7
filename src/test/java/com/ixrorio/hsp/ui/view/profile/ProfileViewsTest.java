/*
 * Drives the profile and settings screens in Japan, unless start recreates HSPCore for another
 * locale and member. Helpers work on the launcher's top view. shownAfter waits until its texts
 * hold every given string, while click and alertButton idle the main looper so that posted work
 * runs before the next assertion. rows measures the list until it has row children. Assertions
 * compare the joined texts with the seed data and read what the screens sent from DataArea and
 * LoginArea. Some tests stop the server to check the failure alerts.
 */
package com.ixrorio.hsp.ui.view.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.facebook.Session;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.login.HSPSilosService;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.ResourceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import stubs.hsp.DataArea;
import stubs.hsp.LoginArea;

/** The profile screens, launched by the URIs the initializers register, as member 1001 (data.json) after its device login. */
public class ProfileViewsTest extends HspTestBase {
	@Before
	public void login() {
		startAs(1001);
	}

	private void start(Locale locale, long memberNo) {
		// Recreates the core against the same server before logging in, so that the screens follow
		// the given locale.
		HSPCore.createInstance(activity, GAME_NO, locale, server.getAddress());
		startAs(memberNo);
	}

	private static ContentViewContainer current() {
		return HSPUiLauncher.getInstance().getCurrentView();
	}

	private static View view(String tag) {
		return current().getView().findViewWithTag(tag);
	}

	/** The texts shown once they hold each of the texts given. */
	private static String shownAfter(String... texts) {
		// The method reference sits inside the condition, so the texts are read again on every
		// check.
		await(() -> java.util.Arrays.stream(texts).allMatch(texts(current().getView())::contains));
		return texts(current().getView());
	}

	private static void click(String tag) {
		view(tag).performClick();
		// Idling the main looper runs what the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alert shown now. */
	private static AlertDialog alert() {
		// Waits until the latest alert exists and is showing, so a dismissed earlier alert does
		// not count.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String alertText() {
		return shadowOf(alert()).getMessage().toString();
	}

	private static void alertButton(int which) {
		alert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the list out so that it holds a row view for each item. */
	private static ListView rows(String tag, int count) {
		ListView list = (ListView) view(tag);
		await(() -> {
			// Rows are created only by layout, and the adapter may fill after the data arrives, so
			// the list is measured and laid out again on every check. A height of 4000 leaves room
			// for the seven rows the privacy list needs.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			return list.getChildCount() >= count;
		});
		return list;
	}

	private static JSONObject member(long memberNo) {
		return DataArea.get().member(memberNo);
	}

	@Test
	public void accountShowsMemberNoAndOpensAccountInfoAndReset() {
		start(Locale.KOREA, 1001);
		launch("settings.account");
		// The second line of the joined texts is the member number.
		assertEquals("1001", shownAfter("1001").split("\n")[1]);
		click("hsp.profile.myprofile.detail.memberno");
		assertEquals("hana", current().getUiUri().getParameter("ixrorioId"));
		// Texts are joined with newlines, each label followed by its value.
		assertTrue(shownAfter("Hana").contains("1001\nNickname\nHana\nAccount ID\nhana\n"));
		HSPUiLauncher.getInstance().closeCurrentView();
		click("hsp.profile.myprofile.detail.reset");
		assertEquals("profile.myprofile.accountinfo.reset", current().getUiUri().getName());
		assertEquals("hana", current().getUiUri().getParameter("ixrorioId"));
	}

	@Test
	public void accountInfoConnectsAGuestAndReconnectLogsOut() {
		start(Locale.KOREA, 1001);
		// Without ixrorioId, member 1001 has no account ID, so connect opens the auth.mapping
		// page.
		member(1001).remove("ixrorioId");
		launch("profile.myprofile.accountinfo");
		shownAfter("Hana");
		click("hsp.profile.myprofile.accountinfo.hangameid.connect");
		assertEquals("auth.mapping", current().getUiUri().getName());
		assertTrue(current().getUiUri().getParameter("weburl").contains("/auth/page/mapping"));
		HSPUiLauncher.getInstance().closeCurrentView();
		click("hsp.profile.myprofile.accountinfo.hangameid.reconnect");
		// Confirming reconnect logs the member out: the launcher empties and the member number
		// becomes 0.
		alertButton(DialogInterface.BUTTON_POSITIVE);
		await(() -> current() == null);
		assertEquals(0, HSPCore.getInstance().getMemberNo());
	}

	@Test
	public void jpAccountInfoMapsAGuest() {
		launch("settings.account");
		// In Japan the account ID row shows GUEST.
		assertTrue(shownAfter("GUEST").startsWith("Member number\n1001\nAccount ID\nGUEST\n"));
		click("hsp.profile.myprofile.accountinfo.hangameid.connect");
		assertEquals("true", activity.getSharedPreferences("hsp.ixrorio.jp.pref", Context.MODE_PRIVATE).getString("guestMapping", null));
		assertEquals("auth.mapping", current().getUiUri().getName());
		assertEquals("mapping", current().getUiUri().getParameter("authType"));
	}

	@Test
	public void jpEmailConnectAlertsWhereItsMappingPageIsNotRegistered() {
		HSPUiFactory.registerUiUri("auth.mapping.email", null);   // as in Japan: a test in another region may have registered it
		launch("profile.myprofile.accountinfo");
		shownAfter("Hana");
		click("hsp.profile.myprofile.accountinfo.emailid.connect");
		// The alert reports the missing mapping page through its code.
		assertTrue(alertText().contains(Integer.toString(HSPSilosService.CODE_NO_MAPPING_PAGE)));
	}

	@Test
	public void genderAndBirthDateAreCheckedAndReported() throws Exception {
		startAs(1004);
		launch("profile.myprofile.setting.gender");
		click("hsp.profile.myprofile.setting.agegender.summit");
		// Member 1004 has neither value, so submit alerts twice: first before a date is chosen,
		// then before a gender is.
		assertTrue(alertText().startsWith("日付"));
		DialogManager.closeAlertDialog();
		click("hsp.profile.myprofile.setting.agegender.age");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (1990, 4, 15) is stored as 1990-05-15.
		picker.updateDate(1990, 4, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click("hsp.profile.myprofile.setting.agegender.summit");
		assertTrue(alertText().startsWith("性別"));
		DialogManager.closeAlertDialog();
		click("hsp.profile.myprofile.setting.agegender.gender");
		// Item 1 of the gender choices is sent as FEMALE.
		shadowOf(alert()).clickOnItem(1);
		click("hsp.profile.myprofile.setting.agegender.summit");
		alertButton(DialogInterface.BUTTON_POSITIVE);
		await(() -> member(1004).has("birthDate") && member(1004).has("gender"));
		// Confirming the alert sends both values, which reach the server asynchronously.
		assertEquals("1990-05-15 FEMALE", member(1004).getString("birthDate") + " " + member(1004).getString("gender"));

		// When gender and age are passed as parameters, the screen shows them as given and the age
		// row has no visible arrow.
		launch("profile.myprofile.setting.gender", "gender", "Male", "age", "30");
		assertTrue(texts(current().getView()).contains("Male\nBirth date\n30 years old\n"));
		assertEquals(View.INVISIBLE, view("hsp.profile.myprofile.setting.agegender.age.arrow").getVisibility());
	}

	@Test
	public void genderSubmitAlertsWhenTheProfileDoesNotLoad() {
		launch("profile.myprofile.setting.gender", "age", "30");
		click("hsp.profile.myprofile.setting.agegender.gender");
		shadowOf(alert()).clickOnItem(0);
		click("hsp.profile.myprofile.setting.agegender.summit");
		// The server stops after the choices but before confirming, so the submit's request fails.
		server.stop();
		alertButton(DialogInterface.BUTTON_POSITIVE);
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // the reload's progress gives way to the alert
		assertTrue(alertText().startsWith("The request failed."));
	}

	@Test
	public void privacyRowsShowAndSendTheServersFlags() throws Exception {
		member(1001).put("exposeGender", false);
		// exposeGender is cleared in the seed before the screen loads, and with push enabled the
		// list has seven rows.
		HSPCore.getInstance().getConfiguration().setUsePush(true);
		launch("profile.myprofile.setting.privacy");
		ListView list = rows("hsp.profile.myprofile.setting.privacy.list", 7);
		StringBuilder rows = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			rows.append(((CompoundButton) list.getChildAt(i).findViewWithTag("hsp.profile.myprofile.setting.privacy.item.checkbox")).isChecked() ? 1 : 0);
		}
		// Checked rows read 1 and unchecked rows 0, so 11010 means rows 1, 2 and 4 are checked.
		assertEquals("11010", rows.toString());
		((CompoundButton) list.getChildAt(2).findViewWithTag("hsp.profile.myprofile.setting.privacy.item.checkbox")).setChecked(false);
		((CompoundButton) list.getChildAt(5).findViewWithTag("hsp.profile.myprofile.setting.privacy.item.checkbox")).setChecked(true);
		// Each checkbox change is sent without any save click: row 2 clears exposeAge and row 5
		// sets the facebook flag of exposeIdp.
		await(() -> !member(1001).optBoolean("exposeAge") && member(1001).optJSONObject("exposeIdp").optBoolean("facebook"));
		// The list also holds a notification section named after the game.
		assertTrue(shownAfter("Cat Puzzle").startsWith("Notifications\nCat Puzzle\nPrivacy\n"));
		((CompoundButton) rows("hsp.profile.myprofile.setting.privacy.list", 7).findViewWithTag("hsp.profile.myprofile.setting.push.item.checkbox")).setChecked(false);
		// Unchecking push reaches the server as usePush false.
		await(() -> member(1001).has("usePush") && !member(1001).optBoolean("usePush"));
		((CompoundButton) rows("hsp.profile.myprofile.setting.privacy.list", 7).findViewWithTag("hsp.profile.myprofile.setting.privacy.contacts.item.checkbox")).setChecked(true);
		// Checking contacts does not send a flag; it opens the contacts agreement screen instead.
		assertEquals("profile.myprofile.agreement.usecontacts", current().getUiUri().getName());
	}

	@Test
	public void recentPlayedGamesForMeAndForAnotherMember() {
		launch("profile.recentplayedgamelist");
		ListView list = rows("hsp.profile.recentplayedgame.recentplayedgame.list", 5);
		// Member 1001's own list adds a recommended section after the games played.
		assertEquals("Hana\nRecently played\nCat Puzzle\nPlaying now\nPlay\nOld Castle\nNot available here\nPlay\n"
				+ "Recommended games\nStar Runner\nPlay\nFarm Story\nPlay\n", texts(list));
		launch("profile.recentplayedgamelist", "memberNo", "1002");
		ListView other = rows("hsp.profile.recentplayedgame.recentplayedgame.list", 3);
		// For another member, the second game's status line may vary, so it is matched as any
		// single line.
		assertTrue(texts(other).matches("(?s)Kenta\nRecently played\nStar Runner\nPlaying now\nPlay\nCat Puzzle\n[^\n]+\nPlay\n"));
	}

	@Test
	public void userProfileFollowsBlocksAndOpensAchievementsAndRankings() {
		launch("profile.userprofile", "memberNo", "1004");
		// The social buttons are wired only after the profile loads, so the test waits for the
		// block button's listener.
		await(() -> view("hsp.profile.userprofile.social.block").hasOnClickListeners());
		click("hsp.profile.userprofile.social.follow");
		await(() -> DataArea.get().relations(1001, true).contains(1004L));
		assertTrue(shownAfter("Following").endsWith("Following\nBlock\n"));
		// Following 1004 records it in the follow relations and makes the follow button
		// unclickable.
		assertFalse(view("hsp.profile.userprofile.social.follow").isClickable());
		click("hsp.profile.userprofile.social.block");
		await(() -> DataArea.get().relations(1001, false).contains(1004L));
		// Blocking adds 1004 to the block relations and removes the follow.
		assertFalse(DataArea.get().relations(1001, true).contains(1004L));
		assertTrue(shownAfter("Unblock").contains("Follow\nUnblock"));
		click("hsp.profile.userprofile.social.block");
		await(() -> !DataArea.get().relations(1001, false).contains(1004L));
		shownAfter("Follow\nBlock\n");

		launch("profile.userprofile", "memberNo", "1002");
		assertTrue(shownAfter("Rank 1", "points").contains("Achievements\n10 points\nHigh Score\nRank 1\n"));
		click("hsp.profile.userprofile.achievement");
		// The achievement comparison opens with 1002 as owner and the logged-in 1001 as opponent.
		assertEquals("achievement.vs 1002 1001", current().getUiUri().getName() + " " + current().getUiUri().getParameter("ownermemberNo")
				+ " " + current().getUiUri().getParameter("opponentmemberNo"));

		// Without memberNo, the logged-in member's own profile is shown.
		launch("profile.userprofile");
		assertTrue(shownAfter("Rank 2", "points", "Level 12", "contacts").contains("Hana\nOnline\nIn my contacts: None\nLet's play!\nLevel 12\nRecently played\nCat Puzzle\nThis game\nCat Puzzle\nAchievements\n30 points\n"));
		click("hsp.profile.userprofile.social.follow");
		// Following oneself shows an alert instead of sending a request.
		assertEquals(ResourceUtil.getString("hsp.social.alert.follow.self.message"), alertText());
		DialogManager.closeAlertDialog();
		click("hsp.profile.userprofile.ranking");
		assertEquals("ranking.list 1001", current().getUiUri().getName() + " " + current().getUiUri().getParameter("memberNo"));
	}

	@Test
	public void snsRowsShowLinkStateAndLinkOrUnlink() {
		launch("settings.sns");
		// Member 1001's seed links Twitter as aki_tw and has no Facebook link.
		await(() -> texts(rows("hsp.profile.myprofile.sns.list", 2)).equals("Twitter\naki_tw\nUnlink\nFacebook\nNot linked\nLink\n"));
		ListView list = rows("hsp.profile.myprofile.sns.list", 2);
		list.getChildAt(0).findViewWithTag("hsp.profile.myprofile.sns.list.row.interlock").performClick();
		// Tapping a linked row unlinks it.
		await(() -> texts(list.getChildAt(0)).equals("Twitter\nNot linked\nLink\n"));
		list.getChildAt(0).findViewWithTag("hsp.profile.myprofile.sns.list.row.interlock").performClick();
		// Tapping the now unlinked row opens the Twitter OAuth view, which loads the authorize
		// URL.
		assertEquals("twitter", current().getUiUri().getParameter("oAuthProviderName"));
		android.webkit.WebView page = (android.webkit.WebView) current().getView();
		await(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("/api.twitter.com/oauth/authorize"));
	}

	@Test
	public void snsFacebookRowLinksTheSignedInAccountAndShowsItsName() {
		// With Session.USER_PROPERTY set to 3001, linking is expected to record 3001 as member
		// 1001's facebook id in LoginArea.
		System.setProperty(Session.USER_PROPERTY, "3001");
		launch("settings.sns");
		await(() -> texts(rows("hsp.profile.myprofile.sns.list", 2)).endsWith("Facebook\nNot linked\nLink\n"));
		rows("hsp.profile.myprofile.sns.list", 2).getChildAt(1).findViewWithTag("hsp.profile.myprofile.sns.list.row.interlock").performClick();
		await(() -> {
			try {
				return "3001".equals(LoginArea.get().idp(1001).optString("facebook"));
			} catch (org.json.JSONException e) {
				// The condition cannot throw the checked JSONException, so it is rethrown as an
				// AssertionError.
				throw new AssertionError(e);
			}
		});
		launch("settings.sns");
		// On the next launch, the linked Facebook row shows the account name.
		await(() -> texts(rows("hsp.profile.myprofile.sns.list", 2)).endsWith("Facebook\nAki Facebook\nUnlink\n"));
	}

	@Test
	public void snsRowsInKoreaShowEachServicesName() throws Exception {
		start(Locale.KOREA, 1002);
		launch("settings.sns");
		// In Korea, member 1002's Facebook row shows the id 3002 rather than a name.
		await(() -> texts(rows("hsp.profile.myprofile.sns.list", 2)).equals("Twitter\nben_tw\nUnlink\nFacebook\n3002\nUnlink\n"));
	}

	@Test
	public void userProfileDetailShowsTheMembersExposedData() {
		launch("profile.userprofile", "memberNo", "1002");
		shownAfter("Kenta");
		click("hsp.profile.userprofile.basic");
		assertEquals("Kenta\nToday's words\nRunning!\nNow\nStar Runner\nGender\nMale\nAge\nPrivate\nName in my contacts\nTwitter\nben_tw\nFacebook\nPrivate\n",
				shownAfter("ben_tw", "Star Runner").substring(shownAfter("ben_tw").indexOf("Kenta")));
		await(() -> view("hsp.profile.userprofile.detail.myphoto").hasOnClickListeners());
		click("hsp.profile.userprofile.detail.myphoto");
		// The photo opens the image view with the member's photo URL.
		assertTrue(current().getUiUri().getParameter("imageUrl").endsWith("/data/image/photo/1002"));
	}
}
