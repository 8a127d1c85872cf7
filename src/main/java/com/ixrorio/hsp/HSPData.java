/*
 * Runs every data command of the SDK and every picture download. request hands a command and its
 * parameters to HSPTransport, lets the caller's Reader turn a successful answer into a value, and
 * ends each answer in one call to the Done. params builds the parameter objects. url and image
 * turn the server's relative paths into addresses and bitmaps, and both read the server address
 * from HSPCore, so HSPCore must exist first.
 */
package com.ixrorio.hsp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrorio.hsp.core.HSPTransport;
import com.ixrorio.hsp.core.HSPUiResHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The data calls' link to the HSP server: one JSON command through HSPTransport, its answer read
 * into the caller's objects, then the callback on the UI thread (with null and the failure when the
 * call or the reading fails). Pictures are fetched from the paths the server gives.
 */
public final class HSPData {
	/** Domain of the results of an answer that could not be read. */
	public static final String DOMAIN = "HSPDATA";

	public interface Reader<T> {
		T read(JSONObject answer) throws JSONException;
	}

	public interface Done<T> {
		void done(T value, HSPResult result);
	}

	/** Reads the answer as it is. */
	public static final Reader<JSONObject> ANSWER = new Reader<JSONObject>() {
		public JSONObject read(JSONObject answer) {
			return answer;
		}
	};

	private HSPData() {
	}

	public static <T> void request(String command, JSONObject params, final Reader<T> reader, final Done<T> done) {
		HSPTransport.requestJson(command, params, new HSPTransport.HSPJsonCB() {
			public void onReceive(HSPResult result, JSONObject answer) {
				T value = null;
				// The reader runs only on success, so any state it changes (the profile setters
				// write there) changes only when the server accepted the command.
				if (result.isSuccess()) {
					try {
						value = reader.read(answer);
					} catch (JSONException e) {
						// An answer that doesn't fit the reader turns a success into a failure
						// carrying the exception text, and the value stays null.
						result = HSPResult.getResult(DOMAIN, HSPTransport.CODE_NETWORK_ERROR, e.toString());
					}
				}
				done.done(value, result);
			}
		});
	}

	/** The parameters "key", value, ... as a JSON object. */
	public static JSONObject params(Object... keyValues) {
		try {
			JSONObject params = new JSONObject();
			// Pairs are read in order, and a trailing key without a value is dropped.
			// params("gameNo", 3, "memberNos", a list of 5 and 7) gives
			// {"gameNo":3,"memberNos":[5,7]}. A key that isn't a String throws ClassCastException,
			// and a null value leaves its key out, since JSONObject.put removes a key put with
			// null.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				params.put((String) keyValues[i], keyValues[i + 1] instanceof List ? new JSONArray((List<?>) keyValues[i + 1]) : keyValues[i + 1]);
			}
			return params;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static List<Long> longs(JSONArray array) throws JSONException {
		List<Long> out = new ArrayList<Long>();
		// A null array gives an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			out.add(array.getLong(i));
		}
		return out;
	}

	/** The server's address followed by path, or null without a path. */
	public static String url(String path) {
		return path == null ? null : HSPCore.getInstance().getConfiguration().getServerAddress() + "/" + path;
	}

	/** Fetches the picture at the server path; no path gives a null picture and success. */
	public static void image(String path, final Done<Bitmap> done) {
		if (path == null) {
			// Answered at once on the caller's thread, with no request sent.
			done.done(null, HSPResult.getSuccessResult(DOMAIN));
			return;
		}
		HSPTransport.send(path, new byte[0], new HSPUiResHandler() {
			public void onReceive(Object context, HSPResult result, byte[] data) {
				// BitmapFactory returns null for bytes it cannot decode, so a success can still
				// carry a null picture.
				done.done(result.isSuccess() ? BitmapFactory.decodeByteArray(data, 0, data.length) : null, result);
			}
		});
	}
}
