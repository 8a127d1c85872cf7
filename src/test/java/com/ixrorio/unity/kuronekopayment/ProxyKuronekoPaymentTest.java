/*
 * Drives the Unity-facing static entry points of ProxyKuronekoPayment under Robolectric, with a
 * billing server started for the test and a store installed on the test Activity, and reads
 * Unity's replies from UnityPlayer.messages. Each test first resets the process-wide static state,
 * then calls KPStartup through startup so that the publisher key is always set first. It then
 * checks the messages, dialogs, started activities, broadcasts and private fields the calls leave
 * behind. Reflection reaches private fields that have no accessor, and tearDown shuts down any
 * instance a test left behind so the next test starts without one.
 */
package com.ixrorio.unity.kuronekopayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixrorio.kuronekopayment.KuronekoPayment;
import com.ixrorio.kuronekopayment.ServerManager;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.kuroneko.BillingServer;
import stubs.kuroneko.PlayStoreService;
import support.PaymentHarness;

@RunWith(RobolectricTestRunner.class)
public class ProxyKuronekoPaymentTest {
    /**
     * Name of the Unity object every reply must target; sent() fails on any message addressed
     * elsewhere.
     */
    private static final String OBJ = "KPObject";
    private Activity game;
    private BillingServer server;
    private PlayStoreService store;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // Unity's static state lives as long as the process
        ProxyKuronekoPayment.mKuronekoInstance = null;
        // The listener field is private, so it is cleared through reflection; a static Field is
        // set with a null target object.
        field(ProxyKuronekoPayment.class, "gameSecurityListener").set(null, null);
        UnityBridge.gameObject = null;
        // Cleared so that index 0 of sent() is this test's first reply.
        UnityPlayer.messages.clear();

        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        server = PaymentHarness.startServer();
        store = PaymentHarness.installStore(game);
        // The amount is given in millionths of the currency unit, so 120 yen is 120000000, next to
        // the display string the store shows.
        store.addProduct("gem100", "¥120", 120000000L, "JPY");
        keys = PaymentHarness.newKeys();
    }

    @After
    public void tearDown() {
        // Shutdown runs only when an instance exists, so tests that never started one, or already
        // shut it down, have nothing to release.
        if (ProxyKuronekoPayment.mKuronekoInstance != null) {
            ProxyKuronekoPayment.KPShutdown();
        }
        server.stop();
        // Clears the property named by BillingServer.PROPERTY so that no later test inherits this
        // test's server setting.
        System.clearProperty(BillingServer.PROPERTY);
    }

    /**
     * getDeclaredField finds only fields declared on c itself, not inherited ones; setAccessible
     * lets private ones be read and written.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void startup(int buildEnv, boolean indicator) {
        // The key must be set before KPStartup, because without it startup creates no instance, as
        // the first and fourth tests show.
        ProxyKuronekoPayment.SetPublisherPublicKeyForGoogleBilling(PaymentHarness.encoded(keys.getPublic()));
        ProxyKuronekoPayment.KPStartup(buildEnv, "game1", 1, "1.0", indicator, OBJ);
    }

    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            // Every reply must go to OBJ; each is flattened to method:message, so a reply with an
            // empty message reads as, for example, KP_ProductPurchase_Start:.
            assertEquals(OBJ, m[0]);
            out.add(m[1] + ":" + m[2]);
        }
        return out;
    }

    @Test
    public void startupSetsDomainAndModeOfTheBuildEnvironment() throws Exception {
        ProxyKuronekoPayment.KPStartup(2, "game1", 1, "1.0", false, OBJ);
        assertNull(ProxyKuronekoPayment.mKuronekoInstance);   // no public key yet

        // Each row holds a build environment, the expected server domain and the expected payment
        // mode; each run is shut down before the next, so every startup builds a fresh instance.
        Object[][] envs = {{2, ServerManager.Domain.REAL, KuronekoPayment.PaymentMode.RELEASE},
                {0, ServerManager.Domain.ALPHA, KuronekoPayment.PaymentMode.DEVELOP},
                {1, ServerManager.Domain.ALPHA, KuronekoPayment.PaymentMode.QA}};
        // serverManager is read from a static field once, so the same object is checked after each
        // startup.
        Object serverManager = field(KuronekoPayment.class, "serverManager").get(null);
        Field domain = field(ServerManager.class, "domain");
        Field mode = field(KuronekoPayment.class, "payMode");
        for (Object[] env : envs) {
            startup((Integer) env[0], false);
            assertEquals(env[1], domain.get(serverManager));
            assertEquals(env[2], mode.get(ProxyKuronekoPayment.mKuronekoInstance));
            ProxyKuronekoPayment.KPShutdown();
        }
        startup(9, false);   // unknown: the domain stays as it was, the mode at its default
        // ALPHA here is what the loop's last row, environment 1, left behind, so reordering the
        // rows would change this expectation.
        assertEquals(ServerManager.Domain.ALPHA, domain.get(serverManager));
        assertEquals(KuronekoPayment.PaymentMode.RELEASE, mode.get(ProxyKuronekoPayment.mKuronekoInstance));
    }

    @Test
    public void purchaseSendsStartEndAndSuccessOrFailureWithIndicator() throws Exception {
        startup(2, true);
        // The store will pay the next purchase and sign its receipt with the private key whose
        // public half startup registered, so the signature check passes.
        store.payNextBuy(keys.getPrivate());
        ProxyKuronekoPayment.KPProductPurchase("gem100", "member1", "pay", "gs");
        // With the indicator on, a dialog holding only a ProgressBar is showing as soon as the
        // purchase call returns, before any reply.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertTrue(((ViewGroup) wait.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
        // Start, End and the result make three messages; drive runs the Activity and the servers
        // until all three have arrived.
        PaymentHarness.drive(game, () -> UnityPlayer.messages.size() == 3);
        assertFalse(wait.isShowing());
        List<String> m = sent();
        assertEquals("KP_ProductPurchase_Start:", m.get(0));
        assertEquals("KP_ProductPurchase_End:", m.get(1));
        // The success message holds a number, an order id beginning with GPA. and the delivery
        // text built from the product and the member.
        assertTrue(m.get(2), m.get(2).matches("KP_ProductPurchase_Success:\\d+,GPA\\.[^,]+,delivered gem100 to member1"));

        ProxyKuronekoPayment.KPProductPurchase("sword", "member1", "pay", "gs");   // the store does not sell it
        // Messages 3 and 4 are this purchase's Start and End, so its result is at index 5.
        PaymentHarness.drive(game, () -> UnityPlayer.messages.size() == 6);
        m = sent();
        // The first field may be empty, because \d* accepts no digits at all.
        assertTrue(m.get(5), m.get(5).matches("KP_ProductPurchase_Failure:\\d*," + KPUnityContants.KPError.KP_ERROR_INVALID_PRODUCT_ID.number() + ",.+"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void validationAndSupportMailsAnswerUnity() throws Exception {
        startup(2, false);
        // Validation and the two mail forms must answer in exactly call order, and the list
        // equality allows no extra message.
        ProxyKuronekoPayment.KPProductValidation("gem100");
        ProxyKuronekoPayment.KPShowSupportMailformToIxrorioCS("game1", "member1", "1001");
        // The in-house support form leaves a chooser as the next started activity.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        ProxyKuronekoPayment.KPShowSupportMailformToOtherCS("game1", "member1", "1001", "cs@game.example", "Help", "It failed.");
        assertEquals(List.of("KP_ProductValidation_Success:", "KP_ShowSuppportMailformToIxrorio_Completion:",
                "KP_ShowSuppportMailformToOtherCS_Completion:"), sent());
    }

    @Test
    public void withoutPublicKeyPurchaseFailsAndMailsAndShutdownDoNothing() throws Exception {
        ProxyKuronekoPayment.KPStartup(2, "game1", 1, "1.0", true, OBJ);   // no public key: no instance
        ProxyKuronekoPayment.KPProductPurchase("gem100", "member1", "pay", "gs");
        ProxyKuronekoPayment.KPShowSupportMailformToIxrorioCS("game1", "member1", "1001");
        ProxyKuronekoPayment.KPShowSupportMailformToOtherCS("game1", "member1", "1001", "cs@game.example", "Help", "It failed.");
        ProxyKuronekoPayment.KPShutdown();
        // Even with no instance, a purchase still reports Start and End, then a failure with
        // (none) as its first field and the transaction-start error code.
        assertEquals(List.of("KP_ProductPurchase_Start:", "KP_ProductPurchase_End:", "KP_ProductPurchase_Failure:(none),"
                + KPUnityContants.KPError.KP_ERROR_TRANSACTION_START_REQUEST.number() + ",In-app billing is not available on this device."), sent());
        // The indicator asked for at startup is not left showing, the mail calls start no
        // activity, and KPShutdown adds no message.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void gameSecurityChecksSignatureWithThePublisherKey() throws Exception {
        // The verifier is built from the same encoded public key that startup passes; the data is
        // signed here with SHA1withRSA and Base64-encoded, the way a receipt signature arrives.
        KPBillingGameSecurity security = new KPBillingGameSecurity(PaymentHarness.encoded(keys.getPublic()));
        String data = "{\"orderId\":\"GPA.1\"}";
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(s.sign());
        // One trailing space added to the data, a signature that is not Base64, and an empty
        // signature must each give false rather than throw.
        assertTrue(security.verify(data, signature));
        assertFalse(security.verify(data + " ", signature));
        assertFalse(security.verify(data, "not base64!"));
        assertFalse(security.verify(data, ""));
        try {
            new KPBillingGameSecurity("bm90IGEga2V5");   // Base64, but not a key
            // This line is reached only if the constructor accepts the bytes; the expected outcome
            // is an IllegalArgumentException.
            throw new AssertionError("malformed key accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void shutdownReleasesThePaymentInstance() throws Exception {
        startup(2, false);
        KuronekoPayment first = ProxyKuronekoPayment.mKuronekoInstance;
        ProxyKuronekoPayment.KPShutdown();
        // Shutdown broadcasts this release action, and it is the first broadcast the application
        // has seen in this test.
        assertEquals("com.ixrorio.kuronekopayment.release.resource",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        startup(2, false);
        // A second startup after shutdown builds a new instance instead of reusing the released
        // one.
        assertNotSame(first, ProxyKuronekoPayment.mKuronekoInstance);
    }
}
