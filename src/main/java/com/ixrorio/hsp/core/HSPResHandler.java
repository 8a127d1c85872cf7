/*
 * Callback contract for HSP answers; data is the answer's bytes on success and null for any failed
 * result from HSPTransport.send.
 */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPResult;

/**
 * Receives the answer to an HSP request. The transport calls it on its worker thread; an
 * {@link HSPUiResHandler} is called on the UI thread instead.
 */
public interface HSPResHandler {
	void onReceive(Object context, HSPResult result, byte[] data);
}
