/*
 * Connects Google Play in-app billing to Unity through one shared instance. The constructor
 * creates the IabHelper and starts setup asynchronously. On success it sets mInitSuccess and
 * queries the inventory, and the result is cached in mInventory. PurchaseProduct launches the
 * purchase flow with transID as developer payload. The result listener adds the purchase to the
 * cache and sends a JSON receipt to Unity through verifyDeveloperPayload. After a successful
 * ConsumeProduct the purchase is erased, and RePurchaseInventry reports the next owned one, so
 * pending purchases reach Unity one per round. mIsDuringPurchase stops overlapping flows, and the
 * host activity must forward results to handleActivityResult.
 */
package com.torbezo.meisyosangokushi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.torbezo.meisyosangokushi.iab.IabHelper;
import com.torbezo.meisyosangokushi.iab.IabResult;
import com.torbezo.meisyosangokushi.iab.Inventory;
import com.torbezo.meisyosangokushi.iab.Purchase;

import java.util.List;

import org.json.JSONObject;

public class GoogleIab
{
    static final String TAG = "IabForUnity";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 99001;
    private static String base64EncodedPublicKey = "save in server";
    /**
     * Created once by checkInstance and returned by InitGoogleIab.
     */
    private static GoogleIab mInstance = null;
    private Activity mActivity = null;
    private Context mContext = null;
    public  IabHelper                     mHelper                = null;
    /**
     * Starts as an empty Inventory in the constructor, so lookups before the query completes do
     * not hit a null field. Purchases are added by the purchase listener and erased after
     * consumption.
     */
    private Inventory                     mInventory             = null;
    /**
     * Becomes true only after setup succeeds. PurchaseProduct and RePurchaseInventry both refuse
     * to work while it is false.
     */
    private boolean                       mInitSuccess           = false;

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener   mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        // On failure the purchase stays cached, so a later ConsumeProduct can retry it. On success
        // the next owned SKU, if any, is reported to Unity.
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper != null && result.isSuccess())
            {
                mInventory.erasePurchase(purchase.getSku());
                RePurchaseInventry();
            }
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper != null)
            {
                if (result.isFailure())
                {
                    complain("Failed to query inventory: " + result);
                    return;
                } else
                {
                    Log.d("GoogleIab", "Query inventory was successful.");
                    // A null inventory leaves the existing cache in place. The failure branch
                    // above only logs, and the cache keeps whatever it held.
                    if (inventory != null)
                    {
                        mInventory = inventory;
                    }
                    Log.d("GoogleIab", "Initial inventory query finished; enabling main UI.");
                }
            }
        }
    };
    /**
     * Set true just before launchPurchaseFlow. Cleared in the purchase listener, or in
     * PurchaseProduct when launching throws.
     */
    private boolean mIsDuringPurchase= false;
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper != null) // 本次购买已成功或失败，清楚购买状态，回复购买时的NO操作
            {
                // Cleared before the result is checked, so a failed purchase does not block the
                // next PurchaseProduct call.
                mIsDuringPurchase = false;
                if (result.isFailure())
                {
                    complain("Error purchasing: " + result);
                    return;
                } else
                {
                    // Cached before reporting, so ConsumeProduct can find the purchase by SKU
                    // afterwards.
                    mInventory.addPurchase(purchase);
                    verifyDeveloperPayload(purchase);
                }
            }
        }
    };


    public GoogleIab(Activity activity)
    {
        mContext = activity;
        mActivity = activity;
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        mInventory = new Inventory();
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d("GoogleIab", "Setup finished.");

                // On failure mInitSuccess stays false and the user sees an alert. Every later
                // purchase attempt then only shows "GoogleIab error".
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    alert(result.toString());
                    return;
                }

                mInitSuccess = true;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try
                {
                    // Throws if the helper is already running another async operation. That case
                    // is only logged, and no query is made.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e)
                {
                    complain("Error querying inventory. Another async operation in progress.");
                }

            }
        });
    }

    /**
     * Does nothing when the SKU has no cached purchase. The consume result arrives later in
     * mConsumeFinishedListener.
     */
    public void ConsumeProduct(String productID)
    {
        if(mInventory.getPurchase(productID) != null){
            try
            {
                mHelper.consumeAsync(mInventory.getPurchase(productID), mConsumeFinishedListener);

            } catch (IabHelper.IabAsyncInProgressException e)
            {
                complain("Error consuming gas. Another async operation in progress.");
            }
        }
    }

    /**
     * This must run after setup succeeds, and while no other flow is pending. Before launching,
     * any purchase still owned is sent to Unity again.
     */
    public void PurchaseProduct(String productID , String transID)
    {
        if(!mInitSuccess)
        {
            Log.d(TAG , "mInitSuccess == fail");
            alert("GoogleIab error");
        }
        else
        {
            if (mIsDuringPurchase)
            {
                Log.d(TAG, "during last Purchase return..");
                return;
            }
            // This runs while mIsDuringPurchase is still false, because RePurchaseInventry returns
            // early once the flag is set.
            RePurchaseInventry();
            Log.d(TAG, "begin PurchaseProduct.");
            mIsDuringPurchase = true;
            try
            {
                // transID travels as the developer payload and returns through getDeveloperPayload
                // in verifyDeveloperPayload. Any exception while launching resets the flag, so the
                // user can try again.
                mHelper.launchPurchaseFlow(mActivity, productID, RC_REQUEST, mPurchaseFinishedListener, transID);
            }
            catch (Exception e)
            {
                alert("GoogleIab PurchaseProduct error");
                mIsDuringPurchase = false;
            }
        }
    }

    /**
     * Reports only index 0 of the owned SKUs per call. For example, with owned [a, b], a is sent
     * now, and after a is consumed the listener calls again and b is sent. Returns true only when
     * something was sent.
     */
    public boolean RePurchaseInventry()
    {
        Log.d(TAG, " Querying inventory.");
        if(!mInitSuccess)
        {
            Log.d(TAG , "mInitSuccess == fail");
            return false;
        }
        if(mIsDuringPurchase)
        {
            Log.d(TAG,"mIsDuringPurchase. RePurchaseInventry.return");
            return false;
        }
        try
        {
            List<String> ownedSkus = mInventory.getAllOwnedSkus();
            if (ownedSkus.size() > 0)
            {
                verifyDeveloperPayload(mInventory.getPurchase(ownedSkus.get(0)));
                return true;
            }
        }
        catch (Exception e)
        {
            alert("GoogleIab RePurchaseInventry error");
            mIsDuringPurchase = false;
        }
        return false;
    }

    /**
     * The dialog is built on UnityPlayer.currentActivity, not on mActivity.
     */
    void alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);

        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    void complain(String message)
    {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    /**
     * The host activity's onActivityResult must pass results here, or the purchase listener never
     * fires. The helper's boolean says whether it handled the request.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
       return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Disposes the helper only after any async operation in progress has finished.
     */
    public void onDestory()
    {
        mHelper.disposeWhenFinished();
    }

    /**
     * Sends {type, productID, transID, receipt, param, error} to the Unity object "Gloabls",
     * method OnPostPayResult. receipt is the original purchase JSON, param is its signature, and
     * error is always 0. If a put throws, the JSON built so far is still sent.
     */
    void verifyDeveloperPayload(Purchase purchase)
    {
        String transID = purchase.getDeveloperPayload();
        String productID = purchase.getSku();
        String original = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        JSONObject json = new JSONObject();
        try {
            json.put("type","google");
            json.put("productID", productID);
            json.put("transID", transID);
            json.put("receipt",original);
            json.put("param", signature);
            json.put("error", 0);
        }
        catch (Exception e){ e.printStackTrace(); }

        UnityPlayer.UnitySendMessage("Gloabls", "OnPostPayResult", json.toString());
        Log.i(TAG , "verifyDeveloperPayload " + "original:" + original + " transID:" + transID + " param:" + signature);
    }


    /**
     * The first Activity passed in creates the instance. Later calls return that same instance and
     * ignore their argument.
     */
    public static GoogleIab InitGoogleIab(Activity activity)
    {
        checkInstance(activity);
        return mInstance;
    }

    private static void checkInstance(Activity activity)
    {
        if (mInstance == null)
        {
            mInstance = new GoogleIab(activity);
        }
    }
}
