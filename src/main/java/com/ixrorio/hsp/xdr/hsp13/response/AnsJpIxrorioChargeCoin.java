/*
 * Carries the charge result; the use answer extends this class unchanged, so renaming, adding or
 * reordering fields here changes both answers' layouts.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

import com.ixrorio.hsp.xdr.XdrMessage;

/**
 * Answer with a charge: the amounts added per balance and the balances after.
 */
public class AnsJpIxrorioChargeCoin extends XdrMessage {
	public String rtnCd;
	public String rtnPaySeq;
	public long chrg1Amt;
	public long chrg2Amt;
	public long chrg3Amt;
	public long chrg4Amt;
	public long minusAmt;
	public long chrg1Bal;
	public long chrg2Bal;
	public long chrg3Bal;
	public long chrg4Bal;
	public long minusBal;
	public String reserved;
}
