/*
 * Checks that UCFManager keeps a live call when the SIP engine reports an INFO or a NOTIFY whose
 * body has no user data, or a NOTIFY with no body at all. Setup puts a gateway stub and its
 * service into the cloud fixture. The test logs in, waits for SIP registration, and has the
 * gateway ring the app's incoming SIP username. It then calls the manager's listener methods
 * directly on the current call.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertNotNull;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;

// What the SIP engine tells the manager during a call besides its states
@RunWith(RobolectricTestRunner.class)
public class CallEventsTest {
    private CloudFixture cloud;
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
        gateway = new Gateway("1760/16", "UID1", "00:1E:E0:01:02:03", "Front door", "1.0");
        cloud.addService(gateway, 1, "Home");
    }

    @After
    public void tearDown() {
        cloud.stop();
        // Both the fixture and the gateway stub are stopped after every test.
        gateway.stop();
    }

    @Test
    public void anInfoOrNotifyWithABodyButNoUserDataIsTakenInACall() throws Exception {
        cloud.startAndLogIn();
        // The ring is sent only after registration is Ok, so the gateway's call can reach the app.
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        // The callee is the incoming SIP username of the first SER_CFWC service; get(0) needs at
        // least one such service, which the service added in setUp gives.
        gateway.ring(1, UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWC).get(0).getInSipCredentials().getUsername(), "Outdoor", true);
        Core core = UCFManager.getCore();
        // The call arrives asynchronously, so the test waits for the core to report a current call
        // before taking it.
        CloudFixture.waitFor(() -> core.getCurrentCall() != null);
        Call call = core.getCurrentCall();

        // as the engine hands them in: a body carries no user data unless the app set one
        Content body = new Content() {
            @Override
            public String getType() {
                return "application";
            }

            @Override
            public String getSubtype() {
                return "dtmf-relay";
            }

            @Override
            public Object getUserData() {
                return null;
            }
        };
        // The INFO message is passed as a lambda that returns the body, and the NOTIFY's event as
        // one returning "dialog".
        UCFManager.getInstance().onInfoReceived(core, call, () -> body);
        UCFManager.getInstance().onNotifyReceived(core, () -> "dialog", "dialog", body);
        // A NOTIFY with a null body must be handled as well as one with a body.
        UCFManager.getInstance().onNotifyReceived(core, () -> "dialog", "dialog", null);
        // The call is still current after the three events, so none of them ended it.
        assertNotNull(core.getCurrentCall());
    }
}
