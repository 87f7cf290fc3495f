/*
 * Tracks screen on/off broadcasts and, on some devices, a repeating wake-up alarm that keeps the
 * SIP core logged in. init must run first: it resolves a context, registers the shared instance
 * for screen events and, when Compatibility.isDeviceMax() holds, schedules the first alarm ten
 * minutes ahead. Each alarm delivery logs in again and then schedules the next alarm, so the
 * alarms form a chain that continues only while the core's keep-alive stays enabled. With
 * suspension prevention on, screen-off turns reachability and keep-alive off and screen-on turns
 * them back on, using the flag set by setPushReceived to record whether the screen woke after a
 * push.
 */
package it.norbero.callforwarding_sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.mediastream.MediastreamerAndroidContext;

public final class UCFKeepAliveHandler extends BroadcastReceiver {

    /**
     * Lazily created singleton; destroy clears it, so a later getInstance builds a new object
     * whose context must be resolved again by init.
     */
    private static UCFKeepAliveHandler instance;
    private Context mContext;
    private boolean mPushReceived = false;

    /**
     * Static, so isScreenOn can be read without an instance; it stays true until the first
     * screen-off broadcast.
     */
    private static boolean mScreenOn = true;
    /**
     * Set only when the screen turns on while mPushReceived is true, and cleared again by
     * screen-off.
     */
    private boolean mScreenOnAfterPush = false;

    public static UCFKeepAliveHandler getInstance() {
        if (instance == null) {
            instance = new UCFKeepAliveHandler();
        }
        return instance;
    }

    public void init() {
        if (mContext == null) {
            if (UCFAppService.isReady()) {
                mContext =
                        UCFAppService
                                .getInstance()
                                .getApplicationContext();
            } else {
                mContext = MediastreamerAndroidContext.getContext();
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registers the static instance rather than this; the two are the same object when init is
        // reached through getInstance.
        mContext.registerReceiver(instance, filter);

        if (Compatibility.isDeviceMax()) {
            createAlarm(mContext);
            Log.i("[UCFKeepAliveHandler] Keep alive handler scheduled");
        }
    }

    void setPushReceived() {
        mPushReceived = true;
    }

    boolean isScreenOnAfterPush() {
        return mScreenOnAfterPush;
    }

    private static void createAlarm(Context context) {
        createAlarm(context, 600); // seconds
    }

    private static void createAlarm(Context context, int secondsFromNow) {
        if (!UCFManager.getCore().isKeepAliveEnabled()) {
            return;
        }

        // The elapsed-realtime base keeps counting through deep sleep and ignores wall-clock
        // changes; 600 seconds puts the wake-up 600000 ms from now.
        long wakeUpTime = SystemClock.elapsedRealtime() + 1000 * secondsFromNow;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The explicit intent carries no action, which is how onReceive tells an alarm delivery
        // apart from the screen broadcasts.
        Intent intent = new Intent(context, UCFKeepAliveHandler.class);
        PendingIntent pi =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling the matching PendingIntent first drops any alarm still pending, so at most
        // one keep-alive alarm is queued.
        am.cancel(pi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later this variant may fire while the device is idle in Doze.
            am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, pi);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeUpTime, pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores every broadcast when the manager or its core is gone, since each branch below
        // calls into the core.
        if (!UCFManager.isInstanciated() || UCFManager.getLcIfManagerNotDestroyedOrNull() == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            if (Compatibility.isDeviceMax()) {
                // Keep-alive alarm fired (its intent has no action)
                Log.i("[UCFKeepAliveHandler] Login now");
                UCFManager.loginNow();
                // Blocks the receiving thread for two seconds after the login request, before the
                // next alarm is scheduled.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e("Cannot sleep for 2s", e);
                }
                // Rescheduling passes through the keep-alive check in createAlarm, so once
                // screen-off has disabled keep-alive the chain stops, and screen-on re-enables
                // keep-alive without creating a new alarm.
                createAlarm(context);
            }
        } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            mScreenOn = true;
            if (UCFCustoms.getInstance().isSuspensionPreventionEnabled()) {
                if (mPushReceived) {
                    Log.i(
                            "[UCFKeepAliveHandler] Screen is on (after a push notification), enabling reachability...");
                    mScreenOnAfterPush = true;
                    mPushReceived = false;
                } else {
                    Log.i(
                            "[UCFKeepAliveHandler] Screen is on (not after a push notification), enabling reachability...");
                }

                UCFManager.getCore().setNetworkReachable(true);
                UCFManager.getCore().setKeepAliveEnabled(true);
                UCFManager.loginNow();
            }
        } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            mScreenOn = false;

            if (UCFCustoms.getInstance().isSuspensionPreventionEnabled()) {
                Log.i("[UCFKeepAliveHandler] Screen is off, disabling reachability...");
                UCFManager.getCore().setKeepAliveEnabled(false);
                UCFManager.getCore().setNetworkReachable(false);
                // Screen-off discards any push that a screen-on has not yet matched.
                mPushReceived = false;
                mScreenOnAfterPush = false;
            }
        }
    }

    public static boolean isScreenOn() {
        return mScreenOn;
    }

    public void destroy() {
        try {
            // Throws if mContext is still null or the receiver was never registered; the exception
            // is caught either way, and instance is cleared regardless.
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instance = null;
        }
    }
}
