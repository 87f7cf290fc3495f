/*
 * Drives the intercom list, the in-call screen and the camera screen under Robolectric against a
 * stub gateway that hosts a SIP server and records its sessions and DTMF tones. setUp reports the
 * keyguard locked and gives the gateway one smartphone, two intercom and two calling-station
 * contacts. It then registers the gateway as service 1 named "Home", logs in and waits until both
 * calling stations are listed, so each test starts with contacts loaded. Tests act through view
 * clicks and then poll with waitFor, because call setup, hang-up and media changes finish
 * asynchronously.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.MediaDirection;
import org.linphone.stub.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

// Calls the app places through an IP gateway (model 1060, an intercom service): intercoms and cameras
@RunWith(RobolectricTestRunner.class)
public class IntercomCallsTest {
    private CloudFixture cloud;
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        gateway = new Gateway("1060", "UID1", "00:1E:E0:01:02:03", "Front door", "1.0");
        gateway.addContact("Anna", "smartphone", "0010");
        gateway.addContact("Porter", "intercom", "0001");
        gateway.addContact("Flat 2", "intercom", "0002");
        gateway.addContact("Street", "calling_station", "0100");
        gateway.addContact("Yard", "calling_station", "0101");
        cloud.addService(gateway, 1, "Home");
        cloud.startAndLogIn();
        // The count 2 matches the two calling_station contacts added above, so adding or removing
        // one of them means changing this number, or setUp waits on a condition that is never met.
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getAllContacts(List.of("calling_station"), true).size() == 2);
    }

    @After
    public void tearDown() {
        // stops the SDK as Android stops the service, without a restart, before the gateway goes
        cloud.stop();
        gateway.stop();
    }

    /**
     * Broadcasts a phone-state change and waits until the call manager's phone-call flag agrees
     * with it: true only for EXTRA_STATE_OFFHOOK, false for IDLE or RINGING. The next tap then
     * sees the new state instead of racing the broadcast.
     */
    private static void phoneCall(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        CloudFixture.waitFor(() -> UCFCallManager.getInstance().isPhoneCallActive() == state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK));
    }

    @Test
    public void intercomsAreListedSearchedAndCalledBackAndAnsweredByThemselves() {
        Intercoms screen = Robolectric.buildActivity(Intercoms.class).setup().get();
        // The outdoor unit itself comes first among the smartphones
        assertEquals(Arrays.asList(screen.getString(R.string.intercom_smartphones), "Home", "Anna", "Home", "Porter", "Flat 2"), CloudFixture.rows(screen));
        // Rows come as a service name followed by its contact. Typing "port" keeps only the
        // Home/Porter pair and drops the smartphones header, so the search matches "Porter"
        // regardless of case.
        screen.findViewById(R.id.img_search).performClick();
        ((EditText) screen.findViewById(R.id.search_edit)).setText("port");
        assertEquals(Arrays.asList("Home", "Porter"), CloudFixture.rows(screen));

        // Tapping row 1 of the filtered list calls that contact: the list finishes and InCall
        // opens.
        CloudFixture.tap(screen, 1);
        assertTrue(screen.isFinishing());
        InCall inCall = (InCall) CloudFixture.next(InCall.class);
        // The server session is checked only after the SDK reports StreamsRunning, because the
        // call is set up asynchronously.
        CloudFixture.waitFor(() -> UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning);
        assertEquals(SipServer.Session.State.ACTIVE, gateway.calls().get(0).getState());

        // On an intercom call the door command is refused with a toast.
        inCall.findViewById(R.id.door).performClick();
        assertEquals(inCall.getString(R.string.incall_command_not_valid), ShadowToast.getTextOfLatestToast());
        inCall.findViewById(R.id.hangUp).performClick();
        // Hang-up is confirmed from the gateway side, when its session list is empty.
        CloudFixture.waitFor(() -> gateway.calls().isEmpty());
    }

    @Test
    public void camerasAreListedCalledCycledOpenedToAudioAndOpenDoorAndGateUnlessRefused() {
        // The gateway reports forwarding off (then on): refused with an explanation
        Activity list = Robolectric.buildActivity(AutoInsertions.class).setup().get();
        // The list shows the service name and then only the two calling stations, without the
        // intercoms or the smartphone.
        assertEquals(Arrays.asList("Home", "Street", "Yard"), CloudFixture.rows(list));
        CloudFixture.serviceState(gateway, 0);
        CloudFixture.tap(list, 1);
        assertEquals(list.getString(R.string.cf_cctv_alert_no_callfw_enabled), shadowOf(CloudFixture.alert()).getMessage().toString());
        // Forwarding is reported on again, so the later taps are not refused for that reason.
        CloudFixture.serviceState(gateway, 1);
        // During a phone call: refused
        phoneCall(TelephonyManager.EXTRA_STATE_OFFHOOK);
        CloudFixture.tap(list, 1);
        assertEquals(list.getString(R.string.cf_cctv_alert_phonecall), ShadowToast.getTextOfLatestToast());
        // phoneCall waits for the flag to clear before the next tap is made.
        phoneCall(TelephonyManager.EXTRA_STATE_IDLE);

        CloudFixture.tap(list, 1);
        AutoInsertion camera = (AutoInsertion) CloudFixture.next(AutoInsertion.class);
        CloudFixture.waitFor(() -> UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning);
        // The first session is kept so its state can still be checked after cycling has started a
        // new one.
        SipServer.Session first = gateway.calls().get(0);
        assertTrue(first.getParams().isVideoEnabled());

        // The three conditions are polled together because ending the old session and streaming
        // the new one settle one after the other.
        camera.findViewById(R.id.nextcam).performClick();
        CloudFixture.waitFor(() -> first.getState() == SipServer.Session.State.ENDED && !gateway.calls().isEmpty()
                && UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning);

        camera.findViewById(R.id.openaudio_toggle).performClick();
        CloudFixture.waitFor(() -> gateway.calls().get(0).getParams().getAudioDirection() == MediaDirection.SendRecv
                && UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning);
        // turned, the screen restarts with the audio still open: open audio is not offered again
        camera.onConfigurationChanged(new Configuration());
        // next returns the screen rebuilt after the configuration change, and the checks below
        // read that new instance.
        camera = (AutoInsertion) CloudFixture.next(AutoInsertion.class);
        assertEquals(View.GONE, camera.findViewById(R.id.openaudio_toggle).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.mute).getVisibility());

        // The gateway counts one DTMF '1' for the door and one '2' for the gate.
        camera.findViewById(R.id.door).performClick();
        camera.findViewById(R.id.gate).performClick();
        CloudFixture.waitFor(() -> gateway.dtmfCount('1') == 1 && gateway.dtmfCount('2') == 1);
    }
}
