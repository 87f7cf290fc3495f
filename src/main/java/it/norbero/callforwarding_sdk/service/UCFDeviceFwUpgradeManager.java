/*
 * Runs a device firmware upgrade as a single shared manager. It keeps the available firmware info
 * and the device installer data, persists both through UCFCustoms, and sends status, start, stop
 * and reboot commands through UCFMessageManager. Device replies arrive as JSON in
 * parseUpgradeSipMessage and drive two state machines: the session-level Status and the
 * device-phase DeviceFwStatus. Every change is persisted and broadcast to the registered
 * listeners. activate() must succeed first, because replies are ignored until Status is ACTIVATED,
 * and a 30-minute timer turns a stuck running phase into TIMEOUT.
 */
package it.norbero.callforwarding_sdk.service;

import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeCommandResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetFwUpgradeStatusResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageStartDownloadResponse;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAvailableFwInfo;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UCFDeviceFwUpgradeManager {
    /**
     * Status tracks the upgrade session as the app sees it, while DeviceFwStatus mirrors the phase
     * the device reports or the phase a command has moved it into.
     */
    public enum Status {NONE, IDLE, ACTIVATED, COMPLETED, SUSPENDED, TIMEOUT, ERROR}
    public enum DeviceFwStatus {NONE, IDLE, PRESTARTING, STARTING, DOWNLOADING, DOWNLOADED, UPDATING, STOPPING, STOPPED, COMPLETED, REBOOTING, ERROR}

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the longest a running upgrade may go before the timer task
     * flags TIMEOUT.
     */
    private final static int EXECUTION_TIMEOUT = 30 * 60 * 1000;

    /**
     * Created on the first getInstance call and cleared by destroy(), so the next getInstance
     * builds a new manager that reloads the persisted state.
     */
    private static UCFDeviceFwUpgradeManager instance;
    private final List<IDeviceFwUpgradeManagerListener> deviceFwUpgradeManagerListeners = new ArrayList<>();

    private Status status = Status.NONE;
    private DeviceFwStatus deviceFwStatus = DeviceFwStatus.NONE;

    private UCFDeviceInstallerData deviceInstallerData;
    private UCFAvailableFwInfo availableFwInfo;
    private UCFDevice device;

    private Timer executionTimer;
    /**
     * Refreshed by every outgoing command and set at construction, so callers can measure the time
     * since the last request.
     */
    private long lastCommandMillis;
    /**
     * Download percentage, 0 to 100; -1 is written whenever no progress applies, such as after a
     * stop, a reboot, a reset or a timeout.
     */
    private double downloadProgress;
    /**
     * Stop and reboot both answer with UCFMessageFwUpgradeCommandResponse, so this flag is the
     * only thing that tells their replies apart.
     */
    private boolean rebootRequested;

    public static UCFDeviceFwUpgradeManager getInstance() {
        if (instance == null)
            instance = new UCFDeviceFwUpgradeManager();
        return instance;
    }

    /**
     * Restores state left by an earlier session. The stored phase goes through
     * DeviceFwStatus.valueOf, so a stored name that matches no constant throws
     * IllegalArgumentException. When nothing is stored, empty installer data is used and the phase
     * stays NONE.
     */
    private UCFDeviceFwUpgradeManager() {
        downloadProgress = 0;
        availableFwInfo = UCFCustoms.getInstance().getAvailableFwInfo();

        deviceInstallerData = UCFCustoms.getInstance().getFwUpgradeDeviceInstallerData();
        if (deviceInstallerData == null)
            deviceInstallerData = new UCFDeviceInstallerData();
        else {
            deviceFwStatus = DeviceFwStatus.valueOf(deviceInstallerData.getDeviceFwStatus());
            downloadProgress = deviceInstallerData.getDeviceFwDownloadProgress();
        }

        rebootRequested = false;
        lastCommandMillis = System.currentTimeMillis();
    }

    public void addListener(IDeviceFwUpgradeManagerListener listener) {
        // Ignores a listener that is already registered, so each listener is notified once per
        // change.
        if (!deviceFwUpgradeManagerListeners.contains(listener))
            deviceFwUpgradeManagerListeners.add(listener);
    }

    public void removeListener(IDeviceFwUpgradeManagerListener listener) {
        deviceFwUpgradeManagerListeners.remove(listener);
    }

    public UCFAvailableFwInfo getAvailableFwInfo() {
        return availableFwInfo;
    }

    public void setAvailableFwInfo(UCFAvailableFwInfo availableFwInfo) {
        this.availableFwInfo = availableFwInfo;
        UCFCustoms.getInstance().setAvailableFwInfo(this.availableFwInfo);
    }

    public String getAvailableFwVersion() {
        return availableFwInfo.getVersion();
    }

    public boolean isDeviceConfigured() {
        return deviceInstallerData != null && deviceInstallerData.isDeviceConfigured();
    }

    public boolean isActivated() {
        return status == Status.ACTIVATED;
    }

    /**
     * Ready means activated, a device phase has been received, firmware info is present, and the
     * device firmware version is known and non-empty.
     */
    public boolean isReady() {
        return this.isActivated()
                && deviceFwStatus != DeviceFwStatus.NONE
                && availableFwInfo != null
                && deviceInstallerData.getDeviceFwVersion() != null
                && !deviceInstallerData.getDeviceFwVersion().isEmpty();
    }

    /**
     * NONE, IDLE, STOPPED, COMPLETED and ERROR count as not running; this check decides whether
     * activate() re-arms the timer and whether the timeout fires.
     */
    public boolean isRunning() {
        return deviceFwStatus == DeviceFwStatus.PRESTARTING
                || deviceFwStatus == DeviceFwStatus.STARTING
                || deviceFwStatus == DeviceFwStatus.DOWNLOADING
                || deviceFwStatus == DeviceFwStatus.DOWNLOADED
                || deviceFwStatus == DeviceFwStatus.UPDATING
                || deviceFwStatus == DeviceFwStatus.STOPPING
                || deviceFwStatus == DeviceFwStatus.REBOOTING;
    }

    public boolean isSuspended() {
        return status == Status.SUSPENDED;
    }

    public Status getStatus() {
        return this.status;
    }

    public DeviceFwStatus getDeviceFwStatus() {
        return this.deviceFwStatus;
    }

    public long getLastCommandMillis() {
        return lastCommandMillis;
    }

    public void setStatus(Status status) {
        // Returning early on an unchanged status means listeners only hear real transitions, so
        // repeated ERROR replies raise a single callback.
        if (this.status == status)
            return;

        Log.i("[UCFDeviceFwUpgradeManager] FW upgrade status changed to ", status);
        this.status = status;
        for (IDeviceFwUpgradeManagerListener listener : deviceFwUpgradeManagerListeners)
            listener.onFwUpgradeStatusChanged(this.status);
    }

    public void setDevice(UCFDevice device) {
        this.device = device;
    }

    public UCFDevice getDevice() {
        return device;
    }

    public EDeviceType getDeviceType() {
        return device != null ? device.getDeviceType(): EDeviceType.UNDEFINED;
    }

    /**
     * Skips the update when the phase and progress are unchanged and the version is either
     * unchanged or not yet stored; with no stored version, a different version alone does not
     * trigger an update. Otherwise it writes all three values into the installer data, persists
     * them, and notifies listeners with the phase only.
     */
    public void setDeviceFwStatus(DeviceFwStatus status, String version, double progress) {
        if (deviceFwStatus == status &&
                (deviceInstallerData == null || deviceInstallerData.getDeviceFwVersion() == null || deviceInstallerData.getDeviceFwVersion().equals(version)) &&
                downloadProgress == progress)
            return;
        // Progress is logged only for DOWNLOADING, the one phase where it changes between replies.
        if (status != DeviceFwStatus.DOWNLOADING)
            Log.i("[UCFDeviceFwUpgradeManager] FW upgrade device status changed to ", status, " Version ", version);
        else
            Log.i("[UCFDeviceFwUpgradeManager] FW upgrade device status changed to ", status, ". Version ", version, ". Download progress ", progress);

        deviceFwStatus = status;
        downloadProgress = progress;
        deviceInstallerData.setDeviceFwVersion(version);
        deviceInstallerData.setDeviceFwStatus(deviceFwStatus.name());
        deviceInstallerData.setDeviceFwDownloadProgress(downloadProgress);
        UCFCustoms.getInstance().setFwUpgradeDeviceInstallerData(deviceInstallerData);

        for (IDeviceFwUpgradeManagerListener listener : deviceFwUpgradeManagerListeners)
            listener.onFwUpgradeDeviceStatusChanged(deviceFwStatus);
    }

    /**
     * Replaces the whole installer record and persists it at once.
     */
    public void setDeviceInstallerData(UCFDeviceInstallerData data) {
        deviceInstallerData = data;
        UCFCustoms.getInstance().setFwUpgradeDeviceInstallerData(deviceInstallerData);
    }

    public String getDeviceUID() {
        return deviceInstallerData.getDeviceUID();
    }

    public String getDeviceMACAddress() {
        return deviceInstallerData.getDeviceMacAddress();
    }

    public void setDeviceInstallationName(String name) {
        deviceInstallerData.setDeviceInstallationName(name);
        UCFCustoms.getInstance().setFwUpgradeDeviceInstallerData(deviceInstallerData);
    }

    public String getDeviceInstallationName() {
        return deviceInstallerData.getDeviceInstallationName();
    }

    public void setDeviceConfigured(boolean deviceConfigured) {
        deviceInstallerData.setDeviceConfigured(deviceConfigured);
        UCFCustoms.getInstance().setFwUpgradeDeviceInstallerData(deviceInstallerData);
    }

    public boolean getDeviceConfigured() {
        return deviceInstallerData.isDeviceConfigured();
    }

    /**
     * Updates memory only; the value reaches storage the next time the installer data is saved,
     * for example by setDeviceFwStatus.
     */
    public void setDeviceFwVersion(String version) {
        if (deviceInstallerData != null)
            deviceInstallerData.setDeviceFwVersion(version);
    }

    public String getDeviceFwVersion() {
        return deviceInstallerData.getDeviceFwVersion();
    }

    public String getAvailableFwUrl() {
        return availableFwInfo.getUrl();
    }

    public int getAvailableFwSize() {
        return availableFwInfo.getSize();
    }

    public String getAvailableFwReleaseNotes() {
        return availableFwInfo.getReleaseNotes();
    }

    /**
     * Uses plain string inequality, so any difference between the two known versions counts as
     * needing an upgrade, older or newer.
     */
    public boolean isUpgradeNeeded() {
        return availableFwInfo.getVersion() != null &&
                deviceInstallerData.getDeviceFwVersion() != null &&
                !deviceInstallerData.getDeviceFwVersion().equals(availableFwInfo.getVersion());
    }

    /**
     * Fails without firmware info. Otherwise it marks the device as previously activated and
     * stores the device's upgrade channel, or 0 without a device. It then switches to ACTIVATED,
     * persists the data, and replaces all maintenance services with the one extracted from the
     * installer data.
     */
    public boolean activate() {
        if (availableFwInfo == null) {
            Log.d("[UCFDeviceFwUpgradeManager] Fw upgrade cannot be activated, since there is not an available fw version");
            return false;
        }

        deviceInstallerData.setHasBeenFwUpgradePreviouslyActivated(true);
        deviceInstallerData.setSelectedChannelNumber(device != null ? device.getFwUpgradeInChannelNumber() : 0);
        setStatus(Status.ACTIVATED);
        UCFCustoms.getInstance().setFwUpgradeDeviceInstallerData(deviceInstallerData);
        UCFServiceManager.getInstance().clearMaintenanceServices();
        UCFServiceManager.getInstance().addOrReplaceService(deviceInstallerData.extractService());

        // After a restart the restored phase may still be running, so the timeout is re-armed
        // here.
        if (isRunning())
            startExecutionTimer();

        // Queries the device one second later on the main looper, so the first status reply
        // arrives after the manager is already ACTIVATED and will be parsed.
        new Handler(Looper.getMainLooper()).postDelayed(this::requestFwUpgradeStatus, 1000);

        return true;
    }

    public double getDownloadProgress() {
        return downloadProgress;
    }

    public void suspend() {
        suspend(true);
    }

    /**
     * Identical to reset except for the final Status. Both wipe the data and set the device phase
     * to NONE with an empty version and progress -1.
     */
    public void suspend(boolean getServices) {
        removeData(getServices);
        setStatus(Status.SUSPENDED);
        setDeviceFwStatus(DeviceFwStatus.NONE, "", -1);
    }

    public void reset() {
        reset(true);
    }

    public void reset(boolean getServices) {
        removeData(getServices);
        setStatus(Status.NONE);
        setDeviceFwStatus(DeviceFwStatus.NONE, "", -1);
    }

    private void removeData(boolean getServices) {
        // Must run before deviceInstallerData is replaced, since the service to remove is keyed by
        // the MAC address held in the old data.
        if (deviceInstallerData != null)
            UCFServiceManager.getInstance().removeService(deviceInstallerData.getDeviceMacAddress());
        UCFCustoms.getInstance().resetAvailableFwInfo();
        availableFwInfo = null;
        deviceInstallerData = new UCFDeviceInstallerData();
        UCFCustoms.getInstance().resetFwUpgradeDeviceInstallerData();
        // When getServices is true, the service list is fetched again from the cloud after the
        // local data is cleared.
        if (getServices)
            UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getServices(null);
    }

    public void requestFwUpgradeStatus() {
        lastCommandMillis = System.currentTimeMillis();
        UCFMessageManager.getInstance().sendFwUpgradeStatusRequest();
    }

    public void startFwUpgrade() {
        lastCommandMillis = System.currentTimeMillis();
        // PRESTARTING is set before the request goes out, so the phase counts as running and the
        // timer is armed even if no reply ever arrives.
        setDeviceFwStatus(DeviceFwStatus.PRESTARTING, deviceInstallerData.getDeviceFwVersion(), 0);
        startExecutionTimer();
        UCFMessageManager.getInstance().sendStartFwUpgradeRequest();
    }

    public void stopFwUpgrade() {
        lastCommandMillis = System.currentTimeMillis();
        UCFMessageManager.getInstance().sendStopFwUpgradeRequest();
    }

    public void rebootDevice() {
        lastCommandMillis = System.currentTimeMillis();
        // Set before sending so that the coming command response is read as a reboot reply rather
        // than a stop reply.
        rebootRequested = true;
        UCFMessageManager.getInstance().sendRebootDeviceRequest();
    }

    /**
     * Dispatches on the exact runtime class through getClass().equals, so a subclass of the three
     * handled response types would be ignored. Any other message type is silently dropped.
     */
    public void parseUpgradeSipMessage(String json) {
        Log.d("[UCFDeviceFwUpgradeManager] Message: ", json);

        if (!isActivated()) {
            Log.d("Fw upgrade not activated, message cannot be parsed");
            return;
        }

        UCFMessageBase responseBase = UCFMessageBase.fromJson(json);

        if (responseBase == null)
            return;

        if (UCFMessageGetFwUpgradeStatusResponse.class.equals(responseBase.getClass())) {
            UCFMessageGetFwUpgradeStatusResponse statusResponse = (UCFMessageGetFwUpgradeStatusResponse) responseBase;
            if (statusResponse.isResultSuccess()) {
                String fwVersion = statusResponse.getFwVersion();
                switch (statusResponse.getState()) {
                    // IDLE right after UPDATING means the device came back on the new firmware, so
                    // the session completes. Any other IDLE is just the resting state, with
                    // progress 100 in both cases.
                    case "IDLE": {
                        Log.d("[UCFDeviceFwUpgradeManager] Current fw version : " + statusResponse.getFwVersion());
                        if (deviceFwStatus == DeviceFwStatus.UPDATING) {
                            setStatus(Status.COMPLETED);
                            setDeviceFwStatus(DeviceFwStatus.COMPLETED, fwVersion, 100);
                        } else
                            setDeviceFwStatus(DeviceFwStatus.IDLE, fwVersion, 100);
                    }
                    break;
                    case "DOWNLOADING": {
                        switch (statusResponse.getSubstate()) {
                            case "RUNNING": {
                                Log.d("[UCFDeviceFwUpgradeManager] Progress: " + statusResponse.getDescription() + "%");
                                // The description carries the percentage as text; for example,
                                // "42.5" becomes 42.5. A non-numeric description throws
                                // NumberFormatException.
                                double progress = Double.parseDouble(statusResponse.getDescription());
                                setDeviceFwStatus(DeviceFwStatus.DOWNLOADING, fwVersion, progress);
                            }
                            break;
                            case "INTERRUPTED": {
                                // An interruption counts as STOPPED only if a stop was requested;
                                // otherwise the device is treated as back to IDLE.
                                if (deviceFwStatus == DeviceFwStatus.STOPPING) {
                                    Log.d("[UCFDeviceFwUpgradeManager] Download stopped");
                                    setDeviceFwStatus(DeviceFwStatus.STOPPED, fwVersion, -1);
                                }
                                else
                                    setDeviceFwStatus(DeviceFwStatus.IDLE, fwVersion, -1);
                            }
                            break;
                            case "COMPLETED": {
                                Log.d("[UCFDeviceFwUpgradeManager] Download completed");
                                setDeviceFwStatus(DeviceFwStatus.DOWNLOADED, fwVersion, 100);
                            }
                            break;
                            default:
                                Log.d("[UCFDeviceFwUpgradeManager] Unknown substate " + statusResponse.getSubstate());
                                break;
                        }
                    }
                    break;
                    case "UPDATING": {
                        if (statusResponse.getSubstate().equals("UPGRADE IN PROGRESS")) {
                            Log.d("[UCFDeviceFwUpgradeManager] Waiting for upgrade...");
                            setDeviceFwStatus(DeviceFwStatus.UPDATING, fwVersion, 100);
                        }
                        else if (statusResponse.getSubstate().equals("UPGRADE FAILED")) {
                            Log.d("[UCFDeviceFwUpgradeManager] Upgrade failed!");
                            // Raises the session ERROR only when the failure interrupts an active
                            // phase. A repeated failure reply while already in ERROR, NONE, IDLE
                            // or COMPLETED only refreshes the device phase.
                            if (deviceFwStatus != DeviceFwStatus.NONE && deviceFwStatus != DeviceFwStatus.IDLE && deviceFwStatus != DeviceFwStatus.COMPLETED && deviceFwStatus != DeviceFwStatus.ERROR)
                                setStatus(Status.ERROR);
                            setDeviceFwStatus(DeviceFwStatus.ERROR, fwVersion, 100);
                        }
                        else
                            Log.d("[UCFDeviceFwUpgradeManager] Unknown substate " + statusResponse.getSubstate());
                    }
                    break;
                    default:
                        Log.d("[UCFDeviceFwUpgradeManager] Unknown status");
                        break;
                }
            } else {
                // An unsuccessful status reply sets the session ERROR but leaves the device phase
                // untouched.
                Log.d("[UCFDeviceFwUpgradeManager] the device is not reachable");
                setStatus(Status.ERROR);
            }
        } else if (UCFMessageStartDownloadResponse.class.equals(responseBase.getClass())) {
            UCFMessageStartDownloadResponse startDownloadResponse = (UCFMessageStartDownloadResponse) responseBase;
            if (startDownloadResponse.isResultSuccess()) {
                Log.d("[UCFDeviceFwUpgradeManager] Starting download");
                // The start reply carries no version, so the stored one is kept and progress
                // restarts at 0.
                setDeviceFwStatus(DeviceFwStatus.STARTING, deviceInstallerData.getDeviceFwVersion(), 0);
            } else {
                Log.d("[UCFDeviceFwUpgradeManager] Unable to start download");
                setStatus(Status.ERROR);
                setDeviceFwStatus(DeviceFwStatus.ERROR, deviceInstallerData.getDeviceFwVersion(), 0);
            }
        } else if (UCFMessageFwUpgradeCommandResponse.class.equals(responseBase.getClass())) {
            UCFMessageFwUpgradeCommandResponse fwUpgradeCommandResponse = (UCFMessageFwUpgradeCommandResponse) responseBase;
            if (fwUpgradeCommandResponse.isResultSuccess()) {
                // The flag is cleared on both success and failure, so one reboot request consumes
                // exactly one command reply.
                if (rebootRequested) {
                    Log.d("[UCFDeviceFwUpgradeManager] Rebooting");
                    rebootRequested = false;
                    setDeviceFwStatus(DeviceFwStatus.REBOOTING, deviceInstallerData.getDeviceFwVersion(), -1);
                } else {
                    Log.d("[UCFDeviceFwUpgradeManager] Stopping download");
                    setDeviceFwStatus(DeviceFwStatus.STOPPING, deviceInstallerData.getDeviceFwVersion(), -1);
                }
            } else {
                if (rebootRequested) {
                    Log.d("[UCFDeviceFwUpgradeManager] Unable to perform rebooting");
                    rebootRequested = false;
                } else
                    Log.d("[UCFDeviceFwUpgradeManager] Unable to stop download");
                setStatus(Status.ERROR);
                setDeviceFwStatus(DeviceFwStatus.ERROR, deviceInstallerData.getDeviceFwVersion(), -1);
            }
        }
    }

    /**
     * Cancels any earlier timer first, so at most one single-shot timeout is pending per manager.
     */
    private void startExecutionTimer() {
        stopExecutionTimer();
        executionTimer = new Timer();
        executionTimer.schedule(createExecutionTimerTask(), EXECUTION_TIMEOUT);
    }

    private void stopExecutionTimer() {
        if (executionTimer != null) {
            executionTimer.cancel();
            executionTimer.purge();
        }
    }

    /**
     * Runs on the Timer thread and hops to the UI thread before touching state. The isRunning
     * check means a timer that fires after the upgrade has ended changes nothing; otherwise it
     * sets TIMEOUT and marks the device ERROR with progress -1.
     */
    private TimerTask createExecutionTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    stopExecutionTimer();
                    if (isRunning()) {
                        setStatus(Status.TIMEOUT);
                        setDeviceFwStatus(DeviceFwStatus.ERROR, deviceInstallerData.getDeviceFwVersion(), -1);
                    }
                });
            }
        };
    }

    /**
     * Only drops the static reference; the next getInstance constructs a fresh manager from
     * persisted data.
     */
    public void destroy() {
        instance = null;
    }
}
