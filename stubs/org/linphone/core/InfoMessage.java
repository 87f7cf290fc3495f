package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here);
// the stand-in carries no SIP INFO but DTMF, so it makes none.
public interface InfoMessage {
    Content getContent();
}
