/*
 * Binds five switches to settings held by UCFCustoms. Most go through the singleton; STUN and
 * random ports go through static accessors that take this activity as context. Each switch writes
 * its setting as soon as it changes, so there is no save step. The incoming-calls switch shows the
 * inverse of the stored incoming-disable flag and decides whether the Wi-Fi-only switch can be
 * used.
 */
package it.norbero.callforwarding_app.settings.appconfiguration;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

/**
 * Incoming calls and Wi-Fi-only as in AppConfiguration, plus STUN, random media ports (both
 * applied when the SIP core next starts) and suspension prevention.
 */
public class AppConfigurationAdvanced extends UCFGenericActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_configuration_advanced);
        final SwitchCompat switchOff = findViewById(R.id.switch_off);
        // Final because the incoming-calls listener enables and disables this switch.
        final SwitchCompat switchWifi = findViewById(R.id.switch_wifionly);
        SwitchCompat switchStun = findViewById(R.id.switch_stun);
        SwitchCompat switchRandPort = findViewById(R.id.switch_rand_port);
        SwitchCompat switchSuspension = findViewById(R.id.switch_suspension_prevention);

        // States are shown before the listeners are set, so opening the screen changes nothing.
        switchOff.setChecked(!UCFCustoms.getInstance().getIncomingDisable());
        switchWifi.setChecked(UCFCustoms.getInstance().getWifiOnly());
        // Wi-Fi-only is editable only while incoming calls are on; disabling the switch leaves its
        // stored value as it is.
        switchWifi.setEnabled(switchOff.isChecked());
        switchStun.setChecked(UCFCustoms.getStunEnabled(this));
        switchRandPort.setChecked(UCFCustoms.getRandPortEnabled(this));
        switchSuspension.setChecked(UCFCustoms.getInstance().isSuspensionPreventionEnabled());

        switchOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
            switchWifi.setEnabled(isChecked);
            // The switch means incoming calls are enabled, so its state is negated before it is
            // stored as the disable flag.
            UCFCustoms.getInstance().setIncomingDisable(!isChecked);
        });
        switchWifi.setOnCheckedChangeListener((buttonView, isChecked) -> UCFCustoms.getInstance().setWifiOnly(isChecked));
        switchStun.setOnCheckedChangeListener((buttonView, isChecked) -> UCFCustoms.setStunEnabled(this, isChecked));
        switchRandPort.setOnCheckedChangeListener((buttonView, isChecked) -> UCFCustoms.setRandPortEnabled(this, isChecked));
        switchSuspension.setOnCheckedChangeListener((buttonView, isChecked) -> UCFCustoms.getInstance().setSuspensionPreventionEnabled(isChecked));
    }
}
