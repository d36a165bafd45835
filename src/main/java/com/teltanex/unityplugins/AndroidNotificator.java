/*
 * Schedules local notifications through AlarmManager and posts them when the alarm broadcast comes
 * back to this receiver. ShowNotification stores the title, content and ID as extras on an Intent
 * aimed at this class. It wraps that Intent in a broadcast PendingIntent keyed by notifyID and
 * registers a one-shot, daily or weekly RTC_WAKEUP alarm. When the alarm fires, onReceive reads
 * those extras back, builds a notification that opens the app's launch activity, and posts it
 * under the same notifyID. ClearNotification removes the notifications that are already shown.
 */
package com.teltanex.unityplugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidNotificator
        extends
        BroadcastReceiver
{
    /**
     * timeInMillis is wall-clock epoch milliseconds, because every branch below uses RTC_WAKEUP. A
     * negative value throws before any Intent or alarm is created.
     */
    public static void ShowNotification(String pAppName , String pTitle , String pContent , long timeInMillis , int repeatType , int notifyID)
            throws  IllegalArgumentException
    {
        if(timeInMillis < 0)throw new IllegalArgumentException("The param: timeInMillis < 0");

        Activity curActivity = UnityPlayer.currentActivity;

        Log.i("ShowNotification" , "notify:" + notifyID);
        Intent intent = new Intent(curActivity , AndroidNotificator.class);
        intent.putExtra("appname" , pAppName);
        intent.putExtra("title" , pTitle);
        intent.putExtra("content" , pContent);
        intent.putExtra("notifyID" , notifyID);
        intent.setAction("TELTANEX_UNITY_NOTIFICATOR");


        // notifyID doubles as the request code, so each ID gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT cancels an earlier one with the same ID, so scheduling ID 5 twice
        // leaves only the newer alarm and extras.
        PendingIntent pi = PendingIntent.getBroadcast(curActivity , notifyID , intent , PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am  = (AlarmManager)curActivity.getSystemService(Context.ALARM_SERVICE);

        // 1 = repeat daily, 2 = repeat weekly, anything else = fire once
        if(repeatType == 1)
        {
           am.setRepeating(AlarmManager.RTC_WAKEUP , timeInMillis , AlarmManager.INTERVAL_DAY , pi);
        }
        else if(repeatType == 2)
        {
           // A weekly repeat is INTERVAL_DAY * 7, which is 86,400,000 * 7 = 604,800,000 ms.
           am.setRepeating(AlarmManager.RTC_WAKEUP , timeInMillis , AlarmManager.INTERVAL_DAY * 7 ,pi);
        }
        else
        {
            // Any other repeatType, for example 0 or 3, fires a single time.
            am.set(AlarmManager.RTC_WAKEUP , timeInMillis , pi);
        }
    }

    /**
     * Only notifications already posted are removed. Alarms scheduled by ShowNotification stay
     * registered and can still post later.
     */
    public static void ClearNotification()
    {
        NotificationManager nManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
    }


    /**
     * The icon comes from the app's ApplicationInfo. If that lookup throws, the method returns and
     * no notification is posted.
     */
    @Override
    public void onReceive(Context pContext , Intent pIntent)
    {

        PackageManager packageManager = pContext.getPackageManager();

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }

        // An alarm whose Intent lacks notifyID falls back to ID 0.
        int notifyID = pIntent.getIntExtra("notifyID" , 0);

        Log.i("AndroidNotification" , "notify:" + notifyID);
        Intent intent = pContext.getPackageManager().getLaunchIntentForPackage(pContext.getPackageName());
        // Request code 0 and flags 0 give every notification the same content PendingIntent, which
        // starts the app's launch activity.
        PendingIntent contentIntent = PendingIntent.getActivity(pContext , 0 , intent, 0);

        Notification.Builder builder = new Notification.Builder(pContext);
        builder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(pIntent.getStringExtra("title"))
                .setContentText(pIntent.getStringExtra("content"))
                .setVibrate(new long[] {1000 , 1000})
                .setSmallIcon(applicationInfo.icon)
                .setLights(Color.GREEN , 3000 , 3000);

        Notification notification = builder.build();
        NotificationManager nm = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID that is already shown replaces that notification instead of adding a
        // second one.
        nm.notify(notifyID , notification);

    }

}
