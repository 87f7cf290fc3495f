package it.norbero.callforwarding_sdk.configuration.installertools;

import com.google.gson.annotations.SerializedName;

/**
 * One device feature listed in the DEVICE_INFO JSON; its id matches the feature ids the device reports.
 */
public class UCFInstallerToolsFeatureInfo {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
