package com.ixrorio.hsp.xdr.hsp13.response;

/**
 * Answer with a page of the short-term charge history: the full history answer's fields.
 */
public class AnsJpIxrorioGetStrmChargeCoinHistory extends AnsJpIxrorioGetChargeCoinHistory {
}
