/*
 * Holds one proximity wake lock made from the first activity's application context. activate()
 * acquires it, and the static deactivate() releases it, doing nothing before any instance exists.
 */
package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the proximity sensor is covered (phone at the ear), through the
 * system's proximity wake lock.
 */
final class UCFProximitySensorHandler {
    private static UCFProximitySensorHandler instance;
    private final PowerManager.WakeLock mWakeLock;

    private UCFProximitySensorHandler(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "UCF:proximity");
    }

    /**
     * Uses the application context so the singleton does not keep the activity; later calls ignore
     * their argument.
     */
    static synchronized UCFProximitySensorHandler getInstance(Activity activity) {
        if (instance == null) {
            instance = new UCFProximitySensorHandler(activity.getApplicationContext());
        }
        return instance;
    }

    void activate() {
        // Wake locks are reference-counted by default, so the isHeld checks keep one acquire
        // matched by one release.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    static synchronized void deactivate() {
        if (instance != null && instance.mWakeLock.isHeld()) {
            instance.mWakeLock.release();
        }
    }
}
