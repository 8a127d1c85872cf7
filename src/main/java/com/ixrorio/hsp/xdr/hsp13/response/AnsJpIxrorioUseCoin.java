package com.ixrorio.hsp.xdr.hsp13.response;

/**
 * Answer with a use: the charge answer's fields, here the amounts taken per balance and the
 * balances after.
 */
public class AnsJpIxrorioUseCoin extends AnsJpIxrorioChargeCoin {
}
