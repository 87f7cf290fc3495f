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

    private final Core core;

    /**
     * Creates and helps configure a new account using a fluent builder.
     * Eventually saves the object.
     * @param core Core
     */
    AccountBuilder(Core core) {
        tempEnabled = true;
        this.core = core;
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

        String identity = "sip:" + tempUsername + "@" + tempDomain;
        String proxy = tempProxy == null ?
                "sip:" + tempDomain
                : (tempProxy.startsWith("sip:") || tempProxy.startsWith("<sip:") || tempProxy.startsWith("sips:") || tempProxy.startsWith("<sips:")
                ? tempProxy
                : "sip:" + tempProxy);

        final AccountParams accountParams = core.createAccountParams();

        Address identityAddress = core.interpretUrl(identity);
        accountParams.setIdentityAddress(identityAddress);
        accountParams.setRegisterEnabled(tempEnabled);

        Address proxyAddress = core.interpretUrl(proxy);
        accountParams.setAvpfMode(AVPFMode.Disabled);
        accountParams.setAvpfRrInterval(0);
        accountParams.setQualityReportingEnabled(false);
        accountParams.setQualityReportingCollector(null);
        accountParams.setQualityReportingInterval(0);
        if (tempTransport != null && proxyAddress != null) {
            proxyAddress.setTransport(tempTransport);
        }
        accountParams.setOutboundProxyEnabled(tempOutboundProxy);
        accountParams.setServerAddress(proxyAddress);
        String regId = UCFCustoms.getInstance().getPushNotificationRegistrationID();
        String senderId = UCFCustoms.getInstance().getPushNotificationSenderID();
        if(regId!=null)
        {
            String pushConfig="app-id="+senderId+";pn-type=firebase;pn-tok="+regId+";pn-silent=1";
            if(Log.isEncryptionEnabled())
                Log.d("PUSH INFO 1 " , pushConfig);

            accountParams.setContactUriParameters(pushConfig);
            accountParams.setExpires(7*24*60*60);
        }
        else
        {
            if(Log.isEncryptionEnabled())
                Log.d("PUSH INFO no regId");
        }
        AuthInfo authInfo = Factory.instance().createAuthInfo(tempUsername, null, tempPassword, null, null, tempDomain);

        // Now that our AccountParams is configured, we can create the Account object
        Account account = core.createAccount(accountParams);

        // Now let's add our objects to the Core
        core.addAccount(account);
        core.addAuthInfo(authInfo);

        if(UCFCustoms.getInstance().getAccountCount() == 1){
            core.setDefaultAccount(account);
        }
        UCFCustoms.getInstance().setPushNotificationEnabled(true);
    }
}
