package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.norbero.callforwarding_sdk.logger.Log;

public class BluetoothAlarmReceiver extends BroadcastReceiver {

    /*
    Routes the call audio to Bluetooth when the "bluetoothalarm" broadcast is received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("bluetoothalarm")) {
            Log.d("Bluetooth alarm");
            if(UCFManager.isInstanciated())
                UCFCallManager.getInstance().routeAudioToBluetooth();
        }
    }
}
