/*
 * Stand-in for the HSP platform server (a game's server), which cannot be had here. One small
 * com.sun.net.httpserver server holding its state in memory. Each area of the platform (coin,
 * login, profiles, ...) is one class implementing HspServer.Area with one seed data file beside it
 * in this folder: a *.json file whose "area" names the class. The server starts every area named
 * by a seed file; the area registers its routes and reads its seed. Answers come from that state
 * and requests change it.
 */
package stubs.hsp;

import com.ixrorio.hsp.core.HSPTransport;
import com.ixrorio.hsp.core.MashupMessageUtil;
import com.ixrorio.hsp.xdr.XdrCodec;
import com.ixrorio.hsp.xdr.XdrMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public final class HspServer {
	/** System property naming the folder of the seed files; default stubs/stubs/hsp. */
	public static final String DATA_PROPERTY = "hsp.stub.data";

	/** One area of the platform: registers its routes and reads its seed when the server starts. */
	public interface Area {
		void start(HspServer server, JSONObject seed) throws Exception;
	}

	/** One JSON request: the caller's member and game (from the transport's headers) and body. */
	public static final class Call {
		public final long memberNo;
		public final int gameNo;
		public final JSONObject body;

		Call(long memberNo, int gameNo, JSONObject body) {
			this.memberNo = memberNo;
			this.gameNo = gameNo;
			this.body = body;
		}
	}

	/** Answers a JSON command; "status" 0 is added unless the answer sets it. */
	public interface JsonRoute {
		JSONObject answer(Call call) throws Exception;
	}

	/** Fills the answer to an xdr request; throwing Status sets the answer header's status. */
	public interface MashupRoute<Q extends XdrMessage, A extends XdrMessage> {
		void answer(Q request, A answer) throws Exception;
	}

	/** Thrown by a route to answer a non-zero status. */
	public static final class Status extends RuntimeException {
		public final int code;

		public Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer mServer;

	private HspServer(HttpServer server) {
		mServer = server;
	}

	/** Starts on a free port of this machine with every area that has a seed file. */
	public static HspServer start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		HspServer server = new HspServer(http);
		File[] seeds = new File(System.getProperty(DATA_PROPERTY, "stubs/stubs/hsp")).listFiles((dir, name) -> name.endsWith(".json"));
		if (seeds != null) {
			Arrays.sort(seeds);
			for (File seed : seeds) {
				JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
				((Area) Class.forName(data.getString("area")).getDeclaredConstructor().newInstance()).start(server, data);
			}
		}
		http.start();
		return server;
	}

	/** The address the HSP core is given, e.g. http://localhost:40123 */
	public String getAddress() {
		return "http://localhost:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Routes the command that HSPTransport.requestJson sends to /api/{command}. */
	public void json(String command, final JsonRoute route) {
		mServer.createContext("/api/" + command, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				JSONObject answer;
				try {
					String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					answer = route.answer(new Call(header(ex, HSPTransport.MEMBER_HEADER), (int) header(ex, HSPTransport.GAME_HEADER),
							body.isEmpty() ? new JSONObject() : new JSONObject(body)));
					answer = answer == null ? new JSONObject() : answer;
					if (!answer.has("status")) {
						answer.put("status", 0);
					}
				} catch (Status s) {
					answer = new JSONObject();
					try {
						answer.put("status", s.code).put("message", s.getMessage());
					} catch (org.json.JSONException e) {
						throw new IOException(e);
					}
				} catch (Exception e) {
					reply(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
				reply(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** Routes the xdr request class that MashupMessageUtil.request sends to /mashup/{class name}. */
	public <Q extends XdrMessage, A extends XdrMessage> void mashup(final Class<Q> requestType, final Class<A> answerType,
			final MashupRoute<Q, A> route) {
		mServer.createContext("/" + MashupMessageUtil.PATH + requestType.getSimpleName(), new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] answerBytes;
				try {
					Q request = requestType.getDeclaredConstructor().newInstance();
					XdrCodec.decode(ex.getRequestBody().readAllBytes(), request);
					A answer = answerType.getDeclaredConstructor().newInstance();
					answer.header = request.header;
					answer.header.status = 0;
					try {
						route.answer(request, answer);
					} catch (Status s) {
						answer = answerType.getDeclaredConstructor().newInstance();
						answer.header = request.header;
						answer.header.status = s.code;
					}
					answerBytes = XdrCodec.encode(answer);
				} catch (Exception e) {
					reply(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
				reply(ex, 200, answerBytes);
			}
		});
	}

	/** Routes a plain HTTP path (web pages and outside endpoints that get a stand-in here). */
	public void http(String path, HttpHandler handler) {
		mServer.createContext(path, handler);
	}

	public static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static long header(HttpExchange ex, String name) {
		String value = ex.getRequestHeaders().getFirst(name);
		return value == null ? 0 : Long.parseLong(value);
	}
}
