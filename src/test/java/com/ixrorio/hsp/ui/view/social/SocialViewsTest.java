/*
 * Exercises the social screens (follow menu, following, recommended, blocking, block, followers,
 * nickname search, contacts and Twitter friends) as member 1001. Each screen is opened by its URI
 * through the launcher and read through the shared list tag. The tests click row buttons, then
 * check both the UI and the relation sets held in DataArea, where true selects the followed set
 * and false the blocked set. Helpers at the end wait for adapters, rebuild rows and wait for
 * alerts, because screens load and act asynchronously. The contacts tests register a
 * ContentProvider under the contacts authority and recreate HSPCore for a locale, which changes
 * how the contacts screen behaves.
 */
package com.ixrorio.hsp.ui.view.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.view.profile.UserProfileView;
import com.ixrorio.hsp.ui.view.social.follow.FollowContactsView;
import com.ixrorio.hsp.util.contact.ContactsWrapper;
import com.ixrorio.hsp.util.contact.impl.ContactsWrapperUpperEclair;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import stubs.hsp.DataArea;

/** The social screens as member 1001 (Hana) of the stand-in's seed, launched by the URIs the initializers register. */
public class SocialViewsTest extends HspTestBase {

	/**
	 * Runs before every test, so each screen is opened by member 1001.
	 */
	@Before
	public void login() {
		startAs(1001);
	}

