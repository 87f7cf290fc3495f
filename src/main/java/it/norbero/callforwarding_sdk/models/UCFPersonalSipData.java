package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * The user's personal SIP account, as the cloud gives it.
 */
public class UCFPersonalSipData {

    @SerializedName("sip")
    private UCFSipCredentials currentSipCredentials;

    public UCFPersonalSipData(UCFSipCredentials currentSipCredentials) {
        this.currentSipCredentials = currentSipCredentials;
    }

    public UCFSipCredentials getCurrentSipCredentials() {
        return currentSipCredentials;
    }
}
