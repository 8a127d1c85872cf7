package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HspTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

import stubs.hsp.HspServer;

public class HSPTransportTest extends HspTestBase {
	@Test
	public void requestJsonGivesAnswerOrServerStatus() throws Exception {
		HSPCore.getInstance().setMember(77, "m77");
		server.json("test.echo", call -> {
			if (call.body.optBoolean("fail")) {
				throw new HspServer.Status(5, "no");
			}
			return new JSONObject().put("member", call.memberNo).put("game", call.gameNo);
		});
		AtomicReference<String> got = new AtomicReference<>();
		HSPTransport.requestJson("test.echo", new JSONObject(), (result, answer) -> got.set(result.getCode() + " " + answer));
		assertEquals("0 {\"member\":77,\"game\":" + GAME_NO + ",\"status\":0}", await(got));
		AtomicReference<HSPResult> failed = new AtomicReference<>();
		HSPTransport.requestJson("test.echo", new JSONObject().put("fail", true), (result, answer) -> failed.set(result));
		assertEquals(HSPResult.getResult(HSPTransport.SERVER_DOMAIN, 5, "no").toString(), await(failed).toString());
	}
}