	@Test
	public void followMenuOpensEachScreen() throws Exception {
		// Each pair is a menu entry tag and the URI name of the screen it must open. Without
		// address-book consent, the contacts entry leads to the agreement screen.
		String[][] entries = { { "hsp.social.follow.nickname", "social.follow.nickname" }, { "hsp.social.follow.follower", "social.follow.followers" },
				{ "hsp.social.follow.recommend", "social.recommendlist" }, { "hsp.social.follow.contacts", "profile.myprofile.agreement.usecontacts" } };
		for (String[] entry : entries) {
			// The menu is launched again on each pass because the previous click navigated away
			// from it.
			View menu = launch("social.follow").getView();
			menu.findViewWithTag(entry[0]).performClick();
			// each screen opens with no progress dialog left
			await(() -> entry[1].equals(current().getUiUri().getName())
					&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		}
		// Once the member has agreed to use the address book and a contacts implementation is set,
		// the same entry opens the contacts screen itself instead of the agreement.
		DataArea.get().member(1001).put("useAddressBook", true);
		ContactsWrapper.setImpl(new ContactsWrapperUpperEclair());
		launch("social.follow").getView().findViewWithTag("hsp.social.follow.contacts").performClick();
		await(() -> current() instanceof FollowContactsView);

		// Recreating the core with Locale.US makes the menu hide the contacts entry.
		HSPCore.createInstance(activity, GAME_NO, Locale.US, server.getAddress());
		assertEquals(View.GONE, launch("social.follow").getView().findViewWithTag("hsp.social.follow.contacts").getVisibility());
	}

	@Test
	public void followingAndRecommendedLists() {
		assertEquals("[Kenta, Mio]", nicknames(awaitList(launch("social.followinglist"))).toString());

		ListView recommended = awaitList(launch("social.recommendlist"));
		assertEquals("[Sora, Yui]", nicknames(recommended).toString());
		// The button of a followed row goes GONE, and member 1004 is then in the followed set.
		View button = row(recommended, 0).findViewWithTag("hsp.social.list.row.button");
		button.performClick();
		await(() -> button.getVisibility() == View.GONE);
		assertTrue(DataArea.get().relations(1001, true).contains(1004L));

		// Adds 500 numbers (90000 to 90499) to the followed set, so following one more passes the
		// limit. The alert appears, and member 1006 is not added.
		for (long no = 0; no < 500; no++) {
			DataArea.get().relations(1001, true).add(90000 + no);
		}
		row(recommended, 1).findViewWithTag("hsp.social.list.row.button").performClick();
		awaitAlert("You can follow at most 500 people.");
		assertFalse(DataArea.get().relations(1001, true).contains(1006L));
	}

	@Test
	public void unblockingTheLastShowsTheEmptyView() {
		ContentViewContainer view = launch("social.blockinglist");
		ListView list = awaitList(view);
		assertEquals("[Taro]", nicknames(list).toString());
		// the adapter tags its unblock button with the member number
		row(list, 0).findViewWithTag(1005L).performClick();
		// Unblocking empties the adapter, removes 1005 from the blocked set and shows the empty
		// view.
		await(() -> list.getAdapter().isEmpty());
		assertFalse(DataArea.get().relations(1001, false).contains(1005L));
		assertEquals(View.VISIBLE, view.getView().findViewWithTag("hsp.social.list.layout.empty").getVisibility());
	}

	@Test
	public void blockScreenBlocksAndFilters() {
		ContentViewContainer view = launch("social.block");
		ListView list = awaitList(view);
		assertEquals("[Kenta, Mio]", nicknames(list).toString());
		View button = row(list, 0).findViewWithTag("hsp.social.list.row.button");
		// Blocking the first candidate adds member 1002 to the blocked set.
		button.performClick();
		await(() -> button.getVisibility() == View.GONE);
		assertTrue(DataArea.get().relations(1001, false).contains(1002L));

		((EditText) view.getView().findViewWithTag("hsp.social.list.layout.search.text")).setText("MI");
		// The search text filters the rows, and "MI" matches only one nickname, regardless of
		// case.
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("[Mio]", nicknames(list).toString());
	}

	/** Filtered rows: the shown list is apart from the full one, and rows are read where the count is. */
	@Test
	public void filteredListsShowTheRowsTheyCount() {
		ListView following = awaitList(launch("social.followinglist"));
		FollowingListAdapter all = (FollowingListAdapter) following.getAdapter();
		// Running one filter first separates the shown rows from the full list.
		filter(all, "");
		// After the empty-string filter, replacing the full list with just item 1 changes the
		// shown rows at once.
		all.setAllItemList(Collections.singletonList(all.getItem(1)));
		assertEquals("[Mio]", nicknames(following).toString());

		ListView blocks = awaitList(launch("social.block"));
		BlockAdapter block = (BlockAdapter) blocks.getAdapter();
		// After a null-constraint filter, replacing the full list leaves the two shown rows as
		// they were.
		filter(block, null);
		block.setAllItemList(new ArrayList<HSPProfile>());
		assertEquals("[Kenta, Mio]", nicknames(blocks).toString()); // until the next filtering

		ListView followers = awaitList(launch("social.follow.followers"));
		// Filtering by the toString of item 2 leaves exactly that row, so the filter matches on
		// the text toString gives.
		filter((Filterable) followers.getAdapter(), followers.getAdapter().getItem(2).toString());
		assertEquals("[Taro]", nicknames(followers).toString());
	}

	private static void filter(Filterable adapter, String constraint) {
		AtomicReference<Integer> count = new AtomicReference<>();
		// count::set is the FilterListener. await(count) returns only after the listener has been
		// handed the count, which means filtering has finished and its results are published.
		adapter.getFilter().filter(constraint, count::set);
		await(count);
	}

	@Test
	public void followersAndNicknameSearch() {
		ListView followers = awaitList(launch("social.follow.followers"));
		assertEquals("[Kenta, Mio, Taro, Yui]", nicknames(followers).toString());
		// Row 0 is already followed, so it has no button. Row 3 is not followed, and its button
		// follows member 1006.
		assertEquals(View.GONE, row(followers, 0).findViewWithTag("hsp.social.list.row.button").getVisibility());
		row(followers, 3).findViewWithTag("hsp.social.list.row.button").performClick();
		await(() -> DataArea.get().relations(1001, true).contains(1006L));

		row(followers, 2).findViewWithTag("hsp.social.list.row.button").performClick();
		// Row 2 is a member already blocked. Following asks for confirmation, and the positive
		// button completes the follow of 1005.
		awaitAlert("You have blocked Taro. Follow anyway?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> DataArea.get().relations(1001, true).contains(1005L));

		ContentViewContainer search = launch("social.follow.nickname");
		((EditText) search.getView().findViewWithTag("hsp.social.list.layout.search.text")).setText("han");
		// The nickname is searched only when the button is clicked, not as the text is typed.
		// "han" finds only member 1001 itself, so following it raises the self-follow alert.
		search.getView().findViewWithTag("hsp.social.list.layout.search.button").performClick();
		ListView found = awaitList(search);
		assertEquals("[Hana]", nicknames(found).toString());
		row(found, 0).findViewWithTag("hsp.social.list.row.button").performClick();
		awaitAlert("You cannot follow yourself.");
	}

	/** The device's address book as ContactsContract serves it: each column answered by its name. */
	public static class Contacts extends ContentProvider {
		/**
		 * A path containing "email" selects the email column in place of the phone number for
		 * data1.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			boolean email = uri.getPath().contains("email");
			// The cursor takes the caller's projection. RowBuilder.add by column name ignores
			// names the projection lacks, so each query gets only the columns it asked for.
			MatrixCursor cursor = new MatrixCursor(projection);
			String[][] book = { { "Zoe", "09099990000", "zoe@example.jp" }, { "Kenta", "09011110002", "kenta@example.jp" },
					{ "Taro", "09011110005", "taro@example.jp" } };   // not a member, followed, not followed
			for (String[] contact : book) {
				cursor.newRow().add("display_name", contact[0]).add("data1", email ? contact[2] : contact[1]).add("data4", "");
			}
			return cursor;
		}

		/**
		 * Returning true marks the provider as loaded; the other operations are no-ops because
		 * only query is reached.
		 */
		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The contacts screen registered for the locale: only the followed member has no invite button; a member's row opens its profile. */
	private ListView contacts(Locale locale) {
		// Recreating the core for the locale requires signing in again before any screen is
		// launched.
		HSPCore.createInstance(activity, GAME_NO, locale, server.getAddress());
		startAs(1001);
		// Registers Contacts under the contacts authority, so the screen's ContactsContract
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		ListView list = awaitList(launch("social.follow.contacts"));
		assertEquals("[Kenta, Taro, Zoe]", nicknames(list).toString());
		// Row 0 (already followed) has no button, while row 1 (a member not followed) shows one.
		assertEquals(View.GONE, row(list, 0).findViewWithTag("hsp.social.list.row.button").getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewWithTag("hsp.social.list.row.button").getVisibility());
		return list;
	}

	private static void opensProfileOfUnfollowedMember(ListView list) {
		// The click passes row 1's view and position 1, which opens member 1005's profile.
		list.performItemClick(row(list, 1), 1, 0);
		await(() -> current() instanceof UserProfileView && "1005".equals(current().getUiUri().getParameter("memberNo")));
	}

	@Test
	public void koreanContactsShowFollowedMembersAndInviteOthers() throws Exception {
		DataArea.get().member(1001).put("useAddressBook", true);
		ListView list = contacts(Locale.KOREA);
		// Row 2 is the contact who is not a member. Confirming the invite sends an SMS, and once
		// the "sent" alert shows, it must be the only dialog still showing.
		row(list, 2).findViewWithTag("hsp.social.list.row.button").performClick();
		awaitAlert("Send a text message recommending this game?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert("The message was sent.");
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count()); // no progress left
		// The SMS goes to row 2's phone number, taken from the data1 column.
		assertEquals("09099990000", DataArea.get().sms.get(0).getString("to"));
		opensProfileOfUnfollowedMember(list);
	}

	@Test
	public void japaneseContactsFindMembersByEmail() {
		// Under the Japan locale, the same three rows must appear and the profile click must work.
		opensProfileOfUnfollowedMember(contacts(Locale.JAPAN));
	}

	@Test
	public void twitterScreenSignsInThenListsFriendsWhoPlay() {
		launch("social.follow.sns.twitter");
		// With no stored tokens, the screen redirects to the login screen.
		await(() -> "sns.twitter.login".equals(current().getUiUri().getName()));

		// the tokens HSPTwitter keeps once Aki (7001 on the stand-in's Twitter, Hana here) signed in
		HSPLoginService.getPreferences().edit().putString("twitter.accesstoken", "tw-at-7001").putString("twitter.accesssecret", "tw-as-7001").commit();
		ContentViewContainer view = launch("social.follow.sns.twitter");
		ListView list = (ListView) view.getView().findViewWithTag("hsp.social.list.layout.list");
		// The list carries a header, so friend rows are read from the wrapped adapter. The list's
		// texts begin with the header's account name.
		ListAdapter friends = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		await(() -> friends.getCount() == 2);
		assertTrue(texts(list).startsWith("aki_tw\n"));
		View ben = friends.getView(0, null, list), chie = friends.getView(1, null, list);
		// The first friend is already followed and shows "Following". Clicking that row opens
		// member 1002's profile.
		assertEquals("ben_tw Following", texts(ben).trim().replace('\n', ' '));
		assertEquals("chie_tw", texts(chie).trim());
		ben.findViewWithTag("hsp.social.list.row").performClick();
		await(() -> "1002".equals(current().getUiUri().getParameter("memberNo")));
	}

	private static ContentViewContainer current() {
		return HSPUiLauncher.getInstance().getCurrentView();
	}

	private static ListView awaitList(ContentViewContainer view) {
		ListView list = (ListView) view.getView().findViewWithTag("hsp.social.list.layout.list");
		await(() -> list.getAdapter() != null);
		return list;
	}

	private static View row(ListView list, int position) {
		// A null convertView builds a new row each call, so views fetched twice are different
		// objects.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> nicknames(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads the nickname by tag from each freshly built row, in adapter order.
			out.add(((TextView) row(list, i).findViewWithTag("hsp.social.list.row.nickname")).getText().toString());
		}
		return out;
	}

	private static AlertDialog awaitAlert(String message) {
		// Waits for the newest alert to be showing with exactly this message. String.valueOf turns
		// a null message into "null", so a null never matches.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
