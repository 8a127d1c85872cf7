package com.ixrorio.hsp.util.contact.impl;

import com.ixrorio.hsp.util.contact.ContactsWrapper;

/**
 * The e-mail contacts of the address book.
 */
public class ContactsWrapperEmail extends ContactsWrapper {
}
