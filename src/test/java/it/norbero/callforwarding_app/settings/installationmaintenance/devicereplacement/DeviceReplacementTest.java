/*
 * Walks the app's device-replacement flow against a CloudFixture cloud seeded with 1083/83 devices
 * with different owners and statuses. Scanning the old device must reject an invalid code, a
 * device not in maintenance, one with no owner and an unknown one. Scanning the replacement must
 * reject a device owned by another user, one in factory state and one in maintenance. A working
 * device of the logged-in user then completes the swap and returns to Main with a success toast.
 * After that the old device is unknown to the cloud.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import static it.norbero.callforwarding_app.CloudFixture.alert;
import static it.norbero.callforwarding_app.CloudFixture.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceReplacementTest {
    private CloudFixture cloud;

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static String qr(String uid) {
        // Builds a QR payload for a 1083/83 whose M field is 001EE000 followed by the uid after
        // its first three characters, so GLM0001 gives 001EE0000001.
        return "{\"d\":2,\"m\":\"1083/83\",\"u\":\"" + uid + "\",\"M\":\"001EE000" + uid.substring(3) + "\",\"ch\":1}";
    }

    /** Scans the code on the screen; returns the message of the alert it gives. */
    private static String scan(Activity screen, String text) {
        // Dismisses any earlier alert first, so the alert read below is the one this scan
        // produces.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown != null)
            shown.dismiss();
        screen.findViewById(R.id.scan_button).performClick();
        shadowOf(screen).receiveResult(new Intent(screen, UCFQRCodeScannerActivity.class), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return shadowOf(alert()).getMessage().toString();
    }

    private void device(String uid, String owner, String status) {
        // Builds the MAC from the uid's digits with colons, so GLM0001 gives 00:1E:E0:00:00:01.
        cloud.server.addDevice("1083/83", uid, "00:1E:E0:00:" + uid.substring(3, 5) + ":" + uid.substring(5));
        // A null owner adds no service, which leaves the device without an owner.
        if (owner != null)
            cloud.server.addService(owner, uid, 1, uid);
        cloud.server.setDeviceStatus(uid, status);
    }

    @Test
    public void anOwnedDeviceInMaintenanceIsReplacedByAWorkingFreeOne() throws Exception {
        cloud = new CloudFixture();
        // A second user owns GLM0001 and GLM0003, GLM0002 belongs to the logged-in fixture user,
        // and GLM0004 and GLM0005 have no owner.
        cloud.server.addUser("customer", "customer1", "customer@example.com", "Carl", "Customer", true);
        device("GLM0001", "customer", "MAINTENANCE");
        device("GLM0002", CloudFixture.USER, "WORKING");
        device("GLM0003", "customer", "WORKING");
        device("GLM0004", null, "FACTORY");
        device("GLM0005", null, "MAINTENANCE");
        Main main = cloud.startAndLogIn();

        main.findViewById(R.id.device_replacement).performClick();
        Activity menu = next(DeviceReplacement.class);
        menu.findViewById(R.id.cfw_108383_button).performClick();
        Activity old = next(DeviceReplacementScanOld.class);
        assertEquals(old.getString(R.string.wizard_error_qrcode_not_valid), scan(old, "hello"));
        assertEquals(old.getString(R.string.dg_error_device_not_in_maintenance), scan(old, qr("GLM0002")));
        assertEquals(old.getString(R.string.dg_error_device_has_no_owner), scan(old, qr("GLM0005")));
        // An unknown uid comes back as the generic error with error_001 in parentheses.
        assertEquals(old.getString(R.string.error) + " (" + old.getString(R.string.error_001) + ")", scan(old, qr("GLM0009")));

        old.findViewById(R.id.scan_button).performClick();
        // The valid old device is scanned without the helper, because it moves on to the next
        // screen instead of showing an alert.
        shadowOf(old).receiveResult(new Intent(old, UCFQRCodeScannerActivity.class), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr("GLM0001")));
        Activity replacement = next(DeviceReplacementScanNew.class);
        assertEquals(old.getString(R.string.dg_error_device_owned_by_another_user), scan(replacement, qr("GLM0003")));
        assertEquals(old.getString(R.string.dg_error_device_in_factory), scan(replacement, qr("GLM0004")));
        assertEquals(old.getString(R.string.dg_error_device_in_maintenance), scan(replacement, qr("GLM0005")));

        // Resets the toasts, so the success toast read below comes from this replacement.
        ShadowToast.reset();
        replacement.findViewById(R.id.scan_button).performClick();
        shadowOf(replacement).receiveResult(new Intent(replacement, UCFQRCodeScannerActivity.class), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr("GLM0002")));
        next(Main.class);
        assertEquals(old.getString(R.string.to_operation_succeeded), ShadowToast.getTextOfLatestToast());
        // the broken device is gone from the cloud
        assertEquals(old.getString(R.string.error) + " (" + old.getString(R.string.error_001) + ")", scan(old, qr("GLM0001")));
    }
}
