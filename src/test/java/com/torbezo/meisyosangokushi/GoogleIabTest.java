/*
 * Drives GoogleIab on the game screen against InMemoryBillingService, bound as the Play Store's
 * billing service, and checks the OnPostPayResult messages sent to the game's scripts. Each test
 * starts a fresh game screen and waits for the startup inventory query to log success before
 * buying.
 */
package com.torbezo.meisyosangokushi;

import static com.torbezo.meisyosangokushi.Host.app;
import static com.torbezo.meisyosangokushi.Host.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.InMemoryBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIabTest {

    InMemoryBillingService billing;
    ActivityController<UnityPlayerNativeActivity> screen;
    GoogleIab iab;

    private void startGame() throws InterruptedException {
        screen = Host.startGameScreen();
        // The startup query runs on a worker thread; a purchase started before it ends could hit
        // the one-operation-at-a-time rule.
        Host.awaitLogged("GoogleIab", "Query inventory was successful.");
        iab = GoogleIab.InitGoogleIab(screen.get());
    }

    private void buy(String sku, String transID) {
        iab.PurchaseProduct(sku, transID);
        Host.answerPurchaseScreen(screen.get(), billing);
    }

    private static JSONObject lastPayResult() throws Exception {
        // Messages are oldest first, so the last entry is the newest report.
        List<String> reported = unityMessages("OnPostPayResult");
        return new JSONObject(reported.get(reported.size() - 1));
    }

    @Test
    public void paidPurchaseIsReportedThenConsumedAndTheNextOwnedReported() throws Exception {
        billing = Host.bindBillingService();
        startGame();
        // Without a pay call first, the purchase screen's answer gives no report, as the cancel
        // test shows.
        billing.pay("gem100");
        buy("gem100", "trans-1");
        JSONObject paid = lastPayResult();
        assertEquals("gem100", paid.getString("productID"));
        assertEquals("trans-1", paid.getString("transID"));
        assertEquals("trans-1", new JSONObject(paid.getString("receipt")).getString("developerPayload"));
        assertTrue(paid.getString("param").length() > 0);

        billing.pay("gem500");
        buy("gem500", "trans-2"); // reports gem100, still owned, then gem500
        iab.ConsumeProduct("gem100");
        Host.awaitLogged("IabForUnity", "Consumption finished.");
        // 4 = gem100 on the first buy, gem100 again and gem500 on the second buy, then gem500 once
        // more after gem100 is consumed.
        assertEquals(4, unityMessages("OnPostPayResult").size());
        assertEquals("gem500", lastPayResult().getString("productID"));
        // After the consume, only gem500 is still owned.
        assertEquals(1, billing.getPurchases(3, app().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        screen.pause().stop().destroy();
        // Destroying the screen unbinds the billing connection, the one connection unbound.
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void purchaseOwnedAtSetupIsReportedAtTheNextPurchase() throws Exception {
        billing = Host.bindBillingService();
        billing.pay("gem100");
        // gem100 is bought with payload trans-0 before the game starts, so it is already owned at
        // the startup query.
        billing.getBuyIntent(3, app().getPackageName(), "gem100", "inapp", "trans-0");
        billing.answerPurchaseScreen();
        startGame();
        iab.PurchaseProduct("gem500", "trans-1");
        // The purchase screen is never answered, yet the gem100 purchase already owned is reported
        // with its own transID.
        assertEquals("trans-0", lastPayResult().getString("transID"));
    }

    @Test
    public void cancelledPurchaseSendsNothingAndDoesNotBlockTheNext() throws Exception {
        billing = Host.bindBillingService();
        startGame();
        buy("gem100", "trans-1");
        assertTrue(unityMessages("OnPostPayResult").isEmpty());
        billing.pay("gem100");
        buy("gem100", "trans-2");
        assertEquals("trans-2", lastPayResult().getString("transID"));
    }

    @Test
    public void withoutBillingServiceSetupFailsAndPurchaseShowsTheAlert() {
        UnityPlayerNativeActivity game = Host.startGameScreen().get();
        // Without bindBillingService no service answers the bind action, so setup fails and its
        // message is shown in an alert.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("unavailable"));
        GoogleIab.InitGoogleIab(game).PurchaseProduct("gem100", "trans-1");
        assertEquals("GoogleIab error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
