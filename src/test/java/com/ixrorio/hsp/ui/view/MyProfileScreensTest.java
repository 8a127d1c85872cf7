/*
 * Walks the gnb, more, my-profile, settings and profile screens and checks both what they show and
 * what reaches the test server's stores, DataArea and MyProfileArea. Helpers act on whichever view
 * the launcher has on top. The two-argument click waits until the top view changes, so current()
 * can be read straight after it. entries clicks several entries of one screen in turn, closing
 * each opened view and waiting to return before the next click, and collects the URI names. alert
 * reads the latest alert dialog, and only while it is showing.
 */
package com.ixrorio.hsp.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.view.more.MoreView;
import com.ixrorio.hsp.ui.view.profile.MyProfileSmsCertificationView;
import com.ixrorio.hsp.ui.view.profile.MyProfileView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.hsp.DataArea;
import stubs.hsp.MyProfileArea;

/** The navigation bar, more and my-profile screens as member 1001 of the seed (data.json), in Japan. */
public class MyProfileScreensTest extends HspTestBase {

	@Before
	public void login() {
		startAs(1001);
	}

	private static ContentViewContainer current() {
		return HSPUiLauncher.getInstance().getCurrentView();
	}

	private static void click(String tag) {
		// Clicks without waiting. It is used where the top view stays put, for example when an
		// alert is expected instead of a new screen.
		current().getView().findViewWithTag(tag).performClick();
	}

	private static void click(ContentViewContainer view, String tag) {
		view.getView().findViewWithTag(tag).performClick();
		// The click must open or close a view, because the wait succeeds only once the top view is
		// no longer the given one.
		await(() -> current() != view);
	}

