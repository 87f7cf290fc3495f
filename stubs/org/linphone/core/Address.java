package org.linphone.core;

// Stand-in for the SIP engine's address (org.linphone, not served here): scheme:user@domain;params
// with an optional display name.
public class Address {
    private final String mScheme;
    private final String mUsername;
    private String mDomain;
    private String mParams;
    private String mDisplayName;

    Address(String scheme, String username, String domain, String params) {
        mScheme = scheme;
        mUsername = username;
        mDomain = domain;
        mParams = params;
    }

    // Takes "sip:user@host;params", "<sip:host;params>", "user@host", or a bare "user" in
    // defaultDomain; null when no domain is known.
    static Address parse(String url, String defaultDomain) {
        String s = url.trim();
        if (s.startsWith("<") && s.endsWith(">"))
            s = s.substring(1, s.length() - 1);

        String scheme = "sip";
        if (s.startsWith("sip:") || s.startsWith("sips:")) {
            scheme = s.substring(0, s.indexOf(':'));
            s = s.substring(scheme.length() + 1);
        } else if (!s.contains("@")) {
            if (defaultDomain == null)
                return null;
            s = s + "@" + defaultDomain;
        }

        int semi = s.indexOf(';');
        String params = semi < 0 ? null : s.substring(semi + 1);
        if (semi >= 0)
            s = s.substring(0, semi);

        int at = s.indexOf('@');
        return new Address(scheme, at < 0 ? null : s.substring(0, at), s.substring(at + 1), params);
    }

    public String asStringUriOnly() {
        return mScheme + ":" + (mUsername == null ? "" : mUsername + "@") + mDomain + (mParams == null ? "" : ";" + mParams);
    }

    public String asString() {
        return mDisplayName == null ? asStringUriOnly() : "\"" + mDisplayName + "\" <" + asStringUriOnly() + ">";
    }

    public String getUsername() {
        return mUsername;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Replaces every URI parameter with the transport one, unlike Linphone, which sets the
     * transport and keeps the other parameters.
     */
    public void setTransport(TransportType transport) {
        mParams = "transport=" + transport.name().toLowerCase();
    }
}
