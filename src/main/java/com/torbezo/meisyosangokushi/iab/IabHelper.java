/*
 * Every operation passes flagStartAsync, which needs a finished setup and no other operation
 * running, and ends in flagEndAsync. Queries and consumes end it from finishAsync on the main
 * thread. A purchase ends it in handleActivityResult, or at once if the purchase screen cannot
 * start. mRequestCode and mPurchaseListener carry a started purchase over to handleActivityResult.
 * disposeWhenFinished uses mDisposeAfterAsync to put off unbinding until flagEndAsync runs.
 */
package com.torbezo.meisyosangokushi.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3). startSetup binds the service;
 * queries and consumes run on a background thread; a purchase runs through the purchase screen,
 * whose result the activity hands to handleActivityResult. One of these runs at a time, and the
 * listeners are called on the main thread. Signatures are not checked here: the game hands the
 * receipt and signature on to its server, which holds the key.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are billing service responses; the negative codes are set here for failures
     * found on this side of the service call.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Passed as the API version in every service call below.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    boolean mDebugLog = false;
    /**
     * True only after the service says "inapp" billing is supported; flagStartAsync needs it, and
     * dispose clears it.
     */
    boolean mSetupDone = false;
    /**
     * Set by dispose; makes a late onServiceConnected and any pending finishAsync callback do
     * nothing.
     */
    boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then calls dispose.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Guards the one-operation-at-a-time rule: set in flagStartAsync, cleared in flagEndAsync.
     */
    boolean mAsyncInProgress = false;
    Context mContext;
    /**
     * Set when the service connects; cleared on disconnect and by dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * With mPurchaseListener, lets handleActivityResult match a started purchase; a null listener
     * means no purchase is waiting.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so callbacks posted from worker threads run on the main thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Checked, so callers of the async methods must handle a busy helper.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Keeps only the application context, which binding and package name lookups use;
     * base64PublicKey is not kept.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Throws only if an earlier setup succeeded. The listener hears either from the failure branch
     * below or from onServiceConnected.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Response 0 means supported; any other code becomes the result's code, so 3
                    // gives a failed result with code 3.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }
        };
        // setPackage limits the bind to the Play Store. queryIntentServices checks that some
        // service answers the action; if none does, or bindService returns false, the listener
        // gets code 3.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose will not unbind a connection that never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * The flag is set before the thread starts, so a second call throws at once. The listener gets
     * the inventory only on success and null otherwise.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(inventory);
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It makes one getPurchases call and pairs the two lists by index:
     * purchase i goes with signature i.
     */
    IabResult queryPurchases(Inventory inventory) {
        try {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt(RESPONSE_CODE);
            // The service's code is returned as is, and the inventory is left untouched.
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying owned items.");
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchases.size(); i++) {
                inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            // Purchases parsed before the malformed one stay in the inventory.
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data while refreshing inventory.");
        }
    }

    /** Starts the purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The operation stays flagged while the purchase screen is up. It ends in
        // handleActivityResult, or below if the screen can't start.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // extraData goes to the service as the developer payload; the tests read it back from
            // the purchase JSON's developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts, so its result can be matched.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // The flag ends before the listener runs, so the listener may start another operation.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /** Takes the purchase screen's result; returns false for the results of other requests. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false when no purchase is waiting, for example a second result after
        // dispose.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Cleared and ended before the listener is called, so the listener can start a consume
        // right away; this runs even after dispose.
        flagEndAsync();

        // Missing data gives -1002; a data intent without a RESPONSE_CODE extra counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        IabResult result;
        Purchase purchase = null;
        // The result code is checked first, so any code other than RESULT_OK gives -1005 whatever
        // data holds; RESULT_CANCELED gives "Purchase canceled (result code 0)."
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled (result code " + resultCode + ").");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result.");
        } else {
            try {
                // The signature extra may be absent; Purchase stores whatever it gets.
                purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes by purchase token. The service's response code becomes the result code, and the
     * listener runs on the main thread through finishAsync.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume of sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult consumeResult = result;
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, consumeResult);
                    }
                });
            }
        }).start();
    }

    /** Unbinds the service now, or once the operation that runs has finished. */
    public synchronized void disposeWhenFinished() {
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Unbinds only a connection that was bound. Setting mDisposed makes pending query and consume
     * listeners drop; clearing mPurchaseListener makes handleActivityResult return false
     * afterwards.
     */
    synchronized void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * The setup check comes first, so an unset helper throws the unchecked IllegalStateException
     * even when it is also busy.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up: can't " + operation);
        if (mAsyncInProgress) throw new IabAsyncInProgressException("Can't " + operation + ": another async operation is in progress.");
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        // A deferred dispose runs here, before finishAsync checks mDisposed, so that operation's
        // own listener is then skipped.
        if (mDisposeAfterAsync) dispose();
    }

    /** Ends the running operation on the main thread, then calls its listener unless disposed. */
    void finishAsync(final Runnable callback) {
        // Both the flag reset and the listener run on the main thread, so the helper stays busy
        // until the listener is about to run.
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (!mDisposed) callback.run();
            }
        });
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
