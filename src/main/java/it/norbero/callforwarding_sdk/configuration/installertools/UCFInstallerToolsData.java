/*
 * Parses the extras handed over by the installer tools into cloud credentials, apartment and
 * device info, and a device configuration string, and records whether they may be used. The Bundle
 * constructor accepts the data only when all seven strings are present and UC_ENVIRONMENT matches
 * the cloud server the SDK is set to. UCFInstallerToolsDataManager then holds the result, and
 * UCFConfigurationManager copies its device configuration into the configuration it sends.
 */
package it.norbero.callforwarding_sdk.configuration.installertools;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.logger.Log;

public class UCFInstallerToolsData {
    /**
     * Starts false, so only an accepted Bundle or setValid can make the data usable.
     */
    private boolean valid = false;
    /**
     * Becomes false only when a known cloud server meets a different environment name.
     */
    private boolean environmentValid = true;
    private Action action = Action.NONE;
    private String cloudUsername;
    private String cloudPassword;
    private UCFInstallerToolsApartmentInfo apartmentInfo;
    private UCFInstallerToolsDeviceInfo deviceInfo;
    private String deviceConfiguration;

    public UCFInstallerToolsData(Bundle b) {
        final String strAction = b.getString("ACTION"); // configuration or fw_upgrade
        final String strUsername = b.getString("UC_USERNAME");
        final String strPassword = b.getString("UC_PASSWORD");
        final String ucEnvironment = b.getString("UC_ENVIRONMENT");
        final String strAptInfo = b.getString("APT_INFO");
        final String strDeviceInfo = b.getString("DEVICE_INFO");
        final String strDeviceConf = b.getString("DEVICE_CONF");

        Log.d("[UCFInstallerToolsData] ACTION data: " + strAction);
        Log.d("[UCFInstallerToolsData] UC_USERNAME data: " + strUsername);
        Log.d("[UCFInstallerToolsData] UC_PASSWORD data: " + (strPassword != null ? "***" : null));
        Log.d("[UCFInstallerToolsData] UC_ENVIRONMENT data: " + ucEnvironment);
        Log.d("[UCFInstallerToolsData] APT_INFO data: " + strAptInfo);
        Log.d("[UCFInstallerToolsData] DEVICE_INFO data: " + strDeviceInfo);
        Log.d("[UCFInstallerToolsData] DEVICE_CONF data: " + strDeviceConf);

        // A null value for any of the seven keys rejects the Bundle; empty strings pass this
        // check.
        if (strUsername != null && strPassword != null && strAction != null &&
                ucEnvironment != null && strAptInfo != null && strDeviceInfo != null && strDeviceConf != null) {
            // Rejected only when the cloud server is one of the three known domains and
            // UC_ENVIRONMENT is not its name, for example the dev domain with "prod"; an unknown
            // server accepts any environment.
            if (UCFCustoms.getInstance().getCloudServer().equals(UCFCustoms.NORBERO_CLOUD_DOMAIN_DEV) && !ucEnvironment.equals("dev") ||
                    UCFCustoms.getInstance().getCloudServer().equals(UCFCustoms.NORBERO_CLOUD_DOMAIN_PREPROD) && !ucEnvironment.equals("pre-prod") ||
                    UCFCustoms.getInstance().getCloudServer().equals(UCFCustoms.NORBERO_CLOUD_DOMAIN_PROD) && !ucEnvironment.equals("prod")) {
                this.environmentValid = false;
                this.valid = false;
            } else {
                this.valid = true;
                // "configuration" and "fw_upgrade" pick their actions; any other value still gives
                // valid data, but with NONE, so neither isForConfiguration nor
                // isForFirmwareUpgrade holds.
                this.action = strAction.equals("configuration") ? Action.CONFIGURATION : (strAction.equals("fw_upgrade") ? Action.FW_UPGRADE : Action.NONE);
                this.cloudUsername = strUsername;
                this.cloudPassword = strPassword;
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                // Malformed JSON in APT_INFO or DEVICE_INFO makes Gson throw out of the
                // constructor.
                this.apartmentInfo = gson.fromJson(strAptInfo, UCFInstallerToolsApartmentInfo.class);
                this.deviceInfo = gson.fromJson(strDeviceInfo, UCFInstallerToolsDeviceInfo.class);
                this.deviceConfiguration = strDeviceConf;
            }
        } else
            this.valid = false;
    }

    /**
     * Leaves valid false and the action NONE, so the manager's hasValidData is false for this
     * object until setValid(true) is called.
     */
    public UCFInstallerToolsData(UCFInstallerToolsApartmentInfo aptInfo, UCFInstallerToolsDeviceInfo devInfo, String devConf) {
        this.apartmentInfo = aptInfo;
        this.deviceInfo = devInfo;
        this.deviceConfiguration = devConf;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isEnvironmentValid() {
        return environmentValid;
    }

    public void setEnvironmentValid(boolean environmentValid) {
        this.environmentValid = environmentValid;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public boolean isForConfiguration() {
        return this.action == Action.CONFIGURATION;
    }

    public boolean isForFirmwareUpgrade() {
        return this.action == Action.FW_UPGRADE;
    }

    public String getCloudUsername() {
        return cloudUsername;
    }

    public void setCloudUsername(String cloudUsername) {
        this.cloudUsername = cloudUsername;
    }

    public String getCloudPassword() {
        return cloudPassword;
    }

    public void setCloudPassword(String cloudPassword) {
        this.cloudPassword = cloudPassword;
    }

    public UCFInstallerToolsApartmentInfo getApartmentInfo() {
        return apartmentInfo;
    }

    public void setApartmentInfo(UCFInstallerToolsApartmentInfo apartmentInfo) {
        this.apartmentInfo = apartmentInfo;
    }

    public UCFInstallerToolsDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(UCFInstallerToolsDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getDeviceConfiguration() {
        return deviceConfiguration;
    }

    public void setDeviceConfiguration(String deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    /**
     * NONE covers data without a recognized ACTION value.
     */
    enum Action {
        NONE,
        CONFIGURATION,
        FW_UPGRADE
    }
}
