package com.twitter.sdk.android.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Twitter Kit's entry point, which is not served. There is nothing to set up: the
 * composer hands its tweet to the Twitter app.
 */
public class Twitter {

    public static void initialize(Context context) {
        Log.i("Twitter", "initialize " + context.getPackageName());
    }
}
