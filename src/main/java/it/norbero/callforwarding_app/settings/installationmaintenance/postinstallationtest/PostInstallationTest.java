/*
 * Reads a channel number and makes sure InstallationMaintenance holds a device. It then removes
 * any existing service for the test device's UID on that channel and activates
 * UCFDeviceTestManager on the channel. The activity finishes right after the activate call
 * returns.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

/**
 * Starts the test mode of the configured device on the channel the installer enters, as Main does
 * on the call-test channel for the other devices, and returns RESULT_OK to the caller.
 */
public class PostInstallationTest extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_installation_test);
        final EditText channel = findViewById(R.id.channel_edit);
        findViewById(R.id.start_button).setOnClickListener(v -> {
            String text = channel.getText().toString().trim();
            // An empty field is refused before parsing, and the user stays on the screen.
            if (text.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.post_installation_test_channel_missing)
                        .setTitle(getString(R.string.error))
                        .setPositiveButton(R.string.button_ok, null)
                        .create()
                        .show();
                return;
            }
            activate(Integer.parseInt(text));
        });
    }

    private void activate(int channel) {
        // After a restart only the test manager still knows the device.
        UCFDevice device = InstallationMaintenance.getDevice();
        // The recovered device is written back so that screens reading InstallationMaintenance
        // later see it; it may still be null.
        if (device == null) {
            device = UCFDeviceTestManager.getInstance().getDevice();
            InstallationMaintenance.setDevice(device);
        }
        // Removal comes before activation, both keyed by the same channel.
        UCFServiceManager.getInstance().removeService(UCFDeviceTestManager.getInstance().getDeviceUID(), channel);
        // The second argument is true when no device is known or the device uses the NORBERO_CLOUD
        // management type, and false for any other management type.
        UCFDeviceTestManager.getInstance().activate(channel,
                device == null || device.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD);
        setResult(RESULT_OK);
        finish();
    }
}
