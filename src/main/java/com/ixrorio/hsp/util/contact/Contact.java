/*
 * Immutable entry of the address book. In ContactsWrapper.read the phone number slot holds
 * whatever value column was read, which for the e-mail reader is an address, and the icon is null.
 */
package com.ixrorio.hsp.util.contact;

import android.graphics.Bitmap;

/**
 * One contact of the device's address book: name, phone number and photo (null when none).
 */
public class Contact {
	private final String mName;
	private final String mPhoneNum;
	private final Bitmap mUserIcon;

	public Contact(String name, String phoneNum, Bitmap userIcon) {
		mName = name;
		mPhoneNum = phoneNum;
		mUserIcon = userIcon;
	}

	public String getName() {
		return mName;
	}

	public String getPhoneNum() {
		return mPhoneNum;
	}

	public Bitmap getUserIcon() {
		return mUserIcon;
	}
}
