package it.norbero.callforwarding_sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, where the SIP core is iterated and the screens live.
 */
public final class UIThreadDispatcher {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void dispatch(Runnable r) {
        mHandler.post(r);
    }

    public static void dispatchDelayed(Runnable r, long delayMs) {
        mHandler.postDelayed(r, delayMs);
    }
}
