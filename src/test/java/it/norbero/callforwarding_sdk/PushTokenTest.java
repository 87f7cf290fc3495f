package it.norbero.callforwarding_sdk;

import it.norbero.callforwarding_app.CloudFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private CloudFixture cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aNewTokenGoesToTheSipAccountsAndTheCloud() throws Exception {
        cloud.startAndLogIn();
        new UCFFirebaseMessagingService().onNewToken("token-2");
        CloudFixture.waitFor(() -> "token-2".equals(cloud.server.pushId(CloudFixture.USER)));
        Account account = UCFManager.getCore().getAccountList()[0];
        CloudFixture.waitFor(() -> account.getContactAddress() != null && account.getContactAddress().asStringUriOnly().endsWith(";pn-type=firebase;pn-tok=token-2;pn-silent=1"));
    }
}
