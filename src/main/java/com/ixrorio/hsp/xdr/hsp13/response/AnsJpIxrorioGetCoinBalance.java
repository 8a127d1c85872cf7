/*
 * Holds a balance answer; totBal arrives as its own field and is not computed here from the four
 * balances.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

import com.ixrorio.hsp.xdr.XdrMessage;

/**
 * Answer with the four charge balances and their total.
 */
public class AnsJpIxrorioGetCoinBalance extends XdrMessage {
	public long chrg1Bal;
	public long chrg2Bal;
	public long chrg3Bal;
	public long chrg4Bal;
	public long totBal;
	public String reserved;
}
