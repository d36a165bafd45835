package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service, which is not here: purchases are kept in memory
 * and it answers unpaid. Nothing is owned, and the purchase screen answers with a cancel, until
 * pay(sku) says that product was paid; the screen's answer then carries the purchase with the
 * payload given to getBuyIntent, signed with this service's own key, and getPurchases lists it
 * until consumePurchase removes it. The host binds it as the billing service and hands the purchase
 * screen's answer (answerPurchaseScreen) back as the activity result.
 */
public class InMemoryBillingService extends IInAppBillingService.Stub {

    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final PrivateKey mSigningKey;
    private final Set<String> mPaid = new HashSet<>();
    // purchase token -> purchase JSON and signature, in the order bought
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private String mScreenPackage;
    private String mScreenSku;
    private String mScreenPayload;

    public InMemoryBillingService(Context context) {
        mContext = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mSigningKey = generator.generateKeyPair().getPrivate();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Says that the product was paid: its next purchase screen answers with the purchase. */
    public synchronized void pay(String sku) {
        mPaid.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owns(sku)) {
            bundle.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return bundle;
        }
        mScreenPackage = packageName;
        mScreenSku = sku;
        mScreenPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /** The answer of the purchase screen that the last buy intent opened. */
    public synchronized Instrumentation.ActivityResult answerPurchaseScreen() {
        Intent data = new Intent();
        if (!mPaid.remove(mScreenSku)) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String token = UUID.randomUUID().toString();
        String purchase;
        String signature;
        try {
            purchase = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", mScreenPackage)
                    .put("productId", mScreenSku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", mScreenPayload)
                    .put("purchaseToken", token)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mSigningKey);
            signer.update(purchase.getBytes(StandardCharsets.UTF_8));
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        mOwned.put(token, new String[] {purchase, signature, mScreenSku});
        data.putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] owned : mOwned.values()) {
            purchases.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private boolean owns(String sku) {
        for (String[] owned : mOwned.values()) {
            if (owned[2].equals(sku)) {
                return true;
            }
        }
        return false;
    }
}
