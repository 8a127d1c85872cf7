/*
 * Reads one Contact per phone row of ContactsContract, with display name and number; a contact
 * with two numbers yields two entries, each number as stored.
 */
package com.ixrorio.hsp.util.contact.impl;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ixrorio.hsp.util.contact.Contact;
import com.ixrorio.hsp.util.contact.ContactsWrapper;

import java.util.List;

/**
 * The phone contacts of the address book (ContactsContract, Android 2.0 and later).
 */
public class ContactsWrapperUpperEclair extends ContactsWrapper {
	@Override
	public List<Contact> getContacts(Context context) {
		return read(context, Phone.CONTENT_URI, Phone.DISPLAY_NAME, Phone.NUMBER);
	}
}
