package org.linphone.core;

// Stand-in for the SIP engine's account (org.linphone, not served here). The contact address is
// made at each registration from the identity and the contact URI parameters.
public class Account {
    AccountParams mParams;
    RegistrationState mState = RegistrationState.None;
    Address mContact;

    Account(AccountParams params) {
        mParams = params;
    }

    public Address getContactAddress() {
        return mContact;
    }

    public AccountParams getParams() {
        return mParams;
    }

    public void setParams(AccountParams params) {
        mParams = params;
    }
}
