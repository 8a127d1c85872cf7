package com.ixrorio.hsp.util.contact.impl;

import com.ixrorio.hsp.util.contact.ContactsWrapper;

/**
 * The phone contacts of the address book (ContactsContract, Android 2.0 and later).
 */
public class ContactsWrapperUpperEclair extends ContactsWrapper {
}
