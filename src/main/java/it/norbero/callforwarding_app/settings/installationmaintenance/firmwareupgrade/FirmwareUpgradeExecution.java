/*
 * Screen that runs a device firmware upgrade through the UCFDeviceFwUpgradeManager singleton.
 * onCreate fills in the device UID and version details, and wires four buttons that each ask for
 * confirmation before acting. onResume registers this activity as a listener, asks for the current
 * status and draws it; onPause unregisters and cancels the start timer. Every status callback goes
 * to evaluateFwUpgradeStatus, which switches on the device firmware status to update buttons,
 * progress text and a single modal alert guarded by alertShown. Finishing runs through complete,
 * which may send leave-maintenance-mode before reset clears pending state and returns to Main.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpgradeExecution extends UCFGenericActivity implements IDeviceFwUpgradeManagerListener {

    /**
     * Scheduling delay for the start timer, multiplied by 1000L to give 15000 ms.
     */
    static final private int FW_UPGRADE_START_WAITING_TIME = 15; // seconds

    static final private boolean STOP_ALLOWED = false;

    TextView tvStart;
    TextView tvStop;
    TextView tvCancel;

    TextView tvUpgradeProgress;

    /**
     * A new Timer is created on every start attempt because a cancelled java.util.Timer cannot
     * schedule again; each Timer runs its task on its own background thread.
     */
    private Timer fwUpgradeStartingTimer;

    /**
     * Set when a status or timeout alert is shown and cleared in that alert's button handler.
     * evaluateFwUpgradeStatus runs on every callback and on every resume, so without this flag
     * repeated identical statuses would stack duplicate dialogs.
     */
    private boolean alertShown = false;

    /**
     * Set by complete and never cleared here; from then on evaluateFwUpgradeStatus returns early,
     * so late callbacks cannot reopen dialogs while the screen is leaving.
     */
    private boolean completing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firmware_upgrade_execution);

        // Keeping the screen on avoids the pause that would run onPause, drop the listener and
        // cancel the start timer mid-upgrade.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView content = findViewById(R.id.content);

        content.setText(UCFDeviceFwUpgradeManager.getInstance().getDeviceUID());

        TextView details = findViewById(R.id.details);

        // The format string gets three arguments in order: installed firmware version, available
        // version, release notes.
        details.setText(String.format(getString(R.string.cf_fw_upgrade_details),UCFDeviceFwUpgradeManager.getInstance().getDeviceFwVersion(),UCFDeviceFwUpgradeManager.getInstance().getAvailableFwVersion(),UCFDeviceFwUpgradeManager.getInstance().getAvailableFwReleaseNotes()));

        tvStart = findViewById(R.id.start);
        tvStop = findViewById(R.id.stop);
        tvCancel = findViewById(R.id.cancel);
        tvUpgradeProgress = findViewById(R.id.upgrade_progress);

        // Each button opens a non-cancelable confirmation; only the positive button acts, and the
        // negative button's null listener just closes the dialog.
        findViewById(R.id.start).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
            builder.setMessage(R.string.dg_fw_upgrade_start_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.cf_firmware_upgrade)
                    .setPositiveButton(R.string.button_yes, (dialog, id) -> startFwUpgrade())
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });

        findViewById(R.id.stop).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
            builder.setMessage(R.string.dg_fw_upgrade_stop_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.cf_firmware_upgrade)
                    .setPositiveButton(R.string.button_yes, (dialog, id) -> stopFwUpgrade())
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });

        findViewById(R.id.reboot).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
            builder.setMessage(R.string.dg_device_reboot_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.cf_device_reboot)
                    .setPositiveButton(R.string.button_yes, (dialog, id) -> rebootDevice())
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });

        // Cancel does not contact the device: cancelFwUpgrade only shows a toast and calls reset.
        findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        findViewById(R.id.cancel).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
            builder.setMessage(R.string.dg_fw_upgrade_cancel_disclaimer)
                    .setCancelable(false)
                    .setTitle(R.string.warning)
                    .setPositiveButton(R.string.button_yes, (dialog, id) -> cancelFwUpgrade())
                    .setNegativeButton(R.string.button_no, null);
            builder.create().show();
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered before the status request so that a reply coming back through
        // the listener reaches this screen; the status already held by the manager is then drawn
        // right away.
        UCFDeviceFwUpgradeManager.getInstance().addListener(this);

        UCFDeviceFwUpgradeManager.getInstance().requestFwUpgradeStatus();

        evaluateFwUpgradeStatus();
    }

    /**
     * Restores the idle layout: Stop hidden, Start visible and enabled.
     */
    private void showStart(){
        tvStop.setVisibility(View.GONE);
        tvStart.setEnabled(true);
        tvStart.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides Start; Stop's visibility and enabled state are left as they were.
     */
    private void showStop(){
        tvStart.setVisibility(View.GONE);
    }

    private void startFwUpgrade(){

        // Clears the configured flag in UCFDeviceTestManager, then arms the timeout before sending
        // the start request, and finally shows the progress dialog. The dialog is closed either by
        // the timer or by the next evaluated status.
        UCFDeviceTestManager.getInstance().setDeviceConfigured(false);
        startFwUpgradeStartingTimer();
        UCFDeviceFwUpgradeManager.getInstance().startFwUpgrade();
        UCFProgressDialog.getInstance().show(FirmwareUpgradeExecution.this);
    }

    /**
     * Stop and reboot show the progress dialog without a timer; it is closed only when a later
     * status, such as STOPPED or REBOOTING, is evaluated.
     */
    private void stopFwUpgrade(){
        UCFDeviceFwUpgradeManager.getInstance().stopFwUpgrade();
        UCFProgressDialog.getInstance().show(FirmwareUpgradeExecution.this);
    }

    private void rebootDevice(){
        UCFDeviceFwUpgradeManager.getInstance().rebootDevice();
        UCFProgressDialog.getInstance().show(FirmwareUpgradeExecution.this);
    }

    private void cancelFwUpgrade(){
        Toast.makeText(getApplicationContext(), R.string.to_fw_upgrade_cancelled, Toast.LENGTH_LONG).show();

        reset();
    }

    // Reports the device as unreachable if the upgrade has not started within the waiting time
    private void startFwUpgradeStartingTimer() {

        // Cancelling any earlier timer first means a retry never leaves two pending timeouts that
        // could both fire.
        stopFwUpgradeStartingTimer();

        fwUpgradeStartingTimer = new Timer();
        fwUpgradeStartingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer thread, so the dialog work and alertShown
                // updates are moved to the UI thread.
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("[FirmwareUpgradeExecution] Unable to start fw upgrade");

                        UCFProgressDialog.getInstance().dismiss();

                        if (!alertShown) {
                            alertShown = true;

                            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
                            builder.setMessage(R.string.error_device_not_reachable)
                                    .setCancelable(false)
                                    .setTitle(R.string.error)
                                    .setPositiveButton(R.string.cf_retry, (dialog, id) -> {
                                        // Retry re-arms a fresh timer and resends the start
                                        // request, then clears the flag so the next timeout can
                                        // alert again.
                                        startFwUpgrade();
                                        alertShown = false;
                                    })
                                    .setNegativeButton(R.string.cf_cancel, (dialog, id) -> {

                                        reset();

                                        alertShown = false;

                                    });
                            builder.create().show();
                        }
                    }
                });
            }
        }, FW_UPGRADE_START_WAITING_TIME * 1000L);
    }

    /**
     * cancel drops the scheduled task and ends the Timer thread; purge removes cancelled tasks
     * from its queue. The field is not nulled, so a later call cancels the same Timer again.
     */
    void stopFwUpgradeStartingTimer() {
        if (fwUpgradeStartingTimer != null) {
            fwUpgradeStartingTimer.cancel();
            fwUpgradeStartingTimer.purge();
        }
    }

    /**
     * Both callbacks ignore their argument and re-read the current state from the manager inside
     * evaluateFwUpgradeStatus.
     */
    @Override
    public void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {

        evaluateFwUpgradeStatus();
    }

    @Override
    public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus status) {

        evaluateFwUpgradeStatus();
    }

    private void evaluateFwUpgradeStatus()
    {
        if (completing) {
            Log.d("[FirmwareUpgradeExecution] No need to evaluate fw upgrade status, because we are leaving...");
            return;
        }

        // Drives the UI from the device-side status; any value without a case leaves the screen
        // unchanged.
        switch(UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus())
        {
            case STARTING:

                stopFwUpgradeStartingTimer();
                UCFProgressDialog.getInstance().dismiss();
                showStop();
                tvUpgradeProgress.setVisibility(View.VISIBLE);
                // STARTING proves the device answered, so the timeout is cancelled, and the
                // progress text starts at "0".
                tvUpgradeProgress.setText(String.format(getString(R.string.cf_fw_upgrade_download_progress),String.valueOf(0)));

                break;

            case DOWNLOADING:

                // Downloading also means the device answered, even when STARTING was not seen.
                stopFwUpgradeStartingTimer();
                UCFProgressDialog.getInstance().dismiss();
                showStop();
                tvUpgradeProgress.setVisibility(View.VISIBLE);
                // The int cast drops any fraction, so a progress of 42.9 is shown as "42".
                tvUpgradeProgress.setText(String.format(getString(R.string.cf_fw_upgrade_download_progress),String.valueOf((int)UCFDeviceFwUpgradeManager.getInstance().getDownloadProgress())));

                break;

            // DOWNLOADED shares the UPDATING display; Stop is disabled in both states, while the
            // start timer is not touched here.
            case DOWNLOADED: // No specific notification
            case UPDATING:

                UCFProgressDialog.getInstance().dismiss();
                showStop();
                tvStop.setEnabled(false);
                tvUpgradeProgress.setVisibility(View.VISIBLE);
                tvUpgradeProgress.setText(R.string.cf_fw_upgrade_updating);

                break;

            case STOPPING:

                // STOPPING only shows the progress dialog; the STOPPED case dismisses it.
                UCFProgressDialog.getInstance().show(FirmwareUpgradeExecution.this);

                break;

            case STOPPED:

                UCFProgressDialog.getInstance().dismiss();
                showStart();
                tvUpgradeProgress.setVisibility(View.GONE);

                // After a stop, acknowledging the alert calls complete(true), which asks the
                // device to leave maintenance mode before resetting.
                if (!alertShown) {
                    alertShown = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
                    builder.setMessage(R.string.to_fw_upgrade_stopped_successfully)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, id) -> {

                                complete(true);

                                alertShown = false;

                            });
                    builder.create().show();
                }

                break;

            case COMPLETED:

                UCFProgressDialog.getInstance().dismiss();
                showStart();
                tvUpgradeProgress.setVisibility(View.GONE);

                if (!alertShown) {
                    alertShown = true;

                    String deviceMacAddress = UCFDeviceFwUpgradeManager.getInstance().getDevice().getMacAddress();
                    // If a valid pending configuration exists for this device's MAC address, the
                    // message variant that mentions reconfiguring is chosen; reset later clears
                    // that pending configuration.
                    boolean accompanyingConfigurationAvailable = UCFConfigurationManager.getInstance().hasValidPendingConfiguration(deviceMacAddress);

                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
                    builder.setMessage(accompanyingConfigurationAvailable ? R.string.dg_device_updated_successfully_reconfigure : R.string.dg_device_updated_successfully)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, id) -> {

                                complete(true);

                                alertShown = false;

                            });
                    builder.create().show();
                }

                break;

            // Rebooting finishes with complete(false), which resets at once without sending
            // leave-maintenance-mode.
            case REBOOTING:

                UCFProgressDialog.getInstance().dismiss();
                tvUpgradeProgress.setVisibility(View.GONE);

                if (!alertShown) {
                    alertShown = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
                    builder.setMessage(R.string.dg_device_is_rebooting)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, id) -> {

                                complete(false);

                                alertShown = false;

                            });
                    builder.create().show();
                }

                break;

            case ERROR:

                UCFProgressDialog.getInstance().dismiss();
                showStart();
                tvUpgradeProgress.setVisibility(View.GONE);

                UCFDeviceFwUpgradeManager.Status status = UCFDeviceFwUpgradeManager.getInstance().getStatus();
                // A device ERROR raises an alert only when the manager status is TIMEOUT or ERROR;
                // otherwise only the idle layout is restored and the screen stays open.
                if ((status == UCFDeviceFwUpgradeManager.Status.TIMEOUT || status == UCFDeviceFwUpgradeManager.Status.ERROR) && !alertShown) {

                    alertShown = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
                    builder.setMessage(status == UCFDeviceFwUpgradeManager.Status.TIMEOUT ? R.string.dg_fw_upgrade_timeout : R.string.dg_fw_upgrade_error)
                            .setTitle(getString(R.string.error))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, id) -> {

                                complete(false);

                                alertShown = false;

                            });
                    builder.create().show();

                }

                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering and stopping the timer here keeps the timeout alert and status dialogs
        // from appearing while the activity is not in the foreground.
        UCFDeviceFwUpgradeManager.getInstance().removeListener(this);

        stopFwUpgradeStartingTimer();
    }

    /**
     * When leaveMaintenanceMode is false, or no device is known, it resets immediately. Otherwise it
     * sends leave-maintenance-mode and resets when a response arrives, on an UNMANAGED result, or
     * after the timeout dialog is acknowledged.
     */
    private void complete(boolean leaveMaintenanceMode) {

        // Set before any branch, so evaluateFwUpgradeStatus is silenced even on the immediate
        // reset paths.
        completing = true;

        if (!leaveMaintenanceMode) {
            reset();
            return;
        }

        UCFDevice device = UCFDeviceFwUpgradeManager.getInstance().getDevice();

        if (device == null) {
            reset();
            return;
        }

        UCFProgressDialog.getInstance().show(FirmwareUpgradeExecution.this);

        // The progress dialog stays up until this listener reports a response or a result; chat
        // message state changes are ignored.
        device.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
            @Override
            public void onLinphoneChatMessageStateChanged(UCFMessageBase deviceMessageBase, int state) {

            }

            @Override
            public void onReceivedResponse(UCFMessageBase deviceMessageBase, String fullSource, String sourceUsername, String message, Date date) {

                UCFProgressDialog.getInstance().dismiss();

                reset();
            }

            @Override
            public void onResult(UCFMessageBase deviceMessageBase, ResultType resultType, Bundle args) {

                UCFProgressDialog.getInstance().dismiss();

                // Only UNMANAGED and TIMEOUT lead to reset; any other result type just dismisses
                // the progress dialog and leaves the screen open.
                if (resultType == ResultType.UNMANAGED) {

                    reset();

                }
                else if (resultType == ResultType.TIMEOUT) {
                    // non ho ricevuto risposta dal dispositivo

                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgradeExecution.this);
                    builder.setMessage(R.string.settings_maintenance_mode_cannot_contact_remote_device)
                            .setCancelable(false)
                            .setTitle(R.string.settings_firmware_upgrade)
                            .setPositiveButton(R.string.button_ok, (dialogue, which) -> reset());
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Clears pending configuration and manager state before launching Main in a new task; this
     * activity is not finished here.
     */
    private void reset() {

        UCFConfigurationManager.getInstance().resetPendingConfiguration();

        UCFDeviceFwUpgradeManager.getInstance().reset();

        Intent intent = new Intent(getApplicationContext(), Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }



}
