package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here): the [video] automatically_initiate
// and automatically_accept settings of the config.
public class VideoActivationPolicy {
    private final boolean mInitiate;
    private final boolean mAccept;

    VideoActivationPolicy(Config config) {
        mInitiate = config.getBool("video", "automatically_initiate", false);
        mAccept = config.getBool("video", "automatically_accept", false);
    }

    public boolean getAutomaticallyInitiate() {
        return mInitiate;
    }

    public boolean getAutomaticallyAccept() {
        return mAccept;
    }
}
