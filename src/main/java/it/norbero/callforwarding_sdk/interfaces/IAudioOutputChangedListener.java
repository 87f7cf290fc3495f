/*
 * Listener handed the new audio output, None through Bluetooth, on each change.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IAudioOutputChangedListener extends IListenerBase {

    enum EAudioOutput {
        None,
        EarSpeaker,
        Headset,
        Speaker,
        Bluetooth
    }

    void onAudioOutputChanged(EAudioOutput audioOutput);
}
