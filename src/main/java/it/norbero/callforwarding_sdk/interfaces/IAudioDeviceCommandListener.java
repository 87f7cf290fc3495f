/*
 * Listener told of an accept, reject or terminate command for a call.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IAudioDeviceCommandListener extends IListenerBase {

    enum EAudioDeviceCommand {
        ACCEPT_CALL,
        REJECT_CALL,
        TERMINATE_CALL
    }

    void onAudioDeviceCommandChanged(EAudioDeviceCommand audioDeviceCommand);
}
