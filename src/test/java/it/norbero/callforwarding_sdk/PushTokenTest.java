/*
 * Robolectric tests of push token handling with CloudFixture's cloud and SIP stubs. One test
 * checks that starting with no token lets the delayed revocation run without any uncaught
 * exception. Another checks that a new token reaches both the cloud user's push id and the first
 * SIP account's contact URI. A third checks that push can be switched before any core exists.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.norbero.callforwarding_app.CloudFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private CloudFixture cloud;

    @Before
    public void setUp() throws Exception {
        // Only builds the fixture; each test decides whether to start and log in, and
        // pushIsSwitchedWhileNoCoreRuns never does.
        cloud = new CloudFixture();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void aStartWithoutTokenRevokesItThroughFirebaseWithoutFailing() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Exceptions on other threads would not fail the test by themselves, so the default
        // handler collects them for the final assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        cloud.startAndLogIn();
        // the revocation is posted 15 s after the start and runs on a thread of its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Thread.sleep(3000);
        assertEquals(List.of(), uncaught);
    }

    @Test
    public void aNewTokenGoesToTheSipAccountsAndTheCloud() throws Exception {
        cloud.startAndLogIn();
        // The callback is called directly on a new instance, with no messaging service lifecycle
        // around it.
        new UCFFirebaseMessagingService().onNewToken("token-2");
        // The cloud stub records the push id sent for CloudFixture.USER.
        CloudFixture.waitFor(() -> "token-2".equals(cloud.server.pushId(CloudFixture.USER)));
        Account account = UCFManager.getCore().getAccountList()[0];
        // The contact URI must end with exactly these push parameters, carrying the new token and
        // the silent flag 1.
        CloudFixture.waitFor(() -> account.getContactAddress() != null && account.getContactAddress().asStringUriOnly().endsWith(";pn-type=firebase;pn-tok=token-2;pn-silent=1"));
    }

    @Test
    public void pushIsSwitchedWhileNoCoreRuns() {
        // no service started yet; the application's logger has its encryption on
        UCFCustoms.getInstance().setPushNotificationEnabled(false);
        UCFCustoms.getInstance().setPushNotificationEnabled(true);
    }
}
