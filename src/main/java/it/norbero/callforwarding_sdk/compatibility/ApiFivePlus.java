/*
 * Builds notifications with the old Notification constructor and sets the in-call audio mode. A
 * private helper stamps the time as now, sets the tap intent and ORs in flags; each create method
 * picks the flags. Only the icon, ticker text, tap intent, flags and icon level reach the
 * notification.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

/**
 * Below API 11 there is no Notification.Builder: a notification is its icon, ticker text and tap
 * intent.
 */
class ApiFivePlus {
    private static Notification notification(int icon, String text, PendingIntent intent, int flags) {
        Notification notif = new Notification(icon, text, System.currentTimeMillis());
        notif.contentIntent = intent;
        // ORed in so flags set by the constructor stay.
        notif.flags |= flags;
        return notif;
    }

    static Notification createAlarmNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        // An alarm closes on tap and uses the default sound, vibration and lights.
        Notification notif = notification(icon, text, intent, Notification.FLAG_AUTO_CANCEL);
        notif.defaults = Notification.DEFAULT_ALL;
        return notif;
    }

    static Notification createCloudNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        return createAlarmNotification(context, contentTitle, text, icon, largeIcon, intent);
    }

    static Notification createInCallNotification(Context context, String title, String text, int icon, PendingIntent intent) {
        // FLAG_ONGOING_EVENT keeps in-call notifications from being swiped away.
        return notification(icon, text, intent, Notification.FLAG_ONGOING_EVENT);
    }

    static Notification createNotification(Context context, String contentTitle, String text, int icon, int smallIcon, PendingIntent intent, boolean flush) {
        Notification notif = notification(icon, text, intent, Notification.FLAG_ONGOING_EVENT);
        // iconLevel plays the part of the two-argument setSmallIcon at API 11.
        notif.iconLevel = smallIcon;
        return notif;
    }

    /**
     * MODE_IN_COMMUNICATION does not exist yet at these levels.
     */
    static void setAudioManagerInCallMode(AudioManager am) {
        am.setMode(AudioManager.MODE_IN_CALL);
    }
}
