/*
 * Checks under Robolectric that each of the advanced app-configuration screen's three switches
 * inverts its stored setting. STUN and random port are read through static UCFCustoms getters that
 * take the application context. Suspension prevention is read from the UCFCustoms instance.
 */
package it.norbero.callforwarding_app.settings.appconfiguration;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationAdvancedTest {

    @Test
    public void theSwitchesChangeTheirSettings() {
        // The launcher and the app service are only created and their controllers are dropped;
        // what matters is the state their creation leaves behind before the screen below is set
        // up.
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        AppConfigurationAdvanced screen = Robolectric.buildActivity(AppConfigurationAdvanced.class).setup().get();
        Context context = screen.getApplicationContext();
        // The values are read before the clicks, so the test holds whatever the defaults are. Each
        // assertion only needs its setting to be the opposite of what it was.
        boolean stun = UCFCustoms.getStunEnabled(context);
        boolean randPort = UCFCustoms.getRandPortEnabled(context);
        boolean suspensionPrevention = UCFCustoms.getInstance().isSuspensionPreventionEnabled();

        screen.findViewById(R.id.switch_stun).performClick();
        screen.findViewById(R.id.switch_rand_port).performClick();
        screen.findViewById(R.id.switch_suspension_prevention).performClick();
        assertEquals(!stun, UCFCustoms.getStunEnabled(context));
        assertEquals(!randPort, UCFCustoms.getRandPortEnabled(context));
        assertEquals(!suspensionPrevention, UCFCustoms.getInstance().isSuspensionPreventionEnabled());
    }
}
