/*
 * Builds Android notifications on notification channels, one static factory method per kind of
 * notification. Four channel objects live in static fields and are built together by the
 * constructor. Each factory method runs the constructor only when its own channel is still null.
 * It then registers that channel with the system NotificationManager and builds the notification
 * against the same channel ID, because from API 26 a notification posted on an unregistered
 * channel is not shown. The class is package-private and is reached through the version dispatch
 * in Compatibility.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

class ApiTwentySixPlus {
    /**
     * Each channel's ID doubles as its user-visible name. Notifications are posted against the ID,
     * so changing an ID string creates a separate channel on the device rather than altering the
     * existing one.
     */
    private static final String VOIP_CHANNEL_ID = "VoIP Service";
    private static final String VOIP_CHANNEL_NAME = "VoIP Service";
    /**
     * Every channel gets this same description.
     */
    private static final String CHANNEL_DESCRIPTION = "";
    /**
     * Static, so the channels built by one constructor run are shared by all later calls; each
     * field stays null until the first factory call of any kind runs the constructor.
     */
    private static NotificationChannel voipChannel;

    private static final String WAKEUP_CHANNEL_ID = "Wake Up Notification";
    private static final String WAKEUP_CHANNEL_NAME = "Wake Up Notification";
    private static NotificationChannel wakeUpChannel;

    private static final String INCOMINGCALL_CHANNEL_ID = "Incoming Call Notification";
    private static final String INCOMINGCALL_CHANNEL_NAME = "Incoming Call Notification";
    private static NotificationChannel incomingCallChannel;

    private static final String ALARM_CHANNEL_ID = "Alarm Notification";
    private static final String ALARM_CHANNEL_NAME = "Alarm Notification";
    private static NotificationChannel alarmChannel;

    // Builds all the static notification channels
    ApiTwentySixPlus() {

        // Running this constructor replaces all four static channels at once, so a factory method
        // that finds its own channel null also rebuilds the others. The wake-up channel uses
        // maximum importance, public lockscreen visibility, a green light and a vibration pattern
        // of 0 ms delay followed by 1000 ms of vibration.
        wakeUpChannel = new NotificationChannel(WAKEUP_CHANNEL_ID, WAKEUP_CHANNEL_NAME,NotificationManager.IMPORTANCE_MAX);
        wakeUpChannel.setDescription(CHANNEL_DESCRIPTION);
        wakeUpChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        wakeUpChannel.enableLights(true);
        wakeUpChannel.setShowBadge(false);
        wakeUpChannel.setLightColor(Color.GREEN);
        wakeUpChannel.enableVibration(true);
        wakeUpChannel.setVibrationPattern(new long[]{0, 1000});


        // The VoIP channel is kept quiet: low importance, and no light, badge, sound or vibration.
        // The {0, 0} pattern means no delay and no vibration time.
        voipChannel = new NotificationChannel(VOIP_CHANNEL_ID, VOIP_CHANNEL_NAME,NotificationManager.IMPORTANCE_LOW);
        voipChannel.setDescription(CHANNEL_DESCRIPTION);
        voipChannel.enableLights(false);
        voipChannel.setShowBadge(false);
        voipChannel.setSound(null,null);
        voipChannel.enableVibration(false);
        voipChannel.setVibrationPattern(new long[]{0, 0});

        // Same settings as the wake-up channel, but under its own ID, so users can adjust the two
        // channels separately in system settings.
        incomingCallChannel = new NotificationChannel(INCOMINGCALL_CHANNEL_ID, INCOMINGCALL_CHANNEL_NAME,NotificationManager.IMPORTANCE_MAX);
        incomingCallChannel.setDescription(CHANNEL_DESCRIPTION);
        incomingCallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        incomingCallChannel.enableLights(true);
        incomingCallChannel.setShowBadge(false);
        incomingCallChannel.setLightColor(Color.GREEN);
        incomingCallChannel.enableVibration(true);
        incomingCallChannel.setVibrationPattern(new long[]{0, 1000});


        // Unlike the two call channels, this one sets no lockscreen visibility and uses a red
        // light.
        alarmChannel = new NotificationChannel(ALARM_CHANNEL_ID, ALARM_CHANNEL_NAME,NotificationManager.IMPORTANCE_MAX);
        alarmChannel.setDescription(CHANNEL_DESCRIPTION);
        alarmChannel.enableLights(true);
        alarmChannel.setShowBadge(false);
        alarmChannel.setLightColor(Color.RED);
        alarmChannel.enableVibration(true);
        alarmChannel.setVibrationPattern(new long[]{0, 1000});

    }

    /**
     * Builds an ongoing, call-category notification. The same PendingIntent serves as both the tap
     * action and the full-screen intent, and passing true to setFullScreenIntent marks it high
     * priority so it can launch over the lockscreen.
     */
    static Notification createWakeUpNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        if (wakeUpChannel == null) {
            new ApiTwentySixPlus();
        }
        // createNotificationChannel runs on every call. Registering an ID that already exists
        // keeps the importance, sound and vibration it was first created with, so edits to the
        // constructor do not reach channels already installed on a device.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(wakeUpChannel);
        return new Notification.Builder(context, WAKEUP_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(intent)
                .setLargeIcon(largeIcon)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setShowWhen(true)
                .setOngoing(true)
                .setFullScreenIntent(intent, true)
                .build();
    }


    /**
     * Uses the alarm channel with default sound, vibration and lights, message category and
     * private lockscreen visibility; auto-cancel dismisses it once tapped.
     */
    static Notification createAlarmNotification(Context context, String contentTitle, String text, int icon,  Bitmap largeIcon, PendingIntent intent) {
        if (alarmChannel == null) {
            new ApiTwentySixPlus();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(alarmChannel);
        return new Notification.Builder(context,ALARM_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(largeIcon)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Produces a notification identical to createAlarmNotification's, on the same alarm channel.
     */
    static Notification createCloudNotification(Context context, String contentTitle, String text, int icon,  Bitmap largeIcon, PendingIntent intent) {
        if (alarmChannel == null) {
            new ApiTwentySixPlus();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(alarmChannel);
        return new Notification.Builder(context,ALARM_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(largeIcon)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Appends callId to the text after one space: text "Call from" and callId "42" give "Call from
     * 42". A null callId shows up as the word "null" through Java string concatenation.
     */
    static Notification createIncomingCallNotification(Context context, String contentTitle, String text, int icon,  Bitmap largeIcon, String callId, PendingIntent intent) {
        if (incomingCallChannel == null) {
            new ApiTwentySixPlus();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(incomingCallChannel);
        return new Notification.Builder(context,INCOMINGCALL_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(text + " " + callId)
                .setSmallIcon(icon)
                .setContentIntent(intent)
                .setLargeIcon(largeIcon)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setShowWhen(true)
                .setOngoing(true)
                .setFullScreenIntent(intent, true)
                .build();
    }

    /**
     * The content title is taken from hide_title. Auto-cancel is off, so tapping the notification
     * fires the intent without dismissing it.
     */
    static Notification createInCallNotification(Context context, String title, String text, int icon, Bitmap largeIcon, String hide_title, PendingIntent intent ) {
        if (voipChannel == null) {
            new ApiTwentySixPlus();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(voipChannel);
        return new Notification.Builder(context,VOIP_CHANNEL_ID)
                .setContentTitle(hide_title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setAutoCancel(false)
                .setContentIntent(intent)
                .setLargeIcon(largeIcon)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();

    }

    /**
     * Builds a service-category notification on the quiet VoIP channel with secret visibility, so
     * nothing of it shows on a secure lockscreen. smallIcon is passed as the level argument of
     * setSmallIcon(icon, level), which selects a level inside the icon drawable.
     */
    static Notification createNotification(Context context, String contentTitle, String text,  int icon,  int smallIcon, Bitmap largeIcon, PendingIntent intent, boolean flush, int priority) {
        if (voipChannel == null) {
            new ApiTwentySixPlus();
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(voipChannel);
        // The two branches differ only in setLargeIcon; a null largeIcon takes the second branch
        // and builds without one.
        if (largeIcon != null) {
            return new Notification.Builder(context,VOIP_CHANNEL_ID)
                    .setContentTitle(contentTitle)
                    .setContentText(text)
                    .setSmallIcon(icon, smallIcon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(intent)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .build();
        }
        return new Notification.Builder(context,VOIP_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setSmallIcon(icon, smallIcon)
                .setContentIntent(intent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build();
    }

}
