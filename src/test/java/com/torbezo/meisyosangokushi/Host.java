/*
 * Test helpers that take the part of Android and the user. They launch the app's screens with
 * Robolectric, register InMemoryBillingService under the Play Store's bind action, answer the
 * permission, sign-in and purchase screens, and read back what the app logged. Results reach
 * activities through Robolectric's receiveResult or through a direct onActivityResult call with
 * the app's request code. Several helpers run the main looper, so posted work and dialogs finish
 * before the test checks them.
 */
package com.torbezo.meisyosangokushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.InMemoryBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What Android, the user and other apps' screens do around the app, for the tests and the start. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task now queued on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PermissionActivity launch() {
        // Uses the package's launch intent, so the test enters through the launcher screen; setup
        // takes it through create, start and resume.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(PermissionActivity.class, launcher).setup().get();
    }

    static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The user answers the permission prompt, and Android hands the answer back. */
    static void answerPermissions(Activity activity, boolean grant) {
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // An int array starts as zeros, which is PERMISSION_GRANTED (0); a refusal fills it with
        // PERMISSION_DENIED (-1).
        int[] results = new int[names.length];
        if (grant) {
            // Grants on the app too, so later permission checks see them.
            shadowOf(app()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The screen last started for a result answers. */
    static void answerStartedScreen(Activity activity, int resultCode, Intent data) {
        // getNextStartedActivityForResult takes the recorded start off Robolectric's list, so each
        // call answers a different screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** A new process, where the plug-ins' single instances start empty. */
    static ActivityController<UnityPlayerNativeActivity> startGameScreen(Intent intent) {
        try {
            // Clears GoogleIab's static mInstance by reflection; a missing field becomes an
            // IllegalStateException.
            Field instance = GoogleIab.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // setup runs onCreate through onResume, so the screen builds its player and GoogleIab.
        return Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
    }

    static ActivityController<UnityPlayerNativeActivity> startGameScreen() {
        return startGameScreen(new Intent(app(), UnityPlayerNativeActivity.class));
    }

    /** Makes the stand-in the Play Store's billing service that the app binds. */
    static InMemoryBillingService bindBillingService() {
        InMemoryBillingService billing = new InMemoryBillingService(app());
        // Matches the action and package that IabHelper.startSetup binds. The service needs an
        // intent filter so queryIntentServices finds it; otherwise setup reports billing
        // unavailable.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        // Binds for this intent connect to billing as the binder.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, service, billing);
        return billing;
    }

    static void answerPurchaseScreen(UnityPlayerNativeActivity game, InMemoryBillingService billing) {
        // The request code comes from the last startIntentSenderForResult, so handleActivityResult
        // matches its stored mRequestCode.
        Instrumentation.ActivityResult answer = billing.answerPurchaseScreen();
        game.onActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode,
                answer.getResultCode(), answer.getResultData());
    }

    /** Google's sign-in screen's answer for a signed-in account. */
    static Intent signedIn(String id, String idToken) throws JSONException {
        // The id and idToken go into the account that the sign-in result carries.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"tokenId\":\"" + idToken
                + "\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}"));
    }

    /** Runs the main looper until the tag has logged the text, as some work runs on threads. */
    static void awaitLogged(String tag, String text) throws InterruptedException {
        // At most 1000 rounds with a 5 ms sleep each, about 5 seconds plus idle time, before the
        // assertion fails.
        for (int i = 0; i < 1000; i++) {
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError(tag + " did not log " + text);
    }

    /** The messages that the game's scripts got on Gloabls.method, oldest first. */
    static List<String> unityMessages(String method) {
        // Takes each Unity log line such as "UnitySendMessage Gloabls.OnUserLogout x" and, for
        // method OnUserLogout, keeps the "x" after the prefix.
        String prefix = "UnitySendMessage Gloabls." + method + " ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
        }
        return messages;
    }
}
