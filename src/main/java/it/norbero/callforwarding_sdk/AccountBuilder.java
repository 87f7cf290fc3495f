package it.norbero.callforwarding_sdk;

import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.core.AVPFMode;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.Factory;
import org.linphone.core.TransportType;

class AccountBuilder {
    private String tempUsername;
    private String tempDomain;
    private String tempProxy;
    private boolean tempOutboundProxy;
    private String tempPassword;
    private boolean tempEnabled;
    private TransportType tempTransport;

    private final Core lc;

    /**
     * Creates and helps configure a new account using a fluent builder.
     * Eventually saves the object.
     * @param lc Core
     */
    AccountBuilder(Core lc) {
        tempEnabled = true;
        this.lc = lc;
    }

    /**
     * @param transport Transport set for the SIP connection.
     * @return AccountBuilder
     */
    public AccountBuilder setTransport(TransportType transport) {
        tempTransport = transport;
        return this;
    }

    /**
     * @param username User to be used for authentication.
     * @return AccountBuilder
     */
    public AccountBuilder setUsername(String username) {
        tempUsername = username;
        return this;
    }

    /**
     * @param password Authentication password.
     * @return AccountBuilder
     */
    public AccountBuilder setPassword(String password) {
        tempPassword = password;
        return this;
    }

    /**
     * @param domain SIP host without port.
     * @return AccountBuilder
     */
    public AccountBuilder setDomain(String domain) {
        tempDomain = domain;
        return this;
    }

    /**
     * Can contain port.
     * @param proxy SIP proxy to reach the SIP host. Defaults to domain.
     * @return AccountBuilder
     */
    public AccountBuilder setProxy(String proxy) {
        tempProxy = proxy;
        return this;
    }

    /**
     * @param enabled If true, enable outbound proxy.
     * @return AccountBuilder
     */
    public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
        tempOutboundProxy = enabled;
        return this;
    }

    /**
     * @param enabled Whether the account is enabled.
     * @return AccountBuilder
     */
    public AccountBuilder setEnabled(boolean enabled) {
        tempEnabled = enabled;
        return this;
    }

    /**
     * Saves the data defined in this object as a a new account.
     * @throws CoreException Core must not be null.
     */
    void saveNewAccount() throws CoreException {
        if (tempUsername == null || tempUsername.length() < 1 || tempDomain== null || tempDomain.length()<1) {
            Log.w("Skipping account save: username or domain not provided");
            return;
        }

        String username = "sip:" + tempUsername + "@" + tempDomain;
        String proxy = tempProxy == null ?
                "sip:" + tempDomain
                : (tempProxy.startsWith("sip:") || tempProxy.startsWith("<sip:") || tempProxy.startsWith("sips:") || tempProxy.startsWith("<sips:")
                ? tempProxy
                : "sip:" + tempProxy);

        final AccountParams mAccountParams = lc.createAccountParams();

        Address address = lc.interpretUrl(username);
        mAccountParams.setIdentityAddress(address);
        mAccountParams.setRegisterEnabled(tempEnabled);

        Address add = lc.interpretUrl(proxy);
        mAccountParams.setAvpfMode(AVPFMode.Disabled);
        mAccountParams.setAvpfRrInterval(0);
        mAccountParams.setQualityReportingEnabled(false);
        mAccountParams.setQualityReportingCollector(null);
        mAccountParams.setQualityReportingInterval(0);
        if (tempTransport != null && add != null) {
            add.setTransport(tempTransport);
        }
        mAccountParams.setOutboundProxyEnabled(tempOutboundProxy);
        mAccountParams.setServerAddress(add);
        String regId = UCFCustoms.getInstance().getPushNotificationRegistrationID();
        String senderId = UCFCustoms.getInstance().getPushNotificationSenderID();
        if(regId!=null)
        {
            String pushConfig="app-id="+senderId+";pn-type=firebase;pn-tok="+regId+";pn-silent=1";
            if(Log.isEncryptionEnabled())
                Log.d("PUSH INFO 1 " , pushConfig);

            mAccountParams.setContactUriParameters(pushConfig);
            mAccountParams.setExpires(7*24*60*60);
        }
        else
        {
            if(Log.isEncryptionEnabled())
                Log.d("PUSH INFO no regId");
        }
        AuthInfo authInfo = Factory.instance().createAuthInfo(tempUsername, null, tempPassword, null, null, tempDomain);

        // Now that our AccountParams is configured, we can create the Account object
        Account mAccount = lc.createAccount(mAccountParams);

        // Now let's add our objects to the Core
        lc.addAccount(mAccount);
        lc.addAuthInfo(authInfo);

        if(UCFCustoms.getInstance().getAccountCount() == 1){
            lc.setDefaultAccount(mAccount);
        }
        UCFCustoms.getInstance().setPushNotificationEnabled(true);
    }
}
