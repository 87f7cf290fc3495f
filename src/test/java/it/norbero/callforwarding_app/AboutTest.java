/*
 * Checks that the About screen shows "Version " followed by the build's version name, after
 * creating the launcher activity and the app service.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import it.norbero.callforwarding_sdk.UCFAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersion() {
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
