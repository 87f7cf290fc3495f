/*
 * Tests the firmware-upgrade flow against a CloudFixture cloud and a Gateway stub. From Main the
 * model is chosen, the gateway's QR code is scanned and the offered firmware accepted. Start on
 * the execution screen then runs the upgrade while the stub reports download progress. The helpers
 * must be called in order: gateway seeds the cloud, scanned logs in and scans, execution accepts
 * the offer and start confirms. The checks cover progress and Main's maintenance banner, which
 * screen owns the result alert, the version afterwards, an unreachable gateway, a failed install
 * and cancelling.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade;

import static it.norbero.callforwarding_app.CloudFixture.next;
import static it.norbero.callforwarding_app.CloudFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private CloudFixture cloud;
    private Gateway gateway;
    /**
     * Set by scanned and used by the later helpers and by the tests' checks.
     */
    private Main main;

    @After
    public void tearDown() {
        // The upgrade manager is a singleton; resetting it keeps one test's upgrade state out of
        // the next.
        UCFDeviceFwUpgradeManager.getInstance().reset();
        gateway.stop();
        cloud.stop();
    }

    /** Runs the action; returns the next alert (not a spinner) it shows. */
    static AlertDialog alertAfter(Runnable action) {
        // Remembers the latest alert before the action, so an older alert that is still the latest
        // is never taken as the result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        AlertDialog[] shown = new AlertDialog[1];
        // Polls until the latest alert differs from the earlier one, is not a ProgressDialog (a
        // subclass of AlertDialog) and is showing. The one-element array lets the lambda hand that
        // alert out.
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != before && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing());
        return shown[0];
    }

    static Context owner(AlertDialog dialog) {
        // The dialog's context is a wrapper; its base context is the activity the alert was built
        // on.
        return ((ContextWrapper) dialog.getContext()).getBaseContext();
    }

    static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so whatever the button posted has run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A gateway of that model, USER's service on its channel 0 and the cloud's firmware for the model. */
    private void gateway(String model, String firmwareModel) throws Exception {
        cloud = new CloudFixture();
        // The device starts on firmware 1.0.0-43, and the cloud offers 1.2.0-7, so an upgrade is
        // expected to be offered.
        gateway = new Gateway(model, "GLM0001", "00:1E:E0:00:00:01", "Home", "1.0.0-43");
        cloud.addService(gateway, 0, "Home");
        // The model the firmware is filed under can differ from the gateway's model string, as
        // with 12050250 and 1760/16.
        cloud.server.setFirmware(firmwareModel, "1.2.0-7", "https://firmware.example/latest.bin", 4096, "Faster calls");
    }

    /** Logs in, picks the model by its button and scans the gateway; returns the alert that follows. */
    private AlertDialog scanned(int modelButton) throws Exception {
        main = cloud.startAndLogIn();

        main.findViewById(R.id.firmware_upgrade).performClick();
        Activity model = next(FirmwareUpgrade.class);
        model.findViewById(modelButton).performClick();
        Activity scan = next(FirmwareUpgradeScan.class);
        scan.findViewById(R.id.scan_button).performClick();
        // Waits for the first real alert that the scan result produces.
        AlertDialog offer = alertAfter(() -> shadowOf(scan).receiveResult(new Intent(scan, UCFQRCodeScannerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", gateway.qrCode(0, null, 0, 4))));
        // a 1760/1X has its QR code closed first
        if (modelButton == R.id.cfw_1760_1X_button) {
            assertEquals(scan.getString(R.string.settings_services_close_qrcode_and_wait), shadowOf(offer).getMessage().toString());
            AlertDialog closeQr = offer;
            // Confirming that the QR code is closed gives the next alert, which is the firmware
            // offer.
            offer = alertAfter(() -> yes(closeQr));
        }
        return offer;
    }

    /** Scans the gateway and accepts the offered firmware. */
    private Activity execution(int modelButton) throws Exception {
        AlertDialog offer = scanned(modelButton);
        assertEquals(main.getString(R.string.dg_new_fw_version_available), shadowOf(offer).getMessage().toString());
        yes(offer);

        Activity execution = next(FirmwareUpgradeExecution.class);
        // The details show the current version, the offered version and the release notes, in that
        // order.
        assertEquals(String.format(main.getString(R.string.cf_fw_upgrade_details), "1.0.0-43", "1.2.0-7", "Faster calls"),
                ((TextView) execution.findViewById(R.id.details)).getText().toString());
        return execution;
    }

    private void start(Activity execution) {
        execution.findViewById(R.id.start).performClick();
        // Start asks for confirmation; after it is accepted, the wait holds until the manager
        // reports STARTING.
        yes(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> UCFDeviceFwUpgradeManager.getInstance().getDeviceFwStatus() == UCFDeviceFwUpgradeManager.DeviceFwStatus.STARTING);
    }

    @Test
    public void a1760IsUpgradedToTheCloudsLatestFirmwareAndLeavesMaintenance() throws Exception {
        gateway("12050250", "1760/16");
        // The installation name is what Main's banner shows during the upgrade.
        cloud.server.setDeviceInstallationName(gateway.uid, "Villa Rossi");
        Activity execution = execution(R.id.cfw_1760_1X_button);
        start(execution);
        // The stub reports the download at 40, and the progress text must come to show that
        // number.
        gateway.downloadFirmware(40);
        TextView progress = execution.findViewById(R.id.upgrade_progress);
        waitFor(() -> progress.getText().toString().contains("40"));
        // Main, still behind the execution screen, shows the upgrade-mode banner naming the
        // installation.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_fw_upgrade_mode).getVisibility());
        assertEquals(String.format(main.getString(R.string.home_fw_upgrade_mode), "Villa Rossi"), ((TextView) main.findViewById(R.id.tv_fw_upgrade_mode)).getText().toString());
        AlertDialog updated = alertAfter(() -> gateway.downloadFirmware(100));
        // The result alert must belong to the execution screen, not to Main.
        assertSame(execution, owner(updated));
        assertEquals(execution.getString(R.string.dg_device_updated_successfully), shadowOf(updated).getMessage().toString());
        // The device stays in maintenance until the success alert is accepted, and must leave it
        // after returning to Main.
        assertTrue(gateway.isInMaintenance());
        yes(updated);
        next(Main.class);
        assertEquals("1.2.0-7", gateway.getFwVersion());
        assertFalse("the device left maintenance mode", gateway.isInMaintenance());
        assertFalse(UCFDeviceFwUpgradeManager.getInstance().isActivated());
    }

    @Test
    public void a1083IsUpgradedOnItsFirmwareChannel() throws Exception {
        gateway("1083/83", "1083/83");
        // configured, not yet tested (its status is kept on the cloud); it registers its firmware channel
        cloud.server.setDeviceStatus(gateway.uid, "MAINTENANCE");
        cloud.addChannel(gateway, 0x7F);
        Activity execution = execution(R.id.cfw_108383_button);
        start(execution);
        AlertDialog updated = alertAfter(() -> gateway.downloadFirmware(100));
        assertEquals(execution.getString(R.string.dg_device_updated_successfully), shadowOf(updated).getMessage().toString());
        assertEquals("1.2.0-7", gateway.getFwVersion());
    }

    @Test
    public void aGatewayThatDoesNotAnswerTheScanIsReportedUnreachableWithNoSpinnerLeft() throws Exception {
        gateway("12050250", "1760/16");
        // A gateway that does not answer makes the scan end with the unreachable error.
        gateway.answering = false;
        AlertDialog error = scanned(R.id.cfw_1760_1X_button);
        assertEquals(main.getString(R.string.error_device_not_reachable), shadowOf(error).getMessage().toString());
        // No progress dialog may be left showing after the error.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void aFailedInstallationIsReportedAndAnUpgradeCanBeCancelled() throws Exception {
        gateway("12050250", "1760/16");
        Activity execution = execution(R.id.cfw_1760_1X_button);
        // Set after the offer is accepted and before the upgrade starts, so only the installation
        // fails; the version stays at 1.0.0-43.
        gateway.upgradeFails = true;
        start(execution);
        AlertDialog failed = alertAfter(() -> gateway.downloadFirmware(100));
        assertSame(execution, owner(failed));
        assertEquals(execution.getString(R.string.dg_fw_upgrade_error), shadowOf(failed).getMessage().toString());
        assertEquals("1.0.0-43", gateway.getFwVersion());

        execution.findViewById(R.id.cancel).performClick();
        // Cancel asks for confirmation; once it is accepted, a toast reports the cancellation and
        // the manager is no longer active.
        yes(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(execution.getString(R.string.to_fw_upgrade_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(UCFDeviceFwUpgradeManager.getInstance().isActivated());
    }
}
