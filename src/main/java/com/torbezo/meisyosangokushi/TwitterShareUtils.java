/*
 * Wraps tweet sharing behind one shared instance: Init initializes the Twitter SDK and keeps the
 * context, which share then uses to open the tweet composer with desc as text and the file at
 * picturePath as image, so Init must run before share. onActivityResult only logs request code
 * 20001 and runs only when a caller forwards results to it.
 */
package com.torbezo.meisyosangokushi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;

public class TwitterShareUtils {

    private static TwitterShareUtils instance = new TwitterShareUtils();

    public static TwitterShareUtils getInstance(){
        if (null == instance) {
            instance = new TwitterShareUtils();
        }
        return instance;
    }

    private Context mContext;
    public void Init(Context context)
    {
        Twitter.initialize(context);

        mContext = context;
    }

    public void share(String title, String desc, String picturePath) {
        File myImageFile = new File(picturePath);
        Uri myImageUri = Uri.fromFile(myImageFile);

        TweetComposer.Builder builder = new TweetComposer.Builder(mContext)
                .text(desc)
                .image(myImageUri);

        builder.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20001) {
            Log.i("TwitterShareUtils", "requestCode==" + requestCode + ",resultCode==" + resultCode + ",data==" + data);
        }
    }
}
