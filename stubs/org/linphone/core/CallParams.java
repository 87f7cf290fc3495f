/*
 * A plain holder of media flags, directions and custom headers; copy() duplicates every field into
 * a new object, the headers into a fresh map.
 */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the SIP engine's call parameters (org.linphone, not served here); they travel with
// the call to the other side through the stand-in SIP server (org.linphone.stub.SipServer).
public class CallParams {
    private boolean mVideoEnabled;
    private boolean mLowBandwidth;
    private MediaDirection mAudioDirection = MediaDirection.SendRecv;
    private MediaDirection mVideoDirection = MediaDirection.SendRecv;
    private final Map<String, String> mHeaders = new HashMap<>();

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public void setLowBandwidthEnabled(boolean enabled) {
        mLowBandwidth = enabled;
    }

    public void setAudioDirection(MediaDirection direction) {
        mAudioDirection = direction;
    }

    public MediaDirection getAudioDirection() {
        return mAudioDirection;
    }

    public void setVideoDirection(MediaDirection direction) {
        mVideoDirection = direction;
    }

    public MediaDirection getVideoDirection() {
        return mVideoDirection;
    }

    public void addCustomHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public String getCustomHeader(String name) {
        return mHeaders.get(name);
    }

    public CallParams copy() {
        CallParams c = new CallParams();
        c.mVideoEnabled = mVideoEnabled;
        c.mLowBandwidth = mLowBandwidth;
        c.mAudioDirection = mAudioDirection;
        c.mVideoDirection = mVideoDirection;
        c.mHeaders.putAll(mHeaders);
        return c;
    }
}
