package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here);
// the stand-in fires only the account registration callback, so it makes none.
public interface ProxyConfig {
    Address getContact();
}
