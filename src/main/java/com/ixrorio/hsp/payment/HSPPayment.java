/*
 * Keeps one payment library instance for the process, made lazily on the first purchase from the
 * game number and the configured public key and released by closePaymentService. Purchases tag the
 * product with the member number as payload and, for gifts, a receiver string for the game server;
 * the library's PaymentResult level becomes the result code. Product infos come from the HSP
 * server's JSON through HSPTransport.requestJson and become HSPPaymentProductInfo and
 * HSPPaymentItemInfo objects; store details go through GooglePlayPurchase. Redeem registers one
 * broadcast receiver that sets a flag, which callers poll with isReceivedRedeemBroadcast.
 */
package com.ixrorio.hsp.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPTransport;
import com.ixrorio.hsp.payment.googleplay.v3.GooglePlayPurchase;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.kuronekopayment.BillingGameInfo;
import com.ixrorio.kuronekopayment.KuronekoPayment;
import com.ixrorio.kuronekopayment.PaymentResult;
import com.ixrorio.kuronekopayment.Product;
import com.ixrorio.kuronekopayment.PurchaseListener;
import com.ixrorio.unity.kuronekopayment.KPBillingGameSecurity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's payment: purchases (and gifts) through the Kuroneko payment library for the logged-in
 * member, the game's product infos from the HSP server, the store's product details, and the
 * store's redeem page for promotion codes.
 */
public class HSPPayment {

	private static final String TAG = "HSPPayment";
	/** The platform version the payment library reports for HSP. */
	private static final String PLATFORM_VERSION = "1.0";
	/** Domain of the results this class gives; a purchase's code is its PaymentResult level (0 is paid). */
	public static final String DOMAIN = "HSPPAYMENT";
	/** What the store broadcasts when the member's purchases change, a redeemed code among them. */
	static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

	/**
	 * Guarded by the class lock through getPayment and closePaymentService.
	 */
	private static KuronekoPayment sPayment;
	/**
	 * volatile because the receiver sets it on the main thread while callers may poll or reset it
	 * from other threads.
	 */
	private static volatile boolean sReceivedRedeemBroadcast;
	/**
	 * Registered by the first redeem and kept until closePaymentService.
	 */
	private static BroadcastReceiver sRedeemReceiver;

	public interface PurchaseCB {
		/** obj is the payment library's PaymentResult. */
		void onPurchase(HSPResult result, Object obj);
	}

	public interface ProductInfosCB {
		/** paymentProductInfoList is null when result is a failure. */
		void onProductInfos(List<HSPPaymentProductInfo> paymentProductInfoList, HSPResult result);
	}

	public interface HSPRedeemCB {
		void onRedeem(HSPResult result);
	}

	public static boolean purchase(Activity activity, String productId, PurchaseCB cb) {
		return purchase(activity, productId, 0L, cb);
	}

	/**
	 * A gift when receiverMemberNo is not 0: the receiver goes to the game server with the purchase.
	 * Returns false when the purchase could not be started.
	 */
	public static boolean purchase(Activity activity, String productId, long receiverMemberNo, final PurchaseCB cb) {
		Log.i(TAG, "purchase(productId=" + productId + ", receiverMemberNo=" + receiverMemberNo + ")");
		HSPCore core = HSPCore.getInstance();
		// The member number as text is both the purchase's payload and the buyer id given to the
		// library.
		String memberId = String.valueOf(core.getMemberNo());
		// For receiver 12345 the game server request is receiverMemberNo=12345; a plain purchase
		// sends an empty string.
		String gsRequest = receiverMemberNo != 0L ? "receiverMemberNo=" + receiverMemberNo : "";
		Product product = new Product.Builder(productId).payload(memberId).reqDecriptionToGameServer(gsRequest).build();
		// The returned boolean is requestPurchase's own; the listener is called later by the
		// library.
		return getPayment(activity, core).requestPurchase(product, memberId, new PurchaseListener() {
			@Override
			public void onPurchase(String transactionId, PaymentResult paymentResult) {
				Log.i(TAG, "onPurchase(transactionId=" + transactionId + ", level=" + paymentResult.getLevel() + ")");
				// The message is null when the library reports no error.
				String message = paymentResult.getErrorMessage() != null ? paymentResult.getErrorMessage().getErrorMessage() : null;
				// The level's ordinal is the result code, so the order of PaymentResult.Level's
				// constants defines the codes.
				cb.onPurchase(HSPResult.getResult(DOMAIN, paymentResult.getLevel().ordinal(), message), paymentResult);
			}
		});
	}

	/**
	 * synchronized so two first purchases cannot create two instances; later calls return the
	 * first one even when given another activity.
	 */
	private static synchronized KuronekoPayment getPayment(Activity activity, HSPCore core) {
		if (sPayment == null) {
			String publicKey = core.getConfiguration().getPaymentPublicKey();
			// Without a configured public key the library gets a verifier whose verify always
			// returns false.
			BillingGameInfo.Security security = publicKey != null ? new KPBillingGameSecurity(publicKey) : new BillingGameInfo.Security() {
				public boolean verify(String signedData, String signature) {
					return false;
				}
			};
			sPayment = KuronekoPayment.getInstance(activity, new BillingGameInfo(String.valueOf(core.getGameNo()),
					BillingGameInfo.PLATFROM_CODE_HSP, PLATFORM_VERSION, security));
		}
		return sPayment;
	}

