/*
 * Runs a scripted session with the HSP SDK as a single Robolectric test and prints what the player
 * would see at each step. run starts the server, points the provider address at it before the core
 * is created, registers the views and logs in when no member is kept. It then launches a URI and
 * plays the tap and coin steps read from system properties. tap, login and coin each end with
 * settle, which pumps the main looper while background requests answer, and shown reports the
 * current view, alert and member after each step. The server is stopped in finally even when a
 * step throws.
 */
package examples;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.login.LoginService;
import com.ixrorio.hsp.auth.login.ixrorio.IxrorioLoginService;
import com.ixrorio.hsp.coin.jp.HSPCoinJp;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.view.GlobalViewInitializer;
import com.ixrorio.hsp.ui.view.jp.JpViewInitializer;
import com.ixrorio.hsp.util.HSPLocaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

import stubs.hsp.HspServer;

/**
 * The HSP SDK's start, run under Robolectric (see README): a game Activity starts the HSP core
 * against the HSP stand-in server (which also stands in for the identity providers), registers the
 * views, launches the UI URI named by -Duri and prints what the shown view holds, takes the steps
 * of -Dtap on it, then makes the HSPCoinJp calls named by -Dcoin.
 */
@RunWith(RobolectricTestRunner.class)
public class HspExample {
	private static final int GAME_NO = 10001;

