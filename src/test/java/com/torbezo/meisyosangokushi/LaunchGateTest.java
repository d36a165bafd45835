/*
 * Walks PermissionActivity, the launcher screen, through its permission gate. On a first run it
 * shows an explaining dialog; then comes the system request for both permissions, a
 * missing-permission dialog after a refusal, and the app settings screen once Android gives no
 * rationale. The tests check that the first run is recorded in the "share" preferences and that
 * the gate starts UnityPlayerNativeActivity once both permissions are held.
 */
package com.torbezo.meisyosangokushi;

import static com.torbezo.meisyosangokushi.Host.answerPermissions;
import static com.torbezo.meisyosangokushi.Host.app;
import static com.torbezo.meisyosangokushi.Host.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    /**
     * Order matters: assertArrayEquals compares the requested array element by element.
     */
    static final String[] BOTH = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final int CONFIRM = DialogInterface.BUTTON_NEGATIVE; // 確認, and 設定 on the missing-permission dialog
    static final int CANCEL = DialogInterface.BUTTON_POSITIVE; // 取消

    @Test
    public void firstRunExplainsAsksAndEntersTheGameScreen() {
        PermissionActivity gate = Host.launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(CONFIRM);
        assertArrayEquals(BOTH, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
        // Granting both leads straight to the game screen.
        answerPermissions(gate, true);

        assertFalse(app().getSharedPreferences("share", Context.MODE_PRIVATE).getBoolean("FIRST", true));
        assertTrue(enteredGame(gate));
        // Starting the intent the gate sent shows it reaches the game screen, and that the player
        // becomes the current activity.
        UnityPlayerNativeActivity game = Host.startGameScreen(shadowOf(gate).getNextStartedActivity()).get();
        assertSame(game, UnityPlayer.currentActivity);
        assertTrue(game.mUnityPlayer.isShown());
    }

    @Test
    public void refusalThenCancelFinishes() {
        PermissionActivity gate = Host.launch();
        tap(CONFIRM);
        answerPermissions(gate, false);
        // After a refusal, 取消 on the missing-permission dialog finishes the gate.
        tap(CANCEL);
        assertTrue(gate.isFinishing());
        assertFalse(enteredGame(gate));
    }

    @Test
    public void settingsAsksAgainOrOpensTheAppSettingsAndChecksOnReturn() {
        laterRun();
        PermissionActivity gate = Host.launch();
        // A later run asks for the permissions with no explaining dialog first.
        answerPermissions(gate, false);
        for (String permission : BOTH) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        tap(CONFIRM);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(gate).peekNextStartedActivityForResult().intent.getAction());
        answerPermissions(gate, false);

        // Once storage has no rationale to show, 設定 opens the app's details settings instead of
        // asking again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(BOTH[1], false);
        tap(CONFIRM);
        Intent settings = shadowOf(gate).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getData().toString());
        shadowOf(app()).grantPermissions(BOTH);
        // Even a cancelled return makes the gate check again; with both now granted, it enters the
        // game.
        Host.answerStartedScreen(gate, Activity.RESULT_CANCELED, null);
        assertTrue(enteredGame(gate));
    }

    @Test
    public void laterRunWithBothGrantedSkipsTheDialogs() {
        laterRun();
        shadowOf(app()).grantPermissions(BOTH);
        PermissionActivity gate = Host.launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(gate).getLastRequestedPermission());
        assertTrue(enteredGame(gate));
    }

    private static void laterRun() {
        // commit writes synchronously, so the launch below reads FIRST as false.
        app().getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("FIRST", false).commit();
    }

    private static boolean enteredGame(Activity gate) {
        // peek leaves the started intent in place for later checks.
        Intent latest = shadowOf(gate).peekNextStartedActivity();
        return latest != null && new ComponentName(gate, UnityPlayerNativeActivity.class).equals(latest.getComponent());
    }
}
