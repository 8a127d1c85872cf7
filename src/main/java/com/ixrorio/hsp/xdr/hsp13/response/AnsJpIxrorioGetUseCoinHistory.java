/*
 * Holds one page of use rows in historyList, followed by the reserved field.
 */
package com.ixrorio.hsp.xdr.hsp13.response;

import com.ixrorio.hsp.xdr.XdrMessage;
import java.util.List;

/**
 * Answer with a page of the use history.
 */
public class AnsJpIxrorioGetUseCoinHistory extends XdrMessage {
	public List<JpIxrorioUseCoinHistory> historyList;
	public String reserved;
}
