/*
 * Mutable holder with no checks; each field stays null or zero until something sets it.
 */
package com.ixrorio.hsp.xdr;

/**
 * The header of every xdr message. MashupMessageUtil.makeHeader fills the request side; the
 * server answers with status 0 on success.
 */
public class XdrHeader {
	public String command;
	public int seq;
	public int gameNo;
	public long memberNo;
	public int status;
}
