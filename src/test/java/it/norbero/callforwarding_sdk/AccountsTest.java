package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.linphone.stub.SipServer;
import org.robolectric.RobolectricTestRunner;

// SIP accounts the SDK saves into the core and switches on or off
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private CloudFixture cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void anAccountSavedOrSwitchedOffKeepsItsRegistrationFlag() throws Exception {
        Core core = UCFManager.getCore();
        SipServer.addUser(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN, "spare", "spare123");
        new AccountBuilder(core).setUsername("spare").setDomain(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN).setPassword("spare123").setEnabled(false).saveNewAccount();
        // the login the save starts has run
        long end = System.currentTimeMillis() + 1500;
        CloudFixture.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse("a disabled account does not register", SipServer.message(null, "spare", "hello"));

        // the spare account is switched on, then the app's own, the default, off
        UCFCustoms.getInstance().setAccountEnabled(1, true);
        UCFCustoms.getInstance().setAccountEnabled(0, false);
        assertFalse(core.getAccountList()[0].getParams().isRegisterEnabled());
        assertSame(core.getAccountList()[1], core.getDefaultAccount());
    }
}
