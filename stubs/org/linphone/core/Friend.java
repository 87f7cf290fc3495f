package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here): parameter type only.
public interface Friend {
}
