/*
 * Second step of device replacement: reads the new device's QR code, checks its state with the
 * cloud and, if it is accepted, asks the cloud to replace the broken device with it. The broken
 * device's UID arrives in the launching intent from DeviceReplacementScanOld, and the new UID is
 * stored during parsing. Control runs from the scan button to onQRCodeScanned, parseScannedQRCode
 * and the status callback, then to replaceDevice after a short delay. The shared UCFProgressDialog
 * singleton stays up while each cloud request is pending.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class DeviceReplacementScanNew extends UCFQRCodeScanActivity {
    private static final String TAG = "[DeviceReplacementFinalization] ";

    /**
     * Read from the "broken_device_uid" extra; it stays null when the intent has no extras and is
     * passed as-is to replaceDevice.
     */
    private String brokenDeviceUID;
    /**
     * Set as soon as a scanned device passes the local validity check, before the cloud has
     * confirmed it.
     */
    private String newDeviceUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_replacement_scan_new);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            brokenDeviceUID =  bundle.getString("broken_device_uid");
        }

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

    /**
     * Converts scannedQRCode for the installation destination; a null or invalid device is
     * rejected locally without any cloud request.
     */
    void parseScannedQRCode() {
        UCFDevice device = UCFDeviceManager.convertToDevice(scannedQRCode, UCFQRCode.Destination.QRCODE_INSTALLATION);
        if (device != null && device.isValid()) {
            this.newDeviceUID = device.getDeviceUID();
            UCFProgressDialog.getInstance().show(this);
            UCFCloudManager.getInstance(this).getDeviceStatusByQRCode(device.getDeviceType(), device.getScannedQRCode(), UCFQRCode.Destination.QRCODE_INSTALLATION, new ICloudManagerListener() {
                @Override
                public void onGetDeviceStatusResult(int errorCode, EDeviceStatus deviceStatus, String installationName, boolean isOwnedByAnotherUser) {
                    Log.d(TAG + "Get device status result ", errorCode);
                    if (errorCode == 0) {
                        // The new device is accepted when the cloud reports WORKING, or whenever
                        // its status is managed locally, whatever status came back.
                        if (deviceStatus == EDeviceStatus.WORKING || device.deviceStatusManagementType() == UCFDevice.EManagementType.LOCAL) {
                            // A device owned by another user is refused. Otherwise the progress
                            // dialog is left up, and replaceDevice runs on the main thread, where
                            // it shows the dialog again and dismisses it in its own callback.
                            if (isOwnedByAnotherUser) {
                                UCFProgressDialog.getInstance().dismiss();
                                displayError(R.string.dg_error_device_owned_by_another_user);
                            } else {
                                // wait 100ms before starting the replacement
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    replaceDevice();
                                }, 100);
                            }
                        } else {
                            UCFProgressDialog.getInstance().dismiss();
                            // FACTORY shows the factory error; any other non-working status,
                            // MAINTENANCE included, shows the maintenance error.
                            displayError((deviceStatus==EDeviceStatus.FACTORY) ? R.string.dg_error_device_in_factory : R.string.dg_error_device_in_maintenance);
                        }
                    } else {
                        UCFProgressDialog.getInstance().dismiss();
                        // Code 22 shows the generic error with the error_001 text in parentheses,
                        // 1014 is reported as an invalid QR code, and every other nonzero code as
                        // an unreachable server.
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
    }

    void replaceDevice() {
        UCFProgressDialog.getInstance().show(this);
        // Sends both UIDs in one request; the result callback is where the progress dialog shown
        // here gets dismissed.
        UCFCloudManager.getInstance(this).replaceDevice(this.brokenDeviceUID, this.newDeviceUID, new ICloudManagerListener() {
            @Override
            public void onReplaceDeviceResult(int result) {
                Log.d(TAG + "Replace device result ", result);
                UCFProgressDialog.getInstance().dismiss();

                // On result 0 a long toast confirms success and Main is started in a new task;
                // this code does not finish the current activity.
                if (result == 0) {
                    Context context = getApplicationContext();
                    CharSequence text = getString(R.string.to_operation_succeeded);
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();

                    Intent myIntent = new Intent(getApplicationContext(), Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DeviceReplacementScanNew.this.startActivity(myIntent);
                } else {
                    // Any nonzero result is shown as an unreachable server, without telling codes
                    // apart.
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    // Utility methods to display errors
    private void displayError(int message) {
        new AlertDialog.Builder(this).setMessage(message)
            .setTitle(getString(R.string.error)).setPositiveButton(R.string.button_ok, null)
            .create().show();
    }
    /**
     * String overload for messages assembled at runtime, such as the combined text for error code
     * 22.
     */
    private void displayError(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setTitle(getString(R.string.error)).setPositiveButton(R.string.button_ok, null)
                .create().show();
    }
}
