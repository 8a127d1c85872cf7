/*
 * Lists the address book contacts that have a name, sorted by the initial sounds of their names,
 * and marks which of them are members the player follows. onCreate reads and sorts the contacts,
 * sends all their phone numbers in one query, and then loads the followed profiles. showContacts
 * joins the two answers by phone number and member number. The contacts list keeps one order for
 * both the adapter and the click handler, so a row's position indexes it directly.
 */
package com.ixrorio.hsp.ui.view.social.follow;

import android.view.View;
import android.widget.AdapterView;

import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.HangulUtils;
import com.ixrorio.hsp.ui.view.social.SocialListView;
import com.ixrorio.hsp.util.contact.Contact;
import com.ixrorio.hsp.util.contact.ContactsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The people in my address book (social.follow.contacts), in the order of their initial sounds.
 * Those who are members open their profile, where they can be followed; the others can be sent
 * the recommending SMS.
 */
public class FollowContactsView extends SocialListView {

	public FollowContactsView(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected void onCreate() {
		DialogManager.showProgressDialog();
		// Only contacts with a non-empty name are kept, so every entry has a name to sort by.
		final List<Contact> contacts = new ArrayList<Contact>();
		for (Contact contact : ContactsWrapper.getInstance().getContacts(ResourceUtil.getContext())) {
			if (contact.getName() != null && contact.getName().length() > 0) {
				contacts.add(contact);
			}
		}
		// Compares the initial-sound strings as plain strings; Collections.sort is stable, so
		// equal keys keep their address book order.
		Collections.sort(contacts, new Comparator<Contact>() {
			public int compare(Contact a, Contact b) {
				return HangulUtils.getHangulInitialSound(a.getName()).compareTo(HangulUtils.getHangulInitialSound(b.getName()));
			}
		});
		List<String> phoneNos = new ArrayList<String>();
		for (Contact contact : contacts) {
			phoneNos.add(contact.getPhoneNum());
		}
		queryMembers(phoneNos, new HSPSocial.HSPQueryMembersByPhoneNosCB() {
			public void onMembersReceive(final Map<String, Long> memberNoMap, HSPResult result) {
				if (!isFailed(result, "queryMembers")) {
					// Only followed members go through loadProfiles here, so mOnlineMap holds game
					// numbers just for them; a failure of either request shows its alert and stops
					// before the list.
					loadFollowingProfiles(new ProfilesLoaded() {
						public void onLoad(List<HSPProfile> followingProfiles) {
							showContacts(contacts, memberNoMap, followingProfiles);
						}
					});
				}
			}
		});
	}

	/** Finds the members among the contacts' phone numbers. */
	protected void queryMembers(List<String> phoneNos, HSPSocial.HSPQueryMembersByPhoneNosCB cb) {
		HSPSocial.queryMembersByPhoneNos(phoneNos, cb);
	}

	/** The members among the contacts whom I follow show online state; a tap on any member's row opens its profile. */
	private void showContacts(final List<Contact> contacts, final Map<String, Long> memberNoMap, List<HSPProfile> followingProfiles) {
		// Maps phone number to followed profile. For every phone number that is a member, all
		// followed profiles are scanned, so 30 members and 200 followed profiles make 6000
		// comparisons.
		final Map<String, HSPProfile> followMap = new HashMap<String, HSPProfile>();
		for (Map.Entry<String, Long> entry : memberNoMap.entrySet()) {
			for (HSPProfile profile : followingProfiles) {
				if (profile.getMemberNo() == entry.getValue()) {
					followMap.put(entry.getKey(), profile);
				}
			}
		}
		showList(new FollowContactsAdapter(ResourceUtil.getContext(), getRowLayout(), contacts, followMap, mOnlineMap));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes contacts because the adapter was built from the same list in
				// the same order; a tap on a contact with no member number does nothing.
				Long memberNo = memberNoMap.get(contacts.get(position).getPhoneNum());
				if (memberNo != null) {
					HSPUiUri uri = HSPUiFactory.getUiUri("profile.userprofile");
					uri.setParameter("memberNo", Long.toString(memberNo));
					HSPUiLauncher.getInstance().launch(uri);
				}
			}
		});
	}
}
