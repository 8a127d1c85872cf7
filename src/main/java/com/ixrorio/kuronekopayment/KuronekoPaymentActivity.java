/*
 * Runs an in-app purchase inside an invisible translucent activity. onCreate reads the product id
 * and developer payload from the launching intent and passes them to
 * KuronekoPayment.getIabHelper().launchPurchaseFlow. The result that comes back under
 * KURONEKO_REQUEST_CODE goes to the same helper through handleActivityResult. From onStart to
 * onStop a receiver listens for the release-resource broadcast, and if that broadcast names this
 * application's package, the activity closes the billing child, finishes and throws.
 */
package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ixrorio.kuronekopayment.util.Base64;

public final class KuronekoPaymentActivity extends Activity {
    private static final String TAG = "KuronekoPaymentActivity";
    
    /**
     * Acts only on ACTION_RELEASE_RESOURCE, and only when the extra, after Base64 decoding, equals
     * this app's package name; broadcasts naming other packages are ignored.
     */
    private BroadcastReceiver releaseResourceListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); 
            if ( KuronekoIabHelper.ACTION_RELEASE_RESOURCE.equals(action) ) { 
                String packageName = intent.getStringExtra(KuronekoIabHelper.EXTRAS_KEY_RELEASE_RESOURCE);
                try {
                    // A decoding failure is swallowed and packageName keeps the raw extra, which
                    // must then match the package name exactly.
                    packageName = new String(Base64.decode(packageName));
                } catch (Exception e) {
                }
                // 해당 앱에 브로드캐스트 되었는지 확인한다.
                if(getApplicationContext().getPackageName().equals(packageName)) {
                    KPayLog.e(TAG, "KuronekoPayment.releaseResource() is called by game client while In-App Billing is working on. Check your source code please.");
                    try {
                        // Closes any activity this one started with KURONEKO_REQUEST_CODE, so no
                        // billing screen is left behind; a failure here is ignored so that
                        // finish() still runs.
                        finishActivity(KuronekoIabHelper.KURONEKO_REQUEST_CODE);
                    } catch (Exception e) {
                    }
                    finish();
                    System.gc();
                    throw new RuntimeException("KuronekoPayment.releaseResource() is called while In-App Billing is working on. Check your source code please.");
                }
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(new View(this));
        Intent intent = getIntent();
        String productId = intent.getStringExtra(KuronekoIabHelper.INTENT_EXTRA_KEY_PRODUCTID);
        String payload = intent.getStringExtra(KuronekoIabHelper.INTENT_EXTRA_KEY_DEVLOAD);
        KPayLog.d(TAG, "onCreate handled by KuronekoPayment.");
        // Both extras are required, and if either is null or empty the activity ends without
        // starting a purchase.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(payload)) {
            finish();
        } else {
            KuronekoPayment.getIabHelper().launchPurchaseFlow(this, productId,
                    payload);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results under any other request code go to super and are then turned into a
        // RuntimeException.
        if(requestCode != KuronekoIabHelper.KURONEKO_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            throw new RuntimeException("no permissioin for kuroneko");
        }
        KPayLog.d(TAG, "onActivityResult handled by KuronekoPayment.");
        KuronekoPayment.getIabHelper().handleActivityResult(this, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KPayLog.d(TAG, "onConfigurationChanged handled by KuronekoPayment.");
    }

    @Override
    public void onStart() {
        super.onStart();
        KPayLog.d(TAG, "onStart");
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(KuronekoIabHelper.ACTION_RELEASE_RESOURCE);
        // Registering here and unregistering in onStop limit the receiver to the started period.
        registerReceiver(releaseResourceListener, new IntentFilter(mFilter));
    }
    
    @Override 
    public void onStop() {
        KPayLog.d(TAG, "onStop");
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed so super.onStop() always runs.
            unregisterReceiver(releaseResourceListener);
        } catch (Exception e) {
        }
        super.onStop();
    }
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        KPayLog.d(TAG, "onDestroy");
    }
}
