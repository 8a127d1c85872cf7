/*
 * Builds and sends xdr messages: the caller fills a header with makeHeader, request names the
 * message, encodes it and posts it through HSPTransport.send, and the handler passes the bytes to
 * load with an empty answer message.
 */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.xdr.XdrCodec;
import com.ixrorio.hsp.xdr.XdrHeader;
import com.ixrorio.hsp.xdr.XdrMessage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends xdr request messages to the HSP server's mashup path and reads xdr answers, all through
 * the one {@link XdrCodec}. A request of class ReqX goes to {server}/mashup/ReqX.
 */
public final class MashupMessageUtil {
	public static final String PATH = "mashup/";
	/**
	 * Shared across threads; incrementAndGet gives each header a distinct number, starting at 1.
	 */
	private static final AtomicInteger sSeq = new AtomicInteger();

	private MashupMessageUtil() {
	}

	/** Fills a request header with the game, the logged-in member and a new sequence number. */
	public static void makeHeader(XdrHeader header) {
		HSPCore core = HSPCore.getInstance();
		header.seq = sSeq.incrementAndGet();
		header.gameNo = core.getGameNo();
		header.memberNo = core.getMemberNo();
		header.status = 0;
	}

	/** Encodes the request and sends it; the handler gets the answer's bytes for {@link #load}. */
	public static void request(XdrMessage reqMsg, HSPResHandler handler) {
		// The class's simple name is both the header command and the path, so renaming a message
		// class changes the server path it is sent to.
		String command = reqMsg.getClass().getSimpleName();
		reqMsg.header.command = command;
		HSPTransport.send(PATH + command, XdrCodec.encode(reqMsg), handler);
	}

	/** Decodes an answer's bytes into ansMsg. */
	public static void load(XdrMessage ansMsg, byte[] data) {
		XdrCodec.decode(data, ansMsg);
	}
}
