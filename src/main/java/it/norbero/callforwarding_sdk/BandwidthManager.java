package it.norbero.callforwarding_sdk;

import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.mediastream.Version;

/**
 * Applies the video profile to call parameters: video only when the device and the core both
 * allow it.
 */
final class BandwidthManager {
    private static BandwidthManager instance;

    static synchronized BandwidthManager getInstance() {
        if (instance == null) {
            instance = new BandwidthManager();
        }
        return instance;
    }

    void updateWithProfileSettings(Core lc, CallParams params) {
        params.setVideoEnabled(Version.isVideoCapable() && lc.videoSupported() && lc.isVideoEnabled());
    }
}
