package com.torbezo.meisyosangokushi;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIdService extends InstanceIDListenerService {

    /**
     * Called if the InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID
     * token is initially generated so this is where you would retrieve the token.
     */

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Sender ID for which the token is requested under scope "GCM".
        String GOOGLE_PROJECT_ID ="YOUR_GCM_SENDER_ID";
        InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        try {
            // getToken does network I/O and may block. Any Throwable is only logged.
            String token = instanceID.getToken(GOOGLE_PROJECT_ID,
                    "GCM", null);
            // Only a non-null token is passed to AppsFlyer.
            if(token != null)
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);

        } catch (Throwable e) {
            Log.e("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token.", e);
        }
    }
}
