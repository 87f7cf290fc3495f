/*
 * Home screen of the call forwarding app. On each resume it sends the user to login, registration
 * or permission screens when needed, and otherwise shows the registration state, the
 * post-installation test mode and the device firmware upgrade state through status icons, banners
 * and menu buttons. SDK managers call back into it as listeners between onResume and onPause. Each
 * callback feeds updateStatusIconAndButtons, onTestStatusChanged or evaluateFwUpgradeStatus, and
 * these in turn refresh the buttons through updateCFButtons. A progress dialog is guarded by a
 * timer that closes it and marks registration failed, and a second timer warns when test mode
 * stays unregistered.
 */
package it.norbero.callforwarding_app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfigurationAdvanced;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1;
import it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement.DeviceReplacement;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgrade;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgradeExecution;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_app.settings.useraccount.Register;
import it.norbero.callforwarding_app.settings.useraccount.UserAccount;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFFirebaseMessagingService;
import it.norbero.callforwarding_sdk.UCFKeepAliveHandler;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.IDeviceFwUpgradeManagerListener;
import it.norbero.callforwarding_sdk.service.IDeviceTestManagerListener;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks and touches on the home buttons and implements the SDK listener interfaces. The
 * message, test and firmware upgrade listeners are added in onResume and removed in onPause, so
 * their callbacks only reach a resumed screen.
 */
public class Main extends UCFGenericActivity implements View.OnClickListener, View.OnTouchListener, IRegistrationChangedListener, ISipMessageReceivedListener, IDeviceTestManagerListener, IDeviceFwUpgradeManagerListener {
    /**
     * True when the last known registration state is Ok or IncomingDisabled. It is set in onResume
     * and in updateStatusIconAndButtons, cleared by exit and by the Failed/None branch, and read
     * by both timers to decide whether registration has failed.
     */
    public static boolean isRegistrationOk = false;
    /**
     * Set true in onPause and false in onResume. The test status, missed call, alarm and service
     * contact callbacks do nothing while it is true.
     */
    public static boolean isPaused = false;
    /**
     * Request codes passed to startActivityForResult when an ongoing auto-insertion or call screen
     * is reopened.
     */
    private static final int CCTV = 1911;
    private static final int CALL = 1638;
    /**
     * Request code used when the advanced settings screen is opened from the settings button.
     */
    private static final int SETTINGS = 1;
    /**
     * Delay in milliseconds before the progress dialog is force-dismissed. Each showProgressDialog
     * call restarts the count from zero.
     */
    private static final int REGISTRATION_TIMEOUT = 15000;
    private static final int TEST_MODE_REGISTRATION_TIMEOUT = 30000; // In modalità test, se dopo 30 secondi non è ancora registrato segnaliamo l'indisponibilità del servizio
    /**
     * When true at onResume, exit() runs instead of the normal refresh, and exit() clears it
     * again.
     */
    public static boolean isExiting = false;
    /**
     * Chooses the exit branch that stops at once instead of logging out of the cloud first; exit()
     * clears it before using it.
     */
    public static boolean isExitingImmediately = false;
    public static final int RESULT_HIDE_HOME = 57;
    /**
     * Created lazily by the first showProgressDialog call and then reused, so only one progress
     * dialog exists per activity.
     */
    private ProgressDialog pd;
    /**
     * Created in onCreate without an explicit looper, so it posts to the main thread. Button
     * visibility changes and test completion calls are queued on it.
     */
    private Handler mHandler;
    /**
     * Last registration status received or read. It drives the status icon and is one of the
     * conditions for showing the CCTV button. It stays None until onResume or a callback sets it.
     */
    private ERegistrationStatus mLastRegistrationState = ERegistrationStatus.None;
    private ImageView status;
    private ImageView icon;
    /**
     * Replaced by each showProgressDialog call, because a cancelled Timer cannot schedule again.
     */
    private Timer mDismissDialogTimer;
    /**
     * Null when no test-mode watchdog is pending. stopTestModeRegistrationTimer sets it back to
     * null, and the timer task checks it so that a stopped watchdog does nothing.
     */
    private Timer mTestModeRegistrationTimer;
    /**
     * Keeps repeated firmware upgrade callbacks from stacking completion or error dialogs. It is
     * cleared only when the user taps OK.
     */
    private boolean fwUpgradeAlertShown = false;
    /**
     * Counts the 200 ms polls made while the settings button stays pressed after a long press.
     */
    private int settingsLongClickCounter;
    /**
     * Held around every visibility change made by setButtonVisibility.
     */
    private final Object mUILock = new Object();
    private static final int IMMEDIATE_APP_UPDATE_REQ_CODE = 124;

