package org.linphone.core;

// Stand-in for the SIP engine's own presence (org.linphone, not served here): a basic status and
// no activity, as nothing sets one.
public class PresenceModel {
    private PresenceBasicStatus mBasicStatus;

    public Object getActivity() {
        return null;
    }

    public void setBasicStatus(PresenceBasicStatus status) {
        mBasicStatus = status;
    }
}
