package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here);
// the stand-in sends no SUBSCRIBE or PUBLISH, so it makes none.
public interface Event {
    String getName();
}
