/*
 * Callback contract for plain HTTP answers; HSPTransport.deliver picks the thread by whether the
 * handler extends HSPUiHttpResHandler.
 */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPResult;

/**
 * Receives the answer to a plain HTTP request sent by {@link HSPTransport#execute}: the HTTP code
 * and the body as a String.
 */
public interface HSPHttpResHandler {
	void onReceive(Object context, HSPResult result, int httpCode, Object data);
}
