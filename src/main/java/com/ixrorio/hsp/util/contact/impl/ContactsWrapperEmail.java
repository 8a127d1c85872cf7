/*
 * Reads one Contact per e-mail row of ContactsContract, with the display name as name and the
 * address in the phone number slot; a contact with two addresses yields two entries.
 */
package com.ixrorio.hsp.util.contact.impl;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

import com.ixrorio.hsp.util.contact.Contact;
import com.ixrorio.hsp.util.contact.ContactsWrapper;

import java.util.List;

/**
 * The e-mail contacts of the address book.
 */
public class ContactsWrapperEmail extends ContactsWrapper {
	@Override
	public List<Contact> getContacts(Context context) {
		return read(context, Email.CONTENT_URI, Contacts.DISPLAY_NAME, Email.ADDRESS);
	}
}
