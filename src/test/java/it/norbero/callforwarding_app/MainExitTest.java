/*
 * After a login through the fixture, tapping exit on Main must finish it, log out, stop
 * UCFAppService and set the exit flag, while the stored cloud account is kept. setUp only builds
 * the fixture, and tearDown stops it.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainExitTest {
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
    public void exitLogsOutAndStopsTheService() throws Exception {
        Main main = cloud.startAndLogIn();
        main.findViewById(R.id.exit).performClick();
        // Finishing is polled rather than asserted at once, and the later checks run only after
        // it.
        CloudFixture.waitFor(main::isFinishing);
        assertFalse(UCFCloudManager.isLoggedIn());
        // getNextStoppedService returns the stopService intents that Robolectric recorded for the
        // application, oldest first.
        assertEquals(UCFAppService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue("no restart", UCFCustoms.getExit(main));
        assertTrue("kept for the next start", UCFCustoms.getInstance().isCloudAccountStored());
    }
}
