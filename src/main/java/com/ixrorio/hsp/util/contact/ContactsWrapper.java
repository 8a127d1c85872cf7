/*
 * Keeps one process-wide address book reader, set through setImpl and returned by getInstance,
 * which gives null until setImpl is called. Subclasses choose the content URI and columns and
 * share read, which queries only those two columns and turns each row into a Contact.
 */
package com.ixrorio.hsp.util.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book the SDK reads its members' contacts from; the login service sets the form that
 * fits the region (phone contacts, or e-mail contacts in Japan).
 */
public abstract class ContactsWrapper {
	private static ContactsWrapper sImpl;

	public static void setImpl(ContactsWrapper impl) {
		sImpl = impl;
	}

	public static ContactsWrapper getInstance() {
		return sImpl;
	}

	/** The device's contacts, each with its name and its phone number or e-mail address. */
	public abstract List<Contact> getContacts(Context context);

	/** The rows of the contacts table at uri, as name and the value column. */
	protected static List<Contact> read(Context context, Uri uri, String nameColumn, String valueColumn) {
		List<Contact> contacts = new ArrayList<Contact>();
		// Columns are requested as name then value, so index 0 is the name and index 1 the value;
		// a null cursor gives an empty list.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { nameColumn, valueColumn }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				contacts.add(new Contact(cursor.getString(0), cursor.getString(1), null));
			}
			cursor.close();
		}
		return contacts;
	}
}
