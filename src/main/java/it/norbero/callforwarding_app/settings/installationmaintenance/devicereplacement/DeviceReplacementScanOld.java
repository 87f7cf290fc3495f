/*
 * First step of device replacement: reads the broken device's QR code, checks with the cloud that
 * it may be replaced, and then opens DeviceReplacementScanNew with that device's UID. The scan
 * button starts the inherited scan, and onQRCodeScanned hands scannedQRCode to parseScannedQRCode.
 * A single status request then decides between launching the next step and showing an error
 * dialog. No state is kept in fields; the UID travels only in the intent extras.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class DeviceReplacementScanOld extends UCFQRCodeScanActivity {
    private static final String TAG = "[DeviceReplacement] ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_replacement_scan_old);

        findViewById(R.id.scan_button).setOnClickListener((view) -> {
            scanQRCode();
        });
    }

    @Override
    protected void onQRCodeScanned() {
        super.onQRCodeScanned();
        Log.d(TAG + "Scanned QR code ", scannedQRCode);
        parseScannedQRCode();
    }

    void parseScannedQRCode() {
        UCFDevice device = UCFDeviceManager.convertToDevice(scannedQRCode, UCFQRCode.Destination.QRCODE_INSTALLATION);
        // A device passes only when it is non-null and has extended configuration enabled. A null
        // device enters this branch but is rejected by the check below, while one without extended
        // configuration falls to the final else.
        if (device == null || device.extendedConfigurationEnabled()) {
            // Only NORBERO_CLOUD and LOCAL management types query the cloud. Any other type is
            // rejected without a request.
            if (device != null && (device.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD || device.deviceStatusManagementType() == UCFDevice.EManagementType.LOCAL)) {
                UCFProgressDialog.getInstance().show(this);
                UCFCloudManager.getInstance(this).getDeviceStatusByQRCode(device.getDeviceType(), device.getScannedQRCode(), UCFQRCode.Destination.QRCODE_INSTALLATION, new ICloudManagerListener() {
                    @Override
                    public void onGetDeviceStatusResult(int errorCode, EDeviceStatus deviceStatus, String installationName, boolean isOwnedByAnotherUser) {
                        Log.d(TAG + "Get device status result ", errorCode);
                        // Dismissed before any branching, so every outcome, error or success,
                        // leaves the progress dialog closed.
                        UCFProgressDialog.getInstance().dismiss();
                        if (errorCode == 0) {
                            // The device is accepted when the cloud reports MAINTENANCE, or
                            // whenever its status is managed locally, whatever status came back.
                            if (deviceStatus == EDeviceStatus.MAINTENANCE || device.deviceStatusManagementType() == UCFDevice.EManagementType.LOCAL) {
                                // Only a device flagged as owned by another user moves on; when
                                // the flag is false, the no-owner error is shown instead.
                                if (isOwnedByAnotherUser) {
                                    Bundle bundle = new Bundle();
                                    // The key must match the one DeviceReplacementScanNew reads,
                                    // or that screen gets a null broken UID.
                                    bundle.putString("broken_device_uid", device.getDeviceUID());
                                    Intent intent = new Intent();
                                    intent.setClass(DeviceReplacementScanOld.this, DeviceReplacementScanNew.class);
                                    intent.putExtras(bundle);
                                    // Started for a result with request code 668, the same value
                                    // FirmwareUpgrade uses for its launches.
                                    startActivityForResult(intent, 668);
                                } else {
                                    displayError(R.string.dg_error_device_has_no_owner);
                                }
                            } else {
                                displayError(R.string.dg_error_device_not_in_maintenance);
                            }
                        } else {
                            // Same mapping as in DeviceReplacementScanNew: 22 shows the generic
                            // error with error_001, 1014 shows an invalid QR code, and any other
                            // code shows an unreachable server.
                            switch (errorCode) {
                                case 22:
                                    displayError(getResources().getString(R.string.error) + " (" +
                                            getResources().getString(R.string.error_001) + ")");
                                    break;
                                case 1014:
                                    displayError(R.string.wizard_error_qrcode_not_valid);
                                    break;
                                default:
                                    displayError(R.string.wizard_error_server_not_reachable);
                                    break;
                            }
                        }
                    }
                });
            } else {
                displayError(R.string.wizard_error_qrcode_not_valid);
            }
        } else {
            // Reached for a parsed device whose extended configuration is disabled.
            displayError(R.string.wizard_error_qrcode_not_valid);
        }
    }

    // Utility methods to display errors
    private void displayError(int message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setTitle(getString(R.string.error)).setPositiveButton(R.string.button_ok, null)
                .create().show();
    }
    private void displayError(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setTitle(getString(R.string.error)).setPositiveButton(R.string.button_ok, null)
                .create().show();
    }
}
