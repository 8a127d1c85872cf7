/*
 * Runs every request on a shared cached thread pool, so calls return at once and answers arrive
 * later through a handler. send posts raw bytes and underlies requestJson, which wraps a
 * JSON-decoding handler (optionally inside a UI-thread handler), and the xdr mashup messages;
 * execute runs any Apache HTTP request. Both end in a deliver overload that checks the handler's
 * class to decide between posting to the UI thread and calling it in place. The game and member
 * numbers are read from HSPCore when the worker runs the request, not when it is queued.
 */
package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends every HSP request to the configured server (HSPCore's configuration) over HTTP on a worker
 * thread and hands the answer to the handler: on the UI thread for HSPUiResHandler and
 * HSPUiHttpResHandler, on the worker thread otherwise. Each request carries the game number and
 * the logged-in member number in the headers {@value #GAME_HEADER} and {@value #MEMBER_HEADER}.
 */
public final class HSPTransport {
	private static final String TAG = "HSPTransport";
	/** Domain of the results the transport itself gives (server not reached, HTTP error). */
	public static final String DOMAIN = "HSPTRANSPORT";
	/** Domain of the results for a JSON answer whose status is not 0. */
	public static final String SERVER_DOMAIN = "HSPSERVER";
	/** Code when the server could not be reached (no address, connection refused, I/O error). */
	public static final int CODE_NETWORK_ERROR = -1;
	public static final String GAME_HEADER = "HSP-Game-No";
	public static final String MEMBER_HEADER = "HSP-Member-No";

	/**
	 * A cached pool gives each request an idle thread or a new one, so concurrent requests never
	 * wait behind each other.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	/** Answer callback of {@link #requestJson}, called on the UI thread unless asked otherwise. */
	public interface HSPJsonCB {
		/** answer is the server's JSON object, or null when result is a transport failure. */
		void onReceive(HSPResult result, JSONObject answer);
	}

	private HSPTransport() {
	}

	/**
	 * Posts body to {server}/{path} and gives the answer's bytes to the handler. A result other
	 * than success (server not reached, HTTP code other than 200) comes with null data.
	 */
	public static void send(final String path, final byte[] body, final HSPResHandler handler) {
		// The core is taken on the calling thread; its configuration and numbers are read later on
		// the worker.
		final HSPCore core = HSPCore.getInstance();
		sExecutor.execute(new Runnable() {
			public void run() {
				HSPResult result;
				byte[] answer = null;
				try {
					// The address is the configured server, a slash and the path, e.g. the server
					// followed by /api/payment.productinfos for requestJson.
					HttpURLConnection con = (HttpURLConnection) new URL(core.getConfiguration().getServerAddress() + "/" + path).openConnection();
					// Timeouts are in milliseconds, 5 s to connect and 15 s to read; either one
					// ends in the catch below as a network error.
					con.setConnectTimeout(5000);
					con.setReadTimeout(15000);
					con.setDoOutput(true);
					con.setRequestMethod("POST");
					// Headers must be set before getOutputStream, which opens the connection;
					// setting them afterwards throws.
					con.setRequestProperty(GAME_HEADER, Integer.toString(core.getGameNo()));
					con.setRequestProperty(MEMBER_HEADER, Long.toString(core.getMemberNo()));
					OutputStream out = con.getOutputStream();
					out.write(body);
					out.close();
					// Only 200 counts as success, so even 201 or 204 give a failed result with
					// null data.
					int httpCode = con.getResponseCode();
					if (httpCode == HttpURLConnection.HTTP_OK) {
						answer = readAll(con.getInputStream());
						result = HSPResult.getSuccessResult(DOMAIN);
					} else {
						// The HTTP code becomes the result code, e.g. 500 gives a DOMAIN result
						// with code 500 and the server's reason phrase.
						result = HSPResult.getResult(DOMAIN, httpCode, con.getResponseMessage());
					}
					con.disconnect();
				} catch (Exception e) {
					Log.w(TAG, "send " + path + " failed: " + e);
					result = HSPResult.getResult(DOMAIN, CODE_NETWORK_ERROR, e.toString());
				}
				// Called once on every path and outside the try, so an exception thrown by the
				// handler is not caught and turned into a second, failed delivery.
				deliver(handler, result, answer);
			}
		});
	}

	/**
	 * Sends a command with its JSON parameters to {server}/api/{command}; the callback gets the
	 * server's JSON answer. An answer whose "status" is not 0 gives a {@value #SERVER_DOMAIN}
	 * result with that status and the answer's "message".
	 */
	public static void requestJson(String command, JSONObject params, HSPJsonCB callback) {
		// Delegates with onUiThread true, so the callback runs on the UI thread.
		requestJson(command, params, true, callback);
	}

	/**
	 * {@link #requestJson}; with onUiThread false the callback runs on the transport's worker thread
	 * (for callers that wait for the answer).
	 */
	public static void requestJson(String command, JSONObject params, boolean onUiThread, final HSPJsonCB callback) {
		// Null params send an empty JSON object, the two bytes {}.
		byte[] body = (params != null ? params : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
		// Decoding runs on whatever thread the wrapping handler is called on, so the JSON parse
		// happens on the UI thread when onUiThread is true.
		final HSPResHandler decode = new HSPResHandler() {
			public void onReceive(Object context, HSPResult result, byte[] data) {
				JSONObject answer = null;
				// Transport failures skip parsing and reach the callback with answer null.
				if (result.isSuccess()) {
					try {
						answer = new JSONObject(new String(data, StandardCharsets.UTF_8));
						// A missing status counts as 0, i.e. success; {"status":3,"message":"x"}
						// gives a SERVER_DOMAIN result with code 3 and message x, and the callback
						// still gets the parsed object.
						int status = answer.optInt("status", 0);
						if (status != 0) {
							result = HSPResult.getResult(SERVER_DOMAIN, status, answer.optString("message", null));
						}
					} catch (Exception e) {
						// A body that is not a JSON object is reported like a network failure,
						// with answer null because the constructor threw.
						result = HSPResult.getResult(DOMAIN, CODE_NETWORK_ERROR, e.toString());
					}
				}
				callback.onReceive(result, answer);
			}
		};
		// The UI wrapper only forwards; deliver sees its class and posts it to the UI thread,
		// while decode passed alone runs on the worker.
		send("api/" + command, body, onUiThread ? new HSPUiResHandler() {
			public void onReceive(Object context, HSPResult result, byte[] data) {
				decode.onReceive(context, result, data);
			}
		} : decode);
	}

	/**
	 * Runs a plain HTTP request (for outside web services) and gives its HTTP code and body as a
	 * String to the handler; any HTTP code other than 200 is a failed result.
	 */
	public static void execute(final HttpUriRequest request, final HSPHttpResHandler handler) {
		// Each call builds its own client and shuts it down when done, so no connection is reused
		// between calls.
		sExecutor.execute(new Runnable() {
			public void run() {
				HSPResult result;
				// httpCode stays 0 and body null when no answer arrived.
				int httpCode = 0;
				String body = null;
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(request);
					httpCode = response.getStatusLine().getStatusCode();
					// The body is read for every status, so a failed result still carries the
					// server's error body.
					body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
					result = httpCode == HttpURLConnection.HTTP_OK ? HSPResult.getSuccessResult(DOMAIN) : HSPResult.getResult(DOMAIN, httpCode);
				} catch (Exception e) {
					Log.w(TAG, "execute " + request.getURI() + " failed: " + e);
					result = HSPResult.getResult(DOMAIN, CODE_NETWORK_ERROR, e.toString());
				} finally {
					// Shutdown runs in finally, after the body is already a String, so both
					// success and failure free the client's connections.
					client.getConnectionManager().shutdown();
				}
				// As in send, delivery sits outside the try and happens once per request.
				deliver(handler, result, httpCode, body);
			}
		});
	}

	/** Gives an HTTP answer to the handler: on the UI thread for an HSPUiHttpResHandler. */
	public static void deliver(final HSPHttpResHandler handler, final HSPResult result, final int httpCode, final String data) {
		Runnable call = new Runnable() {
			public void run() {
				handler.onReceive(null, result, httpCode, data);
			}
		};
		// A plain HSPHttpResHandler is called in place, on whatever thread calls deliver: the
		// worker for execute, or the caller's thread for a signing failure.
		if (handler instanceof HSPUiHttpResHandler) {
			UiThreadUtil.runOnUiThread(call);
		} else {
			call.run();
		}
	}

	private static void deliver(final HSPResHandler handler, final HSPResult result, final byte[] data) {
		// A null handler drops the answer, so send can be used without waiting for a reply.
		if (handler == null) {
			return;
		}
		Runnable call = new Runnable() {
			public void run() {
				handler.onReceive(null, result, data);
			}
		};
		if (handler instanceof HSPUiResHandler) {
			UiThreadUtil.runOnUiThread(call);
		} else {
			call.run();
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read blocks for at least one byte with a non-empty buffer, so the loop ends only at end
		// of stream, where read returns -1.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
