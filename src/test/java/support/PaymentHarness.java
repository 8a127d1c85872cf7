/*
 * Lets the payment library run under Robolectric against the billing server and store classes.
 * startServer publishes the server's URL as a system property. installStore registers the store
 * service so that the library's bind intent resolves and binds to it. newKeys and encoded make an
 * RSA key whose public half is handed over in base64. drive then loops on the main looper,
 * building each payment activity the game starts and answering its buy with the store's result,
 * until the caller's condition holds or 20 seconds pass.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixrorio.kuronekopayment.KuronekoPaymentActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.kuroneko.BillingServer;
import stubs.kuroneko.PlayStoreService;

/** What Android and the store do around the payment library under Robolectric. */
public final class PaymentHarness {
    private PaymentHarness() {}

    /** Installs the Play store stand-in so that the library's bind intent finds and binds it. */
    public static PlayStoreService installStore(Context context) {
        Application app = (Application) context.getApplicationContext();
        PlayStoreService store = new PlayStoreService(app);
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The service and its BIND intent filter must both be registered before the implicit bind
        // intent resolves to this component; the shadow application then hands the store back as
        // the bound binder.
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(name, store);
        return store;
    }

    /** Starts the billing server stand-in and points the library at it. */
    public static BillingServer startServer() throws Exception {
        BillingServer server = new BillingServer(0);
        System.setProperty(BillingServer.PROPERTY, server.url());
        return server;
    }

    public static KeyPair newKeys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    public static String encoded(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * Runs the main looper, background tasks and HTTP calls until done: each KuronekoPaymentActivity
     * that the game starts is created, and the store's buy screen answers its buy intent.
     */
    public static void drive(Activity game, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs callbacks posted from background threads, so done sees their
            // effects before the deadline is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent next = shadowOf(game).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && KuronekoPaymentActivity.class.getName().equals(next.getComponent().getClassName())) {
                // The intent was only peeked above; removing it here keeps the same payment
                // activity from being built twice.
                shadowOf(game).getNextStartedActivity();
                ActivityController<KuronekoPaymentActivity> pay = Robolectric.buildActivity(KuronekoPaymentActivity.class, next).setup();
                answerBuy(pay.get());
                if (pay.get().isFinishing()) {
                    pay.pause().stop().destroy();
                }
            } else {
                // Nothing to answer yet, so a short sleep lets background threads and HTTP calls
                // make progress.
                Thread.sleep(10);
            }
        }
    }

    private static void answerBuy(KuronekoPaymentActivity pay) throws Exception {
        ShadowActivity shadow = shadowOf(pay);
        // This holds the activity's last startIntentSenderForResult call; its request code is
        // needed to route the result back.
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        if (request == null) {
            return;   // the store refused the buy intent
        }
        Intent answer = shadow.getNextStartedActivity();   // the store's buy screen, started for the result
        // A missing RESPONSE_CODE counts as 6, so only an explicit 0 gives RESULT_OK; for example,
        // an unpaid answer with a non-zero code yields RESULT_CANCELED.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadow.callOnActivityResult(request.requestCode, resultCode, answer);
    }
}
