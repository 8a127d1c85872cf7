/*
 * Holds one page of charge rows; the short-term history answer extends it, so both share this
 * layout.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

import com.ixrorio.hsp.xdr.XdrMessage;
import java.util.List;

/**
 * Answer with a page of the charge history.
 */
public class AnsJpIxrorioGetChargeCoinHistory extends XdrMessage {
	public List<JpIxrorioChargeCoinHistory> historyList;
	public String reserved;
}
