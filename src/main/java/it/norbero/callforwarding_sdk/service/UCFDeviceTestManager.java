package it.norbero.callforwarding_sdk.service;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.application.UCFBaseApplication;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The post-installation test of the device just configured. What is kept of the device is the
 * test installer data in UCFCustoms (where the cloud also stores its SIP accounts), read from there
 * on every use. The status lives in memory only: after a restart the test is activated again.
 */
public class UCFDeviceTestManager {
    public enum Status {NONE, IDLE, ACTIVATED, COMPLETING, SUSPENDED, COMPLETED, ERROR}

    private static UCFDeviceTestManager instance;
    private final List<IDeviceTestManagerListener> deviceTestManagerListeners = new ArrayList<>();

    private Status status = Status.NONE;
    private boolean deviceConfiguredFromInstallerTools;

    public static UCFDeviceTestManager getInstance() {
        if (instance == null)
            instance = new UCFDeviceTestManager();
        return instance;
    }

    public void addListener(IDeviceTestManagerListener listener) {
        if (!deviceTestManagerListeners.contains(listener))
            deviceTestManagerListeners.add(listener);
    }

    public void removeListener(IDeviceTestManagerListener listener) {
        deviceTestManagerListeners.remove(listener);
    }

    public Status getStatus() {
        return status;
    }

    public boolean isActivated() {
        return status == Status.ACTIVATED;
    }

    private void setStatus(Status status) {
        if (this.status == status)
            return;

        Log.i("[UCFDeviceTestManager] Test status changed to ", status);
        this.status = status;
        for (IDeviceTestManagerListener listener : deviceTestManagerListeners)
            listener.onTestStatusChanged(this.status);
    }

    private UCFDeviceInstallerData getDeviceInstallerData() {
        UCFDeviceInstallerData data = UCFCustoms.getInstance().getTestDeviceInstallerData();
        return data != null ? data : new UCFDeviceInstallerData();
    }

    public boolean isDeviceConfigured() {
        return getDeviceInstallerData().isDeviceConfigured();
    }

    public void setDeviceConfigured(boolean deviceConfigured) {
        UCFDeviceInstallerData data = getDeviceInstallerData();
        data.setDeviceConfigured(deviceConfigured);
        UCFCustoms.getInstance().setTestDeviceInstallerData(data);
    }

    public boolean getDeviceConfiguredFromInstallerTools() {
        return deviceConfiguredFromInstallerTools;
    }

    public void setDeviceConfiguredFromInstallerTools(boolean deviceConfiguredFromInstallerTools) {
        this.deviceConfiguredFromInstallerTools = deviceConfiguredFromInstallerTools;
    }

    public boolean hasBeenPreviouslyActivated() {
        return getDeviceInstallerData().hasBeenTestPreviouslyActivated();
    }

    public UCFDevice getDevice() {
        return getDeviceInstallerData().getDevice();
    }

    public EDeviceType getDeviceType() {
        UCFDevice device = getDevice();
        return device != null ? device.getDeviceType() : EDeviceType.UNDEFINED;
    }

    public String getDeviceUID() {
        return getDeviceInstallerData().getDeviceUID();
    }

    public int getSelectedChannelNumber() {
        return getDeviceInstallerData().getSelectedChannelNumber();
    }

    public String getDeviceInstallationName() {
        return getDeviceInstallerData().getDeviceInstallationName();
    }

    public void setDeviceInstallationName(String name) {
        UCFDeviceInstallerData data = getDeviceInstallerData();
        data.setDeviceInstallationName(name);
        UCFCustoms.getInstance().setTestDeviceInstallerData(data);
    }

    /**
     * As the device's QR code tells it.
     */
    public boolean isLowPowerEnabled() {
        UCFDevice device = getDevice();
        return device != null && device.getUCFQRCode() != null && Boolean.TRUE.equals(device.getUCFQRCode().getLowPowerEnabled());
    }

    public void activate(int channel, boolean cloudManaged) {
        UCFDeviceInstallerData data = getDeviceInstallerData();
        data.setSelectedChannelNumber(channel);
        UCFCustoms.getInstance().setTestDeviceInstallerData(data);
        activate(cloudManaged);
    }

    /**
     * The test service of the selected channel is built from the stored SIP accounts. A device
     * whose status the cloud keeps is active only once the cloud has answered with the services.
     */
    public void activate(boolean cloudManaged) {
        UCFDeviceInstallerData data = getDeviceInstallerData();
        data.setHasBeenTestPreviouslyActivated(true);
        UCFCustoms.getInstance().setTestDeviceInstallerData(data);
        UCFServiceManager.getInstance().clearMaintenanceServices();
        UCFServiceManager.getInstance().addOrReplaceService(data.extractService());

        if (!cloudManaged) {
            setStatus(Status.ACTIVATED);
            return;
        }
        UCFCloudManager.getInstance(UCFBaseApplication.getContext()).getServices(new ICloudManagerListener() {
            @Override
            public void onGetServicesResult(int result) {
                setStatus(result == 0 ? Status.ACTIVATED : Status.ERROR);
            }
        });
    }

    /**
     * Called once the device has left the test: the services are fetched again from the cloud.
     * A failure leaves the test data in place, so the test is activated again and can be
     * completed later.
     */
    public void complete(UCFDevice device) {
        setStatus(Status.COMPLETING);
        UCFCloudManager.getInstance(UCFBaseApplication.getContext()).getServices(new ICloudManagerListener() {
            @Override
            public void onGetServicesResult(int result) {
                setStatus(result == 0 ? Status.COMPLETED : Status.ERROR);
            }
        });
    }

    /**
     * Ends the test: its service and data are dropped and the services fetched again.
     */
    public void reset() {
        // Removed by MAC before the data goes, since the test service's id is the MAC.
        UCFServiceManager.getInstance().removeService(getDeviceInstallerData().getDeviceMacAddress());
        UCFCustoms.getInstance().resetTestDeviceInstallerData();
        deviceConfiguredFromInstallerTools = false;
        setStatus(Status.NONE);
        UCFCloudManager.getInstance(UCFBaseApplication.getContext()).getServices(null);
    }

    /**
     * Only the static reference is cleared; the stored data stays.
     */
    public void destroy() {
        instance = null;
    }
}
