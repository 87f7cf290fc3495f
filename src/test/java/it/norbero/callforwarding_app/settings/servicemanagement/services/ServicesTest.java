/*
 * Exercises the service (channel) list of a gateway against a fake cloud. Tests reach the list
 * through the settings screens and add channels by feeding scanned codes straight into the
 * activity result, without running the scanner. They also cover renaming, sharing and removing a
 * channel, and the SIP id check. The helpers chain dialogs: each one waits for the alert its
 * action produces and returns it, so one expression can click through a whole confirmation
 * sequence. slot reads a list row, treating a hidden row as empty.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import static it.norbero.callforwarding_app.CloudFixture.alert;
import static it.norbero.callforwarding_app.CloudFixture.next;
import static it.norbero.callforwarding_app.CloudFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.Settings;
import it.norbero.callforwarding_app.settings.servicemanagement.ServiceManagement;
import it.norbero.callforwarding_app.settings.servicemanagement.sipid.SipId;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private CloudFixture cloud;
    private Gateway gateway;

    @After
    public void tearDown() {
        gateway.stop();
        cloud.stop();
    }

    /** Runs the action; returns the next alert it shows. */
    private static AlertDialog alertAfter(Runnable action) {
        // Only a change of the latest alert counts, so a dialog that was already open is never
        // returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return alert();
    }

    private static AlertDialog yes(AlertDialog dialog) {
        return alertAfter(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    /** Adds a channel by scanning the code; returns the alert that gives. */
    private static AlertDialog scan(Activity screen, String text) {
        return alertAfter(() -> {
            alertAfter(() -> screen.findViewById(R.id.add_button).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(screen).receiveResult(new Intent(screen, UCFQRCodeScannerActivity.class), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        });
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Returns the row's text, or null when the row is hidden, which is how an unused slot shows.
     */
    private static String slot(Activity services, int id) {
        TextView slot = services.findViewById(id);
        return slot.getVisibility() == View.VISIBLE ? slot.getText().toString() : null;
    }

    @Test
    public void channelsAreListedAndAddedByQrCodeUpToFour() throws Exception {
        cloud = new CloudFixture();
        gateway = new Gateway("1083/83", "GLM0001", "00:1E:E0:00:00:01", "Home", "1.0.0");
        // Services exist on channels 1 and 3, yet they fill the first two rows, so rows do not
        // match channel numbers.
        cloud.addService(gateway, 1, "Home");
        cloud.addService(gateway, 3, "Pool");
        cloud.startAndLogIn();
        // Expiry ten minutes ahead, used by the codes meant to be valid.
        long inTenMinutes = System.currentTimeMillis() + 600000;

        Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.service_management).performClick();
        Activity management = next(ServiceManagement.class);
        management.findViewById(R.id.device_channels).performClick();
        Activity services = next(Services.class);
        waitFor(() -> "Home".equals(slot(services, R.id.tv_channel1)));
        assertEquals("Pool", slot(services, R.id.tv_channel2));
        assertEquals(null, slot(services, R.id.tv_channel3));

        // Text that is not a gateway code, and a gateway code without a name, are both rejected as
        // invalid.
        assertEquals(services.getString(R.string.wizard_error_qrcode_not_valid), message(scan(services, "hello")));
        assertEquals(services.getString(R.string.wizard_error_qrcode_not_valid), message(scan(services, gateway.qrCode(2, null, inTenMinutes, 3))));
        // The same code with an expiry ten minutes in the past is rejected as expired.
        assertEquals(services.getString(R.string.wizard_error_qrcode_expired),
                message(scan(services, gateway.qrCode(2, "Garage", System.currentTimeMillis() - 600000, 3))));
        // A valid code asks for confirmation; yes creates and activates the channel and reports
        // success.
        AlertDialog done = yes(scan(services, gateway.qrCode(2, "Garage", inTenMinutes, 3)));
        assertEquals(services.getString(R.string.settings_service_create_and_activate_success), message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the list reloads, Garage is in the first row and Pool in the third.
        waitFor(() -> "Garage".equals(slot(services, R.id.tv_channel1)));
        assertEquals("Pool", slot(services, R.id.tv_channel3));

        // Scanning the same code again is refused as already activated.
        assertEquals(services.getString(R.string.wizard_error_service_already_activated),
                message(yes(scan(services, gateway.qrCode(2, "Garage", inTenMinutes, 3)))));
        yes(scan(services, gateway.qrCode(4, "Shop", inTenMinutes, 3))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Shop".equals(slot(services, R.id.tv_channel4)));
        // With a fourth channel added, the add button refuses at once and no scan dialog opens, so
        // four channels is the limit.
        assertEquals(services.getString(R.string.dg_error_max_linked_device_channel_reached),
                message(alertAfter(() -> services.findViewById(R.id.add_button).performClick())));
    }

    @Test
    public void aChannelIsRenamedSharedAndRemovedAndASipIdIsChecked() throws Exception {
        cloud = new CloudFixture();
        gateway = new Gateway("1083/83", "GLM0001", "00:1E:E0:00:00:01", "Home", "1.0.0");
        // The control SIP credentials are kept so the SIP id check later has a real username and
        // password.
        JsonObject control = cloud.addService(gateway, 1, "Home").getAsJsonObject("control_sip");
        cloud.startAndLogIn();

        Activity management = Robolectric.buildActivity(ServiceManagement.class).setup().get();
        management.findViewById(R.id.device_channels).performClick();
        Activity services = next(Services.class);
        waitFor(() -> "Home".equals(slot(services, R.id.tv_channel1)));
        services.findViewById(R.id.tv_channel1).performClick();
        Activity service = next(Service.class);
        EditText name = service.findViewById(R.id.channel_name_edit);
        // A name of only a space counts as empty, so it is refused.
        name.setText(" ");
        assertEquals(service.getString(R.string.wizard_error_channel_name_is_empty),
                message(alertAfter(() -> service.findViewById(R.id.rename_button).performClick())));
        name.setText("Gate");
        service.findViewById(R.id.rename_button).performClick();
        // The rename is confirmed by a toast, which arrives asynchronously.
        waitFor(() -> service.getString(R.string.to_changes_applied).equals(ShadowToast.getTextOfLatestToast()));

        service.findViewById(R.id.sharing_button).performClick();
        Activity sharing = next(ServiceSharing.class);
        // The sharing screen is ready once its QR image has been drawn.
        waitFor(() -> ((ImageView) sharing.findViewById(R.id.qr_code)).getDrawable() != null);

        // Clears the recorded toasts so that earlier toasts do not affect what follows.
        ShadowToast.reset();
        alertAfter(() -> service.findViewById(R.id.remove_button).performClick()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(service::isFinishing);
        // A new list screen shows that the removal reached the cloud, because the first row is now
        // empty.
        Activity reopened = Robolectric.buildActivity(Services.class).setup().get();
        waitFor(() -> slot(reopened, R.id.tv_channel1) == null);

        management.findViewById(R.id.sip_id).performClick();
        Activity sipId = next(SipId.class);
        ((EditText) sipId.findViewById(R.id.username)).setText(control.get("username").getAsString());
        ((EditText) sipId.findViewById(R.id.password)).setText("wrong-password");
        // The control username with a wrong password is refused as invalid credentials.
        assertEquals(sipId.getString(R.string.cf_wizard_error_invalid_username_or_pwd),
                message(alertAfter(() -> sipId.findViewById(R.id.save_button).performClick())));
        ((EditText) sipId.findViewById(R.id.password)).setText(control.get("password").getAsString());
        // The checked id is not kept in this app (the SDK ignores personal SIP data here)
        assertEquals(sipId.getString(R.string.sip_id_not_settable), message(alertAfter(() -> sipId.findViewById(R.id.save_button).performClick())));
        // With the correct password the id is checked but not kept, and the screen stays open.
        assertFalse(sipId.isFinishing());
    }
}
