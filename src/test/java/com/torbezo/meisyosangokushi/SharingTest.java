package com.torbezo.meisyosangokushi;

import static com.torbezo.meisyosangokushi.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Test
    public void lineSharesStartTheirUrisAndFailWithoutLine() {
        UnityPlayerNativeActivity game = Host.startGameScreen().get();
        assertTrue(LineShareUtils.sendTextToLine(game, "hello"));
        assertEquals(Uri.parse("line://msg/text/hello"), shadowOf(game).getNextStartedActivity().getData());
        assertTrue(LineShareUtils.sendImageToLine(game, "/sdcard/shot.png"));
        Intent image = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        // The path is appended as it stands, so its leading slash produces the double slash after
        // image/.
        assertEquals(Uri.parse("line://msg/image//sdcard/shot.png"), image.getData());

        // With activity checking on, startActivity fails when nothing resolves the intent, as when
        // LINE is absent, and sendTextToLine then returns false.
        shadowOf(app()).checkActivities(true);
        assertFalse(LineShareUtils.sendTextToLine(game, "hello"));
    }

    @Test
    public void twitterShareHandsTextAndImageToTheTwitterApp() {
        UnityPlayerNativeActivity game = Host.startGameScreen().get();
        // Init must come before share, because it hands over the activity that starts the share.
        TwitterShareUtils.getInstance().Init(game);
        TwitterShareUtils.getInstance().share("title", "Come and play", "/sdcard/shot.png");
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Come and play", share.getStringExtra(Intent.EXTRA_TEXT));
        // The image path arrives as a file URI under EXTRA_STREAM.
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eachComposerActionReachesTheReceiver() {
        // The test expects one log entry under TwitterResultReceiver for each of the three actions
        // sent here.
        String prefix = "com.twitter.sdk.android.tweetcomposer.";
        app().sendBroadcast(new Intent(prefix + "UPLOAD_SUCCESS").putExtra("EXTRA_TWEET_ID", 42L));
        app().sendBroadcast(new Intent(prefix + "UPLOAD_FAILURE").putExtra("EXTRA_RETRY_INTENT", new Intent()));
        app().sendBroadcast(new Intent(prefix + "TWEET_COMPOSE_CANCEL"));
        // Broadcasts are delivered only when the looper runs, so the log is read after idling.
        Host.idle();
        assertEquals(3, ShadowLog.getLogsForTag("TwitterResultReceiver").size());
    }

    @Test
    public void tokenRefreshHandsTheTokenToAppsFlyer() {
        // This action is the one for which onStartCommand calls onTokenRefresh.
        Robolectric.buildService(MyInstanceIdService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        // InstanceID keeps one token per sender and scope in preferences, so this call returns the
        // stored token rather than a new one.
        String token = InstanceID.getInstance(app()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        // The check is containment, so the stored value may hold more than the token itself.
        assertTrue(AppsFlyerProperties.getInstance().getString("afUninstallToken").contains(token));
    }
}