	private static void enter(String tag, String text) {
		((EditText) current().getView().findViewWithTag(tag)).setText(text);
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Also null when the latest dialog was dismissed, so an alert closed earlier does not
		// count.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Clicks each entry of the view on top and gives the names of the URIs they open, coming back each time. */
	private static String entries(ContentViewContainer view, String... tags) {
		StringBuilder names = new StringBuilder();
		for (String tag : tags) {
			click(view, tag);
			names.append(current().getUiUri().getName()).append(' ');
			current().closeView();
			// The next click(view, tag) waits for the top view to differ from view, so view must
			// be back on top first or that wait would pass at once.
			await(() -> current() == view);
		}
		return names.toString().trim();
	}

	@Test
	public void gnbShowsUnlessSwitchedOffAndOpensItsEntries() {
		launch("more");
		ContentViewContainer gnb = HSPUiLauncher.getInstance().getGnbView();
		assertNotNull(gnb);
		click(gnb, "hsp.gnb.myprofile");
		assertTrue(current() instanceof MyProfileView);
		click(gnb, "hsp.gnb.social");
		assertEquals("social.followinglist", current().getUiUri().getName());
		click(gnb, "hsp.gnb.more");
		assertTrue(current() instanceof MoreView);
		launch("profile.imageview", "memberNo", "1002");
		// profile.imageview is shown without the gnb view.
		assertNull(HSPUiLauncher.getInstance().getGnbView());
	}

	@Test
	public void moreMyProfileAndDetailShowTheServersDataAndOpenTheirEntries() {
		assertEquals("settings settings.account settings.sns",
				entries(launch("more"), "hsp.more.settings", "hsp.more.account", "hsp.more.sns"));
		ContentViewContainer myProfile = launch("profile.myprofile");
		// The profile loads asynchronously, so the test waits for the today's words before it
		// checks the nickname.
		await(() -> texts(myProfile.getView()).contains("Let's play!"));
		assertTrue(texts(myProfile.getView()).contains("Hana"));
		assertEquals("profile.recentplayedgamelist social.follow",
				entries(myProfile, "hsp.profile.myprofile.recentplayedgame", "hsp.profile.myprofile.follow"));
		String[] detailEntries = { "hsp.profile.myprofile.detail.nickname", "hsp.profile.myprofile.detail.todaywords",
				"hsp.profile.myprofile.detail.phonenumber", "hsp.profile.myprofile.detail.sns", "hsp.profile.myprofile.detail.agegender" };
		StringBuilder opened = new StringBuilder();
		for (String entry : detailEntries) {
			// the jp detail view keeps no history: each entry takes its place
			click(myProfile, "hsp.profile.myprofile.detail");
			ContentViewContainer detail = current();
			// The detail view fills asynchronously, so the test waits for the seed phone number
			// before reading its texts.
			await(() -> texts(detail.getView()).contains("09011110001"));
			String shown = texts(detail.getView());
			assertTrue(shown, shown.contains("Female") && shown.contains("twitter") && shown.contains("Let's play!"));
			click(detail, entry);
			opened.append(current().getUiUri().getName()).append(' ');
			current().closeView();
			await(() -> current() == myProfile);
		}
		assertEquals("profile.myprofile.setting.nickname profile.myprofile.setting.todaywords profile.myprofile.setting.phonenumber "
				+ "settings.sns profile.myprofile.setting.gender", opened.toString().trim());
	}

	@Test
	public void nicknameAndTodayWordsAreChangedOnTheServerAndAnEmptyNicknameIsRefused() {
		launch("profile.myprofile.setting.nickname");
		await(() -> texts(current().getView()).contains("Hana"));
		// A single space is refused: an alert is shown and the server keeps the seed nickname
		// Hana.
		enter("hsp.profile.myprofile.setting.edit", " ");
		click("hsp.profile.myprofile.setting.ok");
		await(() -> alert() != null);
		assertEquals("Hana", DataArea.get().member(1001).optString("nickname"));
		enter("hsp.profile.myprofile.setting.edit", "Hanako");
		click(current(), "hsp.profile.myprofile.setting.ok");
		// A valid nickname is saved and the view closes, leaving no view in the launcher.
		assertNull(current());
		assertEquals("Hanako", DataArea.get().member(1001).optString("nickname"));

		launch("profile.myprofile.setting.todaywords");
		await(() -> texts(current().getView()).contains("Let's play!"));
		enter("hsp.profile.myprofile.setting.edit", "Good night");
		click(current(), "hsp.profile.myprofile.setting.ok");
		assertEquals("Good night", DataArea.get().member(1001).optString("todayWords"));
	}

	@Test
	public void aRightSmsCodeSavesThePhoneNumberAndAWrongOneAlerts() throws Exception {
		launch("profile.myprofile.setting.phonenumber");
		enter("hsp.profile.myprofile.setting.phonenumber.edit", "09099990000");
		click(current(), "hsp.profile.myprofile.setting.phonenumber.request");
		assertTrue(current() instanceof MyProfileSmsCertificationView);
		String code = MyProfileArea.get().sent.get(0).getString("code");
		// Picks a code that always differs from the one sent: 000000, or 111111 when the sent code
		// is itself 000000.
		enter("hsp.profile.myprofile.smscertification.edit", code.equals("000000") ? "111111" : "000000");
		click("hsp.profile.myprofile.smscertification.ok");
		await(() -> alert() != null);
		// The wrong code leaves the stored number at the seed value.
		assertEquals("09011110001", DataArea.get().member(1001).optString("phoneNo"));
		enter("hsp.profile.myprofile.smscertification.edit", code);
		click(current(), "hsp.profile.myprofile.smscertification.ok");
		assertNull(current());
		assertEquals("09099990000", DataArea.get().member(1001).optString("phoneNo"));
	}

	@Test
	public void agreementRecommendAndProfileImageDoWhatTheySay() throws Exception {
		launch("profile.myprofile.agreement.usecontacts");
		click("hsp.profile.myprofile.agreement.usecontacts.agree");
		await(() -> "social.follow.contacts".equals(current().getUiUri().getName()));
		assertTrue(DataArea.get().member(1001).optBoolean("useAddressBook"));
		// The contacts view replaces the agreement view, so the history holds only one entry.
		assertEquals(1, HSPUiLauncher.getInstance().getHistory().size());

		launch("profile.myprofile.recommendthisgame");
		enter("hsp.profile.myprofile.recommendthisgame.phonenumber.edit", "09055550000");
		enter("hsp.profile.myprofile.recommendthisgame.name.edit", "Ken");
		click("hsp.profile.myprofile.recommendthisgame.send");
		// The recommendation SMS is recorded asynchronously, so the test waits until one exists.
		await(() -> !DataArea.get().sms.isEmpty());
		// The sender is member 1001's own seed phone number.
		assertEquals("09011110001 09055550000 Ken", DataArea.get().sms.get(0).getString("from") + " "
				+ DataArea.get().sms.get(0).getString("to") + " " + DataArea.get().sms.get(0).getString("name"));

		ImageView image = (ImageView) launch("profile.imageview", "memberNo", "1002").getView().findViewWithTag("hsp.profile.imageview.image");
		await(() -> image.getDrawable() instanceof BitmapDrawable);
		// Member 1002's seed image is 24 pixels wide, and the decoded bitmap is expected to keep
		// that width.
		assertEquals(24, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void accountResetGivesTheDeviceANewMemberAfterLoggingInAgain() {
		long memberNo = deviceLogin();
		// The reset screen is given G followed by the device member's number as its ixrorioId, and
		// it shows that value.
		launch("settings.account.reset", "ixrorioId", "G" + memberNo);
		assertTrue(texts(current().getView()).contains("G" + memberNo));
		click("hsp.profile.myprofile.accountinfo.reset.button");
		await(() -> alert() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the reset closes every view and drops the member number to 0, so the next
		// deviceLogin must create a different member.
		await(() -> current() == null && HSPCore.getInstance().getMemberNo() == 0);
		assertNotEquals(memberNo, deviceLogin());
	}

	@Test
	public void openIdSelectStoresGuestMappingAndOpensTheChosenLogin() {
		ListView list = (ListView) launch("profile.myprofile.openid.select").getView().findViewWithTag("hsp.settings.account.list");
		assertEquals("facebook", list.getAdapter().getItem(0));
		assertEquals("twitter", list.getAdapter().getItem(1));
		// Position 1 is the twitter entry checked above, so the click opens the Twitter OAuth
		// login.
		list.performItemClick(null, 1, 1);
		await(() -> "auth.login.oauth".equals(current().getUiUri().getName()));
		assertEquals("twitter", current().getUiUri().getParameter("oAuthProviderName"));
		// The guest-mapping flag is stored in the jp preference file when a provider is chosen.
		assertEquals("true", activity.getSharedPreferences("hsp.ixrorio.jp.pref", Context.MODE_PRIVATE).getString("guestMapping", null));
	}
}
