/*
 * Tracks wired-headset plug state from ACTION_HEADSET_PLUG broadcasts through a lazily created
 * singleton receiver and, when UCFManager exists, asks the call manager to route audio to the
 * receiver on plug or to re-route automatically on unplug. init registers the receiver and destroy
 * unregisters it and drops the singleton.
 */
package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.mediastream.MediastreamerAndroidContext;

public final class UCFHeadsetPlugManager extends BroadcastReceiver {
    private static final String EXTRA_STATE = "state";
    private static UCFHeadsetPlugManager instance;
    private Context mContext;
    /**
     * Holds the last broadcast state and starts false until the first broadcast arrives.
     */
    private boolean plugged = false;

    public static UCFHeadsetPlugManager getInstance() {
        if (instance == null) {
            instance = new UCFHeadsetPlugManager();
        }

        return instance;
    }

    /**
     * The context is chosen once: the app service's application context if it is ready, otherwise
     * the mediastreamer context; each call registers the receiver again.
     */
    public void init() {
        if (mContext == null) {
            if (UCFAppService.isReady()) {
                mContext = UCFAppService.getInstance().getApplicationContext();
            } else {
                mContext = MediastreamerAndroidContext.getContext();
            }
        }
        // Registers the static instance rather than this, so getInstance must have created it
        // first.
        mContext.registerReceiver(instance, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public boolean isHeadsetPlugged() {
        return plugged;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The "state" extra is used as an enum index: 0 gives UNPLUGGED, 1 gives PLUGGED, and a
        // missing extra defaults to UNPLUGGED.
        EPlugState state = EPlugState.values()[intent.getIntExtra(EXTRA_STATE, EPlugState.UNPLUGGED.ordinal())];
        if (state == EPlugState.PLUGGED) {
            Log.d("[UCFHeadsetPlugManager] Headset plugged!");
            plugged = true;

            if (UCFManager.isInstanciated()) {
                UCFCallManager.getInstance().routeAudioToReceiver();
            }
        } else {
            Log.d("[UCFHeadsetPlugManager] Headset not plugged!");
            plugged = false;

            if (UCFManager.isInstanciated()) {
                UCFCallManager.getInstance().autoRouteAudio();
            }
        }
    }

    /**
     * Failures while unregistering are only printed, and instance is cleared in every case, so the
     * next getInstance builds a new receiver.
     */
    public void destroy() {
        try {
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instance = null;
        }
    }

    //Plug Status Enum
    public enum EPlugState {
        UNPLUGGED,
        PLUGGED
    }
}
