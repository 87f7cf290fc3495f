/*
 * Drives the post-installation test end to end against a fake cloud and a gateway stub. testMode
 * brings a freshly configured installation into test mode, and each test then finishes that mode
 * in a different way: a completed test after a call, a completed test of a new device, and an
 * aborted test. alertAfter and answer wait for the next real alert, so each step can read the
 * dialog its own click produced. The device test manager and the InstallationMaintenance device
 * are process-wide state. tearDown clears both and stops the fixture and stub, so the next test
 * starts clean.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest;

import static it.norbero.callforwarding_app.CloudFixture.next;
import static it.norbero.callforwarding_app.CloudFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.IncomingCall;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PostInstallationFlowTest {
    /**
     * Setup code of the tested device; its "m" and "u" fields carry the same model and uid as the
     * gateway built in testMode.
     */
    private static final String QR = "{\"d\":2,\"m\":\"1083/83\",\"u\":\"GLM0001\",\"M\":\"001EE0000001\",\"ch\":1}";
    private CloudFixture cloud;
    private Gateway gateway;

    @After
    public void tearDown() {
        // Destroying the test manager drops the activated or configured state a test left behind.
        UCFDeviceTestManager.getInstance().destroy();
        InstallationMaintenance.setDevice((UCFDevice) null);
        cloud.stop();
        gateway.stop();
    }

    /**
     * Returns the first alert that appears after the action runs, differs from the one that was
     * latest before, is not a ProgressDialog and is showing; progress dialogs shown while waiting
     * for the cloud would otherwise be taken for the answer.
     */
    private static AlertDialog alertAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        AlertDialog[] shown = new AlertDialog[1];
        // The one-slot array lets the polling lambda keep the dialog it found, because a lambda
        // cannot assign a local variable.
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != before && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing());
        return shown[0];
    }

    /**
     * Presses one button of the dialog and returns the next alert that press leads to.
     */
    private static AlertDialog answer(AlertDialog dialog, int button) {
        return alertAfter(() -> {
            dialog.getButton(button).performClick();
            // Idling the main looper runs the work the click posted, so the follow-up alert can
            // appear.
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    /** A 1083/83 just configured (its accounts made on the cloud as the wizard does); the test runs on channel 2. */
    private Main testMode() throws Exception {
        cloud = new CloudFixture();
        gateway = new Gateway("1083/83", "GLM0001", "00:1E:E0:00:00:01", "Villa Rossi", "1.0.0");
        // The device must exist on the server before the SIP accounts can be created for it.
        cloud.server.addDevice(gateway.model, gateway.uid, gateway.mac);
        Main main = cloud.startAndLogIn();
        int[] created = {-1};
        UCFCloudManager.getInstance(main).create108383SipAccounts(QR, new ICloudManagerListener() {
            @Override
            public void onCreate108383SipAccountsResult(int result) {
                created[0] = result;
            }
        });
        // Polls until the creation callback reports 0; the array starts at -1 so a missing answer
        // keeps the wait going.
        waitFor(() -> created[0] == 0);
        UCFDevice device = UCFDevice.convertToDevice(QR);
        device.setDeviceInstallationName("Villa Rossi");
        // Both the maintenance screen and the test manager are given the installation, with the
        // name that the banner later shows.
        InstallationMaintenance.setDevice(device);
        UCFDeviceTestManager.getInstance().setDeviceInstallationName("Villa Rossi");
        UCFDeviceTestManager.getInstance().setDeviceConfigured(true);

        main.findViewById(R.id.post_installation_test).performClick();
        Activity test = next(PostInstallationTest.class);
        ((EditText) test.findViewById(R.id.channel_edit)).setText("2");
        test.findViewById(R.id.start_button).performClick();
        // A valid channel closes the test screen at once, and test mode then shows up on Main.
        assertTrue(test.isFinishing());
        waitFor(() -> main.findViewById(R.id.tv_test_mode).getVisibility() == View.VISIBLE);
        // The banner is the home_test_mode format filled with the installation name and the
        // channel entered, here "Villa Rossi" and "2".
        assertEquals(String.format(main.getString(R.string.home_test_mode), "Villa Rossi", "2"), ((TextView) main.findViewById(R.id.tv_test_mode)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_complete_test).getVisibility());
        return main;
    }

    @Test
    public void aTestCallRingsTheAppAndACompletedTestEndsTestModeAndSharesTheSummary() throws Exception {
        Main main = testMode();
        // The keyguard is locked while the test call comes in.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The channel's incoming SIP username becomes the caller the gateway dials; ring is
        // retried until it returns non-null.
        String in = cloud.addChannel(gateway, 2).getAsJsonObject("in_sip").get("username").getAsString();
        waitFor(() -> gateway.ring(2, in, "Outdoor", true) != null);
        // The call screen shows the installation name, not the "Outdoor" label the gateway sent.
        assertEquals("Villa Rossi", ((TextView) next(IncomingCall.class).findViewById(R.id.callerName)).getText().toString());
        gateway.hangUp();
        // The test can be completed only after the call has ended.
        waitFor(() -> !UCFCallManager.getInstance().isCallActive());
        AlertDialog question = alertAfter(() -> main.findViewById(R.id.button_complete_test).performClick());
        // A positive answer to the completion question leads to the question whether to share the
        // summary.
        AlertDialog share = answer(question, AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.settings_post_installation_test_question_share), shadowOf(share).getMessage().toString());
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser;
        while ((chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) ;
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must contain both the installation name and the uid.
        assertTrue(text, text.contains("Villa Rossi") && text.contains("GLM0001"));
        // Completing the test deactivates the test manager, and the banner then disappears from
        // Main.
        assertFalse(UCFDeviceTestManager.getInstance().isActivated());
        waitFor(() -> main.findViewById(R.id.tv_test_mode).getVisibility() == View.GONE);
    }

    @Test
    public void aCompletedTestOfANew1760MakesTheInstallerItsMaster() throws Exception {
        cloud = new CloudFixture();
        gateway = new Gateway("12050250", "GLM0002", "00:1E:E0:00:00:02", "Villa Bianchi", "1.0.0");
        cloud.server.addDevice(gateway.model, gateway.uid, gateway.mac);
        // The server gets a firmware entry for 1760/16 at version 1.0.0, the same version the
        // gateway stub reports.
        cloud.server.setFirmware("1760/16", "1.0.0", "https://firmware.example/latest.bin", 4096, "");
        Main main = cloud.startAndLogIn();
        // its accounts made on the cloud as the wizard does
        String qr = gateway.qrCode(0, null, 0, 2);
        UCFDevice device = UCFDevice.convertToDevice(qr);
        int[] created = {-1};
        device.createSipAccounts(main, qr, new ICloudDeviceActionListener() {
            @Override
            public void onActionComplete(int result) {
                created[0] = result;
            }

            @Override
            public void onActionFailed(int result) {
                created[0] = result;
            }
        });
        // Both callbacks store their result, so the wait ends on a success or a failure, and the
        // following assert requires success (0).
        waitFor(() -> created[0] != -1);
        assertEquals(0, created[0]);
        cloud.addChannel(gateway, 0);
        InstallationMaintenance.setDevice(device);
        UCFDeviceTestManager.getInstance().setDeviceConfigured(true);

        main.findViewById(R.id.post_installation_test).performClick();
        Activity test = next(PostInstallationTest.class);
        ((EditText) test.findViewById(R.id.channel_edit)).setText("0");
        test.findViewById(R.id.start_button).performClick();
        waitFor(() -> main.findViewById(R.id.button_complete_test).getVisibility() == View.VISIBLE);
        // Before completion, the logged-in account is not associated with the gateway's channel 0;
        // confirming completion creates that association.
        assertFalse(UCFServiceManager.getInstance().alreadyAssociated(gateway.uid, 0));
        AlertDialog question = alertAfter(() -> main.findViewById(R.id.button_complete_test).performClick());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> UCFServiceManager.getInstance().alreadyAssociated(gateway.uid, 0));
    }

    @Test
    public void anAbortedTestLeavesMaintenanceAndTestMode() throws Exception {
        Main main = testMode();
        AlertDialog question = alertAfter(() -> main.findViewById(R.id.button_complete_test).performClick());
        // Answering no aborts the test, shows the not-complete message and turns test mode off.
        AlertDialog notComplete = answer(question, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.settings_post_installation_test_not_complete), shadowOf(notComplete).getMessage().toString());
        assertFalse(UCFDeviceTestManager.getInstance().isActivated());
        waitFor(() -> main.findViewById(R.id.button_complete_test).getVisibility() == View.GONE);
    }
}
