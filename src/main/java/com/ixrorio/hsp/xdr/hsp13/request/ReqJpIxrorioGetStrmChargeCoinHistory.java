package com.ixrorio.hsp.xdr.hsp13.request;

/**
 * Request for the short-term charge history in a date range (yyyyMMdd), one page: the full
 * history request's fields, sent under its own command.
 */
public class ReqJpIxrorioGetStrmChargeCoinHistory extends ReqJpIxrorioGetChargeCoinHistory {
}
