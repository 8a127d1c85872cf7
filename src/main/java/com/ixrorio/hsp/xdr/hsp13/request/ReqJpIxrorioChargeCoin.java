/*
 * Carries one coin charge request as public fields; since they are written in declaration order,
 * reordering them changes the encoded message.
 */
package com.ixrorio.hsp.xdr.hsp13.request;

import com.ixrorio.hsp.xdr.XdrMessage;

/**
 * Request for a coin charge.
 */
public class ReqJpIxrorioChargeCoin extends XdrMessage {
	public String chnl;
	public long memberNo;
	public String pgId;
	public String coinType;
	public int payAmt;
	public String location;
	public String title;
	public String memo;
	public String mgrId;
	public String svcInf;
	public String chkDup;
	public String reserved;
}
