/*
 * Reuses ApiElevenPlus's builders and finishes them with build(), which exists from API 16. Alarms
 * get PRIORITY_MAX, and so do cloud notifications, which are built as alarms; status notifications
 * take the caller's priority. In-call ones set none, so the builder default applies.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Notifications for API 16 to 20: the API 11 ones with a priority, built with build().
 */
class ApiSixteenPlus {
    static Notification createAlarmNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        return ApiElevenPlus.alarmBuilder(context, contentTitle, text, icon, largeIcon, intent)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
    }

    static Notification createCloudNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        return createAlarmNotification(context, contentTitle, text, icon, largeIcon, intent);
    }

    static Notification createInCallNotification(Context context, String title, String text, int icon, Bitmap largeIcon, String hide_title, PendingIntent intent) {
        return ApiElevenPlus.inCallBuilder(context, text, icon, largeIcon, hide_title, intent).build();
    }

    /**
     * priority is one of Notification.PRIORITY_*, from MIN (-2) to MAX (2).
     */
    static Notification createNotification(Context context, String contentTitle, String text, int icon, int smallIcon, Bitmap largeIcon, PendingIntent intent, boolean flush, int priority) {
        return ApiElevenPlus.statusBuilder(context, contentTitle, text, icon, smallIcon, largeIcon, intent)
                .setPriority(priority)
                .build();
    }
}
