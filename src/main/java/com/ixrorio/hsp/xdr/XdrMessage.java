/*
 * Gives each message its own header at construction, so a new message never starts with a null
 * one.
 */
package com.ixrorio.hsp.xdr;

/**
 * Base of the xdr request and answer classes: the header, then the public fields of the class in
 * the order they are declared, as XdrCodec writes them.
 */
public abstract class XdrMessage {
	public XdrHeader header = new XdrHeader();
}
