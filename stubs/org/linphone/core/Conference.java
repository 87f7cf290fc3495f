package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here);
// the stand-in holds no conferences (Core.getConference() is null).
public interface Conference {
    boolean isIn();

    void setOutputAudioDevice(AudioDevice device);

    void setInputAudioDevice(AudioDevice device);

    enum State {
    }
}
