/*
 * Picks the notification and audio helpers that match the running Android version, testing API
 * levels from newest to oldest so that the first level the device meets wins. Each public method
 * forwards its arguments to the static method of the same name on one per-level class. Lower
 * levels receive fewer arguments where their methods take fewer. Wake-up and incoming-call
 * notifications are built only from API 29 and throw a checked Exception below it, so callers must
 * handle that. Each comparison is made with Version.sdkAboveOrEqual from the linphone mediastream
 * library.
 */
package it.norbero.callforwarding_sdk.compatibility;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;

import org.linphone.mediastream.Version;

public class Compatibility {
    /**
     * On API 28 or lower no notification is built and the caller receives an Exception instead.
     */
    public static Notification createWakeUpNotification(Context context,String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) throws Exception {
        if(Version.sdkAboveOrEqual(Build.VERSION_CODES.Q)) {
            return ApiTwentySixPlus.createWakeUpNotification(context,contentTitle, text, icon, largeIcon, intent);
        } else {
            throw new Exception("Incoming Call Notifications are available only for API >= 29");
        }
    }

    public static Notification createAlarmNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        // Worked case: on API 23 the O (26) test fails and LOLLIPOP (21) matches, so
        // ApiTwentyOnePlus builds the notification. The branches must stay in newest-first order,
        // or an older helper would capture newer devices.
        if(Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            return ApiTwentySixPlus.createAlarmNotification(context,contentTitle, text, icon, largeIcon, intent);
        } else if(Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            return ApiTwentyOnePlus.createAlarmNotification( context, contentTitle, text, icon, largeIcon, intent);
        } else if(Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN)) {
            return ApiSixteenPlus.createAlarmNotification(context, contentTitle, text, icon, largeIcon, intent);
        } else if(Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB)) {
            return ApiElevenPlus.createAlarmNotification(context, contentTitle, text, icon, largeIcon, intent);
        } else {
            return ApiFivePlus.createAlarmNotification(context, contentTitle, text, icon, largeIcon, intent);
        }
    }

    /**
     * callId is passed through unchanged and, on API 29 and above, appended to the notification
     * text.
     */
    public static Notification createIncomingCallNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, String callId, PendingIntent intent) throws Exception {
        if(Version.sdkAboveOrEqual(Build.VERSION_CODES.Q)) {
            return ApiTwentySixPlus.createIncomingCallNotification(context,contentTitle, text, icon, largeIcon, callId, intent);
        } else {
            throw new Exception("Incoming Call Notifications are available only for API >= 29");
        }
    }

    /**
     * Same newest-first cascade. Below HONEYCOMB (11) only title, text, icon and intent are
     * forwarded, and largeIcon and hide_title are dropped.
     */
    public static Notification createInCallNotification(Context context, String title, String text, int icon, Bitmap largeIcon, String hide_title, PendingIntent intent ) {
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            return ApiTwentySixPlus.createInCallNotification(context, title,text,icon,largeIcon,hide_title, intent);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            return ApiTwentyOnePlus.createInCallNotification(context, title,text,icon,largeIcon,hide_title, intent);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN)) {
            return ApiSixteenPlus.createInCallNotification(context, title,text,icon,largeIcon,hide_title, intent);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB)) {
            return ApiElevenPlus.createInCallNotification(context, title,text,icon,largeIcon,hide_title, intent);
        } else {
            return ApiFivePlus.createInCallNotification(context, title,text,icon, intent);
        }
    }

    /**
     * Same cascade as createAlarmNotification; from O upward the result is the same alarm-channel
     * notification that createAlarmNotification produces.
     */
    public static Notification createCloudNotification(Context context, String contentTitle, String text, int icon, Bitmap largeIcon, PendingIntent intent) {
        if(Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            return ApiTwentySixPlus.createCloudNotification(context,contentTitle, text, icon, largeIcon, intent);
        } else if(Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            return ApiTwentyOnePlus.createCloudNotification( context, contentTitle, text, icon, largeIcon, intent);
        } else if(Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN)) {
            return ApiSixteenPlus.createCloudNotification(context, contentTitle, text, icon, largeIcon, intent);
        } else if(Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB)) {
            return ApiElevenPlus.createCloudNotification(context, contentTitle, text, icon, largeIcon, intent);
        } else {
            return ApiFivePlus.createCloudNotification(context, contentTitle, text, icon, largeIcon, intent);
        }
    }

    /**
     * Arguments pass by position: iconLevel becomes the icon level of each builder's smallIcon
     * parameter.
     */
    public static Notification createNotification(Context context, String contentTitle, String text, int icon, int iconLevel, Bitmap largeIcon, PendingIntent pendingIntent, boolean flush, int priority) {
        // From O upward the notification is posted on the low-importance VoIP channel, and on
        // those levels the channel's importance governs how the notification is presented.
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.O)) {
            return ApiTwentySixPlus.createNotification(context, contentTitle,text,icon,iconLevel,largeIcon,pendingIntent,flush,priority);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.LOLLIPOP)) {
            return ApiTwentyOnePlus.createNotification(context, contentTitle,text,icon,iconLevel,largeIcon,pendingIntent,flush,priority);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.JELLY_BEAN)) {
            return ApiSixteenPlus.createNotification(context, contentTitle,text,icon,iconLevel,largeIcon,pendingIntent,flush,priority);
        } else if (Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB)) {
            // This level takes no priority argument, and the level below also drops largeIcon.
            return ApiElevenPlus.createNotification(context, contentTitle,text,icon,iconLevel,largeIcon,pendingIntent,flush);
        } else {
            return ApiFivePlus.createNotification(context, contentTitle,text,icon,iconLevel,pendingIntent,flush);
        }
    }

    /**
     * HONEYCOMB (11) is the only split: devices at level 11 or above use ApiElevenPlus, older ones
     * ApiFivePlus.
     */
    public static void setAudioManagerInCallMode(AudioManager am) {
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB)) {
            ApiElevenPlus.setAudioManagerInCallMode(am);
        } else {
            ApiFivePlus.setAudioManagerInCallMode(am);
        }
    }

    /**
     * Returns true only when Build.MODEL begins with the exact prefix "1717.". For example,
     * "1717.A" matches, while "A1717." and "1717" do not, because the test is case- and
     * position-sensitive.
     */
    public static boolean isDeviceMax() {
        return Build.MODEL.startsWith("1717.");
    }
}