	/** Releases the payment library; false when it was not in use. */
	public static synchronized boolean closePaymentService() {
		// Removed from the application context, the same one redeem registered it on, and before
		// the payment check, so it goes even when no purchase was made.
		if (sRedeemReceiver != null) {
			HSPCore.getInstance().getGameActivity().getApplicationContext().unregisterReceiver(sRedeemReceiver);
			sRedeemReceiver = null;
		}
		if (sPayment == null) {
			return false;
		}
		// After release the next purchase builds a new instance through getPayment.
		sPayment.releaseResource();
		sPayment = null;
		return true;
	}

	/** Asks the HSP server for the game's payment products. */
	public static void requestProductInfos(final ProductInfosCB cb) {
		// Null params send an empty JSON object; the callback runs on the UI thread.
		HSPTransport.requestJson("payment.productinfos", null, new HSPTransport.HSPJsonCB() {
			@Override
			public void onReceive(HSPResult result, JSONObject answer) {
				// A transport or server failure is passed through unchanged.
				if (!result.isSuccess()) {
					cb.onProductInfos(null, result);
					return;
				}
				List<HSPPaymentProductInfo> productInfos = new ArrayList<HSPPaymentProductInfo>();
				// A missing products array gives an empty list with a success result.
				JSONArray products = answer.optJSONArray("products");
				for (int i = 0; products != null && i < products.length(); i++) {
					productInfos.add(toProductInfo(products.optJSONObject(i)));
				}
				cb.onProductInfos(productInfos, HSPResult.getSuccessResult(DOMAIN));
			}
		});
	}

	/**
	 * optString gives an empty string and optInt 0 for missing fields; a missing price gives NaN
	 * from optDouble.
	 */
	private static HSPPaymentProductInfo toProductInfo(JSONObject p) {
		List<HSPPaymentItemInfo> itemInfos = new ArrayList<HSPPaymentItemInfo>();
		JSONArray items = p.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// valueOf needs an exact constant name: provideType COIN gives
			// HSP_ITEMPROVIDETYPE_COIN, while any other text, an empty one included, throws
			// IllegalArgumentException out of the answer callback.
			itemInfos.add(new HSPPaymentItemInfo(item.optString("itemId"), item.optString("name"),
					HSPPaymentItemInfo.HSPItemProvideType.valueOf("HSP_ITEMPROVIDETYPE_" + item.optString("provideType")),
					HSPPaymentItemInfo.HSPItemUseType.valueOf("HSP_ITEMUSETYPE_" + item.optString("useType")),
					item.optString("description"), item.optString("information"), item.optInt("quantity")));
		}
		// Dates are millisecond times; an absent field gives null, a present but non-numeric one
		// gives new Date(0).
		return new HSPPaymentProductInfo(p.optString("productId"), p.optString("name"), p.optString("description"),
				p.optString("information"), p.optString("currency"), p.optDouble("price"),
				p.has("validStartDate") ? new Date(p.optLong("validStartDate")) : null,
				p.has("validEndDate") ? new Date(p.optLong("validEndDate")) : null, itemInfos);
	}

	/** Asks the store for its details of the given products. */
	public static void requestGoogleIabProductInfos(List<String> productIds, GooglePlayPurchase.GoogleProductInfoCB cb) {
		// The store is bound through the game activity rather than the caller's.
		GooglePlayPurchase.requestProductInfos(HSPCore.getInstance().getGameActivity(), productIds, cb);
	}

	/**
	 * Opens the store's redeem page for each offer code and waits for the store's broadcast that
	 * the member's purchases changed (see isReceivedRedeemBroadcast).
	 */
	public static synchronized void redeem(Activity activity, List<String> offerCodes, HSPRedeemCB cb) {
		Log.i(TAG, "redeem(offerCodes=" + offerCodes + ")");
		// Cleared before the pages open so a broadcast from an earlier redeem is not counted.
		sReceivedRedeemBroadcast = false;
		if (sRedeemReceiver == null) {
			sRedeemReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i(TAG, "redeem broadcast received");
					sReceivedRedeemBroadcast = true;
				}
			};
			// Exported so the store, another app, can deliver its broadcast to this receiver.
			activity.getApplicationContext().registerReceiver(sRedeemReceiver, new IntentFilter(ACTION_PURCHASES_UPDATED), Context.RECEIVER_EXPORTED);
		}
		try {
			for (String code : offerCodes) {
				// One store page per code, each code URL-encoded into the query.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + Uri.encode(code))));
			}
			// Success means only that the pages opened; whether a code was redeemed shows later
			// through the broadcast flag.
			cb.onRedeem(HSPResult.getSuccessResult(DOMAIN));
		} catch (android.content.ActivityNotFoundException e) {
			Log.w(TAG, "no store to redeem: " + e);
			// With no app to open the page, the code is BILLING_UNSUPPORTED's ordinal, matching
			// purchase's level codes; pages already opened for earlier codes stay open.
			cb.onRedeem(HSPResult.getResult(DOMAIN, PaymentResult.Level.BILLING_UNSUPPORTED.ordinal(), e.toString()));
		}
	}

	public static boolean isReceivedRedeemBroadcast() {
		return sReceivedRedeemBroadcast;
	}
}
