/*
 * Carries a balance query as public fields, sent after the header in declaration order.
 */
package com.ixrorio.hsp.xdr.hsp13.request;

import com.ixrorio.hsp.xdr.XdrMessage;

/**
 * Request for the coin balances of a member and coin type.
 */
public class ReqJpIxrorioGetCoinBalance extends XdrMessage {
	public String chnl;
	public long memberNo;
	public String coinType;
	public String reserved;
}
