/*
 * Holds one SIP account that Gson maps from the JSON keys type, realm, username and password, and
 * exposes its parts to the code that registers or matches accounts.
 */
package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * One SIP account: username and password on a realm (the SIP domain).
 */
public class UCFSipCredentials {

    @SerializedName("type")
    private String type;

    @SerializedName("realm")
    private String realm;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    public UCFSipCredentials(String type, String realm, String username, String password) {
        this.type = type;
        this.realm = realm;
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    /**
     * "username@realm".
     */
    public String getFullUsername() {
        // A null username or realm is concatenated as the text "null", so "u1" with a null realm
        // gives "u1@null" rather than an exception.
        return username + "@" + realm;
    }
}
