/*
 * Holds one charge history row as plain public fields; it is not an XdrMessage and has no header,
 * and it is read as an element of historyList in both the full and the short-term charge history
 * answers, with the four amounts added and the balances after.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

/**
 * One row of a charge history answer.
 */
public class JpIxrorioChargeCoinHistory {
	public String pkgSeq;
	public String paySeq;
	public long coinBal;
	public long chrg1Bal;
	public long chrg2Bal;
	public long chrg3Bal;
	public long chrg4Bal;
	public long chrg1Amt;
	public long chrg2Amt;
	public long chrg3Amt;
	public long chrg4Amt;
	public String pgId;
	public String cpId;
	public String memo;
	public String mgrId;
	public String itemId;
	public String title;
	public String payDttm;
	public String cancelFg;
	public String chargeItemId;
	public String currency;
	public String location;
	public String authNo;
	public String authDttm;
	public int rowCnt;
	public int totalCnt;
	public String reserved;
}