    /**
     * Builds the layout and wires the listeners. All optional menu buttons start hidden, and their
     * real visibility is decided later by updateCFButtons, which runs during onResume.
     */
    @SuppressLint("CutPasteId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d("[Main] onCreate");

        mHandler = new Handler();

        // The background wallpaper depends on the configured cloud server domain. An unmatched
        // value keeps the layout's own background, and nothing is read while the SDK manager does
        // not exist yet.
        if (UCFManager.isInstanciated()) {
            switch (UCFCustoms.getInstance().getCloudServer()) {
                case UCFCustoms.NORBERO_CLOUD_DOMAIN_DEV:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_dev);
                    break;
                case UCFCustoms.NORBERO_CLOUD_DOMAIN_PREPROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_preprod);
                    break;
                case UCFCustoms.NORBERO_CLOUD_DOMAIN_PROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_prod);
                    break;
                case UCFCustoms.GOLMAR_CLOUD_DOMAIN_DEV:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_dev);
                    break;
                case UCFCustoms.GOLMAR_CLOUD_DOMAIN_PREPROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_preprod);
                    break;
                case UCFCustoms.GOLMAR_CLOUD_DOMAIN_PROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_default);
                    break;
            }
        }

        status = findViewById(R.id.registration_status);
        icon = findViewById(R.id.registration_icon);
        // Gives showProgressDialog and onDestroy a timer to cancel from the start.
        mDismissDialogTimer = new Timer();

        // The info button gets both listeners. The touch listener only copies the pressed state to
        // the inner icon, and the click opens About.
        findViewById(R.id.button_info).setOnClickListener(this);
        findViewById(R.id.button_info).setOnTouchListener(this);
        findViewById(R.id.button_complete_test).setOnClickListener(this);
        findViewById(R.id.button_fw_upgrade_active).setOnClickListener(this);
        findViewById(R.id.status).setOnClickListener(this);
        findViewById(R.id.cctv).setOnClickListener(this);
        findViewById(R.id.missedcalls).setOnClickListener(this);
        findViewById(R.id.alarmlog).setOnClickListener(this);
        findViewById(R.id.intercom).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.device_configuration).setOnClickListener(this);
        findViewById(R.id.post_installation_test).setOnClickListener(this);
        findViewById(R.id.device_replacement).setOnClickListener(this);
        findViewById(R.id.firmware_upgrade).setOnClickListener(this);
        findViewById(R.id.user_account).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);

        // setButtonVisibility posts to mHandler, so these hides take effect after onCreate
        // returns, in the order they were queued.
        setButtonVisibility(R.id.cctv, false);
        setButtonVisibility(R.id.missedcalls, false);
        setButtonVisibility(R.id.alarmlog, false);
        setButtonVisibility(R.id.intercom, false);
        setButtonVisibility(R.id.device_configuration, false);
        setButtonVisibility(R.id.post_installation_test, false);
        setButtonVisibility(R.id.device_replacement, false);
        setButtonVisibility(R.id.firmware_upgrade, false);

        // Installs the hidden long-press entry to the Command screen on the settings button.
        initCommand();
    }

    /**
     * Decides on each resume where the user belongs, then refreshes state. The order matters: the
     * account and exit checks come first because they can finish the activity. Permissions and the
     * user profile follow, then registration, calls, firmware upgrade and test mode. Buttons,
     * notification extras and the app update check come last.
     */
    @Override
    protected void onResume() {
        Log.d("[Main] onResume");
        super.onResume();
        Main.isPaused = false;

        // Every singleton used below needs the SDK manager, so the screen stays as created while
        // it is missing.
        if (!UCFManager.isInstanciated()) {
            return;
        }

        // These are balanced by removeListener calls in onPause, so no callback reaches this
        // screen while it is in the background.
        UCFMessageManager.getInstance().addListener(this);
        UCFDeviceTestManager.getInstance().addListener(this);
        UCFDeviceFwUpgradeManager.getInstance().addListener(this);

        // With no stored cloud account or no cloud login, the user goes to Register if there is a
        // current user with unaccepted GDPR statements, and to Login otherwise. Main finishes
        // either way. This is skipped while exiting so that exit() can run further down.
        if ((!UCFCustoms.getInstance().isCloudAccountStored() || !UCFCloudManager.isLoggedIn()) && !isExiting) {
            UCFCustoms.setExit(UCFManager.getInstance().getContext(), false);

            if (UCFCloudManager.getInstance(this).getCurrentUser() != null && UCFCloudManager.getInstance(this).getNotAcceptedGdprStms().size() > 0) {
                Intent i = new Intent(getApplicationContext(), Register.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } else {
                Log.d("[Main] Starting login...");
                Intent intent = new Intent(getApplicationContext(), Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

            return;
        }

        // Exit was requested by another screen. exit() either stops at once or logs out first.
        if (isExiting) {
            exit();
            return;
        }

        UCFCustoms.setExit(UCFManager.getInstance().getContext(), false);

        // A permission request screen opens when a request is needed. If the request was already
        // made and some permission is still denied, a dialog offers to exit or to open the system
        // app settings.
        if (Permissions.isRequestNeeded(this)) {
            Log.d("[Home] Permissions: request is needed");
            startActivity(new Intent(this, Permissions.class));
        } else if (!Permissions.allPermissionsGranted(this)) {
            Log.d("[Home] Permissions: not all permissions have been granted");
            displayPermissionMessage();
        }

        // A logged-in user whose name is not defined is sent to Register, and Main is finished
        // first.
        if (!UCFCloudManager.getInstance(this).getCurrentUser().isNameDefined()) {
            finish();
            Intent intent = new Intent(getApplicationContext(), Register.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        // Seeds the state from the SDK's current registration so the icon is right before any
        // registrationChanged callback arrives. IncomingDisabled counts as registered.
        ERegistrationStatus registrationStatus = UCFManager.getInstance().getRegistrationStatus();
        isRegistrationOk = registrationStatus == ERegistrationStatus.Ok || registrationStatus == ERegistrationStatus.IncomingDisabled;
        mLastRegistrationState = registrationStatus;
        updateStatusIconAndButtons();

        // With no call requested or active, UCFManager.loginNow is called. Otherwise the screen
        // that matches the ongoing call is reopened.
        if (!UCFCallManager.getInstance().isCallRequested() && !UCFCallManager.getInstance().isCallActive()) {
            UCFManager.loginNow();
        } else {
            checkForIncomingCallAndDisplayActivity();
        }

        evaluateFwUpgradeStatus();

        // While a firmware upgrade runs, all test-mode handling below is skipped. Installer-tools
        // data that is waiting only produces a not-allowed notice.
        if (UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
            UCFDeviceFwUpgradeManager.getInstance().activate();
            if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
                displayMessage(R.string.cf_info, R.string.dg_info_operation_not_allowed_in_fw_upgrade_mode);
            }
        } else {
            // Outside firmware upgrade, any pending configuration is discarded. The test-mode UI
            // is then rebuilt by replaying the current test status.
            UCFConfigurationManager.getInstance().resetPendingConfiguration();

            onTestStatusChanged(UCFDeviceTestManager.getInstance().getStatus());

            // A configured device whose test is not yet activated either resumes an earlier test
            // or starts a new one.
            if (UCFDeviceTestManager.getInstance().isDeviceConfigured()) {
                if (!UCFDeviceTestManager.getInstance().isActivated()) {
                    // A previously activated test is reactivated. activate gets false only when a
                    // device exists and does not use cloud status management. With no device, or
                    // with a cloud-managed one, it gets true and the test manager's device becomes
                    // the maintenance device.
                    if (UCFDeviceTestManager.getInstance().hasBeenPreviouslyActivated()) {
                        UCFDevice device = InstallationMaintenance.getDevice();
                        if (device != null && device.deviceStatusManagementType() != UCFDevice.EManagementType.NORBERO_CLOUD) {
                            UCFDeviceTestManager.getInstance().activate(false);
                        } else {
                            UCFDeviceTestManager.getInstance().activate(true);
                            InstallationMaintenance.setDevice(UCFDeviceTestManager.getInstance().getDevice());
                        }

                        if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
                            displayMessage(R.string.cf_info, R.string.dg_info_operation_not_allowed_in_test_mode);
                        }
                    } else {
                        // First activation. A missing device or a column call forwarder opens
                        // PostInstallationTest. Any other device has its service removed, gets the
                        // test activated on its call test channel, and Main is started again as a
                        // new task.
                        Intent intent;

                        UCFDevice device = InstallationMaintenance.getDevice();

                        if (device == null || device.isItAColumnCallForwarder()) {
                            intent = new Intent(getApplicationContext(), PostInstallationTest.class);
                        } else {
                            UCFServiceManager.getInstance().removeService(device.getDeviceUID(), device.getChannel());
                            UCFDeviceTestManager.getInstance().activate(device.getCallTestChannel(),
                                    device.deviceStatusManagementType() == UCFDevice.EManagementType.NORBERO_CLOUD);
                            intent = new Intent(getApplicationContext(), Main.class);
                        }

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    // The test is already active. With no device, or a device with extended
                    // configuration, the test stays open and only a notice about installer-tools
                    // data may appear. Otherwise the test is completed right away through the
                    // device manager.
                    if (InstallationMaintenance.getDevice() == null || InstallationMaintenance.getDevice().extendedConfigurationEnabled()) {
                        if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
                            displayMessage(R.string.cf_info, R.string.dg_info_operation_not_allowed_in_test_mode);
                        }
                    } else {
                        showProgressDialog();
                        UCFDeviceManager deviceManager = new UCFDeviceManager();
                        deviceManager.manageTestCompleteAction(this, InstallationMaintenance.getDevice(), new ICloudDeviceActionListener() {
                            @Override
                            public void onActionComplete(int actionRequested) {
                                // Success and failure both complete the test. Posting to mHandler
                                // runs the completion on the main thread whichever thread delivers
                                // the callback.
                                mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));
                            }

                            @Override
                            public void onActionFailed(int actionRequested) {
                                mHandler.post(() -> UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice()));
                            }

                            @Override
                            public void onActionRequested(Bundle operation) {
                            }
                        });
                    }
                }
            } else {
                // With no configured device, valid installer-tools data is used only once. The
                // first resume marks it used, opens firmware upgrade or the configuration wizard
                // as the data requires, and finishes Main. A later resume that finds it already
                // used clears it.
                if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
                    if (UCFInstallerToolsDataManager.getInstance().isDataUsed()) {
                        UCFInstallerToolsDataManager.getInstance().resetData();
                    } else {
                        UCFInstallerToolsDataManager.getInstance().setDataUsed(true);

                        startActivity(
                                new Intent(getApplicationContext(), UCFInstallerToolsDataManager.getInstance().isDataForFirmwareUpgrade() ? FirmwareUpgrade.class : CFWizardStep1.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        );

                        finish();
                    }
                } else if (UCFInstallerToolsDataManager.getInstance().hasDataWithNotValidEnvironment()) {
                    UCFInstallerToolsDataManager.getInstance().resetData();
                    displayError(R.string.installer_tools_wrong_environment);
                }
            }
        }

        // Runs on every path that reaches here, so the buttons reflect the test state that the
        // branches above may have changed.
        updateCFButtons();
        checkNotificationMessage(getIntent());
        checkAppUpdate();
    }

    /**
     * When a running Main is brought back with a new intent, that intent's notification extras are
     * handled right away.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkNotificationMessage(intent);
    }

    /**
     * Runs on the timer's background thread and hands its work to UIThreadDispatcher before
     * touching views. If registration is still not ok, the state becomes Failed and the red icon
     * appears. The dialog is hidden in every case, and the timer is cancelled because the task
     * fires only once.
     */
    private TimerTask createDismissDialogTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (!Main.isRegistrationOk) {
                        mLastRegistrationState = ERegistrationStatus.Failed;
                        updateStatusIconAndButtons();
                    }

                    hideProgressDialog();

                    if (mDismissDialogTimer != null) {
                        mDismissDialogTimer.cancel();
                        mDismissDialogTimer.purge();
                    }
                });
            }
        };
    }

    /**
     * A long press starts a timer that first polls after 100 ms and then every 200 ms. Each poll
     * that finds the button still pressed adds one to the counter on the main thread. The 60th
     * poll, about 11.9 s after the long press, opens Command. Releasing the button earlier cancels
     * the timer and resets the count.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initCommand() {
        settingsLongClickCounter = 0;
        findViewById(R.id.settings).setOnLongClickListener(view -> {
            Timer t = new Timer();

            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (findViewById(R.id.settings).isPressed()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                settingsLongClickCounter++;
                                // The counter is reset to zero here and on release, so 60 always
                                // means 60 polls in a row while the button is held.
                                if (settingsLongClickCounter % 60 == 0) {
                                    t.cancel();
                                    settingsLongClickCounter = 0;
                                    startActivity(new Intent().setClass(Main.this, Command.class));
                                }
                            }
                        });
                    } else {
                        t.cancel();
                        settingsLongClickCounter = 0;
                    }
                }
            }, 100, 200);

            // Returning true consumes the long press, so releasing the button does not also run
            // the settings click.
            return true;
        });
    }

    /**
     * Handles two kinds of extras. A cloud notification id has its stored message shown once in a
     * dialog. A list of unreachable devices lets the user ask for the service list again. A null
     * intent is ignored.
     */
    private void checkNotificationMessage(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("notificationid")) {
            int notificationId = extras.getInt("notificationid");

            String message = UCFFirebaseMessagingService.getCloudNotificationAppMessage(notificationId);
            // The stored message is removed before it is shown, so a later check of the same id
            // finds null and shows nothing.
            UCFFirebaseMessagingService.removeCloudNotificationAppMessage(notificationId);
            if (message != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setTitle(R.string.cf_info)
                        .setPositiveButton(R.string.button_ok, (dialog, id) -> {});
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        // Each entry becomes one indented line. For example, Gate and Door give "  - Gate\n  -
        // Door\n", which is inserted into the message format. Yes requests the services again with
        // a null listener; No only closes the dialog.
        if (intent.getStringArrayListExtra("unreachable_devices") != null) {
            ArrayList<String> unreachableDevices = intent.getStringArrayListExtra("unreachable_devices");

            StringBuilder descUnreachableDevices = new StringBuilder();
            for (String deviceDescription : unreachableDevices) {
                descUnreachableDevices.append("  - ").append(deviceDescription).append("\n");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.dg_unreachable_devices_message), descUnreachableDevices))
                    .setCancelable(true)
                    .setTitle(R.string.dg_unreachable_devices_title)
                    .setPositiveButton(R.string.button_yes, (dialog, id) -> UCFCloudManager.getInstance(Main.this).getServices(null))
                    .setNegativeButton(R.string.button_no, (dialog, id) -> {})
            ;
            AlertDialog alert = builder.create();
            alert.show();
            // Shown once: onResume checks the same intent again.
            intent.removeExtra("unreachable_devices");
        }
    }

    /**
     * Clears the exit and registration flags. It then either stops at once, or shows the progress
     * dialog, waits one second, logs out of the cloud and stops when the logout result arrives,
     * whatever its error code.
     */
    private void exit() {
        isExiting = false;
        isRegistrationOk = false;

        if (isExitingImmediately) {
            isExitingImmediately = false;
            exitNow();
        } else {
            showProgressDialog();

            // The delayed runnable calls showProgressDialog again, which also restarts the 15 s
            // dismiss timer while the logout is pending.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showProgressDialog();
                UCFCloudManager.getInstance(Main.this).logoutAndSetExit(new ICloudManagerListener() {
                    @Override
                    public void onLogoutResult(int error) {
                        exitNow();
                    }
                });
            }, 1000);
        }
    }

    /**
     * Stops the app service, then finishes the activity.
     */
    private void exitNow() {
        stopService(new Intent(Intent.ACTION_MAIN).setClass(Main.this, UCFAppService.class));
        finish();
    }

    /**
     * Dispatches on the clicked view's id. The settings and firmware upgrade screens are opened
     * for a result, and the others with a plain startActivity.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.exit) {
            exit();
        } else if (id == R.id.settings) {
            Intent intent = new Intent().setClass(Main.this, AppConfigurationAdvanced.class);
            startActivityForResult(intent, SETTINGS);
        } else if (id == R.id.button_info) {
            Intent intent = new Intent().setClass(Main.this, About.class);
            startActivity(intent);
        } else if (id == R.id.button_complete_test) {
            displayTestCompleteMessage();
        } else if (id == R.id.button_fw_upgrade_active) {
            Intent intent = new Intent();
            intent.setClass(Main.this, FirmwareUpgradeExecution.class);
            startActivityForResult(intent, 668);
        } else if (id == R.id.status) {
            // The progress dialog stays up until a registration state other than Progress hides
            // it, or until the 15 s timer does.
            showProgressDialog();
            UCFCloudManager.getInstance(Main.this).getServices(null);
        } else if (id == R.id.cctv) {
            // Checks the auto-insertion services again at click time and shows a toast instead of
            // opening an empty list.
            if (UCFServiceManager.getInstance().getServicesForAutoinsertion().isEmpty()) {
                Toast.makeText(Main.this, "No devices to call!", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent().setClass(Main.this, AutoInsertions.class);
                startActivity(intent);
            }
        } else if (id == R.id.missedcalls) {
            Intent intent = new Intent().setClass(Main.this, MissedCalls.class);
            startActivity(intent);
        } else if (id == R.id.alarmlog) {
            Intent intent = new Intent().setClass(Main.this, Alarms.class);
            startActivity(intent);
        } else if (id == R.id.intercom) {
            // The intercom list cannot be opened while a phone call is active.
            if (UCFCallManager.getInstance().isPhoneCallActive()) {
                Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
            } else{
                Intent intent = new Intent().setClass(Main.this, Intercoms.class);
                startActivity(intent);
            }
        } else if (id == R.id.device_configuration) {
            Intent intent = new Intent().setClass(Main.this, CFWizardStep1.class);
            startActivity(intent);
        } else if (id == R.id.post_installation_test) {
            // The test screen is refused with a warning while no device is configured.
            if (!UCFDeviceTestManager.getInstance().isDeviceConfigured()) {
                displayMessage(R.string.warning, R.string.settings_post_installation_test_not_available);
            } else {
                Intent intent = new Intent().setClass(Main.this, PostInstallationTest.class);
                startActivity(intent);
            }
        } else if (id == R.id.device_replacement) {
            Intent intent = new Intent().setClass(Main.this, DeviceReplacement.class);
            startActivity(intent);
        } else if (id == R.id.firmware_upgrade) {
            Intent intent = new Intent().setClass(Main.this, FirmwareUpgrade.class);
            startActivity(intent);
        } else if (id == R.id.user_account) {
            Intent intent = new Intent().setClass(Main.this, UserAccount.class);
            startActivity(intent);
        }
    }

    /**
     * Copies the info button's press state to its child icon so the icon shows pressed feedback.
     * It returns false so that the click listener still fires.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.button_info) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.findViewById(R.id.info).setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.findViewById(R.id.info).setPressed(false);
                    break;
            }
        }
        return false;
    }

    /**
     * Queues the change on mHandler instead of applying it at once. Calls made from callbacks are
     * therefore applied on the main thread in call order, and the last queued call for a button
     * wins.
     */
    private void setButtonVisibility(int buttonId, boolean visible) {
        mHandler.post(() -> {
            synchronized (mUILock) {
                findViewById(buttonId).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Maps mLastRegistrationState to the status icon. Progress only shows the progress dialog and
     * restarts its timer; every other handled state hides it. Ok also stops the test-mode watchdog
     * because registration is now confirmed. IncomingDisabled counts as registered but blinks
     * orange.
     */
    private void updateStatusIconAndButtons() {
        switch (mLastRegistrationState) {
            case Failed:
            case None:
                hideProgressDialog();
                isRegistrationOk = false;
                status.setImageResource(R.drawable.status_red);
                icon.setImageResource(R.drawable.connection_off);
                updateCFButtons();
                // Stops a blink left over from an earlier IncomingDisabled state.
                status.clearAnimation();
                break;
            case Progress:
                showProgressDialog();
                break;
            case Ok:
                hideProgressDialog();
                stopTestModeRegistrationTimer();
                isRegistrationOk = true;
                status.setImageResource(R.drawable.status_green);
                icon.setImageResource(R.drawable.connection_on);
                updateCFButtons();
                status.clearAnimation();
                break;
            case IncomingDisabled:
                hideProgressDialog();
                isRegistrationOk = true;
                status.setImageResource(R.drawable.status_orange_blink);
                icon.setImageResource(R.drawable.connection_on);

                // Fades from opaque to transparent in 1 s, then back in reverse mode, forever, so
                // one full blink takes 2 s. The Failed, None and Ok branches clear it.
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(1000); //You can manage the blinking time with this parameter
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                updateCFButtons();
                status.startAnimation(anim);
                break;
            default:
                break;
        }
    }

    /**
     * Both upgrade callbacks ignore their argument and re-read the whole state from the manager.
     */
    @Override
    public void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status) {
        evaluateFwUpgradeStatus();
    }

    @Override
    public void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus status) {
        evaluateFwUpgradeStatus();
    }

    /**
     * Shows the upgrade banner and its button during any active phase, and the info button when
     * idle. Completion and error each show one non-cancelable dialog whose OK leaves maintenance
     * mode through completeFwUpgrade. The progress dialog is hidden first on every call.
     */
    private void evaluateFwUpgradeStatus() {
        hideProgressDialog();

        switch (UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus()) {
            case NONE:
            case IDLE:
                updateStatusBar();
                findViewById(R.id.button_info).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_fw_upgrade_mode).setVisibility(View.GONE);
                findViewById(R.id.button_fw_upgrade_active).setVisibility(View.GONE);
                break;
            case PRESTARTING:
            case STARTING:
            case DOWNLOADING:
            case DOWNLOADED:
            case UPDATING:
            case STOPPING:
            case STOPPED:
                updateStatusBar();
                findViewById(R.id.tv_fw_upgrade_mode).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_fw_upgrade_mode)).setText(String.format(getString(R.string.home_fw_upgrade_mode), UCFDeviceFwUpgradeManager.getInstance().getDeviceInstallationName()));
                findViewById(R.id.button_fw_upgrade_active).setVisibility(View.VISIBLE);
                findViewById(R.id.button_info).setVisibility(View.GONE);
                break;
            case COMPLETED:
                if (!fwUpgradeAlertShown) {
                    fwUpgradeAlertShown = true;
                    String deviceMACAddress = UCFDeviceFwUpgradeManager.getInstance().getDeviceMACAddress();
                    // If a valid pending configuration exists for the device's MAC address, the
                    // completion message also asks the user to reconfigure.
                    final boolean requireConfiguration = UCFConfigurationManager.getInstance().hasValidPendingConfiguration(deviceMACAddress);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(requireConfiguration ? R.string.dg_device_updated_successfully_reconfigure : R.string.dg_device_updated_successfully)
                            .setTitle(getString(R.string.cf_info))
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                completeFwUpgrade();
                                fwUpgradeAlertShown = false;
                            })
                            .create().show();
                }
                break;
            case ERROR:
                // A device ERROR shows a dialog only when the manager's overall status is TIMEOUT
                // or ERROR. Any other status leaves the screen as it is.
                UCFDeviceFwUpgradeManager.Status fwStatus = UCFDeviceFwUpgradeManager.getInstance().getStatus();
                if (fwStatus == UCFDeviceFwUpgradeManager.Status.TIMEOUT || fwStatus == UCFDeviceFwUpgradeManager.Status.ERROR) {
                    if (!fwUpgradeAlertShown) {
                        fwUpgradeAlertShown = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(fwStatus == UCFDeviceFwUpgradeManager.Status.TIMEOUT
                                ? R.string.dg_fw_upgrade_timeout
                                : R.string.dg_fw_upgrade_error)
                                .setTitle(getString(R.string.error))
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                    completeFwUpgrade();
                                    fwUpgradeAlertShown = false;
                                })
                                .create().show();
                    }
                }
                break;
        }
    }

    /**
     * Sends the current configuration's name to the maintenance device as its channel info, with
     * an empty second argument, and ignores every result. It does nothing when there is no device.
     */
    public void updateChannelInfo() {
        if (InstallationMaintenance.getDevice() != null) {
            InstallationMaintenance.getDevice().setChannelInfo(this, UCFConfigurationManager.getInstance().getConfiguration().getName(), "", new ICloudDeviceActionListener() {
                @Override
                public void onActionComplete(int actionRequested) {
                }

                @Override
                public void onActionFailed(int actionRequested) {
                }

                @Override
                public void onActionRequested(Bundle operation) {
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        }
    }

    /**
     * Ignored while paused. Outside firmware upgrade, onResume calls it again with the current
     * status, so a change missed in the background is still shown.
     */
    @Override
    public void onTestStatusChanged(UCFDeviceTestManager.Status status) {
        if (isPaused) {
            return;
        }

        switch (status) {
            case NONE:
            case IDLE:
                hideProgressDialog();
                updateStatusBar();
                findViewById(R.id.button_info).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_test_mode).setVisibility(View.GONE);
                findViewById(R.id.button_complete_test).setVisibility(View.GONE);
                break;
            case ACTIVATED:
                // A device without extended configuration keeps the normal layout, because
                // onResume completes its test at once. Otherwise the test banner appears and the
                // 30 s registration watchdog starts.
                if (InstallationMaintenance.getDevice() != null && !InstallationMaintenance.getDevice().extendedConfigurationEnabled()) {
                    hideProgressDialog();
                    updateStatusBar();

                    findViewById(R.id.button_info).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_test_mode).setVisibility(View.GONE);
                    findViewById(R.id.button_complete_test).setVisibility(View.GONE);
                } else {
                    updateStatusBar();
                    startTestModeRegistrationTimer();

                    findViewById(R.id.tv_test_mode).setVisibility(View.VISIBLE);
                    // CFW_1083_83 devices show the selected channel number in the banner. Other
                    // devices show only the installation name.
                    if (InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice().getDeviceType() == EDeviceType.CFW_1083_83) {
                        ((TextView) findViewById(R.id.tv_test_mode)).setText(
                                String.format(getString(R.string.home_test_mode),
                                        UCFDeviceTestManager.getInstance().getDeviceInstallationName(),
                                        String.valueOf(UCFDeviceTestManager.getInstance().getSelectedChannelNumber())));
                    } else {
                        ((TextView) findViewById(R.id.tv_test_mode)).setText(
                                String.format(getString(R.string.home_test_mode_without_apt),
                                        UCFDeviceTestManager.getInstance().getDeviceInstallationName()));
                    }
                    findViewById(R.id.button_complete_test).setVisibility(View.VISIBLE);
                    findViewById(R.id.button_info).setVisibility(View.GONE);

                    updateChannelInfo();
                }
                break;
            case COMPLETING:
                showProgressDialog();
                break;
            // The user is told the test was suspended, and the test state is reset.
            case SUSPENDED:
                displayError(R.string.settings_post_installation_test_suspended);
                UCFDeviceTestManager.getInstance().reset();
                break;
            case COMPLETED:
                // Offers to share installation info when there is no device or the device allows
                // sharing, unless the device was configured from installer tools; otherwise the
                // test is reset at once. The 100 ms delay opens the dialog after this callback
                // returns.
                if ((InstallationMaintenance.getDevice() == null || InstallationMaintenance.getDevice().shareDeviceInstallationInfo()) && !UCFDeviceTestManager.getInstance().getDeviceConfiguredFromInstallerTools()) {
                    mHandler.postDelayed(this::shareDeviceInstallationInfo, 100);
                } else {
                    UCFDeviceTestManager.getInstance().reset();
                }
                break;
            case ERROR:
                hideProgressDialog();
                displayError(R.string.wizard_error_server_not_reachable);
                break;
            default:
                hideProgressDialog();
                break;
        }
    }

    /**
     * Restarts the 15 s dismiss timer on every call, even when the dialog is already showing, so
     * repeated Progress states extend the wait. For example, Progress at t=0 s and again at t=10 s
     * leads to a dismiss at t=25 s.
     */
    private void showProgressDialog() {
        if (mDismissDialogTimer != null) {
            mDismissDialogTimer.cancel();
            mDismissDialogTimer.purge();
        }
        mDismissDialogTimer = new Timer();
        mDismissDialogTimer.schedule(createDismissDialogTimerTask(), REGISTRATION_TIMEOUT);

        if (pd == null) {
            pd = new ProgressDialog(this);
        }
        if (pd.isShowing()) {
            return;
        }
        pd.setMessage(getString(R.string.cf_loading));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        // show() can throw when the window cannot be attached, for example while the activity is
        // finishing. The error is logged and the screen continues without the dialog.
        try {
            pd.show();
        } catch (RuntimeException ignored) {
            Log.d("Unable to show the progress dialog!");
        }
    }

    /**
     * Leaves the dismiss timer running, so the timer can still force the Failed state later if
     * registration never succeeds.
     */
    private void hideProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Reopens the screen for an ongoing call, checking in order: auto-insertion, intercom, any
     * other active call, then ringing. Each match forwards the current intent's data and stops the
     * checks. Nothing opens when incoming calls are disabled.
     */
    private void checkForIncomingCallAndDisplayActivity() {
        Log.d("[Main] Checking for incoming call...");

        if (!UCFCustoms.getInstance().isIncomingEnabled()) {
            return;
        }

        if (UCFCallManager.getInstance().isRequestedOrActiveCallAutoinsertion()) {
            startActivityForResult(new Intent().setClass(Main.this, AutoInsertion.class).setData(getIntent().getData()), CCTV);
            return;
        }

        if (UCFCallManager.getInstance().isRequestedOrActiveCallIntercom()) {
            startActivityForResult(new Intent().setClass(Main.this, InCall.class).setData(getIntent().getData()), CALL);
            return;
        }

        if (UCFCallManager.getInstance().isCallActive()) {
            startActivityForResult(new Intent().setClass(Main.this, InCall.class).setData(getIntent().getData()), CALL);
            return;
        }

        if (UCFCallManager.getInstance().isCallRinging()) {
            startActivity(new Intent(this, IncomingCall.class));
        }
    }

    /**
     * The update only happens while the screen is on. A status that arrives while the screen is
     * off is not stored, and onResume reads the current status from UCFManager instead. The
     * maintenance device, if any, also receives each status.
     */
    @Override
    public void registrationChanged(ERegistrationStatus status) {
        if (UCFKeepAliveHandler.isScreenOn()) {
            mLastRegistrationState = status;
            updateStatusIconAndButtons();
            if (InstallationMaintenance.getDevice() != null) {
                InstallationMaintenance.getDevice().onRegistrationChanged(status);
            }
        }
    }

    /**
     * Missed calls, alarms and service contacts all change which buttons are visible, so each of
     * them refreshes the buttons unless the screen is paused.
     */
    @Override
    public void onMissedCallsReceived() {
        if (!isPaused) {
            updateCFButtons();
        }
    }

    @Override
    public void onAlarmsReceived() {
        if (!isPaused) {
            updateCFButtons();
        }
    }

    @Override
    public void onAvailableServiceContactsReceived(String deviceUID, List<UCFServiceContact> serviceContactList) {
        if (!isPaused) {
            updateCFButtons();
        }
    }

    /**
     * Test-mode tools (status, CCTV, missed calls, alarms, intercoms, channel test) need an activated test.
     * Configuration, replacement and firmware upgrade are offered only outside it. CCTV also needs
     * low power off, at least one auto-insertion service and a working registration.
     */
    private void updateCFButtons() {
        Log.d("[Main] Updating buttons...");

        boolean isActivated = UCFDeviceTestManager.getInstance().isActivated();
        // Example: an activated test with low power off, two auto-insertion services and state
        // IncomingDisabled shows CCTV. The same case in state Progress hides it.
        boolean isCCTVVisible = UCFDeviceTestManager.getInstance().isActivated()
                && !UCFDeviceTestManager.getInstance().isLowPowerEnabled()
                && !UCFServiceManager.getInstance().getServicesForAutoinsertion().isEmpty()
                && (mLastRegistrationState == ERegistrationStatus.Ok || mLastRegistrationState == ERegistrationStatus.IncomingDisabled);
        boolean isMCVisible = UCFDeviceTestManager.getInstance().isActivated() && !UCFServiceManager.getInstance().getAllMissedCalls().isEmpty();
        boolean isLogVisible = UCFDeviceTestManager.getInstance().isActivated() && !UCFServiceManager.getInstance().getAllAlarms().isEmpty();
        boolean isDCVisible = !UCFDeviceTestManager.getInstance().isActivated();
        // The post-installation test button appears only during an activated test whose device
        // type is CFW_1083_83.
        boolean ntVisible = UCFDeviceTestManager.getInstance().isActivated() && UCFDeviceTestManager.getInstance().getDeviceType() == EDeviceType.CFW_1083_83;
        boolean drVisible = !UCFDeviceTestManager.getInstance().isActivated();
        boolean fwUpgradeVisible = !UCFDeviceTestManager.getInstance().isActivated();

        setButtonVisibility(R.id.status, isActivated);
        setButtonVisibility(R.id.cctv, isCCTVVisible);
        setButtonVisibility(R.id.missedcalls, isMCVisible);
        setButtonVisibility(R.id.alarmlog, isLogVisible);
        setButtonVisibility(R.id.intercom, isActivated);
        setButtonVisibility(R.id.device_configuration, isDCVisible);
        setButtonVisibility(R.id.post_installation_test, ntVisible);
        setButtonVisibility(R.id.device_replacement, drVisible);
        setButtonVisibility(R.id.firmware_upgrade, fwUpgradeVisible);
    }

    /**
     * Stops any earlier watchdog first, so at most one is pending. After 30 s, if registration is
     * still not ok and the test is still active, a dialog appears whose only button exits.
     */
    private void startTestModeRegistrationTimer() {
        stopTestModeRegistrationTimer();

        mTestModeRegistrationTimer = new Timer();
        mTestModeRegistrationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    // A null timer means stopTestModeRegistrationTimer already ran on the UI
                    // thread after this task was queued, so the check is dropped.
                    if (mTestModeRegistrationTimer != null) {
                        stopTestModeRegistrationTimer();

                        if (!isRegistrationOk && UCFDeviceTestManager.getInstance().isActivated()) {
                            Log.d("[Main] Registration is not ok while in test mode");

                            new AlertDialog.Builder(Main.this).setMessage(R.string.dg_connection_failed_message)
                                    .setTitle(getString(R.string.error))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        exit();
                                    }).create().show();
                        }
                    }
                });
            }
        }, TEST_MODE_REGISTRATION_TIMEOUT);
    }

    /**
     * Can be called repeatedly: after the first call the field is null and later calls do nothing.
     */
    void stopTestModeRegistrationTimer() {
        if (mTestModeRegistrationTimer != null) {
            mTestModeRegistrationTimer.cancel();
            mTestModeRegistrationTimer.purge();
            mTestModeRegistrationTimer = null;
        }
    }

    /**
     * Shows a non-cancelable dialog titled with the generic error string.
     */
    private void displayError(int textId) {
        displayMessage(R.string.error, textId);
    }

    /**
     * Shows a non-cancelable dialog titled with the app name.
     */
    private void displayMessage(int textId) {
        displayMessage(R.string.app_name, textId);
    }

    /**
     * Shows a non-cancelable dialog whose only button, OK, just closes it.
     */
    private void displayMessage(int titleId, int textId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(textId)
                .setTitle(getString(titleId))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, null)
                .create().show();
    }

    /**
     * Non-cancelable dialog. OK runs exit(), which logs out unless an immediate exit was
     * requested. The other button opens the system app details screen for this package.
     */
    private void displayPermissionMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.user_permissions_not_accepted)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, id) -> exit())
                .setNegativeButton(R.string.go_to_app_permissions_settings, (dialog, id) -> {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(settingsIntent);
                })
        ;
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks whether to add a device during the test; all three buttons only close the dialog.
     */
    private void displayAddDeviceQueryMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.settings_post_installation_add_device)
                .setCancelable(true)
                .setTitle(R.string.settings_post_installation_test_mode)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> {
                })
                .setNegativeButton(R.string.button_no, (dialog, id) -> {
                })
                .setNeutralButton(R.string.button_cancel, (dialog, id) -> {
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes completes the test through the device manager and calls complete on both success and
     * failure. No shows a warning and asks the device to leave maintenance mode: a response or an
     * UNMANAGED result resets the test, and TIMEOUT shows a dialog that resets on OK. Cancel does
     * nothing.
     */
    private void displayTestCompleteMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Captured because inside the anonymous message listener below, this refers to the
        // listener and not to the activity.
        Main act = this;
        builder.setMessage(R.string.settings_post_installation_test_question_complete)
                .setCancelable(true)
                .setTitle(R.string.settings_post_installation_test_mode)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> {
                    Log.d("[Main] Completing test...");
                    showProgressDialog();
                    UCFDeviceManager deviceManager = new UCFDeviceManager();
                    deviceManager.manageTestCompleteAction(this, InstallationMaintenance.getDevice(), new ICloudDeviceActionListener() {
                        @Override
                        public void onActionComplete(int actionRequested) {
                            mHandler.post(() -> {
                                UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice());
                            });
                        }

                        @Override
                        public void onActionFailed(int actionRequested) {
                            mHandler.post(() -> {
                                UCFDeviceTestManager.getInstance().complete(InstallationMaintenance.getDevice());
                            });
                        }

                        @Override
                        public void onActionRequested(Bundle operation) {
                        }
                    });
                })
                .setNegativeButton(R.string.button_no, (dialog, id) -> {
                    displayMessage(R.string.warning, R.string.settings_post_installation_test_not_complete);
                    UCFDevice device = InstallationMaintenance.getDevice();
                    if (device != null) {
                        device.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
                            @Override
                            public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
                                UCFDeviceTestManager.getInstance().reset();
                            }

                            @Override
                            public void onResult(UCFMessageBase message, UCFMessageBase.UCFMessageBaseListener.ResultType resultType, Bundle extras) {
                                if (resultType == UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED) {
                                    UCFDeviceTestManager.getInstance().reset();
                                } else if (resultType == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT) {
                                    // runOnUiThread builds the dialog on the main thread whichever
                                    // thread delivers the result.
                                    runOnUiThread(() -> new AlertDialog.Builder(act).setMessage(R.string.settings_maintenance_mode_cannot_contact_remote_device)
                                            .setCancelable(false)
                                            .setTitle(R.string.settings_post_installation_test_mode)
                                            .setPositiveButton(R.string.button_ok, (dialog1, id1) -> {
                                                UCFDeviceTestManager.getInstance().reset();
                                            }).create().show());
                                }
                            }

                            @Override
                            public void onLinphoneChatMessageStateChanged(UCFMessageBase message, int state) {
                            }
                        });
                    } else {
                        // Without a device there is nothing to contact, so the test is reset at
                        // once.
                        UCFDeviceTestManager.getInstance().reset();
                    }
                })
                .setNeutralButton(R.string.button_cancel, (dialog, id) -> {
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks the upgraded device to leave maintenance mode. A response or an UNMANAGED result resets
     * the upgrade manager, and TIMEOUT shows a dialog that resets on OK. Without a device, the
     * manager is reset at once.
     */
    private void completeFwUpgrade() {
        UCFDevice device = UCFDeviceFwUpgradeManager.getInstance().getDevice();

        if (device != null) {

            device.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
                @Override
                public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
                    UCFDeviceFwUpgradeManager.getInstance().reset();
                }

                @Override
                public void onResult(UCFMessageBase message, UCFMessageBase.UCFMessageBaseListener.ResultType resultType, Bundle extras) {
                    if (resultType == UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED) {
                        UCFDeviceFwUpgradeManager.getInstance().reset();
                    } else if (resultType == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT) {
                        new AlertDialog.Builder(Main.this)
                                .setMessage(R.string.settings_maintenance_mode_cannot_contact_remote_device)
                                .setCancelable(false)
                                .setTitle(R.string.settings_firmware_upgrade)
                                .setPositiveButton(R.string.button_ok, (dialog1, id1) -> {
                                    UCFDeviceFwUpgradeManager.getInstance().reset();
                                }).create().show();
                    }
                }

                @Override
                public void onLinphoneChatMessageStateChanged(UCFMessageBase message, int state) {
                }
            });

        } else {
            UCFDeviceFwUpgradeManager.getInstance().reset();
        }
    }

    /**
     * Yes builds the installation info text, or leaves it empty when there is no device, and opens
     * a share chooser as text/html. Both Yes and No reset the test state afterwards.
     */
    private void shareDeviceInstallationInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.settings_post_installation_test_question_share)
                .setCancelable(true)
                .setTitle(R.string.settings_post_installation_test_completed)
                .setPositiveButton(R.string.button_yes, (dialog, id) -> {
                    String text = "";
                    if (InstallationMaintenance.getDevice() != null) {
                        text = UCFDeviceManager.getShareDeviceInstallationInfoMessage(this, InstallationMaintenance.getDevice());
                    }
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    shareIntent.setType("text/html");
                    startActivity(Intent.createChooser(shareIntent, null));
                    UCFDeviceTestManager.getInstance().reset();
                })
                .setNegativeButton(R.string.button_no, (dialog, id) -> UCFDeviceTestManager.getInstance().reset());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Marks the screen paused and removes it from every SDK manager it listens to. This only
     * happens when the SDK manager exists, which matches the same check in onResume.
     */
    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();

        if (UCFManager.isInstanciated()) {
            UCFManager.getInstance().removeListener(this);
            UCFMessageManager.getInstance().removeListener(this);
            UCFDeviceTestManager.getInstance().removeListener(this);
            UCFDeviceFwUpgradeManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dismisses the progress dialog so its window is not left attached to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }

        // Stops the pending dismiss task and the test-mode registration timer, which would
        // otherwise still run against the destroyed activity.
        if (mDismissDialogTimer != null) {
            mDismissDialogTimer.cancel();
            mDismissDialogTimer.purge();
        }
        stopTestModeRegistrationTimer();

        super.onDestroy();
    }
}
