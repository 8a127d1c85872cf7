/*
 * Plays Unity's side of the payment plug-in from start to finish. It logs the device's member in,
 * registers a payment key and a store selling one product, then makes each plug-in call in turn
 * and waits for its reply with next. Product infos are read back through the indices their reply
 * lists; the remaining calls only need their reply to arrive before the next call starts. Both
 * servers are stopped in finally.
 */
package examples;

import android.app.Activity;
import android.os.Looper;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.login.HSPLoginService;
import com.milevo.hsp.unity.HspUnityActivity;
import com.milevo.hsp.unity.HspUnityPayment;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import stubs.hsp.HspServer;
import stubs.kuroneko.BillingServer;
import stubs.kuroneko.PlayStoreService;
import support.PaymentHarness;

/**
 * Does Unity's part for the HSP Unity payment plug-in, under Robolectric (see README), with the
 * HSP server, billing server and store stand-ins running and the device's member logged in. The
 * store sells the product but answers unpaid. Unity's messages are printed by the UnityPlayer
 * stand-in. Options: -Dproduct, -Dreceiver, -Dcodes (comma separated).
 */
@RunWith(RobolectricTestRunner.class)
public class HspUnityPaymentExample {
	private static final int GAME_NO = 10001;

	@Test
	public void run() throws Exception {
		String product = System.getProperty("product", "gem100");
		long receiver = Long.parseLong(System.getProperty("receiver", "1002"));
		// Codes are split on commas with no trimming, so any space after a comma stays part of the
		// next code.
		String[] codes = System.getProperty("codes", "SPRING-2026").split(",");

		HspServer hsp = HspServer.start();
		BillingServer billing = PaymentHarness.startServer();
		try {
			Activity unity = Robolectric.buildActivity(HspUnityActivity.class).setup().get();
			HSPCore.createInstance(unity, GAME_NO, Locale.JAPAN, hsp.getAddress());
			AtomicReference<HSPResult> login = new AtomicReference<HSPResult>();
			HSPLoginService.deviceLogin((context, result, data) -> login.set(result));
			// deviceLogin answers through its callback, so the run is driven until that callback
			// sets a result.
			PaymentHarness.drive(unity, () -> login.get() != null);
			// The private half of this new key pair is dropped and the store is never told to pay,
			// so purchases come back unpaid.
			HSPCore.getInstance().getConfiguration().setPaymentPublicKey(PaymentHarness.encoded(PaymentHarness.newKeys().getPublic()));
			PlayStoreService store = PaymentHarness.installStore(unity);
			store.addProduct(product, "¥120", 120000000L, "JPY");
			System.out.println("HSP server " + hsp.getAddress() + ", billing server " + billing.url() + ", store sells " + product
					+ " (unpaid); device login " + login.get() + ": member " + HSPCore.getInstance().getMemberNo());

			HspUnityPayment.hspLoadProductInfos(1);
			// next gives only the message part, so the fields are callback id, result, count, then
			// product indices from index 3 on; for 1|0|2|4|5, products 4 and 5 are printed.
			String[] loaded = next().split("\\|");
			for (int i = 3; i < loaded.length; i++) {
				int index = Integer.parseInt(loaded[i]);
				System.out.println("product " + index + ": " + HspUnityPayment.hspGetProductId(index) + ", " + HspUnityPayment.hspGetProductName(index)
						+ ", " + HspUnityPayment.hspGetProductDescription(index) + ", " + HspUnityPayment.hspGetProductInformation(index)
						+ ", " + HspUnityPayment.hspGetCurrency(index) + " " + HspUnityPayment.hspGetPrice(index)
						+ ", valid " + HspUnityPayment.hspGetValidStartDate(index) + " - " + HspUnityPayment.hspGetValidEndDate(index)
						+ ", items " + HspUnityPayment.hspGetItemInfoList(index));
			}

			HspUnityPayment.hspLoadGoogleProductInfos(new String[] {product}, 2);
			// Replies to the Google infos, purchase, gift and redeem calls are awaited so that the
			// calls stay in order, but they are not printed here.
			next();
			System.out.println("hspPurchase: " + HspUnityPayment.hspPurchase(product, 3));
			next();
			System.out.println("hspPurchaseGift: " + HspUnityPayment.hspPurchaseGift(product, receiver, 4));
			next();
			HspUnityPayment.hspRedeemWithGooglePromotion(codes, 5);
			next();
			System.out.println("hspIsReceivedRedeemBroadcast: " + HspUnityPayment.hspIsReceivedRedeemBroadcast());
			System.out.println("hspClosePaymentService: " + HspUnityPayment.hspClosePaymentService());
		} finally {
			billing.stop();
			hsp.stop();
		}
	}

	/**
	 * Count of messages already consumed; it is static, so it carries over between runs in the
	 * same process.
	 */
	private static int sSeen;

	/** Runs Android and the stand-ins until Unity gets the next message, and gives that message. */
	private static String next() throws Exception {
		PaymentHarness.drive(UnityPlayer.currentActivity, () -> UnityPlayer.messages.size() > sSeen);
		// One more idle runs UI work posted together with the reply before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
		// Index 2 is the message text; the counter moves on so that each reply is read only once.
		return UnityPlayer.messages.get(sSeen++)[2];
	}
}
