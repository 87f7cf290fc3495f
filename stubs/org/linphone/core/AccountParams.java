package org.linphone.core;

// Stand-in for the SIP engine's account settings (org.linphone, not served here). Registration
// reads the identity, the register flag and the contact URI parameters; the rest is only kept.
public class AccountParams implements Cloneable {
    Address mIdentity;
    boolean mRegisterEnabled;
    String mContactUriParameters;
    private AVPFMode mAvpfMode;
    private int mAvpfRrInterval;
    private boolean mQualityReporting;
    private String mQualityReportingCollector;
    private int mQualityReportingInterval;
    private boolean mOutboundProxy;
    private Address mServerAddress;
    private int mExpires;

    public void setIdentityAddress(Address identity) {
        mIdentity = identity;
    }

    public void setRegisterEnabled(boolean enabled) {
        mRegisterEnabled = enabled;
    }

    public boolean isRegisterEnabled() {
        return mRegisterEnabled;
    }

    public void setContactUriParameters(String parameters) {
        mContactUriParameters = parameters;
    }

    /**
     * AVPFMode here has only Disabled, unlike Linphone, which also has Default and Enabled.
     */
    public void setAvpfMode(AVPFMode mode) {
        mAvpfMode = mode;
    }

    public void setAvpfRrInterval(int interval) {
        mAvpfRrInterval = interval;
    }

    public void setQualityReportingEnabled(boolean enabled) {
        mQualityReporting = enabled;
    }

    public void setQualityReportingCollector(String collector) {
        mQualityReportingCollector = collector;
    }

    public void setQualityReportingInterval(int interval) {
        mQualityReportingInterval = interval;
    }

    public void setOutboundProxyEnabled(boolean enabled) {
        mOutboundProxy = enabled;
    }

    public void setServerAddress(Address address) {
        mServerAddress = address;
    }

    public void setExpires(int expires) {
        mExpires = expires;
    }

    @Override
    public AccountParams clone() {
        try {
            return (AccountParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
