/*
 * Runs one purchase through the plug-in's static entry points, in the order those calls need.
 * First the activity becomes Unity's current one, and the billing server and store are set up
 * through PaymentHarness. Then startup, product validation and purchase are called.
 * PaymentHarness.drive pumps the activity until three Unity messages have arrived after the
 * purchase call. The first comma-separated field of the third message becomes the transaction
 * passed to both support mail forms, before shutdown and the server's stop.
 */
package examples;

import android.app.Activity;

import com.ixrorio.unity.kuronekopayment.ProxyKuronekoPayment;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.kuroneko.BillingServer;
import stubs.kuroneko.PlayStoreService;
import support.PaymentHarness;

/**
 * Does Unity's part for the payment plug-in, under Robolectric, with the billing server and store
 * stand-ins running: the store sells the product and, as every store stand-in outside a test, answers the
 * buy unpaid (the purchase ends cancelled). Unity's messages are
 * printed by the UnityPlayer stand-in. Options: -Dproduct, -Dmember, -Denv (0 DEV, 1 TEST, 2 REAL).
 */
@RunWith(RobolectricTestRunner.class)
public class KuronekoUnityExample {

    @Test
    public void run() throws Exception {
        String product = System.getProperty("product", "gem100");
        String member = System.getProperty("member", "member1");
        // A non-numeric -Denv makes parseInt throw before any setup is done.
        int env = Integer.parseInt(System.getProperty("env", "2"));

        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        BillingServer server = PaymentHarness.startServer();
        PlayStoreService store = PaymentHarness.installStore(unity);
        KeyPair keys = PaymentHarness.newKeys();
        // The price in micro-units, as in-app billing gives it: 120 × 1,000,000 for ¥120.
        store.addProduct(product, "¥120", 120000000L, "JPY");
        System.out.println("billing server at " + server.url() + "; store sells " + product + ", buys answer unpaid");

        ProxyKuronekoPayment.StartLogging();
        ProxyKuronekoPayment.SetPublisherPublicKeyForGoogleBilling(PaymentHarness.encoded(keys.getPublic()));
        ProxyKuronekoPayment.KPStartup(env, "game1", 1, "1.0", true, "KuronekoPaymentObject");
        ProxyKuronekoPayment.KPProductValidation(product);
        // Counted before the purchase, so that the wait and the index below see only the messages
        // the purchase causes.
        int before = UnityPlayer.messages.size();
        ProxyKuronekoPayment.KPProductPurchase(product, member, "payload1", "buy " + product);
        PaymentHarness.drive(unity, () -> UnityPlayer.messages.size() >= before + 3);
        // Each message is {gameObject, method, message}, so [2] is its text; a text without a
        // comma is taken whole.
        String transaction = UnityPlayer.messages.get(before + 2)[2].split(",")[0];
        ProxyKuronekoPayment.KPShowSupportMailformToIxrorioCS("game1", member, transaction);
        ProxyKuronekoPayment.KPShowSupportMailformToOtherCS("game1", member, transaction, "cs@game.example",
                "Purchase " + transaction, "My item did not arrive.");
        ProxyKuronekoPayment.KPShutdown();
        server.stop();
    }
}
