package org.linphone.core;

// Stand-in for the SIP engine's NAT traversal settings (org.linphone, not served here); with no
// sockets nothing traverses a NAT, the settings are only kept.
public class NatPolicy {
    private boolean mStun;
    private boolean mIce;
    private boolean mTurn;
    private boolean mUpnp;
    private String mStunServer;

    public void setStunEnabled(boolean enabled) {
        mStun = enabled;
    }

    public boolean isStunEnabled() {
        return mStun;
    }

    public void setStunServer(String server) {
        mStunServer = server;
    }

    public String getStunServer() {
        return mStunServer;
    }

    public void setIceEnabled(boolean enabled) {
        mIce = enabled;
    }

    public boolean isIceEnabled() {
        return mIce;
    }

    public void setTurnEnabled(boolean enabled) {
        mTurn = enabled;
    }

    public boolean isTurnEnabled() {
        return mTurn;
    }

    public void setUpnpEnabled(boolean enabled) {
        mUpnp = enabled;
    }

    public boolean isUpnpEnabled() {
        return mUpnp;
    }
}
