package it.norbero.callforwarding_sdk.urmetcloud;

/**
 * Told on the main thread whenever UCFCloudManager.isLoggedIn() changes.
 */
public interface ICloudManagerLoginListener {
    void onCloudLoginStatusChanged();
}
