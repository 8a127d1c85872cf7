/*
 * Implemented once per link kind and registered with HSPWebClientHandlerManager, which passes it
 * the full link.
 */
package com.ixrorio.hsp.webclient;

import com.ixrorio.hsp.HSPWebClient;

/**
 * Handles one kind of link of the SDK's web pages and answers through the callback.
 */
public interface HSPWebClientHandler {
	void process(String url, HSPWebClient.HSPWebClientCB callback);
}
