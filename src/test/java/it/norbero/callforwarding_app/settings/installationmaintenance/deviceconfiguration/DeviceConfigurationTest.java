/*
 * Tests the device-configuration wizard with Robolectric against a CloudFixture cloud and a
 * Gateway stub. One test walks each model's page sequence with UCFDevice.getnextWizardStep, from
 * choice_of_device until unknown, on both Wi-Fi and Ethernet, and checks that every step maps to
 * an existing class. Other tests check single pages' text and state and a screen recreated
 * mid-scan. Two tests drive the stub's configuration channel: one reads a reply sent line by line,
 * and a full 1083/83 run has its written values checked in the stub's JSON. setUp fixes the time
 * zone and the DHCP gateway address; tearDown stops the stubs and clears the shared singletons.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import static it.norbero.callforwarding_app.CloudFixture.alert;
import static it.norbero.callforwarding_app.CloudFixture.next;
import static it.norbero.callforwarding_app.CloudFixture.waitFor;
import static it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScannerActivity;
import it.norbero.callforwarding_sdk.configuration.EVideoQuality;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest {
    /**
     * The cloud and gateway are set only by the tests that need them, which is why tearDown checks
     * each for null.
     */
    private CloudFixture cloud;
    private Gateway gateway;

    @Before
    public void setUp() {
        // Fixes the default zone so that results do not depend on the zone of the machine running
        // the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1 as the platform stores it
        // The shadow WifiManager now reports the loopback address as the DHCP gateway to any code
        // reading the Wi-Fi DHCP info.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        if (gateway != null)
            gateway.stop();
        if (cloud != null)
            cloud.stop();
        // The test manager is a singleton; destroying it keeps one test's device checks out of the
        // next.
        UCFDeviceTestManager.getInstance().destroy();
        InstallationMaintenance.setDevice((UCFDevice) null);
    }

    /** The device's configuration channel; other runs may hold the port for a moment. */
    static void listen(Gateway gateway) throws Exception {
        // Makes up to 61 attempts with a one-second sleep between them, about a minute in all, and
        // rethrows the last BindException. Any other exception is not caught.
        for (int i = 0; ; i++) {
            try {
                gateway.config.start();
                return;
            } catch (BindException e) {
                if (i == 60)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    static void scan(Activity screen, String text) {
        // Delivers a scanner result straight to the screen, as though the scanner activity had
        // returned RESULT_OK with the text under SCAN_RESULT; the scanner itself never runs.
        shadowOf(screen).receiveResult(new Intent(screen, UCFQRCodeScannerActivity.class), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    private static Activity click(Activity screen, int id, Class<? extends Activity> next) {
        // Clicks the view, then hands back the screen of the expected class that the click leads
        // to, using CloudFixture.next.
        screen.findViewById(id).performClick();
        return next(next);
    }

    private static String toastAfterClick(Activity screen) {
        // Resets the toasts first, so the wait below cannot be met by a toast left over from an
        // earlier step.
        ShadowToast.reset();
        screen.findViewById(R.id.next_button).performClick();
        // Blocks until a toast has been shown, then returns its text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static JsonArray array(String... items) {
        JsonArray array = new JsonArray();
        for (String item : items)
            array.add(item);
        return array;
    }

    @Test
    public void eachModelButtonStartsItsPageSequence() throws Exception {
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        // Runs the posted work; the loop below then drains every activity started so far, so later
        // reads see only what the wizard opens.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Maps each model button to its expected pages in order, written as the suffix after
        // CFWizardStep, so 2SipId stands for CFWizardStep2SipId. The first entry must be the page
        // the button opens, and the whole list must equal the walk from choice_of_device.
        // LinkedHashMap keeps the loop in insertion order.
        Map<Integer, String> table = new LinkedHashMap<>();
        table.put(R.id.cfw_XXXX58_button, "2SipId 4 5 6 7 8 9 10 13 14");
        table.put(R.id.cfw_1XXX58A_button, "2 2SipId 4 5 6 7 8 9 10 13 14");
        table.put(R.id.cfw_108383_button, "2 3 4 5 7 8 9 10 13 14");
        table.put(R.id.cfw_7540X_button, "2 4 5 6 7 8 9 10 12 13 14");
        table.put(R.id.cfw_172398_button, "2 4 5 6 7 8 9 10 13 14");
        table.put(R.id.cfw_1760_1X_button, "2InfoSub1 2InfoSub2 2InfoSub3 2 3 5 7 8 9 10 13 14");
        table.put(R.id.cfw_1760_3X_button, "2InfoSub1 2InfoSub2 2InfoSub3 2 3 5 7 8 9 10 13 14");
        for (Map.Entry<Integer, String> model : table.entrySet()) {
            // A fresh first step is built for each model, so every button is clicked from the same
            // starting screen.
            CFWizardStep1 step1 = Robolectric.buildActivity(CFWizardStep1.class).setup().get();
            step1.findViewById(model.getKey()).performClick();
            // The 1083/83 button asks for confirmation in an alert, which is accepted here.
            if (model.getKey() == R.id.cfw_108383_button)
                alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<String> expected = Arrays.asList(model.getValue().split(" "));
            Intent first;
            do // other screens the app opens meanwhile are not the wizard's
                first = shadowOf(step1).getNextStartedActivity();
            while (first != null && !first.getComponent().getClassName().contains("CFWizardStep"));
            // A null here means the click opened no wizard page; the model's sequence is used as
            // the message.
            assertNotNull(model.getValue(), first);
            // Strips the package and the prefix, so a class ending in CFWizardStep2SipId becomes
            // 2SipId.
            assertEquals(expected.get(0), first.getComponent().getClassName().replaceAll(".*CFWizardStep", ""));
            // The device selected by the button; its step function drives the walk below.
            UCFDevice device = InstallationMaintenance.getDevice();
            // Each model is walked twice, once on Wi-Fi and once on Ethernet.
            for (boolean eth : new boolean[]{false, true}) {
                List<String> pages = new ArrayList<>();
                Bundle connection = new Bundle();
                connection.putBoolean("isEth", eth);
                // The connection-type answer is passed only on the choose_connection_type step;
                // every other step gets null.
                for (EDviceConfigurationStep step = device.getnextWizardStep(choice_of_device, null); step != unknown;
                     step = device.getnextWizardStep(step, step == choose_connection_type ? connection : null)) {
                    // Loads the class without initialising it, only to prove that the name
                    // getClassNameByStep gives really exists; a ClassNotFoundException fails the
                    // test.
                    assertNotNull(step.name(), Class.forName(step1.getClassNameByStep(step), false, getClass().getClassLoader()));
                    pages.add(step1.getClassNameByStep(step).replaceAll(".*CFWizardStep", ""));
                }
                List<String> wanted = new ArrayList<>(expected);
                // On Ethernet page 8 drops out of the expected list. List.remove removes the first
                // matching element, so 2 3 4 5 7 8 9 10 13 14 becomes 2 3 4 5 7 9 10 13 14.
                if (eth)
                    wanted.remove("8");
                // The failure message names the sequence and, on the second pass, marks it as
                // Ethernet.
                assertEquals(model.getValue() + (eth ? " (Ethernet)" : ""), wanted, pages);
            }
        }
        // the 1760 information page shows its model's text and leads on to the next
        Activity sub1 = Robolectric.buildActivity(CFWizardStep2InfoSub1.class).setup().get();
        assertEquals(sub1.getString(R.string.cf_content_step2_info_1760_31_sub1), ((TextView) sub1.findViewById(R.id.content)).getText().toString());
        sub1.findViewById(R.id.next_button).performClick();
        assertEquals(CFWizardStep2InfoSub2.class.getName(), shadowOf(sub1).getNextStartedActivity().getComponent().getClassName());
        // the 7540X's check page has its own text
        InstallationMaintenance.setDevice(EDeviceType.CFW_7540X);
        Activity step4 = Robolectric.buildActivity(CFWizardStep4.class).setup().get();
        assertEquals(step4.getString(R.string.cf_content_step4_cfw_7540X_1720b1), ((TextView) step4.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void the1760HotspotHintNamesTheLastSixDigitsOfTheScannedMac() throws Exception {
        cloud = new CloudFixture();
        cloud.startAndLogIn();
        // The gateway here only supplies a QR code; its configuration channel is never started.
        gateway = new Gateway("1760/31", "GLM0002", "00:1E:E0:0A:0B:0C", "", "1.0.0");
        // The hint uses the last six hex digits of the MAC with the colons removed, so
        // 00:1E:E0:0A:0B:0C gives 0A0B0C.
        InstallationMaintenance.setDevice(EDeviceType.CFW_1760_31).setScannedQRCode(gateway.qrCode(0, null, 0, 1));
        Activity step5 = Robolectric.buildActivity(CFWizardStep5.class).setup().get();
        assertEquals(String.format(step5.getString(R.string.cf_content_step5_cfw_1760_31), "0A0B0C"), ((TextView) step5.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void aWifiOnly1723ShowsItsWifiFieldsThoughTheReadConfigurationIsWired() throws Exception {
        cloud = new CloudFixture();
        cloud.startAndLogIn();
        InstallationMaintenance.setDevice(EDeviceType.CFW_1723_98);
        // The read configuration claims Ethernet, yet the page for a Wi-Fi-only 1723/98 must still
        // select Wi-Fi and show its fields.
        UCFConfigurationManager.getInstance().getConfiguration().setEth(true);
        Activity step7 = Robolectric.buildActivity(CFWizardStep7.class).setup().get();
        assertTrue(((RadioButton) step7.findViewById(R.id.radio_wifi)).isChecked());
        assertEquals(View.VISIBLE, step7.findViewById(R.id.ll_wifi).getVisibility());
        // Restores the flag, because the configuration singleton keeps it across tests.
        UCFConfigurationManager.getInstance().getConfiguration().setEth(false);
    }

    @Test
    public void theQrStepTurnedWhileCreatingAccountsLeavesOneSpinner() throws Exception {
        cloud = new CloudFixture();
        gateway = new Gateway("1083/83", "GLM0001", "00:1E:E0:01:02:03", "", "1.0.0");
        cloud.server.addDevice(gateway.model, gateway.uid, gateway.mac);
        cloud.startAndLogIn();
        InstallationMaintenance.setDevice(EDeviceType.CFW_1083_83);
        // The controller is kept so the activity can be recreated as it would be on rotation.
        ActivityController<CFWizardStep2> step2 = Robolectric.buildActivity(CFWizardStep2.class).setup();
        step2.get().findViewById(R.id.scan_button).performClick();
        scan(step2.get(), gateway.qrCode(1, null, 0, 2));
        // Recreating right after the scan, while its work is still pending, must leave exactly one
        // progress dialog showing.
        step2.recreate();
        int spinners = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            spinners += dialog instanceof ProgressDialog && dialog.isShowing() ? 1 : 0;
        assertEquals(1, spinners);
    }

    @Test
    public void anXXXX58ReplyIsReadToItsEndAndNoReplyLeavesTheRequest() throws Exception {
        cloud = new CloudFixture();
        cloud.startAndLogIn();
        gateway = new Gateway("XXXX/58", "GLM0003", "00:1E:E0:0A:0B:0D", "Gate", "1.0.0");
        // Opens the configuration channel before building the page that reads from it.
        listen(gateway);
        InstallationMaintenance.setDevice(EDeviceType.CFW_XXXX_58);
        Activity step5 = Robolectric.buildActivity(CFWizardStep5.class).setup().get();

        // A silent stub must give the not-connected toast, while the configuration object stays
        // non-null.
        gateway.answering = false;
        assertEquals(step5.getString(R.string.cf_wizard_error_not_connected_to_device), toastAfterClick(step5));
        assertNotNull(UCFConfigurationManager.getInstance().getConfiguration());

        // a reply written a line at a time, with pauses between the lines
        gateway.answering = true;
        // Waits 200 ms between lines. The name Gate is checked once step 6 opens, so the whole
        // reply must have been read by then.
        gateway.config.linePause = 200;
        click(step5, R.id.next_button, CFWizardStep6.class);
        assertEquals("Gate", UCFConfigurationManager.getInstance().getConfiguration().getName());
    }

    @Test
    public void a1083DeviceIsConfiguredFromTheScreensAndASilentDeviceGetsNoSuccess() throws Exception {
        cloud = new CloudFixture();
        gateway = new Gateway("1083/83", "GLM0001", "00:1E:E0:01:02:03", "", "1.0.0");
        // Keeps a reference into the stub's configuration, so values the app writes can be read
        // back from it. The Wi-Fi lists and the DHCP flag are set before the app reads them.
        JsonObject held = gateway.config.configuration;
        held.add("wifissidlist", array("Home", "Guest"));
        held.add("wifiqualitylist", array("80", "60"));
        held.add("wifikeylist", array("WPA2", "WPA"));
        held.addProperty("dhcp", true);
        // Registers the device on the cloud with the same model, uid and MAC as the stub.
        cloud.server.addDevice(gateway.model, gateway.uid, gateway.mac);
        listen(gateway);
        // Logs in after the channel is open; the returned Main is where the walk starts.
        Main main = cloud.startAndLogIn();

        Activity step1 = click(main, R.id.device_configuration, CFWizardStep1.class);
        step1.findViewById(R.id.cfw_108383_button).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity step2 = next(CFWizardStep2.class);
        step2.findViewById(R.id.scan_button).performClick();
        scan(step2, gateway.qrCode(1, null, 0, 2));

        Activity step3 = next(CFWizardStep3.class);
        // Next with an empty installation name gives the missing-name toast.
        assertEquals(step3.getString(R.string.cf_missing_devicename), toastAfterClick(step3));
        ((EditText) step3.findViewById(R.id.deviceinstallationname_edit)).setText("Villa Rossi");
        Activity step4 = click(step3, R.id.next_button, CFWizardStep4.class);
        Activity step5 = click(step4, R.id.next_button, CFWizardStep5.class);
        // A 1083/83 has no step 6, so step 5 leads straight to step 7.
        Activity step7 = click(step5, R.id.next_button, CFWizardStep7.class);
        ((EditText) step7.findViewById(R.id.edit_password)).setText("secret");
        Activity step8 = click(step7, R.id.next_button, CFWizardStep8.class);
        Activity step9 = click(step8, R.id.next_button, CFWizardStep9.class);
        step9.findViewById(R.id.radio_static).performClick();
        ((EditText) step9.findViewById(R.id.edit_ip)).setText("300.1.1.1");
        assertEquals(step9.getString(R.string.cf_invalid_ip_address), toastAfterClick(step9));
        step9.findViewById(R.id.radio_dhcp).performClick();
        Activity step10 = click(step9, R.id.next_button, CFWizardStep10.class);
        step10.findViewById(R.id.radio_high).performClick();
        // Steps 11 and 12 are not in this model's sequence, so step 10 leads to 13.
        Activity step13 = click(step10, R.id.next_button, CFWizardStep13.class);
        Activity step14 = click(step13, R.id.next_button, CFWizardStep14.class);

        // written, and confirmed by the device's answer
        assertEquals("Villa Rossi", gateway.getName());
        // Home is the first SSID in the offered list and is what was written, since nothing in
        // this run picks a network.
        assertEquals("Home", held.get("wifissid").getAsString());
        assertEquals("secret", held.get("wifipassword").getAsString());
        // The chosen video quality is written as its numeric value.
        assertEquals(EVideoQuality.HIGH.getValue(), held.get("videoquality").getAsInt());
        // The test manager must now report the device as configured.
        assertTrue(UCFDeviceTestManager.getInstance().isDeviceConfigured());
        click(step14, R.id.next_button, Main.class);

        // With the stub silent, sending again from step 13 must give a failure toast and open no
        // step 14.
        gateway.answering = false;
        assertEquals(step13.getString(R.string.cf_sending_failed), toastAfterClick(step13));
        // Runs any posted work, then checks every activity started since the click that reached
        // Main.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertTrue(!started.getComponent().getClassName().equals(CFWizardStep14.class.getName()));
        // The earlier step 5 screen, still alive, now reports the device as not connected.
        assertEquals(step5.getString(R.string.cf_wizard_error_not_connected_to_device), toastAfterClick(step5));
    }
}
