/*
 * Drives the QR-code step of the device configuration wizard. A code comes from the scanner
 * activity or from installer-tools data that already holds a final code. It is checked against the
 * requested MAC address, apartment number and device address, and then starts cloud creation of
 * the device's SIP accounts behind a progress dialog. Failures end in an error dialog, except
 * generic creation failures, which are retried on a timer up to a limit set per device type.
 * Static fields carry the error, retry count, QR code and dialog flags across activity instances,
 * so a recreated screen can restore its dialog and resume. Success opens the next wizard step.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsApartmentInfo;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDeviceInfo;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Timer;
import java.util.TimerTask;

public class CFWizardStep2 extends CDeviceConfigurationWizardBase {

    /**
     * Static so a recreated instance shows the same message; each failure handler sets it, and
     * pressing the scan button resets it to NO_ERROR.
     */
    private static EDeviceAccountCreationError deviceAccountCreationError = EDeviceAccountCreationError.NO_ERROR;
    /**
     * Counts consecutive generic creation failures; static so it survives recreation, and reset to
     * 0 on success or once the limit is exceeded.
     */
    private static int accountCreationRetryCounter = 0;
    /**
     * Used here only for the seconds printed in the retry log: a counter of 3 logs 3 * 2000 / 1000
     * = 6.
     */
    private final int deviceAccountCreationInterval = 2000;
    /**
     * Read once per instance at construction, from the device type InstallationMaintenance holds
     * at that moment; with 0 the first generic failure goes straight to the error dialog, while 5
     * allows five timed retries first.
     */
    private final int accountCreationRetryCount = InstallationMaintenance.deviceType == EDeviceType.CFW_1083_83 ? 0 : 5;
    /**
     * Last parsed QR code, kept static so a retry fired after recreation still passes it to
     * createSipAccounts.
     */
    private static String deviceQRCode="";
    private Timer mCreateDeviceSipAccountsTimer;
    private ProgressDialog pd;
    /**
     * In this class showingMessageDialog is cleared only by a dialog's OK button and
     * showingProgressDialog only by hideProgressDialog; onCreate reads both to restore the screen.
     */
    public static boolean showingMessageDialog = false;
    public static boolean showingProgressDialog = false;
    /**
     * Captured in onActionRequested during account creation and forwarded as an extra when the
     * next step is the installation-name page.
     */
    private String deviceInstallationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step2);
        setPageInfo(EDviceConfigurationStep.scan_qr_code, this.getClass().getName());
        init();
        // Prompt text: a preloaded final code means the check runs by itself, otherwise the text
        // is generic or device-specific depending on whether a device is already chosen.
        if(UCFInstallerToolsDataManager.getInstance().hasDataWithFinalQrCode()){
            ((TextView) findViewById(R.id.content)).setText(getString(R.string.cf_content_step2_checking_device));
        }
        else if(InstallationMaintenance.getDevice() == null)
            ((TextView) findViewById(R.id.content)).setText(getString(R.string.cf_content_step2));
        else
            ((TextView) findViewById(R.id.content)).setText(UCFDeviceManager.getQrCodePageMessage(this, InstallationMaintenance.getDevice()));


        // Restore order: an open message dialog wins over a pending creation, and the preloaded
        // code is parsed only when neither flag is set, so a screen restored with either flag does
        // not parse again.
        if (showingMessageDialog)
            showMessageDialog();
        else if (showingProgressDialog) {
            // Creation is resumed through the timer, which waits until the cloud manager is no
            // longer busy before calling createDeviceSipAccounts.
            startCreateDeviceSipAccountsTimer();
            showProgressDialog();
        }
        else if(UCFInstallerToolsDataManager.getInstance().hasDataWithFinalQrCode())
            parseQRCode(UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo().getQrCode());
    }

    private void init() {
        // With a preloaded code the button re-runs the check instead of opening the scanner.
        if(UCFInstallerToolsDataManager.getInstance().hasDataWithFinalQrCode()){
            ((TextView) findViewById(R.id.scan_button)).setText(R.string.cf_try_again);
        }
        findViewById(R.id.scan_button).setOnClickListener(v -> {
            // Clears the previous error before a new attempt.
            CFWizardStep2.deviceAccountCreationError = EDeviceAccountCreationError.NO_ERROR;
            // With preloaded data the stored code is parsed again; otherwise the scanner opens
            // with request code 600, whose result onActivityResult hands to parseQRCode.
            if(UCFInstallerToolsDataManager.getInstance().hasDataWithFinalQrCode())
                parseQRCode(UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo().getQrCode());
            else
                startActivityForResult(new Intent(this, UCFQRCodeScannerActivity.class), 600);

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAppUpdate();
    }

    /**
     * Saves the code, validates it against installer-tools data when present, then schedules
     * account creation; any mismatch shows a warning and returns before a device is set or
     * creation begins.
     */
    private void parseQRCode(String result) {
        CFWizardStep2.deviceQRCode = result;
        UCFQRCode qrCode = new UCFQRCode(CFWizardStep2.deviceQRCode);
        if(UCFInstallerToolsDataManager.getInstance().hasValidData()) {
            UCFInstallerToolsApartmentInfo apartmentInfo = UCFInstallerToolsDataManager.getInstance().getData().getApartmentInfo();
            UCFInstallerToolsDeviceInfo deviceInfo = UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo();
            // Validation happens only when installer-tools data names a device QR code; a manual
            // scan without such data goes straight to device selection.
            if (deviceInfo != null && deviceInfo.getQrCode() != null) {
                // Verify the scanned QR code against the device requested
                UCFQRCode device_qrcode = new UCFQRCode(deviceInfo.getQrCode());
                // MACs are compared through UCFUtils rather than equals, and both are reformatted
                // with colons for the log and the warning text.
                if (!UCFUtils.areMACAddressesEqual(device_qrcode.getDeviceMACAddress(), qrCode.getDeviceMACAddress())) {
                    String device_mac_address_requested = UCFUtils.extractMacAddressWithColon(device_qrcode.getDeviceMACAddress());
                    String device_mac_address_scanned = UCFUtils.extractMacAddressWithColon(qrCode.getDeviceMACAddress());
                    Log.w("[CFWizardStep2] Configuring wrong MAC address: [2vit] ", device_mac_address_requested, " [scanned] ", device_mac_address_scanned);
                    showWarningDialog(
                            String.format(
                                    getString(R.string.cf_wizard_error_configuring_wrong_mac_address),
                                    device_mac_address_requested,
                                    device_mac_address_scanned
                            )
                    );
                    return;
                }
                Integer apartment_number_requested = apartmentInfo.getAddressApartmentNumber();
                // The apartment check is skipped when the scanned code carries no apartment
                // number; otherwise it must match, e.g. requested 12 and scanned 14 shows the
                // warning with both numbers.
                if (qrCode.getApartmentNumber() != null) {
                    if (!apartment_number_requested.equals(qrCode.getApartmentNumber())) {
                        Log.w("[CFWizardStep2] Configuring wrong apartment number: [2vit] ", apartment_number_requested, " [scanned] ", qrCode.getApartmentNumber());
                        showWarningDialog(
                                String.format(
                                        getString(R.string.cf_wizard_error_configuring_wrong_apartment_number),
                                        apartment_number_requested,
                                        qrCode.getApartmentNumber()
                                )
                        );
                        return;
                    }
                }
                Integer device_address_requested = deviceInfo.getAddress();
                // Same rule for the device address: if the scanned code has none, nothing is
                // compared.
                if (qrCode.getDeviceAddress() != null) {
                    if (!device_address_requested.equals(qrCode.getDeviceAddress())) {
                        Log.w("[CFWizardStep2] Configuring wrong device address: [2vit] ", device_address_requested, " [scanned] ", qrCode.getDeviceAddress());
                        showWarningDialog(
                                String.format(
                                        getString(R.string.cf_wizard_error_configuring_wrong_device_address),
                                        device_address_requested,
                                        qrCode.getDeviceAddress()
                                )
                        );
                        return;
                    }
                }
            }
        }
        // A device chosen earlier in the wizard is kept; otherwise one is set from the device type
        // the scanned code reports.
        if (InstallationMaintenance.getDevice() == null)
            InstallationMaintenance.setDevice(qrCode.getDeviceType());
        UCFDevice device = InstallationMaintenance.getDevice();
        if (device != null)
            device.setScannedQRCode(CFWizardStep2.deviceQRCode);
        // Creation runs 100 ms later on the current thread's looper, after the progress dialog
        // below is shown; passing null makes createDeviceSipAccounts fall back to the current
        // device.
        new Handler().postDelayed(() -> {
            Log.d("Creating device account");
            createDeviceSipAccounts(null);
        }, 100);

        showProgressDialog();
    }

    private void startCreateDeviceSipAccountsTimer() {
        // Cancels any previous timer first, so at most one attempt is pending; each call arms a
        // single one-shot run after 1000 ms.
        stopCreateDeviceSipAccountsTimer();
        mCreateDeviceSipAccountsTimer = new Timer();
        mCreateDeviceSipAccountsTimer.schedule(createDeviceSipAccountsTimerTask(), 1000);
    }

    private TimerTask createDeviceSipAccountsTimerTask() {
        return new TimerTask() {
            public void run() {
                // The timer fires on a background thread, so the work moves to the UI thread
                // before touching the cloud manager or dialogs.
                UIThreadDispatcher.dispatch(() -> {
                    Log.d("Creating device account after ", accountCreationRetryCounter * deviceAccountCreationInterval / 1000, "s");
                    // While the cloud manager is busy the attempt is postponed by arming another
                    // 1000 ms timer.
                    if (!UCFCloudManager.getInstance(CFWizardStep2.this).isBusy()) {
                        createDeviceSipAccounts(InstallationMaintenance.getDevice());
                        stopCreateDeviceSipAccountsTimer();
                    } else startCreateDeviceSipAccountsTimer();
                });
            }
        };
    }

    private void stopCreateDeviceSipAccountsTimer() {
        // Does nothing when no timer was started; cancel stops pending runs and purge removes the
        // cancelled task from the timer's queue.
        if (mCreateDeviceSipAccountsTimer != null) {
            mCreateDeviceSipAccountsTimer.cancel();
            mCreateDeviceSipAccountsTimer.purge();
        }
    }

    /**
     * Starts cloud SIP account creation with the saved QR code and routes the listener callbacks
     * to the handlers below; with no device available the code is treated as not valid.
     */
    private void createDeviceSipAccounts(UCFDevice device) {
        if (device == null)
            device = InstallationMaintenance.getDevice();
        if (device != null) {
            InstallationMaintenance.getDevice().createSipAccounts(this, deviceQRCode, new ICloudDeviceActionListener() {
                @Override
                public void onActionComplete(int accountCreationResult) {
                    onSipAccountsCreationCompleted();
                }

                @Override
                public void onActionFailed(int result) {
                    // 22: device not found, 1014: QR code not valid
                    switch (result) {
                        case 22:
                            onDeviceNotFound();
                            break;
                        case 1014:
                            onQRCodeNotValid();
                            break;
                        default:
                            // Every other failure code counts as a generic creation failure and
                            // may be retried.
                            onSipAccountCreationFailed();
                            break;
                    }
                }
                @Override
                public void onPermissionDenied() {
                    CFWizardStep2.this.onPermissionDenied();
                }
                @Override
                public void onActionRequested(Bundle bundle) {
                    // The installation name offered by the cloud is kept for the next page.
                    if (bundle != null && bundle.containsKey("device_installation_name")) {
                        deviceInstallationName = bundle.getString("device_installation_name");
                    }
                }
            });
        } else onQRCodeNotValid();
    }

    /**
     * Stops the timer, closes the progress dialog and resets the retry count, then opens the step
     * the device reports after this page.
     */
    void onSipAccountsCreationCompleted() {
        stopCreateDeviceSipAccountsTimer();
        hideProgressDialog();
        accountCreationRetryCounter = 0;
        Intent intent = new Intent();
        try {
            // Only the installation-name page gets the captured name as an extra;
            // CFWizardStep2SipId reads the same key to prefill its field.
            if (InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null) == EDviceConfigurationStep.enter_device_installation_name) {
                Bundle b = new Bundle();
                b.putString("device_installation_name", deviceInstallationName);
                intent.putExtras(b);
            }
            intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
            // With installer-tools data the next step replaces the whole task and this screen
            // finishes; otherwise it starts for result 669, and its RESULT_OK later finishes this
            // screen through onActivityResult.
            if(UCFInstallerToolsDataManager.getInstance().hasValidData()) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
            else
                startActivityForResult(intent, 669);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This handler, onDeviceNotFound and onPermissionDenied end the attempt at once: record the
     * error, stop retries and swap the progress dialog for the error dialog.
     */
    void onQRCodeNotValid() {
        Log.d("Scanned QR code is not valid");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_QRCODE_NOT_VALID;
        stopCreateDeviceSipAccountsTimer();
        hideProgressDialog();
        showMessageDialog();
    }

    void onDeviceNotFound() {
        Log.d("Device creation failed: not found!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_DEVICE_NOT_FOUND;
        stopCreateDeviceSipAccountsTimer();
        hideProgressDialog();
        showMessageDialog();
    }

    void onPermissionDenied() {
        Log.d("Device creation failed: permission denied!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_PERMISSION_DENIED;
        stopCreateDeviceSipAccountsTimer();
        hideProgressDialog();
        showMessageDialog();
    }

    void onSipAccountCreationFailed() {
        Log.d("Device SIP account creation failed!");
        deviceAccountCreationError = EDeviceAccountCreationError.ERROR_ACCOUNT_CREATION_FAILED;
        // With a limit of 5, failures 1 to 5 re-arm the timer and the sixth resets the counter and
        // shows the server-not-reachable message; with a limit of 0 the first failure does so.
        accountCreationRetryCounter++;
        if (accountCreationRetryCounter <= accountCreationRetryCount)
            startCreateDeviceSipAccountsTimer();
        else {
            accountCreationRetryCounter = 0;
            stopCreateDeviceSipAccountsTimer();
            hideProgressDialog();
            showMessageDialog();
        }
    }

    private void showMessageDialog() {
        // The message follows the recorded error; the dialog cannot be cancelled, so only OK
        // clears the flag that makes onCreate show it again.
        showingMessageDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (deviceAccountCreationError == EDeviceAccountCreationError.ERROR_ACCOUNT_CREATION_FAILED)
            builder.setMessage(R.string.wizard_error_server_not_reachable);
        else if (deviceAccountCreationError == EDeviceAccountCreationError.ERROR_QRCODE_NOT_VALID)
            builder.setMessage(R.string.wizard_error_qrcode_not_valid);
        else if (deviceAccountCreationError == EDeviceAccountCreationError.ERROR_DEVICE_NOT_FOUND)
            builder.setMessage(getResources().getString(R.string.error) + " (" + getResources().getString(R.string.error_001) + ")");
        else if (deviceAccountCreationError == EDeviceAccountCreationError.ERROR_PERMISSION_DENIED)
            builder.setMessage(R.string.wizard_error_device_permission_denied);
        builder.setTitle(R.string.error);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> showingMessageDialog = false);
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showWarningDialog(String message) {
        // Sets the same flag as showMessageDialog, and OK clears it.
        showingMessageDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(R.string.warning);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> showingMessageDialog = false);
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showProgressDialog() {
        // Set before show, so it stays true even if showing fails, and onCreate re-arms creation
        // for a recreated instance.
        showingProgressDialog = true;
        if (pd == null)
            pd = new ProgressDialog(this);
        // Returns early when already visible, so repeated calls during retries keep a single
        // dialog.
        if (pd.isShowing())
            return;
        pd.setMessage(getString(R.string.cf_loading));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        // Exceptions from show are only logged, and the flow continues without a visible dialog.
        try {
            pd.show();
        } catch (RuntimeException ignored) {
            Log.d("Unable to show the progress dialog!");
        }
    }

    private void hideProgressDialog() {
        showingProgressDialog = false;
        if (pd != null)
            pd.dismiss();
        // Dropping the reference makes the next show build a dialog for the current activity.
        pd = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 600 is the scanner request; its extra is read only on RESULT_OK, so a cancelled scan
        // changes nothing.
        if (requestCode == 600) {
            if (resultCode == Activity.RESULT_OK) {
                parseQRCode(data.getStringExtra("SCAN_RESULT"));
            }
        } else {
            // Any other request, such as 669 for the next step, passes RESULT_OK up the chain and
            // finishes this screen.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A recreated instance shows the dialog again and re-arms the timer from the static flags.
        stopCreateDeviceSipAccountsTimer();
        // Dismissing keeps the dialog from outliving this window, while showingProgressDialog
        // stays set.
        if (pd != null)
            pd.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears installer-tools data after leaving, so entering the step again starts with the
        // scanner instead of the preloaded code.
        UCFInstallerToolsDataManager.getInstance().resetData();
    }

    /**
     * NO_ERROR is the reset value; each other constant selects one message in showMessageDialog.
     */
    public enum EDeviceAccountCreationError {
        NO_ERROR,
        ERROR_QRCODE_NOT_VALID,
        ERROR_DEVICE_NOT_FOUND,
        ERROR_PERMISSION_DENIED,
        ERROR_ACCOUNT_CREATION_FAILED
    }
}
