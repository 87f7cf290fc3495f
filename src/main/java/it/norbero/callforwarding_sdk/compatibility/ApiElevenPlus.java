/*
 * Builds notifications with Notification.Builder and sets the in-call audio mode. The three
 * builder methods, for alarm, in-call and status notifications, are also used by ApiSixteenPlus
 * and ApiTwentyOnePlus. Those classes add priority, category and visibility and then call build().
 * The create methods here finish the same builders with getNotification(). Cloud notifications are
 * made exactly like alarms.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

/**
 * Notifications for API 11 to 15, without channels, priority or category. The builders are shared
 * with the higher levels, which add what their API offers.
 */
class ApiElevenPlus {
    /**
     * An alarm plays the default sound, vibration and lights, and disappears when tapped.
     */
    static Notification.Builder alarmBuilder(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        return new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);
    }

    /**
     * As on API 26, the shown title is hide_title and a tap leaves the notification in place.
     */
    static Notification.Builder inCallBuilder(Context context, String text, int icon, Bitmap largeIcon, String hide_title, PendingIntent intent) {
        // No defaults are set, so an in-call notification is silent, unlike an alarm.
        return new Notification.Builder(context)
                .setContentTitle(hide_title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setContentIntent(intent)
                .setAutoCancel(false);
    }

    /**
     * smallIcon is the level of the icon resource, as on API 26.
     */
    static Notification.Builder statusBuilder(Context context, String contentTitle, String text, int icon, int smallIcon, Bitmap largeIcon, PendingIntent intent) {
        // The two-argument setSmallIcon picks a level of a level-list drawable, so one icon
        // resource can show several states.
        return new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(text)
                .setSmallIcon(icon, smallIcon)
                .setLargeIcon(largeIcon)
                .setContentIntent(intent);
    }

    /**
     * getNotification() is the name build() had before API 16.
     */
    static Notification createAlarmNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        return alarmBuilder(context, contentTitle, text, icon, largeIcon, intent).getNotification();
    }

    static Notification createCloudNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        return createAlarmNotification(context, contentTitle, text, icon, largeIcon, intent);
    }

    static Notification createInCallNotification(Context context, String title, String text, int icon, Bitmap largeIcon, String hide_title, PendingIntent intent) {
        return inCallBuilder(context, text, icon, largeIcon, hide_title, intent).getNotification();
    }

    /**
     * The status notification sets neither auto-cancel nor defaults, so it stays after a tap and
     * makes no sound.
     */
    static Notification createNotification(Context context, String contentTitle, String text, int icon, int smallIcon, Bitmap largeIcon, PendingIntent intent, boolean flush) {
        return statusBuilder(context, contentTitle, text, icon, smallIcon, largeIcon, intent).getNotification();
    }

    /**
     * MODE_IN_COMMUNICATION (API 11) is the mode for VoIP calls.
     */
    static void setAudioManagerInCallMode(AudioManager am) {
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }
}
