/*
 * Between init() and destroy(), this receiver gets the connectivity broadcasts. It calls
 * UCFManager.connectivityChanged() for each one, if UCFManager exists, and ignores the intent's
 * contents.
 */
package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Hands every connectivity change to UCFManager, which re-registers on the new network.
 */
final class UCFNetworkManager extends BroadcastReceiver {
    private static UCFNetworkManager instance;
    private Context mContext;

    static UCFNetworkManager getInstance() {
        if (instance == null) {
            instance = new UCFNetworkManager();
        }
        return instance;
    }

    /**
     * Registers on the application context, so the receiver's lifetime follows destroy() rather
     * than any screen.
     */
    void init() {
        mContext = UCFAppService.getInstance().getApplicationContext();
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("[UCFNetworkManager] Connectivity changed");
        if (UCFManager.isInstanciated()) {
            UCFManager.getInstance().connectivityChanged();
        }
    }

    void destroy() {
        try {
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so a later getInstance() and init() register a fresh receiver
            // even when unregistering threw.
            instance = null;
        }
    }
}
