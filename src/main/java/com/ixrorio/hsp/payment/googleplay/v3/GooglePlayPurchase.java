/*
 * Gets store product details in three steps: bind the billing service, query it on a new thread
 * because the call blocks, then unbind and answer on the UI thread. The callback gets null when
 * the service cannot be found or bound or the query fails, and a list of parsed details otherwise.
 */
package com.ixrorio.hsp.payment.googleplay.v3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.ixrorio.hsp.payment.googleplay.v3.model.SkuDetails;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the store's details of the game's products through the Play store's billing service (v3).
 */
public class GooglePlayPurchase {

	private static final String TAG = "GooglePlayPurchase";

	public interface GoogleProductInfoCB {
		/** skuDetailList is null when the store cannot be reached. */
		void onProductInfos(List<SkuDetails> skuDetailList);
	}

	/**
	 * Binds the store, asks it the details of productIds off the UI thread, unbinds, and answers on
	 * the activity's UI thread.
	 */
	public static void requestProductInfos(final Activity activity, final List<String> productIds, final GoogleProductInfoCB cb) {
		final Context context = activity.getApplicationContext();
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the intent to the store's package means only the store's service can answer the
		// bind.
		serviceIntent.setPackage("com.android.vending");
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				final IInAppBillingService store = IInAppBillingService.Stub.asInterface(service);
				// Kept so the connection can unbind itself once the query is done.
				final ServiceConnection self = this;
				// onServiceConnected runs on the main thread and getSkuDetails is a blocking call
				// into another process, so the query gets its own thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final List<SkuDetails> skuDetailList = querySkuDetails(store, context.getPackageName(), productIds);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Unbinds before the callback, so the service stays bound for just
								// this one query.
								context.unbindService(self);
								cb.onProductInfos(skuDetailList);
							}
						});
					}
				}).start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// An empty service list means no store is installed and false from bindService means
		// binding was refused; either way the callback runs at once, on the calling thread, with
		// null.
		if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
			Log.i(TAG, "billing service unavailable");
			cb.onProductInfos(null);
		}
	}

	private static List<SkuDetails> querySkuDetails(IInAppBillingService store, String packageName, List<String> productIds) {
		try {
			Bundle querySkus = new Bundle();
			// Copied into an ArrayList because the Bundle needs that type.
			querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
			// 3 is the billing API version and inapp the product type; the store reads the ids
			// from ITEM_ID_LIST.
			Bundle answer = store.getSkuDetails(3, packageName, "inapp", querySkus);
			ArrayList<String> detailsList = answer.getStringArrayList("DETAILS_LIST");
			// No DETAILS_LIST means the store answered with an error RESPONSE_CODE, which is
			// logged and reported as null.
			if (detailsList == null) {
				Log.i(TAG, "getSkuDetails failed: " + answer.get("RESPONSE_CODE"));
				return null;
			}
			List<SkuDetails> skuDetailList = new ArrayList<SkuDetails>();
			for (String json : detailsList) {
				// Any exception here, including one from building a single SkuDetails, makes the
				// whole result null through the catch.
				skuDetailList.add(new SkuDetails(json));
			}
			return skuDetailList;
		} catch (Exception e) {
			Log.e(TAG, "getSkuDetails failed: " + e);
			return null;
		}
	}
}
