/*
 * Carries one coin use request: the charge request's shape with cpId and itemId added, no pgId,
 * and useAmt in place of payAmt.
 */
package com.ixrorio.hsp.xdr.hsp13.request;

import com.ixrorio.hsp.xdr.XdrMessage;

/**
 * Request for a coin use.
 */
public class ReqJpIxrorioUseCoin extends XdrMessage {
	public String chnl;
	public long memberNo;
	public String coinType;
	public String cpId;
	public String itemId;
	public int useAmt;
	public String location;
	public String title;
	public String memo;
	public String mgrId;
	public String svcInf;
	public String chkDup;
	public String reserved;
}
