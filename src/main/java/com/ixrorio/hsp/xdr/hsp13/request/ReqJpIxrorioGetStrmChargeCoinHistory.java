package com.ixrorio.hsp.xdr.hsp13.request;

import com.ixrorio.hsp.xdr.XdrMessage;

/**
 * Request for the short-term charge history in a date range (yyyyMMdd), one page.
 */
public class ReqJpIxrorioGetStrmChargeCoinHistory extends XdrMessage {
	public String chnl;
	public long memberNo;
	public String coinType;
	public String stDt;
	public String edDt;
	public int pageNo;
	public int pageSize;
	public String excludePgIds;
	public String reserved;
}
