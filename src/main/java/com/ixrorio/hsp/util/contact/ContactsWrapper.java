package com.ixrorio.hsp.util.contact;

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
}
