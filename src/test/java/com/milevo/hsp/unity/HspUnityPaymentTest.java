/*
 * Calls the Unity plug-in's static payment methods after a device login and checks the replies
 * Unity receives, each read as method:message with its fields split on '|'. Product details come
 * from the server as ObjectManager indices, which the getters then read back. Google product
 * details come from a store installed on the activity, and purchases run against a billing server
 * started inside the test. Every test ends by closing the payment service, so the next test opens
 * its own.
 */
package com.milevo.hsp.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HspTestBase;
import com.ixrorio.hsp.payment.HSPPayment;
import com.ixrorio.kuronekopayment.PaymentResult;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.kuroneko.BillingServer;
import stubs.kuroneko.PlayStoreService;
import support.PaymentHarness;

/** The plug-in's jobs through its static calls, as Unity makes them. */
public class HspUnityPaymentTest extends HspTestBase {

	@Before
	public void setUpUnity() {
		// The login comes first so that payment calls have a logged-in member; messages are
		// cleared so the first reply is at index 0.
		deviceLogin();
		UnityPlayer.currentActivity = activity;
		UnityPlayer.messages.clear();
	}

	@After
	public void closePayment() {
		HSPPayment.closePaymentService();
	}

	/** Waits for the next Unity message and gives it as "method:message". */
	private static String nextMessage(int before) {
		// before is the number of messages the caller has already read, so the reply taken is the
		// first new one.
		await(() -> UnityPlayer.messages.size() > before);
		String[] m = UnityPlayer.messages.get(before);
		assertEquals(HspUnityActivity.getUnityObject(), m[0]);
		return m[1] + ":" + m[2];
	}

	@Test
	public void productInfosComeFromTheServerAndAreReadByIndex() {
		HspUnityPayment.hspLoadProductInfos(7);
		// Reply fields are callback id 7, result 0, count 2, then one ObjectManager index per
		// product.
		String[] reply = nextMessage(0).split("\\|");
		assertEquals("onProductInfosLoad:7", reply[0]);
		assertEquals("0", reply[1]);
		assertEquals("2", reply[2]);
		int gem = Integer.parseInt(reply[3]), pack = Integer.parseInt(reply[4]);
		assertEquals("gem100", HspUnityPayment.hspGetProductId(gem));
		assertEquals("100 gems", HspUnityPayment.hspGetProductName(gem));
		assertEquals("A pouch of gems", HspUnityPayment.hspGetProductDescription(gem));
		assertEquals("Gems buy items in the shop", HspUnityPayment.hspGetProductInformation(gem));
		assertEquals("JPY", HspUnityPayment.hspGetCurrency(gem));
		assertEquals(120d, HspUnityPayment.hspGetPrice(gem), 0d);
		// Expected dates are formatted in the default locale and time zone, so the check holds in
		// whatever zone the run uses.
		SimpleDateFormat unity = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		assertEquals(unity.format(Date.from(Instant.parse("2026-01-01T00:00:00Z"))), HspUnityPayment.hspGetValidStartDate(gem));
		assertEquals(unity.format(Date.from(Instant.parse("2027-12-31T23:59:59Z"))), HspUnityPayment.hspGetValidEndDate(gem));
		// The pack has no start date, so its getter gives null rather than an empty string.
		assertNull(HspUnityPayment.hspGetValidStartDate(pack));
		// The list opens with the item count, then seven fields per item: the gem's seven end at
		// 50 and the sword's at 1.
		assertEquals("2|gem|Gem|0|0|One gem|Spent in the shop|50|sword|Sword|1|1|A steel sword|Kept for good|1",
				HspUnityPayment.hspGetItemInfoList(pack));

		// An index holding something other than a product makes the getters give null, or 0 for
		// the price.
		int other = ObjectManager.addObject("not a product");
		assertNull(HspUnityPayment.hspGetProductId(other));
		assertNull(HspUnityPayment.hspGetItemInfoList(other));
		assertEquals(0d, HspUnityPayment.hspGetPrice(other), 0d);

		server.stop();   // no server: the transport's failure and no products
		HspUnityPayment.hspLoadProductInfos(13);
		// The second message carries callback id 13, result -1 and a count of zero products.
		assertEquals("onProductInfosLoad:13|-1|0", nextMessage(1));
	}

	@Test
	public void googleProductInfosComeFromTheStore() {
		PlayStoreService store = PaymentHarness.installStore(activity);
		store.addProduct("gem100", "¥120", 120000000L, "JPY");
		HspUnityPayment.hspLoadGoogleProductInfos(new String[] {"gem100", "unknown"}, 8);
		// gem100 is found with its price both as 120 and in millionths as 120000000; unknown is
		// dropped, so the count is 1.
		assertEquals("onGoogleProductInfosLoad:8|1|gem100|inapp|120|gem100|gem100|JPY|120000000", nextMessage(0));
		HspUnityPayment.hspLoadGoogleProductInfos(new String[] {"unknown"}, 9);
		// With no known id, the reply after the callback id is just the count 0.
		assertEquals("onGoogleProductInfosLoad:9|0", nextMessage(1));
	}

	@Test
	public void purchaseAndGiftAnswerTheResultsCode() throws Exception {
		BillingServer billing = PaymentHarness.startServer();
		try {
			PlayStoreService store = PaymentHarness.installStore(activity);
			store.addProduct("gem100", "¥120", 120000000L, "JPY");
			KeyPair keys = PaymentHarness.newKeys();
			// The key the plug-in uses to check receipts pairs with the private key the store
			// signs with below.
			HSPCore.getInstance().getConfiguration().setPaymentPublicKey(PaymentHarness.encoded(keys.getPublic()));

			store.payNextBuy(keys.getPrivate());
			assertTrue(HspUnityPayment.hspPurchase("gem100", 10));
			PaymentHarness.drive(activity, () -> UnityPlayer.messages.size() > 0);
			// hspPurchase returns true once the purchase starts; the result arrives later, with
			// result code 0.
			assertEquals("onPurchase:10|0", nextMessage(0));

			assertTrue(HspUnityPayment.hspPurchaseGift("sword", 1002L, 11));   // the store does not sell it
			PaymentHarness.drive(activity, () -> UnityPlayer.messages.size() > 1);
			// A gift of an item the store does not sell is answered with the ordinal of
			// RESULT_ITEM_UNAVAILABLE.
			assertEquals("onPurchase:11|" + PaymentResult.Level.RESULT_ITEM_UNAVAILABLE.ordinal(), nextMessage(1));

			// When closing twice, only the first close finds an open service.
			assertTrue(HspUnityPayment.hspClosePaymentService());
			assertFalse(HspUnityPayment.hspClosePaymentService());
		} finally {
			billing.stop();
			System.clearProperty(BillingServer.PROPERTY);
		}
	}

	@Test
	public void redeemOpensTheStorePageAndWaitsForItsBroadcast() {
		HspUnityPayment.hspRedeemWithGooglePromotion(new String[] {"SPRING-2026"}, 12);
		// onCompleted arrives at once, and the redeem page is opened as an activity whose data
		// carries the code.
		assertEquals("onCompleted:12|0", nextMessage(0));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://play.google.com/redeem?code=SPRING-2026", page.getDataString());
		// The flag stays false until the purchases-updated broadcast reaches the app.
		assertFalse(HspUnityPayment.hspIsReceivedRedeemBroadcast());

		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		await(HspUnityPayment::hspIsReceivedRedeemBroadcast);
	}
}
