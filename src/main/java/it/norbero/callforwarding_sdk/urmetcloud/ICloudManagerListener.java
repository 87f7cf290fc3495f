/*
 * Callbacks for UCFCloudManager requests. Every method is a default that does nothing, so an
 * implementer overrides only the results it waits for, and one object can serve many requests.
 * Each callback takes the result code first. Some also carry data from the answer or echo the
 * request's arguments.
 */
package it.norbero.callforwarding_sdk.urmetcloud;

import it.norbero.callforwarding_sdk.service.EDeviceStatus;

/**
 * Results of UCFCloudManager requests, delivered on the main thread. 0 is success; the other
 * codes are listed in UCFCloudManager.
 */
public interface ICloudManagerListener {
    default void onLoginResult(int result, String extra) {}
    default void onLogoutResult(int result) {}
    default void onGetGdprStmsResult(int result) {}
    default void onAcceptGdprStmsResult(int result) {}
    default void onSignUpResult(int result) {}
    default void onSetUserNameResult(int result) {}
    default void onRecoverPasswordResult(int result) {}
    default void onGetServicesResult(int result) {}
    default void onSetServiceNameResult(int result) {}
    default void onRemovePersonalServiceResult(int result) {}
    default void onActivateServiceResult(int result) {}
    default void onCreateAndActivateServiceResult(int result) {}
    default void onSetMasterSharingResult(int result) {}
    /**
     * sharingToken is null unless result is 0.
     */
    default void onGetSharingTokenResult(int result, String sharingToken) {}
    default void onSetChannelInfoResult(int result) {}
    default void onSetChannelFlagsResult(int result, String deviceUID, int channel, int flags) {}
    /**
     * flags is 0 unless result is 0; a QR code without UID or channel also gives null deviceUID
     * and channel 0.
     */
    default void onGetChannelFlagsResult(int result, String deviceUID, int channel, int flags) {}
    /**
     * On any failure, including an invalid QR code, status is NONE, installationName is "" and
     * ownedByAnotherUser is false.
     */
    default void onGetDeviceStatusResult(int result, EDeviceStatus status, String installationName, boolean ownedByAnotherUser) {}
    default void onSetDeviceInstallationNameResult(int result) {}
    default void onReplaceDeviceResult(int result) {}
    default void onGetLastDeviceFwVersion(int result) {}
    default void onCreate2VoiceSipAccountsResult(int result) {}
    /**
     * sipAccountsJson is the "accounts" array serialized back to JSON text, or null when result is
     * not 0.
     */
    default void onGet2VoiceSipAccountsResult(int result, String sipAccountsJson) {}
    default void onCreate108383SipAccountsResult(int result) {}
    default void onGet108383SipAccountsResult(int result) {}
    default void onCreate1XXX58ASipAccountResult(int result) {}
    default void onCheckSipAccountResult(int result) {}
}
