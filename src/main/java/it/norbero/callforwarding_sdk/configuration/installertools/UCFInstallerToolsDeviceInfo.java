/*
 * Gson target for one device's info: QR code, model, address, name and feature list, all read-only
 * through getters, since no setters exist.
 */
package it.norbero.callforwarding_sdk.configuration.installertools;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Device data parsed from the DEVICE_INFO JSON. A missing address stays 0, missing texts and
 * features stay null.
 */
public class UCFInstallerToolsDeviceInfo {
    @SerializedName("qr_code")
    private String qrCode;

    @SerializedName("model")
    private String model;

    @SerializedName("address")
    private int address;

    @SerializedName("name")
    private String name;

    @SerializedName("features")
    private List<UCFInstallerToolsFeatureInfo> featureInfoList;

    public String getQrCode() {
        return qrCode;
    }

    public String getModel() {
        return model;
    }

    /**
     * The int field is boxed on return, so the result is never null.
     */
    public Integer getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the field itself, not a copy, so changes to the list change this object.
     */
    public List<UCFInstallerToolsFeatureInfo> getFeatureInfoList() {
        return featureInfoList;
    }
}
