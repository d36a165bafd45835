/*
 * Receives broadcasts from the Twitter tweet composer. It branches on upload success, upload
 * failure and compose cancel, and reads the tweet ID or the retry intent from the extras.
 */
package com.torbezo.meisyosangokushi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TwitterResultReceiver", "onReceive");
        // The constant is on the left of equals, so a null action matches no branch instead of
        // throwing.
        if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
            // success
            long tweetId = intent.getExtras().getLong("EXTRA_TWEET_ID");
        } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
            // failure
            Intent retryIntent = intent.getExtras().getParcelable("EXTRA_RETRY_INTENT");
        } else if ("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())) {
            // cancel
        }
    }
}
