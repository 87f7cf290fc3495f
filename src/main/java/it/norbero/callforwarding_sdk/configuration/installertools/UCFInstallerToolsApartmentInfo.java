/*
 * Holds an apartment's address numbers and name, filled by Gson from the installer tools' APT_INFO
 * JSON through the SerializedName keys; a missing key leaves its number at 0 or the name null.
 */
package it.norbero.callforwarding_sdk.configuration.installertools;

import com.google.gson.annotations.SerializedName;

public class UCFInstallerToolsApartmentInfo {
    @SerializedName("address_apt_no")
    private int addressApartmentNumber;

    @SerializedName("address_col_no")
    private int addressColumnNumber;

    @SerializedName("apartment_name")
    private String name;

    public int getAddressApartmentNumber() {
        return addressApartmentNumber;
    }

    public void setAddressApartmentNumber(int addressApartmentNumber) {
        this.addressApartmentNumber = addressApartmentNumber;
    }

    public int getAddressColumnNumber() {
        return addressColumnNumber;
    }

    public void setAddressColumnNumber(int addressColumnNumber) {
        this.addressColumnNumber = addressColumnNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
