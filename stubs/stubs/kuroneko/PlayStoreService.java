// Stand-in for the Google Play store's in-app billing service (the side that IInAppBillingService
// binds to). It answers unpaid: it holds no product and no purchase and a buy ends as cancelled,
// until a test's own call adds products (addProduct) and marks the next buy paid (payNextBuy);
// a paid buy answers purchase data signed (SHA1withRSA) with the key that call gave.
package stubs.kuroneko;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreService extends IInAppBillingService.Stub {
    private static final String TEST_ITEM_PREFIX = "android.test.";

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>();   // sku -> details JSON
    private final Map<String, String[]> owned = new LinkedHashMap<>();    // token -> {sku, data, signature}
    private boolean nextBuyPaid;
    private PrivateKey signingKey;
    private int orderCount;

    public PlayStoreService(Context context) {
        this.context = context;
    }

    /** A test's call: the store sells sku at the given price. */
    public synchronized void addProduct(String sku, String price, long priceMicros, String currencyCode) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode)
                    .put("title", sku).put("description", sku).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's call: the next buy is paid, its purchase data signed with key. */
    public synchronized void payNextBuy(PrivateKey key) {
        nextBuyPaid = true;
        signingKey = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" counts as supported here, so a "subs" check answers 3, unlike Google Play,
        // which supports subscriptions from API version 3.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // The type argument is ignored, so a "subs" query also gets these in-app products, where
        // Google Play answers only products of the asked type.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        // Any sku with this prefix passes and still waits for payNextBuy, unlike Google Play,
        // whose reserved ids answer fixed results, such as android.test.purchased always buying.
        boolean testItem = sku.startsWith(TEST_ITEM_PREFIX);
        if (!testItem && !products.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", 4);
            return b;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                b.putInt("RESPONSE_CODE", 7);
                return b;
            }
        }
        // what the buy screen answers when it closes
        Intent answer = new Intent("stubs.kuroneko.BUY").putExtra("sku", sku);
        if (nextBuyPaid) {
            nextBuyPaid = false;
            try {
                String token = UUID.randomUUID().toString();
                String data = new JSONObject().put("orderId", "GPA." + (++orderCount) + "-" + token.substring(0, 8))
                        .put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                String signature = testItem ? "" : sign(data);
                owned.put(token, new String[] {sku, data, signature});
                answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", signature);
            } catch (Exception e) {
                b.putInt("RESPONSE_CODE", 6);
                return b;
            }
        } else {
            answer.putExtra("RESPONSE_CODE", 1);
        }
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuationToken are ignored: every owned purchase comes in one page with no
        // continuation token, where Google Play lists only the asked type and pages long lists.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private String sign(String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(signingKey);
        s.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }
}