	/** The game's Activity: it hands back presses, turns and activity results to the HSP views. */
	public static class GameActivity extends Activity {
		@Override
		public void onBackPressed() {
			// The HSP views get the press first; the Activity's default handling runs only when
			// they do not consume it.
			if (!HSPUiLauncher.getInstance().onBackPressed()) {
				super.onBackPressed();
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// The views are told the new orientation after the Activity's own handling has run.
			HSPUiLauncher.getInstance().onRotate(newConfig.orientation);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			HSPUiLauncher.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Test
	public void run() throws Exception {
		HspServer server = HspServer.start();
		// Set before the core is created, so that auth pages are built against this server.
		System.setProperty(AuthPageUrlUtil.PROVIDER_SERVER, server.getAddress());
		try {
			Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
			// The locale comes from -Dlocale as a language tag, ja-JP by default, and decides
			// below whether the Japanese views are registered as well.
			Locale locale = Locale.forLanguageTag(System.getProperty("locale", "ja-JP"));
			HSPCore.createInstance(game, GAME_NO, locale, server.getAddress());
			System.out.println("HSP core: game " + GAME_NO + ", " + locale + ", server " + server.getAddress());
			GlobalViewInitializer.initialize(game);
			if (HSPLocaleUtil.isJapan()) {
				JpViewInitializer.initialize(game);
			}
			IxrorioLoginService.initialize(game);

			// Member number 0 means nobody is logged in, so a kept login is tried first.
			if (HSPCore.getInstance().getMemberNo() == 0) {
				login(game);
			}
			String name = System.getProperty("uri", "auth.welcome");
			HSPUiUri uri = HSPUiFactory.getUiUri(name);
			// auth.welcome is not launched a second time when the login already showed a view or
			// logged a member in.
			if (name.equals("auth.welcome") && (HSPUiLauncher.getInstance().getCurrentView() != null
					|| HSPCore.getInstance().getMemberNo() != 0)) {
				System.out.println("auth.welcome: launched by the login above when no member is logged in");
			} else if (uri == null) {
				System.out.println("launch " + name + ": not registered");
			} else {
				HSPUiLauncher.getInstance().launch(uri);
				settle();
				System.out.println("launch " + uri + " shows " + shown());
			}
			// An unset property splits into one empty string, which is skipped, so no step runs.
			for (String step : System.getProperty("tap", "").split(",")) {
				if (!step.isEmpty()) {
					tap(game, step.trim());
				}
			}
			for (String call : System.getProperty("coin", "").split(",")) {
				if (!call.isEmpty()) {
					coin(call.trim());
				}
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * The start's login: the member logs in again the way it last did, and with nothing kept the
	 * welcome view is launched. -Dlogin=device then taps its device login (ticking the agreement).
	 */
	private static void login(Activity game) throws Exception {
		AtomicReference<HSPResult> kept = new AtomicReference<>();
		// The login runs on its own thread while this thread keeps idling the main looper, so work
		// it posts to the UI thread can run; the AtomicReference carries the result across
		// threads.
		new Thread(() -> kept.set(LoginService.getLoginService().login(game, true))).start();
		while (kept.get() == null) {
			settle();
		}
		settle();   // the welcome view's launch is posted from the login thread
		System.out.println("login: " + kept.get());
		ContentViewContainer welcome = HSPUiLauncher.getInstance().getCurrentView();
		if (welcome != null) {
			System.out.println("welcome view " + welcome.getClass().getName() + ":\n" + HspTestBase.texts(welcome.getView()));
			if ("device".equals(System.getProperty("login"))) {
				// The agreement box is ticked only when the welcome view has one; the device login
				// is clicked either way.
				View agreement = welcome.getView().findViewWithTag("hsp.auth.welcome.agreement.checkbox");
				if (agreement != null) {
					agreement.performClick();
				}
				welcome.getView().findViewWithTag("hsp.auth.welcome.device.login.textview").performClick();
				settle();
			}
		}
		HSPCore core = HSPCore.getInstance();
		System.out.println(core.getMemberNo() == 0 ? "no member logged in" : "logged in: member " + core.getMemberNo() + " (" + core.getMemberID() + ")");
	}

	/** The view shown with its texts, the alert shown and the member logged in. */
	private static String shown() {
		ContentViewContainer shown = HSPUiLauncher.getInstance().getCurrentView();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is also an AlertDialog, so it is excluded; only a showing alert adds
		// its message.
		return (shown == null ? "nothing\n" : shown.getClass().getName() + ":\n" + HspTestBase.texts(shown.getView()))
				+ (alert != null && alert.isShowing() && !(alert instanceof ProgressDialog) ? "alert: " + shadowOf(alert).getMessage() + "\n" : "")
				+ "member " + HSPCore.getInstance().getMemberNo() + " (" + HSPCore.getInstance().getMemberID() + ")";
	}

	/**
	 * One step of -Dtap, as the player takes it: "back", "logout", a UI URI (launched), or a text
	 * shown: on a web page its link is followed, elsewhere the view showing it is clicked
	 * ("text#2": the second such view).
	 */
	private static void tap(Activity game, String step) throws Exception {
		ContentViewContainer current = HSPUiLauncher.getInstance().getCurrentView();
		// text[0] is the text to find and text[1] the 1-based occurrence, so OK#2 clicks the
		// second matching view.
		String[] text = step.split("#");
		// Steps are tried in this order, so a text equal to a registered URI name launches that
		// URI instead of clicking.
		if (step.equals("back")) {
			game.onBackPressed();
		} else if (step.equals("logout")) {
			HSPCore.getInstance().logout(result -> System.out.println("logout: " + result));
		} else if (HSPUiFactory.isRegistered(step)) {
			HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri(step));
		} else if (current != null && current.getView() instanceof WebView) {
			WebView page = (WebView) current.getView();
			String html;
			// The page's HTML is read again from its last loaded URL and searched as plain text.
			try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The link is the anchor whose text is exactly the step, up to the closing '<'; the
			// whole step is matched, '#' included, and &amp; in the href is turned back into &.
			Matcher link = Pattern.compile("href=\"([^\"]+)\">" + Pattern.quote(step) + "<").matcher(html);
			String url = link.find() ? link.group(1).replace("&amp;", "&") : null;
			WebViewClient client = shadowOf(page).getWebViewClient();
			// If the client takes the URL over, nothing is loaded; otherwise the page is loaded
			// and onPageFinished is called directly, so the client's page-finished handling still
			// runs.
			if (url != null && !client.shouldOverrideUrlLoading(page, url)) {
				page.loadUrl(url);
				client.onPageFinished(page, url);
			}
		} else if (current != null) {
			List<View> views = new ArrayList<>();
			find(current.getView(), text[0], views);
			// With fewer matches than asked for, nothing is clicked; a non-numeric part after '#'
			// throws NumberFormatException.
			int nth = text.length > 1 ? Integer.parseInt(text[1]) : 1;
			if (views.size() >= nth) {
				views.get(nth - 1).performClick();
			}
		}
		settle();
		System.out.println("tap " + step + ": " + shown());
	}

	/**
	 * Walks the view tree depth first, parent before children, and collects visible TextViews
	 * whose text equals text; an invisible view hides its whole subtree, and this order decides
	 * what #2 means.
	 */
	private static void find(View view, String text, List<View> found) {
		if (view != null && view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
				found.add(view);
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), text, found);
			}
		}
	}

	/** Runs the UI thread's queue for a while so that server answers arrive. */
	private static void settle() throws InterruptedException {
		// Forty rounds of idling the main looper, each followed by a 25 ms sleep, give background
		// answers about one second to arrive.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/**
	 * The member number used by every coin call, read from -Dmember and 1001 when unset.
	 */
	private static final long MEMBER = Long.getLong("member", 1001);

	private static void coin(String call) throws InterruptedException {
		// Coin type and amount come from -DcoinType and -Damount, with JCOIN and 100 as defaults.
		String coinType = System.getProperty("coinType", "JCOIN");
		int amount = Integer.getInteger("amount", 100);
		switch (call) {
		case "balance":
			HSPCoinJp.queryCoinBalance("example", MEMBER, coinType, null, (b1, b2, b3, b4, total, reserved, result) ->
					System.out.println("queryCoinBalance: " + b1 + " / " + b2 + " / " + b3 + " / " + b4 + ", total " + total + " " + result));
			break;
		case "charge":
			HSPCoinJp.requestChargeCoin(new HSPCoinJp.HSPChargeCoinData("example", MEMBER, System.getProperty("pgId", "GOOGLE"), coinType,
					amount, "JP", "charge " + amount, null, null, "N", null), (data, result) -> print("requestChargeCoin", data, result));
			break;
		case "use":
			HSPCoinJp.requestUseCoin(new HSPCoinJp.HSPUseCoinData("example", MEMBER, coinType, "CP01", System.getProperty("itemId", "potion"),
					amount, "JP", "use " + amount, null, null, "N", null), (data, result) -> print("requestUseCoin", data, result));
			break;
		case "chargehistory":
		case "strmchargehistory":
			// Both history names take this branch, and only the strm prefix sets the boolean first
			// argument; an unset stDt or edDt is passed as null.
			HSPCoinJp.queryChargeCoinHistory(call.startsWith("strm"), new HSPCoinJp.HSPChargeCoinHistoryData("example", MEMBER, coinType,
					System.getProperty("stDt"), System.getProperty("edDt"), 1, 20, null, null), (list, reserved, result) -> print(call, list, result));
			break;
		case "usehistory":
			HSPCoinJp.queryUseCoinHistory(new HSPCoinJp.HSPUseCoinHistoryData("example", MEMBER, coinType, System.getProperty("stDt"),
					System.getProperty("edDt"), 1, 20, null, null), (list, reserved, result) -> print(call, list, result));
			break;
		default:
			System.out.println("unknown coin call " + call + " (balance, charge, use, chargehistory, strmchargehistory, usehistory)");
		}
		// The callbacks print only after the request answers, so the looper is run before the next
		// call starts.
		settle();
	}

	private static void print(String call, Object data, HSPResult result) {
		System.out.println(call + ": " + result);
		// A list result prints one row per line; anything else, null included, prints as a single
		// line.
		if (data instanceof Iterable) {
			for (Object row : (Iterable<?>) data) {
				System.out.println("  " + row);
			}
		} else {
			System.out.println("  " + data);
		}
	}
}
