/*
 * Checks GooglePlusHelper's sign-in, bind and logout on the game screen. The helper starts
 * Google's sign-in screen for a result, the activity passes the answer on to it, and the tests
 * read what it sent to the game's scripts. Each test starts a fresh game screen and calls init on
 * it.
 */
package com.torbezo.meisyosangokushi;

import static com.torbezo.meisyosangokushi.Host.answerStartedScreen;
import static com.torbezo.meisyosangokushi.Host.signedIn;
import static com.torbezo.meisyosangokushi.Host.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    UnityPlayerNativeActivity game;
    GooglePlusHelper google;

    @Before
    public void initOnTheGameScreen() {
        game = Host.startGameScreen().get();
        google = GooglePlusHelper.getInstance();
        google.init(game);
    }

    @Test
    public void signedInResultSendsOnUserLogin() throws Exception {
        google.LoginIn();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(game).peekNextStartedActivityForResult().intent.getAction());
        // The answer arrives through the activity's onActivityResult, which passes it on to each
        // plug-in.
        answerStartedScreen(game, Activity.RESULT_OK, signedIn("1234567890", "id-token"));

        JSONObject login = new JSONObject(unityMessages("OnUserLogin").get(0));
        assertEquals("1234567890", login.getString("uid"));
        assertEquals("id-token", login.getString("token"));
        assertEquals("google", login.getString("type"));
    }

    @Test
    public void cancelledSignInSendsNothing() {
        google.LoginIn();
        // A cancelled result with status 12501; no OnUserLogin is expected.
        answerStartedScreen(game, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertTrue(unityMessages("OnUserLogin").isEmpty());
    }

    @Test
    public void logoutSendsOnUserLogout() {
        google.Logout();
        assertEquals(1, unityMessages("OnUserLogout").size());
    }

    @Test
    public void bindThenSignedInResultSendsOnUserBind() throws Exception {
        google.Bind();
        // Runs the main looper's queued work from Bind before the result is delivered.
        Host.idle();
        // Delivered directly with request code 11001; the bind result must give OnUserBind and no
        // OnUserLogin.
        game.onActivityResult(11001, Activity.RESULT_OK, signedIn("1234567890", "id-token"));
        assertEquals("1234567890", new JSONObject(unityMessages("OnUserBind").get(0)).getString("uid"));
        assertTrue(unityMessages("OnUserLogin").isEmpty());
    }
}
