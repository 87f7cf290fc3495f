/*
 * Tests the Permissions screen and the refusal alerts, using a shadow PackageManager whose checks
 * follow the grants and denials set on the shadow application. The first test denies the five
 * permissions in MISSING and then follows the request, a refusal with rationale, and a grant. The
 * second denies only RECORD_AUDIO after login and follows the refusal into Main and Login.
 * maxCalls reads the SIP max_calls value the app sets, and answers builds result arrays that line
 * up with MISSING.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import it.norbero.callforwarding_app.settings.useraccount.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermissionsTest.PermissionState.class)
public class PermissionsTest {
    /**
     * The order matters, because assertArrayEquals compares the requested array element by
     * element.
     */
    private static final String[] MISSING = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Robolectric's PackageManager grants the app's own package every permission; here it answers
     * from the permissions granted and denied to the app, as the device does.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PermissionState extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkPermission(String permission, String packageName) {
            // Robolectric's Application.checkPermission answers from grantPermissions and
            // denyPermissions on the shadow application, so the denials below really make the app
            // see the permissions as missing.
            return RuntimeEnvironment.getApplication().checkPermission(permission, Process.myPid(), Process.myUid());
        }
    }

    private CloudFixture cloud;
    private Application app;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static int maxCalls() throws Exception {
        // A result of -1 means the key is absent, which keeps an unset value apart from the 0
        // expected when calls are not allowed.
        return AppStart.core().getConfig().getInt("sip", "max_calls", -1);
    }

    private static int[] answers(int result) {
        // There is one entry per permission, because onRequestPermissionsResult takes parallel
        // arrays; for example, answers(PERMISSION_DENIED) gives five -1 values.
        int[] results = new int[MISSING.length];
        Arrays.fill(results, result);
        return results;
    }

    @Test
    public void asksForWhatIsMissingReportsItAndOffersTheBatteryExemptionOnceAllIsGranted() throws Exception {
        shadowOf(app).denyPermissions(MISSING);
        Permissions permissions = (Permissions) CloudFixture.start();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        assertArrayEquals(MISSING, request.requestedPermissions);
        // 204 is the request code the screen uses, and both tests feed the results back with it.
        assertEquals(204, request.requestCode);
        assertEquals("reported: no calls", 0, maxCalls());

        // Refused once: the platform then wants a rationale shown, and the screen asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        permissions.onRequestPermissionsResult(204, MISSING, answers(PackageManager.PERMISSION_DENIED));
        // The looper is advanced 500 ms before the check that a new request object was made, so a
        // delayed re-request has time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotSame(request, shadowOf(permissions).getLastRequestedPermission());

        // The rationale is cleared and the permissions granted before the grant results are fed
        // in, so the screen's later checks agree with the results passed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        shadowOf(app).grantPermissions(MISSING);
        permissions.onRequestPermissionsResult(204, MISSING, answers(PackageManager.PERMISSION_GRANTED));
        assertEquals("reported: calls allowed", 1, maxCalls());
        // Once everything is granted, the screen starts the battery-optimization exemption request
        // for this package and then finishes.
        Intent exemption = shadowOf(permissions).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:" + app.getPackageName(), exemption.getDataString());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void aPermissionRefusedForGoodMakesMainAndLoginShowTheRefusal() throws Exception {
        cloud.startAndLogIn();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Main is kept as a controller so it can be paused and resumed later.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        Permissions permissions = (Permissions) CloudFixture.next(Permissions.class);
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        permissions.onRequestPermissionsResult(204, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
        // After Main is paused and resumed while the permission is still denied, the refusal alert
        // must be shown.
        main.pause().resume();
        assertEquals(app.getString(R.string.user_permissions_not_accepted), shadowOf(CloudFixture.alert()).getMessage().toString());

        CloudFixture.alert().dismiss();
        // Login must show the same alert while the permission stays denied.
        Robolectric.buildActivity(Login.class).setup();
        assertEquals(app.getString(R.string.user_permissions_not_accepted), shadowOf(CloudFixture.alert()).getMessage().toString());
    }
}
