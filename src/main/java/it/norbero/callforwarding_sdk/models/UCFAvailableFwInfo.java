package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * Latest firmware the device can download: version, download URL, size in bytes and release notes.
 */
public class UCFAvailableFwInfo {

    @SerializedName("version")
    private String version;

    @SerializedName("url")
    private String url;

    @SerializedName("size")
    private int size;

    @SerializedName("release_notes")
    private String releaseNotes;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }
}
