/*
 * Keeps the single installer-tools data set for the process and answers questions about it, each
 * of which is false when no data is set. setData and resetData both clear the used flag, which
 * only setDataUsed raises.
 */
package it.norbero.callforwarding_sdk.configuration.installertools;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFInstallerToolsDataManager {
    private static UCFInstallerToolsDataManager instance = null;
    private UCFInstallerToolsData data;
    private boolean dataUsed = false;

    private UCFInstallerToolsDataManager() {
    }

    public static UCFInstallerToolsDataManager getInstance() {
        if (null == instance)
            instance = new UCFInstallerToolsDataManager();

        return instance;
    }

    public boolean hasValidData() {
        return this.data != null && this.data.isValid();
    }

    public boolean hasDataWithNotValidEnvironment() {
        return this.data != null && !this.data.isEnvironmentValid();
    }

    public boolean isDataForConfiguration() {
        return this.data != null && this.data.isForConfiguration();
    }

    public boolean isDataForFirmwareUpgrade() {
        return this.data != null && this.data.isForFirmwareUpgrade();
    }

    /**
     * True only for valid data whose device info has a QR code and whose model string parses to
     * CFW_1083_83.
     */
    public boolean hasDataWithFinalQrCode() {
        boolean valid = false;

        if (this.hasValidData()) {
            UCFInstallerToolsDeviceInfo deviceInfo = this.data.getDeviceInfo();
            if (deviceInfo != null && deviceInfo.getQrCode() != null) {
                EDeviceType deviceType = EDeviceType.fromString(deviceInfo.getModel());
                valid = (deviceType == EDeviceType.CFW_1083_83);
            }
        }

        return valid;
    }

    public void resetData() {
        this.data = null;
        dataUsed = false;
    }

    public void setData(final UCFInstallerToolsData data) {
        this.data = data;
        dataUsed = false;
    }

    public UCFInstallerToolsData getData() {
        return data;
    }

    public boolean isDataUsed() {
        return dataUsed;
    }

    public void setDataUsed(boolean dataUsed) {
        this.dataUsed = dataUsed;
    }

    /**
     * Drops the shared instance; the next getInstance builds an empty one, while references
     * already held keep the old data.
     */
    public void destroy() {
        instance = null;
    }

}
