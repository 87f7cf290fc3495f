package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * The user logged in to the cloud.
 */
public class UCFCloudUser {

    @SerializedName("id")
    private String id;

    @SerializedName("username")
    private String username;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    /**
     * First and last name with one space between; a missing part is left out.
     */
    public String getFullName() {
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    /**
     * True when both first and last name are set and not blank.
     */
    public boolean isNameDefined() {
        return firstName != null && !firstName.trim().isEmpty() && lastName != null && !lastName.trim().isEmpty();
    }
}
