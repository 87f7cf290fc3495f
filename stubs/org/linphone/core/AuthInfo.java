package org.linphone.core;

// Stand-in for the SIP engine's credentials (org.linphone, not served here).
public class AuthInfo {
    final String mUsername;
    final String mPassword;
    final String mDomain;

    AuthInfo(String username, String password, String domain) {
        mUsername = username;
        mPassword = password;
        mDomain = domain;
    }
}
