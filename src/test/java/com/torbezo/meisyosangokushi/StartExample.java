package com.torbezo.meisyosangokushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;

import com.android.vending.billing.InMemoryBillingService;
import com.teltanex.unityplugins.AndroidNotificator;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not one of the tests: with no Unity here, it does the host's part. It binds the
 * billing service's stand-in, launches the app as Android's launcher does, answers the first-run
 * dialog and the permission prompt as a user, starts the game screen the gate hands to, then makes
 * the calls of the game's Unity scripts. The log, UnitySendMessage lines included, goes to the
 * console. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        InMemoryBillingService billing = Host.bindBillingService();
        PermissionActivity gate = Host.launch();
        Host.tap(DialogInterface.BUTTON_NEGATIVE); // 確認
        Host.answerPermissions(gate, true);
        UnityPlayerNativeActivity game = Host.startGameScreen(shadowOf(gate).getNextStartedActivity()).get();
        Host.awaitLogged("IabForUnity", "Query inventory finished.");

        // What the game's Unity scripts call.
        Activity activity = UnityPlayer.currentActivity;
        AndroidNotificator.ShowNotification("名将三国志", "Stamina", "Your stamina is full.", System.currentTimeMillis() + 60_000, 1, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // Android fires the alarm
        Host.idle();
        AndroidNotificator.ClearNotification();

        GoogleIab iab = GoogleIab.InitGoogleIab(activity);
        iab.PurchaseProduct("gem100", "trans-1");
        Host.answerPurchaseScreen(game, billing); // unpaid: the purchase screen answers with a cancel
        iab.ConsumeProduct("gem100");

        GooglePlusHelper google = GooglePlusHelper.getInstance();
        google.init(activity);
        google.LoginIn();
        Host.answerStartedScreen(game, Activity.RESULT_OK, Host.signedIn("1234567890", "id-token"));
        google.Logout();

        System.out.println("sendTextToLine: " + LineShareUtils.sendTextToLine(activity, "hello"));
        System.out.println("sendImageToLine: " + LineShareUtils.sendImageToLine(activity, "/sdcard/shot.png"));
        TwitterShareUtils.getInstance().Init(activity);
        TwitterShareUtils.getInstance().share("名将三国志", "Come and play", "/sdcard/shot.png");
        System.out.println("Twitter share: " + shadowOf(activity).getNextStartedActivity());
    }
}
