package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here);
// the stand-in has no tunnel (Core.tunnelAvailable() is false).
public interface Tunnel {
    void setMode(Mode mode);

    enum Mode {
        Disable, Enable, Auto
    }
}
