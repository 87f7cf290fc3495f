/*
 * Chooses the device family for a firmware upgrade and opens FirmwareUpgradeScan, storing the
 * choice in the shared UCFDeviceFwUpgradeManager singleton. onCreate first checks that manager: a
 * running upgrade reopens FirmwareUpgradeExecution, and an activated one is reset. Otherwise,
 * valid installer tools data picks the device model automatically.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15_16_18_19;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_31_32_33;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;

public class FirmwareUpgrade extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firmware_upgrade);

        // Only the 108383 button is made visible here; the others keep the visibility set in the
        // layout.
        findViewById(R.id.cfw_108383_button).setVisibility(View.VISIBLE);

        findViewById(R.id.cfw_108383_button).setOnClickListener((view) -> {
            scanForDevice(new UCFDevice1083_83());
        });

        findViewById(R.id.cfw_1760_1X_button).setOnClickListener((view)-> {
            scanForDevice(new UCFDevice1760_15_16_18_19());
        });

        findViewById(R.id.cfw_1760_3X_button).setOnClickListener((view)-> {
            scanForDevice(new UCFDevice1760_31_32_33());
        });

        // check if the Firmware Upgrade is running
        if (UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
            // The chooser finishes right after, so the execution screen replaces it instead of
            // stacking on top of it.
            Intent intent = new Intent();
            intent.setClass(this, FirmwareUpgradeExecution.class);
            startActivityForResult(intent, 668);
            finish();
        } else {
            // check if the Firmware Upgrade is activated
            if (UCFDeviceFwUpgradeManager.getInstance().isActivated()) {
                UCFDeviceFwUpgradeManager.getInstance().reset();
            } else {
                // when the installer tools data are valid, scan for the device model they report
                if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
                    // The model string reported by the installer tools is mapped through
                    // EDeviceType.fromString and turned into a device, bypassing the buttons.
                    EDeviceType deviceType = EDeviceType.fromString(UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo().getModel());
                    scanForDevice(UCFDevice.convertToDevice(deviceType));
                }
            }
        }
    }

    /**
     * The device is stored in the shared manager before the scan screen is launched, since the
     * intent carries no extras.
     */
    protected void scanForDevice(UCFDevice device) {
        UCFDeviceFwUpgradeManager.getInstance().setDevice(device);

        Intent intent = new Intent();
        intent.setClass(this, FirmwareUpgradeScan.class);
        // With valid installer tools data, the scan starts in a new task and this chooser
        // finishes, so the automatic path from onCreate leaves no chooser behind.
        if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivityForResult(intent, 668);
        if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
            finish();
        }
    }

}
