/*
 * Scans a device's QR code, checks it against the installer's configured device, and prepares a
 * firmware upgrade through the cloud before handing off to FirmwareUpgradeExecution. A scan runs a
 * chain of asynchronous steps: local checks in onQRCodeScanned, then latest-firmware lookup,
 * device status, SIP accounts, and finally activation of the shared UCFDeviceFwUpgradeManager with
 * a 10 second timeout. The manager's listener callbacks feed checkFwUpgradeNeeded, which stops the
 * timeout and either opens the execution screen, asks the user, or reports the device as up to
 * date. The manager singleton holds the chosen device and installer data between steps and
 * screens, and the alertShown flag keeps manager callbacks from opening a prompt while one of this
 * screen's dialogs is up. The listener is registered in onResume and removed in onPause.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsApartmentInfo;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDeviceInfo;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on the scan activity base class to fill scannedQRCode and call onQRCodeScanned, and acts
 * as the upgrade manager's listener so state changes reach checkFwUpgradeNeeded.
 */
public class FirmwareUpgradeScan extends UCFQRCodeScanActivity implements IDeviceFwUpgradeManagerListener {

    /**
     * Non-null only while waiting for the device to report its firmware after activation; the
     * timeout task re-checks it on the UI thread, so nulling it in stopDeviceFwVersionTimer also
     * silences a task that has already fired.
     */
    private Timer deviceFwVersionTimer;
    /**
     * In seconds; scheduled as 1000L * 10 = 10000 ms.
     */
    private final int DEVICE_FW_VERSION_WAITING_TIME = 10;
    /**
     * Installation name returned with the cloud device status, given to the manager just before
     * activate.
     */
    private String deviceInstallationName;
    /**
     * Last status reported by the cloud; chooseFwUpgrade uses it to decide whether the user may
     * upgrade. Stays NONE until a status reply succeeds.
     */
    private EDeviceStatus deviceStatus = EDeviceStatus.NONE;
    /**
     * True while a modal dialog from this screen is open; the ready branch of checkFwUpgradeNeeded
     * is skipped while set, and each dialog's buttons clear it.
     */
    private boolean alertShown = false;
    /**
     * Raw JSON replies of the SIP-account requests in request order, later merged into the
     * installer data.
     */
    List<String> jsonListResponse = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firmware_upgrade_scan);

        // Picks the scan instructions for the selected device type; other types keep the layout's
        // default text.
        if(UCFDeviceFwUpgradeManager.getInstance().getDeviceType() == EDeviceType.CFW_1083_83) {
            ((TextView) findViewById(R.id.content)).setText(R.string.settings_firmware_upgrade_1083_83_scan);
        } else if(UCFDeviceFwUpgradeManager.getInstance().getDeviceType() == EDeviceType.CFW_1760_16) {
            ((TextView) findViewById(R.id.content)).setText(R.string.settings_firmware_upgrade_1760_1X_scan);
        } else if(UCFDeviceFwUpgradeManager.getInstance().getDeviceType() == EDeviceType.CFW_1760_31) {
            ((TextView) findViewById(R.id.content)).setText(R.string.settings_firmware_upgrade_1760_3X_scan);
        }

        findViewById(R.id.scan_button).setOnClickListener(v -> {
            scanQRCode();
        });

        // An upgrade already in progress skips scanning entirely: the execution screen opens and
        // this one finishes so Back does not return here.
        if(UCFDeviceFwUpgradeManager.getInstance().isRunning()) {

            Intent intent = new Intent();
            intent.setClass(FirmwareUpgradeScan.this, FirmwareUpgradeExecution.class);
            startActivityForResult(intent, 668);
            finish();

        } else if(UCFDeviceFwUpgradeManager.getInstance().isActivated()) {
            UCFProgressDialog.getInstance().show(this);
            UCFDeviceFwUpgradeManager.getInstance().reset();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so manager callbacks reach this screen only while
        // it is in the foreground.
        UCFDeviceFwUpgradeManager.getInstance().addListener(this);
    }

    @Override
    protected void onQRCodeScanned() {
        super.onQRCodeScanned();
        Log.d("[FirmwareUpgradeScan] Scanned QR code ", scannedQRCode);

        // Parsed once here; its MAC, apartment number and device address are compared against the
        // configured values below.
        UCFQRCode scannedCode = new UCFQRCode(scannedQRCode);

        //Check mac address on configuration
        if(UCFInstallerToolsDataManager.getInstance().hasValidData()) {
            UCFInstallerToolsApartmentInfo apartmentInfo = UCFInstallerToolsDataManager.getInstance().getData().getApartmentInfo();
            UCFInstallerToolsDeviceInfo deviceInfo = UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo();

            if (deviceInfo != null && deviceInfo.getQrCode() != null) {
                //Check the mac address
                UCFQRCode configuredQRCode = new UCFQRCode(deviceInfo.getQrCode());
                // Both MACs are shown in colon-separated form in the log and in the warning, and
                // the scan is abandoned.
                if (!UCFUtils.areMACAddressesEqual(configuredQRCode.getDeviceMACAddress(), scannedCode.getDeviceMACAddress())) {

                    String scannedMacAddress = UCFUtils.extractMacAddressWithColon(scannedCode.getDeviceMACAddress());
                    String configuredMacAddress = UCFUtils.extractMacAddressWithColon(configuredQRCode.getDeviceMACAddress());

                    Log.w("[FirmwareUpgradeScan] Configuring wrong MAC address: [2vit] ", configuredMacAddress, " [scanned] ", scannedMacAddress);
                    displayWarning(String.format(getString(R.string.cf_wizard_error_upgrading_wrong_mac_address), configuredMacAddress, scannedMacAddress));
                    return;
                }  else {

                    //Check the apartment number
                    Integer configuredApartmentNb = apartmentInfo.getAddressApartmentNumber();

                    // Checked only when the scanned code carries an apartment number;
                    // Integer.equals compares values, so configured 12 and scanned 12 pass and 12
                    // against 14 stops with a warning.
                    if(scannedCode.getApartmentNumber() != null &&  !configuredApartmentNb.equals(scannedCode.getApartmentNumber())) {
                        Log.w("[FirmwareUpgradeScan] Configuring wrong apartment number: [2vit] ", configuredApartmentNb, " [scanned] ",  scannedCode.getApartmentNumber());
                        displayWarning(String.format(getString(R.string.cf_wizard_error_upgrading_wrong_apartment_number), configuredApartmentNb, scannedCode.getApartmentNumber()));
                        return;
                    }

                    //Check the device address
                    Integer configuredDeviceAddress = deviceInfo.getAddress();

                    // Same rule as the apartment check: a scanned code without a device address
                    // skips it.
                    if(scannedCode.getDeviceAddress() != null && !configuredDeviceAddress.equals(scannedCode.getDeviceAddress())) {

                        Log.w("[FirmwareUpgradeScan] Configuring wrong device address: [2vit] ", configuredDeviceAddress, " [scanned] ",  scannedCode.getDeviceAddress());
                        displayWarning(String.format(getString(R.string.cf_wizard_error_upgrading_wrong_device_address), configuredDeviceAddress, scannedCode.getDeviceAddress()));
                        return;
                    }
                }
            }
        }

        // The device must be valid and of the exact type selected in the upgrade manager; a code
        // for another model gets the generic invalid-QR error.
        UCFDevice device = UCFDeviceManager.convertToDevice(scannedQRCode, UCFQRCode.Destination.QRCODE_REMOTE_CONFIGURATION);
        if(device != null && device.isValid() &&  device.getDeviceType() == UCFDeviceFwUpgradeManager.getInstance().getDeviceType()) {

            switch(device.fwUpgradeAvailable()) {
                case AVAILABLE:

                    // Some devices need their QR code closed first; the device is then stored and
                    // the version lookup started only after the user confirms.
                    if(device.closeQrCodeBeforeContinue()) {
                        //Must close the qrcode on device
                        new AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.settings_services_close_qrcode_and_wait))
                                    .setCancelable(false)
                                    .setTitle(R.string.cf_info)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        UCFDeviceFwUpgradeManager.getInstance().setDevice(device);
                                        getLastDeviceFwVersion();
                                    }).show();

                    } else {
                        // Storing the device in the manager before the cloud chain lets
                        // getDeviceStatus and the SIP-account step read it back from there.
                        UCFDeviceFwUpgradeManager.getInstance().setDevice(device);
                        getLastDeviceFwVersion();
                    }
                    break;
                // Low-power mode has its own message; every other non-available outcome falls to
                // the generic unavailable error.
                case UNAVAILABLE_LOW_POWER_MODE:
                    displayError(R.string.wizard_error_fw_upgrade_unavailable_lpe);
                    break;
                default:
                    displayError(R.string.wizard_error_fw_upgrade_unavailable);
                    break;
            }

        } else {
            displayError(R.string.wizard_error_qrcode_not_valid);
        }
    }

    /**
     * First cloud step: result 0 moves on to getDeviceStatus after a 100 ms delay on the main
     * looper; any other result dismisses the progress dialog and reports the server as
     * unreachable.
     */
    void getLastDeviceFwVersion() {
        Log.d("[FirmwareUpgradeScan] Getting last device fw version...");
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).getLastDeviceFwVersion(new ICloudManagerListener() {
            @Override
            public void onGetLastDeviceFwVersion (int result) {
                if(result == 0) {

                    // The next step runs on the main thread, which is where it shows the progress
                    // dialog and any error dialogs.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        getDeviceStatus();
                    }, 100);
                } else {

                    UCFProgressDialog.getInstance().dismiss();
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    /**
     * Second step: asks the cloud for the status of the scanned device, keeps the status and
     * installation name on the activity, and lets the device decide through fwUpgradeCheckStatus
     * whether that status allows an upgrade.
     */
    private void getDeviceStatus() {
        Log.d("[FirmwareUpgradeScan] Getting device status...");
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).getDeviceStatusByQRCode(UCFDeviceFwUpgradeManager.getInstance().getDeviceType(), scannedQRCode, UCFQRCode.Destination.QRCODE_REMOTE_CONFIGURATION, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult (int resultError, EDeviceStatus deviceStatus, String installationName, boolean ownedByAnotherUser){
                Log.d("[FirmwareUpgradeScan] Get device status result ", resultError);
                if (resultError == 0) {
                    final UCFDevice device = UCFDeviceFwUpgradeManager.getInstance().getDevice();
                    // Saved before the status check so chooseFwUpgrade can later apply the
                    // permission rule even when the check passes.
                    FirmwareUpgradeScan.this.deviceStatus = deviceStatus;
                    FirmwareUpgradeScan.this.deviceInstallationName = installationName;
                    if (device != null && device.fwUpgradeCheckStatus(deviceStatus)) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // 1083/83 devices use their own single SIP-account call; every other
                            // type goes through the two-request path.
                            if(UCFDeviceFwUpgradeManager.getInstance().getDeviceType() == EDeviceType.CFW_1083_83)
                                get108383SipAccounts();
                            else
                                getSipAccounts(UCFDeviceFwUpgradeManager.getInstance().getDeviceType());
                        }, 100);

                    } else {
                        // A status the device rejects is reported with the factory-state message.
                        UCFProgressDialog.getInstance().dismiss();
                        displayError(R.string.dg_error_device_in_factory);
                    }
                } else {

                    UCFProgressDialog.getInstance().dismiss();
                    // Error 22 shows the generic error with the error_001 text in parentheses,
                    // 1014 is treated as an invalid QR code, and any other non-zero code as an
                    // unreachable server.
                    if(resultError == 22) {
                        displayError(getResources().getString(R.string.error) + " (" +  getResources().getString(R.string.error_001) + ")");
                    } else if(resultError == 1014) {
                        displayError(R.string.wizard_error_qrcode_not_valid);
                    } else {
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            }
        });
    }

    /**
     * Fetches the SIP accounts with two chained requests, passing 0 and then -1 as the second
     * argument; the second is sent only after the first succeeds, and either failure stops the
     * chain with the server error.
     */
    private void getSipAccounts(EDeviceType deviceType) {
        Log.d("[FirmwareUpgradeScan] Getting " + deviceType.toString() + " SIP accounts...");

        // Cleared per attempt so a second scan does not merge replies left over from the first.
        jsonListResponse = new ArrayList<>();

        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).get2VoiceSipAccounts(deviceType, 0, scannedQRCode, UCFQRCode.Destination.QRCODE_REMOTE_CONFIGURATION, new ICloudManagerListener() {
            @Override
            public void onGet2VoiceSipAccountsResult (int resultError,  String jsonResponse) {
                Log.d("[FirmwareUpgradeScan] Get device " + deviceType + " account result ", resultError);
                if (resultError == 0) {
                    FirmwareUpgradeScan.this.jsonListResponse.add(jsonResponse);

                    UCFCloudManager.getInstance(FirmwareUpgradeScan.this).get2VoiceSipAccounts(deviceType, -1, scannedQRCode, UCFQRCode.Destination.QRCODE_REMOTE_CONFIGURATION, new ICloudManagerListener() {
                        @Override
                        public void onGet2VoiceSipAccountsResult (int resultError,  String jsonResponse) {
                            Log.d("[FirmwareUpgradeScan] Get device " + deviceType + " account result ", resultError);
                            if (resultError == 0) {
                                FirmwareUpgradeScan.this.jsonListResponse.add(jsonResponse);

                                //Save installer data and set the upgrade fw device
                                UCFDeviceInstallerData installerData = new UCFDeviceInstallerData();
                                installerData.setHasBeenTestPreviouslyActivated(false);
                                installerData.setDeviceUID(UCFCloudManager.getInstance(null).getDeviceUid());
                                installerData.setDeviceMacAddress(UCFCloudManager.getInstance(null).getDeviceMacAddress());
                                installerData.setSelectedChannelNumber(0);

                                for(String jsonData: FirmwareUpgradeScan.this.jsonListResponse) {
                                    // While the installer data holds no accounts, a reply replaces
                                    // the array; later replies are appended. With two replies, the
                                    // first sets the array and the second is added, unless the
                                    // first yielded no accounts, in which case the second replaces
                                    // it.
                                    if(installerData.getSipAccountsSize() == 0) {
                                        installerData.setSipAccountsJson(jsonData);
                                    } else {
                                        installerData.addOnSipAccountsArray(jsonData);
                                    }
                                }

                                // The manager must hold the device and installer data before
                                // activate, because activation is what triggers the status
                                // callbacks handled in checkFwUpgradeNeeded.
                                installerData.setDevice(UCFDeviceFwUpgradeManager.getInstance().getDevice());
                                UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallerData(installerData);


                                Log.d("[FirmwareUpgradeScan] Activating fw upgrade...");
                                UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallationName(FirmwareUpgradeScan.this.deviceInstallationName);
                                UCFDeviceFwUpgradeManager.getInstance().activate();
                                // From here the device has 10 seconds to report its firmware;
                                // otherwise the timer resets the manager and reports the device as
                                // unreachable.
                                startDeviceFwVersionTimer();


                            } else {
                                UCFProgressDialog.getInstance().dismiss();
                                displayError(R.string.wizard_error_server_not_reachable);
                            }
                        }
                    });
                } else {
                    UCFProgressDialog.getInstance().dismiss();
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    /**
     * 1083/83 path: one cloud call, no installer data is built, and success activates the manager
     * with the stored installation name and starts the same timeout.
     */
    private void get108383SipAccounts() {
        Log.d("[FirmwareUpgradeScan] Getting 1083/83 SIP accounts...");

        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).get108383SipAccounts(scannedQRCode, new ICloudManagerListener() {
            @Override
            public void onGet108383SipAccountsResult(int resultError) {
                Log.d("[FirmwareUpgradeScan] Get device 1083/83 account result ", resultError);
                if(resultError == 0){

                    Log.d("[FirmwareUpgradeScan] Activating fw upgrade...");
                    UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                    UCFDeviceFwUpgradeManager.getInstance().activate();
                    startDeviceFwVersionTimer();

                } else {
                    UCFProgressDialog.getInstance().dismiss();
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    /**
     * Any earlier timer is stopped first so at most one timeout is pending. The task runs on the
     * Timer thread, so its work is dispatched to the UI thread and the null check there drops a
     * timeout that was stopped between firing and dispatch.
     */
    private void startDeviceFwVersionTimer() {
        stopDeviceFwVersionTimer();
        deviceFwVersionTimer = new Timer();
        deviceFwVersionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (deviceFwVersionTimer != null) {
                        Log.d("[FirmwareUpgradeScan] Unable to get fw version from device");
                        UCFDeviceFwUpgradeManager.getInstance().reset();
                        UCFProgressDialog.getInstance().dismiss();
                        displayError(R.string.error_device_not_reachable);
                    }
                });
            }
        }, 1000L*DEVICE_FW_VERSION_WAITING_TIME);
    }

    /**
     * Does nothing when no timer is pending; cancel plus purge drops the scheduled task, and
     * nulling the field also tells an already-dispatched task to do nothing.
     */
    void stopDeviceFwVersionTimer() {
        if(deviceFwVersionTimer != null) {
            deviceFwVersionTimer.cancel();
            deviceFwVersionTimer.purge();
            deviceFwVersionTimer = null;
        }
    }

    /**
     * Both callbacks ignore their argument and re-read the whole manager state in
     * checkFwUpgradeNeeded.
     */
    @Override
    public void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {
        checkFwUpgradeNeeded();
    }

    @Override
    public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus deviceFwStatus) {
        checkFwUpgradeNeeded();
    }

    /**
     * A running upgrade takes priority and goes to execution even while a dialog is shown; the
     * ready branch runs only with no dialog open, and any other state does nothing, leaving the
     * timeout armed.
     */
    private void checkFwUpgradeNeeded() {
        if(UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
            Log.d("[FirmwareUpgradeScan] Upgrade is running... going to the execution...");
            stopDeviceFwVersionTimer();
            UCFProgressDialog.getInstance().dismiss();

            Intent intent = new Intent();
            intent.setClass(FirmwareUpgradeScan.this, FirmwareUpgradeExecution.class);
            startActivityForResult(intent, 668);
            finish();
        }else if(UCFDeviceFwUpgradeManager.getInstance().isReady() && !alertShown) {
            stopDeviceFwVersionTimer();
            UCFProgressDialog.getInstance().dismiss();
            // With no firmware error, the manager's isUpgradeNeeded decides between offering the
            // upgrade and reporting the device as up to date.
            if(UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus() != UCFDeviceFwUpgradeManager.DeviceFwStatus.ERROR) {
                if(UCFDeviceFwUpgradeManager.getInstance().isUpgradeNeeded() ) {
                    Log.d("[FirmwareUpgradeScan] Device with fw version " + UCFDeviceFwUpgradeManager.getInstance().getDeviceFwVersion() + " can be updated to the latest fw version " + UCFDeviceFwUpgradeManager.getInstance().getAvailableFwVersion());
                    chooseFwUpgrade();
                } else {
                    Log.d("[FirmwareUpgradeScan] Device is already updated at the latest version");
                    onDeviceAlreadyUpgraded();
                }
            } else {
                Log.d("[FirmwareUpgradeScan] Upgrade is activated and there was an error... going to the execution in order to manage upgrade restart or device reboot");
                // After a failed earlier upgrade, a still-needed upgrade is explained to the user
                // and then handed to the execution screen, which deals with restarting it or
                // rebooting the device.
                if(UCFDeviceFwUpgradeManager.getInstance().isUpgradeNeeded() ) {
                    alertShown = true;

                    new AlertDialog.Builder(this)
                            .setMessage(R.string.dg_last_fw_ugrade_error)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                alertShown = false;

                                Intent intent = new Intent();
                                intent.setClass(FirmwareUpgradeScan.this, FirmwareUpgradeExecution.class);
                                startActivityForResult(intent, 668);
                                finish();

                            }).create().show();
                } else {
                    Log.d("[FirmwareUpgradeScan] Despite the fact there has been an error, the previous upgrade has been completed successfully, so fw is at the latest version");
                    onDeviceAlreadyUpgraded();
                }
            }

        }
    }

    /**
     * Asks the user to confirm the upgrade; alertShown stays set until a button is pressed, so
     * manager callbacks cannot stack a second prompt.
     */
    private void chooseFwUpgrade(){
        alertShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dg_new_fw_version_available)
                .setCancelable(false)
                .setTitle(R.string.cf_firmware_upgrade)
                .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                    alertShown = false;

                    //Permission is denied when the device status is kept on cloud and the device is neither in factory nor in maintenance mode
                    final boolean permissionNeeded = UCFDeviceFwUpgradeManager.getInstance().getDeviceType().deviceStatusOnCloud() && deviceStatus != EDeviceStatus.FACTORY && deviceStatus != EDeviceStatus.MAINTENANCE;
                    if(permissionNeeded) {
                        UCFDeviceFwUpgradeManager.getInstance().reset();
                        displayWarning(R.string.wizard_error_device_permission_denied);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(FirmwareUpgradeScan.this, FirmwareUpgradeExecution.class);
                        startActivityForResult(intent, 668);
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_no, (dialog, which) -> {
                    alertShown = false;

                });
        builder.create().show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the timer on pause means the 10 second timeout cannot report an error while the
        // screen is not shown.
        UCFDeviceFwUpgradeManager.getInstance().removeListener(this);
        stopDeviceFwVersionTimer();
    }

    /**
     * All four display helpers share one pattern: set alertShown, show a non-cancelable dialog,
     * and clear the flag on OK.
     */
    private void displayWarning(int text) {
        alertShown = true;

        new AlertDialog.Builder(this)
                .setMessage(text)
                .setTitle(getString(R.string.warning))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    alertShown = false;

                }).create().show();
    }

    /**
     * String variant for messages already formatted with the mismatched values.
     */
    private void displayWarning(String text) {
        alertShown = true;

        new AlertDialog.Builder(this)
                .setMessage(text)
                .setTitle(getString(R.string.warning))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    alertShown = false;

                }).create().show();
    }

    /**
     * Resource-id variant for fixed error texts.
     */
    private void displayError(int text) {
        alertShown = true;

        new AlertDialog.Builder(this)
                .setMessage(text)
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    alertShown = false;

                }).create().show();
    }

    /**
     * String variant for messages built by concatenation, such as the error 22 text.
     */
    private void displayError(String text) {
        alertShown = true;

        new AlertDialog.Builder(this)
                .setMessage(text)
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    alertShown = false;

                }).create().show();
    }

    /**
     * Reports an up-to-date device; on OK the device is told to leave maintenance mode, and the
     * manager is reset once the device answers or the message is unmanaged.
     */
    private void onDeviceAlreadyUpgraded() {
        alertShown = true;

        new AlertDialog.Builder(this)
                .setMessage(R.string.dg_device_already_updated)
                .setTitle(getString(R.string.cf_info))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {

                    UCFDevice device = UCFDeviceFwUpgradeManager.getInstance().getDevice();
                    // Without a stored device there is nothing to take out of maintenance mode, so
                    // the manager is reset at once.
                    if (device == null) {
                        UCFDeviceFwUpgradeManager.getInstance().reset();
                        alertShown = false;
                        return;
                    }

                    // send leave maintenance mode
                    device.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
                        @Override
                        public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
                            UCFDeviceFwUpgradeManager.getInstance().reset();
                            alertShown = false;
                        }
                        @Override
                        public void onResult(UCFMessageBase message, ResultType result, Bundle info) {
                            // UNMANAGED is handled like a response; TIMEOUT first tells the user
                            // the device could not be reached and resets only after that dialog is
                            // closed.
                            if (result == ResultType.UNMANAGED) {
                                UCFDeviceFwUpgradeManager.getInstance().reset();
                                alertShown = false;
                            } else if (result == ResultType.TIMEOUT) {
                                new AlertDialog.Builder(FirmwareUpgradeScan.this)
                                        .setMessage(R.string.settings_maintenance_mode_cannot_contact_remote_device)
                                        .setCancelable(false)
                                        .setTitle(R.string.settings_firmware_upgrade)
                                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                            UCFDeviceFwUpgradeManager.getInstance().reset();
                                            alertShown = false;
                                        }).create().show();
                            }
                        }
                        @Override
                        public void onLinphoneChatMessageStateChanged(UCFMessageBase message, int state) {}
                    });
                }).create().show();
    }
}
