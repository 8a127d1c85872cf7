/*
 * Sets up each Robolectric test with a fresh HspServer, a game activity and a new HSPCore, and
 * gives helpers that subclasses combine: startAs logs a member in, launch opens a UI by name,
 * await idles the main looper until a callback or condition holds, and texts reads what a view
 * shows. Work queued for the UI thread runs only when await or launch idles the main looper, so
 * asynchronous results appear only inside those calls.
 */
package com.ixrorio.hsp;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.GlobalViewInitializer;
import com.ixrorio.hsp.ui.view.jp.JpViewInitializer;
import com.ixrorio.hsp.util.HSPLocaleUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import stubs.hsp.HspServer;

/**
 * Base of the HSP tests: a fresh stand-in server (seeded from stubs/stubs/hsp/*.json), which also
 * stands in for the identity providers, no Facebook session nor account to sign in, a game
 * activity and the core created with the server's address, before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HspTestBase {
	/**
	 * Game number the core is created with; subclasses reuse it when they recreate the core.
	 */
	protected static final int GAME_NO = 10001;
	/**
	 * Replaced before each test and stopped after it.
	 */
	protected HspServer server;
	protected Activity activity;

	/** The locale the core is created with; override for Korea or Global. */
	protected Locale locale() {
		return Locale.JAPAN;
	}

	@Before
	public void startCore() throws Exception {
		server = HspServer.start();
		// Set before the core is created, so auth page URLs built afterwards point at this server;
		// NaverLoginWebViewTest clears it to get the provider's own page.
		System.setProperty(AuthPageUrlUtil.PROVIDER_SERVER, server.getAddress());
		// Clearing the user property and the active session keeps a Facebook sign-in from one test
		// out of the next.
		System.clearProperty(Session.USER_PROPERTY);
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Created last, once the server address and activity exist; tests that recreate it with
		// another locale call IxrorioLoginService.initialize again afterwards.
		HSPCore.createInstance(activity, GAME_NO, locale(), server.getAddress());
	}

	/**
	 * As the game's start does: registers the views (Japan's in Japan only), then logs in with the
	 * device that login.json maps to the member ("device:device-{memberNo}").
	 */
	protected void startAs(long memberNo) {
		GlobalViewInitializer.initialize(activity);
		if (HSPLocaleUtil.isJapan()) {
			JpViewInitializer.initialize(activity);
		}
		IxrorioLoginService.initialize(activity);
		// Committed synchronously before the login reads it; member 5 gives the key "device-5".
		HSPLoginService.getPreferences().edit().putString("devicekey", "device-" + memberNo).commit();
		// Fails the test if the key logs in a different member.
		assertEquals(memberNo, deviceLogin());
	}

	/** Logs this device's member in and gives its member number. */
	protected static long deviceLogin() {
		AtomicReference<HSPResult> login = new AtomicReference<>();
		// The callback only records the result; the test thread waits on it below.
		HSPLoginService.deviceLogin((context, result, data) -> login.set(result));
		assertTrue(await(login).isSuccess());
		// Read from the core, which the successful login has just set.
		return HSPCore.getInstance().getMemberNo();
	}

	@After
	public void stopServer() {
		// Runs even when the test fails, so no server outlives its test.
		server.stop();
	}

	/** Runs the UI thread's queue until the condition holds (10 s at most). */
	protected static void await(BooleanSupplier condition) {
		// The deadline is wall-clock time, 10 000 ms from the call; a condition already true
		// returns after a single idle.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Without this idle, results posted to the UI thread would never arrive while the test
			// thread waits.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The short sleep lets work on other threads progress between idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with an unchecked exception, which fails the test.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until a callback has set ref, and gives its value. */
	protected static <T> T await(AtomicReference<T> ref) {
		// A callback that sets null, or never fires, fails the test after 10 s.
		await(() -> ref.get() != null);
		return ref.get();
	}

	/** Launches the URI with "key", "value", ... parameters and gives the view then shown. */
	protected static ContentViewContainer launch(String name, String... parameters) {
		HSPUiUri uri = HSPUiFactory.getUiUri(name);
		// Parameters are read two at a time, so ("nickname", "Aki") sets one parameter, and an odd
		// trailing key without a value is ignored.
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			uri.setParameter(parameters[i], parameters[i + 1]);
		}
		HSPUiLauncher.getInstance().launch(uri);
		// One idle lets the launcher show the view before it is read; anything the view loads
		// later still needs await.
		shadowOf(Looper.getMainLooper()).idle();
		return HSPUiLauncher.getInstance().getCurrentView();
	}

	/** The texts of the visible TextViews (buttons included) under view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden or gone views are skipped with their whole subtree, and a null view adds nothing.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so they add no blank lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
