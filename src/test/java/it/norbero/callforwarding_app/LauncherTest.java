/*
 * Checks a cold start: the screens collected by AppStart.launch must be Launcher, Main and then
 * Login for a user who is not logged in. The first two must finish, the SDK service must be ready
 * and the core must be configured. It then builds two Launchers back to back and waits until both
 * finish.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.UCFAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherStartsTheServiceAndMainSendsANewUserToLogin() throws Exception {
        List<Activity> screens = AppStart.launch(false);
        List<Class<?>> classes = new ArrayList<>();
        // Classes are compared rather than instances, in the order launch returned the screens.
        for (Activity screen : screens)
            classes.add(screen.getClass());

        assertEquals(Arrays.asList(Launcher.class, Main.class, Login.class), classes);
        assertTrue(screens.get(0).isFinishing() && screens.get(1).isFinishing());
        assertTrue(UCFAppService.isReady());
        // With the default false, this passes only if the key is actually set to true in the
        // core's config.
        assertTrue("the core is On: its settings are applied", AppStart.core().getConfig().getBool("sip", "use_info", false));
        // subList(1, 3) covers Main and Login and leaves out the Launcher.
        for (Activity screen : screens.subList(1, 3))
            assertEquals("the default cloud's wallpaper", R.drawable.wallpaper_golmar_default, shadowOf(screen.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());

        // Launched twice more in quick succession (a notification tapped twice): the second, within
        // 5 s of the first, starts nothing again but finishes too
        Activity first = Robolectric.buildActivity(Launcher.class).setup().get(), second = Robolectric.buildActivity(Launcher.class).setup().get();
        CloudFixture.waitFor(() -> first.isFinishing() && second.isFinishing());
    }
}
