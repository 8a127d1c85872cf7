/*
 * Holds one use history row; like the charge row it has no header and sits in the use history
 * answer's historyList, with one payAmt where a charge row has four amounts.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

/**
 * One row of a use history answer.
 */
public class JpIxrorioUseCoinHistory {
	public String paySeq;
	public String trType;
	public long payAmt;
	public long coinBal;
	public long chrg1Bal;
	public long chrg2Bal;
	public long chrg3Bal;
	public long chrg4Bal;
	public String pgId;
	public String cpId;
	public String memo;
	public String mgrId;
	public String itemId;
	public String title;
	public String payDttm;
	public String cancelFg;
	public String reqDocno;
	public int rowCnt;
	public int totalCnt;
	public String reserved;
}
