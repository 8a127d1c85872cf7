/*
 * Tests KuronekoPayment end to end against a local billing server and a Play Store service
 * installed on the test activity, using a key pair generated per test. start builds the payment
 * with the public key, and purchases the store signs with the matching private key verify. A
 * purchase is driven by request, which records each listener callback's seq and result in order.
 * PaymentHarness.drive then runs until a new result, a started activity or an alert appears.
 * Several tests point the billing server property at a closed port to make delivery or log sending
 * fail. tearDown clears that property and releases the payment so the store binding does not carry
 * over.
 */
package com.ixrorio.kuronekopayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixrorio.unity.kuronekopayment.KPBillingGameSecurity;

import java.net.ServerSocket;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.kuroneko.BillingServer;
import stubs.kuroneko.PlayStoreService;
import support.PaymentHarness;

@RunWith(RobolectricTestRunner.class)
public class KuronekoPaymentTest {
    private Activity game;
    private BillingServer server;
    private PlayStoreService store;
    private KeyPair keys;
    private KuronekoPayment payment;
    /**
     * Transaction seqs and results arrive in callback order, so index n belongs to the (n+1)th
     * finished request.
     */
    private final List<String> seqs = new ArrayList<>();
    private final List<PaymentResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        server = PaymentHarness.startServer();
        keys = PaymentHarness.newKeys();
    }

    @After
    public void tearDown() {
        // Only tests that reached start have a payment; release unbinds the store.
        if (payment != null) {
            payment.releaseResource();
        }
        server.stop();
        // Clears any dead-server address a test set, so it cannot leak into the next test.
        System.clearProperty(BillingServer.PROPERTY);
    }

    private void start(boolean withStore) {
        if (withStore) {
            store = PaymentHarness.installStore(game);
            // Prices are in micros: 120000000 / 1,000,000 = 120 JPY.
            store.addProduct("gem100", "¥120", 120000000L, "JPY");
        }
        // The security object holds the encoded public key, which signature checks verify against.
        payment = KuronekoPayment.getInstance(game, new BillingGameInfo("game1", BillingGameInfo.PLATFROM_CODE_OTHERS, "1.0",
                new KPBillingGameSecurity(PaymentHarness.encoded(keys.getPublic()))));
    }

    private void request(String productId, String memberId) {
        payment.requestPurchase(new Product.Builder(productId).payload("pay").reqDecriptionToGameServer("gs").build(), memberId,
                (seq, result) -> { seqs.add(seq); results.add(result); });
    }

    private PaymentResult purchase(String productId, String memberId) throws Exception {
        // Counting results beforehand lets the drive stop at this request's own callback.
        int before = results.size();
        request(productId, memberId);
        PaymentHarness.drive(game, () -> results.size() > before);
        return results.get(results.size() - 1);
    }

    /** Requests a purchase and stops once the payment activity is started (the transaction is made). */
    private void untilBuyScreen(String productId) throws Exception {
        request(productId, "member1");
        PaymentHarness.drive(game, () -> shadowOf(game).peekNextStartedActivity() != null);
    }

    private static String deadServer() throws Exception {
        // Port 0 gets a free port, and the socket is closed when try exits. The URL therefore
        // points at a port nothing listens on, and connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    private AlertDialog nextDialog(AlertDialog previous) throws Exception {
        // Waits for a showing alert other than previous; with null, any showing alert counts.
        PaymentHarness.drive(game, () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the handlers the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void releasePurchaseIsVerifiedConsumedAndDelivered() throws Exception {
        start(true);
        // The store will pay the next buy and sign it with the game's key, so verification passes.
        store.payNextBuy(keys.getPrivate());
        PaymentResult r = purchase("gem100", "member1");
        assertEquals(PaymentResult.Level.RESULT_OK, r.getLevel());
        assertEquals("delivered gem100 to member1", r.getGameServerResponseContent());
        assertTrue(r.getVerifiedPurchase().orderId.startsWith("GPA."));
        assertEquals("pay", r.getVerifiedPurchase().developerPayload);
        // An empty owned list afterwards shows the purchase was consumed after delivery.
        assertTrue(store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void qaModeBuysTestItemUnsignedAndDevelopModeDeliversWithoutStore() throws Exception {
        start(true);
        // In QA mode the buy is unsigned (null key), and the purchase reports the test product id
        // while the game server still delivers the requested product.
        payment.setPaymentMode(KuronekoPayment.PaymentMode.QA);
        store.payNextBuy(null);
        PaymentResult qa = purchase("gem100", "member1");
        assertEquals(PaymentResult.Level.RESULT_OK, qa.getLevel());
        assertEquals("android.test.purchased", qa.getVerifiedPurchase().productId);
        assertEquals("delivered gem100 to member1", qa.getGameServerResponseContent());

        // In DEVELOP mode the store is not asked at all, so even an unsold product is delivered.
        payment.setPaymentMode(KuronekoPayment.PaymentMode.DEVELOP);
        PaymentResult dev = purchase("sword", "member2");   // a product the store does not sell
        assertEquals(PaymentResult.Level.RESULT_OK, dev.getLevel());
        assertEquals("sword", dev.getVerifiedPurchase().productId);
        assertEquals("delivered sword to member2", dev.getGameServerResponseContent());
    }

    @Test
    public void failuresReachTheListenerWithTheirLevelAndMessage() throws Exception {
        // With no store installed, the first request fails as billing unsupported.
        start(false);
        PaymentResult r = purchase("gem100", "member1");
        assertEquals(PaymentResult.Level.BILLING_UNSUPPORTED, r.getLevel());
        assertEquals("In-app billing is not supported on this device.", r.getErrorMessage().getErrorMessage());

        store = PaymentHarness.installStore(game);
        // 990000 micros is 0.99 USD.
        store.addProduct("gem100", "$0.99", 990000L, "USD");
        r = purchase("unknown", "member1");
        assertEquals(PaymentResult.Level.RESULT_ITEM_UNAVAILABLE, r.getLevel());
        assertEquals("This item is not available for purchase.", r.getErrorMessage().getErrorMessage());

        r = purchase("gem100", "");   // the billing server refuses a request without a member
        assertEquals(PaymentResult.Level.GET_TRANSACTION_ID_ERROR, r.getLevel());

        r = purchase("gem100", "member1");   // the store was not set paid: the buy is cancelled
        assertEquals(PaymentResult.Level.RESULT_USER_CANCELED, r.getLevel());
        assertEquals("The purchase was canceled.", r.getErrorMessage().getErrorMessage());

        store.payNextBuy(PaymentHarness.newKeys().getPrivate());   // not the game's key
        r = purchase("gem100", "member1");
        assertEquals(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR, r.getLevel());
        assertEquals("The purchase could not be verified.", r.getErrorMessage().getErrorMessage());
    }

    @Test
    public void productWithoutMicrosOrCurrencyCodeInAnUnlistedCurrencyIsStillSold() throws Exception {
        start(true);
        // Zero micros and an empty currency code still reach the buy screen. The result is a
        // cancel rather than an unavailable item, because the buy was not set paid.
        store.addProduct("gem200", "R$4.99", 0L, "");
        assertEquals(PaymentResult.Level.RESULT_USER_CANCELED, purchase("gem200", "member1").getLevel());
    }

    @Test
    public void ownedItemIsConsumedAndPurchaseRetried() throws Exception {
        start(true);
        // A wrongly signed purchase fails verification and stays owned. The next buy of the same
        // product must consume it first, which leaves the owned list empty at the end.
        store.payNextBuy(PaymentHarness.newKeys().getPrivate());
        assertEquals(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR, purchase("gem100", "member1").getLevel());   // left owned
        store.payNextBuy(keys.getPrivate());
        PaymentResult r = purchase("gem100", "member1");
        assertEquals(PaymentResult.Level.RESULT_OK, r.getLevel());
        assertEquals("delivered gem100 to member1", r.getGameServerResponseContent());
        assertTrue(store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void failedDeliveryOffersRetryAndCancel() throws Exception {
        start(true);
        store.payNextBuy(keys.getPrivate());
        untilBuyScreen("gem100");
        // Pointing the server at a dead port after the buy screen opens makes delivery fail, and a
        // retry dialog appears. The real URL is restored before the click so that the retry
        // succeeds.
        System.setProperty(BillingServer.PROPERTY, deadServer());
        AlertDialog retry = nextDialog(null);
        System.setProperty(BillingServer.PROPERTY, server.url());
        click(retry, DialogInterface.BUTTON_POSITIVE);
        PaymentHarness.drive(game, () -> results.size() == 1);
        assertEquals(PaymentResult.Level.RESULT_OK, results.get(0).getLevel());
        assertEquals("delivered gem100 to member1", results.get(0).getGameServerResponseContent());

        store.payNextBuy(keys.getPrivate());
        untilBuyScreen("gem100");
        System.setProperty(BillingServer.PROPERTY, deadServer());
        // The second failure must raise a new dialog, so the first one is passed as previous.
        AlertDialog cancel = nextDialog(retry);
        System.setProperty(BillingServer.PROPERTY, server.url());
        click(cancel, DialogInterface.BUTTON_NEGATIVE);
        click(nextDialog(cancel), DialogInterface.BUTTON_NEGATIVE);   // OK on "delivery was canceled"
        assertEquals(PaymentResult.Level.DELIVER_ITEM_ERROR, results.get(1).getLevel());
        assertEquals("The purchased item could not be delivered.", results.get(1).getErrorMessage().getErrorMessage());
        // The error log for the cancelled delivery is sent to the server with the second
        // transaction's seq and level_code -22.
        PaymentHarness.drive(game, () -> !server.errorLogs.isEmpty());
        assertTrue(server.errorLogs.get(0).contains("\"trx_seq\":\"" + seqs.get(1) + "\""));
        assertTrue(server.errorLogs.get(0).contains("\"level_code\":\"-22\""));
    }

    @Test
    public void savedTokensAreConsumedOnTheNextPurchasesSetupAndStoredErrorLogsSentAtStartUp() throws Exception {
        store = PaymentHarness.installStore(game);
        store.addProduct("gem100", "¥120", 120000000L, "JPY");
        store.payNextBuy(keys.getPrivate());
        // Buying through the store directly leaves an owned purchase that nothing consumes.
        store.getBuyIntent(3, game.getPackageName(), "gem100", "inapp", "1001,pay");   // bought, never consumed
        String data = store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        KuronekoPaymentDatabase db = new KuronekoPaymentDatabase(RuntimeEnvironment.getApplication());
        // The consume log holds that purchase's token, and the error log is stored unsent, both
        // before the payment starts.
        db.insertConsumeLog("1001", "gem100", BillingSecurity.verifyPurchase(data).purchaseToken);
        db.insertErrorLog(1, "{\"trx_seq\":\"1000\",\"level_code\":\"-61\"}");
        db.close();

        start(false);
        // Start-up sends the stored error log, yet the owned purchase remains until a purchase's
        // setup runs.
        PaymentHarness.drive(game, () -> !server.errorLogs.isEmpty());
        assertEquals("{\"trx_seq\":\"1000\",\"level_code\":\"-61\"}", server.errorLogs.get(0));
        assertEquals(1, store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());

        store.addProduct("gem50", "¥60", 60000000L, "JPY");
        store.payNextBuy(keys.getPrivate());   // the next purchase's setup consumes the saved token first
        assertEquals(PaymentResult.Level.RESULT_OK, purchase("gem50", "member1").getLevel());
        assertTrue(store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void purchaseStraightAfterStartUpBindsTheStoreOnce() throws Exception {
        start(true);
        request("gem100", "member1");
        // Requesting straight after start must still bind the store only once; release removes the
        // binding.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        payment.releaseResource();
        payment = null;
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void releaseStoresUnsentLogsAndSupportMailsCarryTheIds() throws Exception {
        start(true);
        payment.sendSupportMailToIxrorioCS("game1", "member1", "1001");
        // The started activity is a chooser whose EXTRA_INTENT holds the mail intent.
        Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@cs.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("GameID:game1\nMemberID:member1\nTransactionID:1001"));
        payment.sendSupportMailToOtherCS("game1", "member1", "1001", "cs@game.example", "Help", "It failed.");
        mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:cs@game.example", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail to the other CS puts the given message before the id lines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("It failed.\n\nGameID:game1\nMemberID:member1\nTransactionID:1001"));

        untilBuyScreen("gem100");   // unpaid: cancelled, and its error log cannot be sent
        // The buy was not paid, so it is cancelled; the dead server keeps its error log from being
        // sent.
        System.setProperty(BillingServer.PROPERTY, deadServer());
        PaymentHarness.drive(game, () -> results.size() == 1);
        // Gives the failed send time to finish before release, so the log is stored and not
        // dropped.
        Thread.sleep(500);
        payment.releaseResource();
        payment = null;

        // Release broadcasts this action with the package name, Base64-encoded, in the extra.
        Intent release = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.ixrorio.kuronekopayment.release.resource", release.getAction());
        assertEquals(game.getPackageName(), new String(com.ixrorio.kuronekopayment.util.Base64.decode(
                release.getStringExtra("com.ixrorio.kuronekopayment.key.release.resource"))));
        KuronekoPaymentDatabase db = new KuronekoPaymentDatabase(RuntimeEnvironment.getApplication());
        Cursor logs = db.queryAllLogs();
        // The unsent log stays in the database with level_code -61, and the server received
        // nothing.
        assertEquals(1, logs.getCount());
        logs.moveToFirst();
        assertTrue(logs.getString(1).contains("\"level_code\":\"-61\""));
        logs.close();
        db.close();
        assertTrue(server.errorLogs.isEmpty());
    }
}
