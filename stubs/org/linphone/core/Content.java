package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here);
// the stand-in carries no NOTIFY or INFO bodies, so it makes none.
public interface Content {
    String getType();

    String getSubtype();

    Object getUserData();
}
