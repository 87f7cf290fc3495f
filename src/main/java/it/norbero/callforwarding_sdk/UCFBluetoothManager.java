/*
 * Tracks whether a Bluetooth headset is connected and reacts to headset and SCO audio broadcasts.
 * init() reads the current headset state where permitted and registers this receiver for both
 * actions; destroy() unregisters it and clears the singleton. A headset change updates the flag
 * and, if a call is active, sends a "bluetoothalarm" broadcast to BluetoothAlarmReceiver. An SCO
 * change is forwarded to UCFCallManager as CONNECTED or DISCONNECTED. Both forwards happen only
 * while UCFManager is instantiated.
 */
package it.norbero.callforwarding_sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Follows the Bluetooth headset's connection and its SCO audio link. A headset connected during a
 * call takes the call audio; an SCO link coming up while a call rings answers it.
 */
public final class UCFBluetoothManager extends BroadcastReceiver {
    /**
     * Lazily created by getInstance() and cleared by destroy(); the getter is not synchronized.
     */
    private static UCFBluetoothManager instance;
    private Context mContext;
    private AudioManager mAudioManager;
    private boolean mHeadsetConnected = false;

    public static UCFBluetoothManager getInstance() {
        if (instance == null) {
            instance = new UCFBluetoothManager();
        }
        return instance;
    }

    /**
     * Must run before isBluetoothHeadsetAvailable reports anything but false, and before
     * disableBluetoothSCO can act, because it sets mAudioManager.
     */
    void init() {
        mContext = UCFAppService.getInstance().getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Reading the headset state needs BLUETOOTH_CONNECT from Android 12 on; without it the state
        // arrives with the next connection broadcast.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            // Taken as the starting value; it stays false when there is no adapter or no
            // permission.
            mHeadsetConnected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        }
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        mContext.registerReceiver(this, filter);
    }

    public boolean isBluetoothHeadsetAvailable() {
        return mHeadsetConnected;
    }

    /**
     * Does nothing before init() or while SCO is already off; otherwise it stops the SCO link and
     * clears the SCO routing flag.
     */
    void disableBluetoothSCO() {
        if (mAudioManager != null && mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing EXTRA_STATE counts as disconnected, and so do connecting or disconnecting
            // states; only STATE_CONNECTED sets the flag.
            mHeadsetConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
            Log.d("[UCFBluetoothManager] Headset connected: ", mHeadsetConnected);
            if (mHeadsetConnected && UCFManager.isInstanciated() && UCFCallManager.getInstance().isCallActive()) {
                context.sendBroadcast(new Intent("bluetoothalarm").setClass(context, BluetoothAlarmReceiver.class));
            }
        } else {
            // Any other action is the SCO update registered in init(); a missing extra and
            // intermediate states such as connecting all map to DISCONNECTED.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            Log.d("[UCFBluetoothManager] SCO audio state: ", state);
            if (UCFManager.isInstanciated()) {
                UCFCallManager.getInstance().updateBluetoothAudioState(state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                        ? EBluetoothAudioState.CONNECTED : EBluetoothAudioState.DISCONNECTED);
            }
        }
    }

    void destroy() {
        try {
            // Throws if init() never ran or the receiver is already unregistered; the exception is
            // only printed.
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the singleton in finally means the next getInstance() returns a new,
            // uninitialised manager even when unregistering failed.
            instance = null;
        }
    }

    public enum EBluetoothAudioState {
        CONNECTED,
        DISCONNECTED
    }
}
