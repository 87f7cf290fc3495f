/*
 * Checks that Main hides the intercom button normally, shows it once device test mode is active,
 * and opens Intercoms from it.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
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
    public void theIntercomButtonShowsInTestModeAndOpensIntercoms() throws Exception {
        Main main = cloud.startAndLogIn();
        // Idling the main looper runs work posted during setup before the visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.intercom).getVisibility());

        // Test mode is switched on for device 1 and a fresh Main is built, so the check reads a
        // newly created screen rather than the one already shown.
        UCFDeviceTestManager.getInstance().activate(1, false);
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.intercom).getVisibility());
        main.findViewById(R.id.intercom).performClick();
        CloudFixture.next(Intercoms.class);
    }
}
