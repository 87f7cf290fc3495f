/*
 * Holds extra device details read through Gson, with short JSON keys mapped to readable field
 * names; unset numbers default to 0, the flag to false and the feature list to null.
 */
package it.norbero.callforwarding_sdk.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UCFConfigurationExtras {
    /**
     * JSON key "apt".
     */
    @SerializedName("apt")
    private int apartmentNumber;
    @SerializedName("int")
    private int internalNumber;
    /**
     * JSON key "lpe"; false when absent.
     */
    @SerializedName("lpe")
    private boolean lowPowerEnabled;
    /**
     * JSON key "bc".
     */
    @SerializedName("bc")
    private int buttonsCount;
    /**
     * Stays null when the key is missing, so callers must check before iterating.
     */
    @SerializedName("features")
    private List<String> features;

    public int getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(int apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public int getInternalNumber() {
        return internalNumber;
    }

    public void setInternalNumber(int internalNumber) {
        this.internalNumber = internalNumber;
    }

    public boolean isLowPowerEnabled() {
        return lowPowerEnabled;
    }

    public void setLowPowerEnabled(boolean lowPowerEnabled) {
        this.lowPowerEnabled = lowPowerEnabled;
    }

    public int getButtonsCount() {
        return buttonsCount;
    }

    public void setButtonsCount(int buttonsCount) {
        this.buttonsCount = buttonsCount;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }
}
