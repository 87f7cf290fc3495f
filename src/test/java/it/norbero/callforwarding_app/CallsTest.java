/*
 * Drives incoming calls end to end. Each test logs the app in through the cloud fixture, waits for
 * SIP registration, has the gateway ring the app's incoming account, and then works the
 * incoming-call and in-call screens through their views. Setup locks the keyguard and gives the
 * user one service on the gateway's channel 1. Teardown stops the cloud and SDK before the
 * gateway. The helpers read the incoming SIP username from the first SER_CFWC service and drag the
 * Slider with synthetic touch events.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.norbero.callforwarding_app.settings.appconfiguration.AppConfiguration;
import it.norbero.callforwarding_app.views.Slider;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.stub.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * A new one for each test; its constructor also stops a service and drains started activities
     * left by an earlier test.
     */
    private CloudFixture cloud;
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
        // A locked phone: the call screens ask to dismiss the keyguard
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        gateway = new Gateway("1760/16", "UID1", "00:1E:E0:01:02:03", "Front door", "1.0");
        // The service name "Home" is what the incoming-call screen shows as the caller name.
        cloud.addService(gateway, 1, "Home");
    }

    @After
    public void tearDown() {
        // stops the SDK as Android stops the service, without a restart, before the gateway goes
        cloud.stop();
        gateway.stop();
    }

    private static int icon(Main main) {
        // The drawable's source resource id, compared by the tests with R.drawable ids such as
        // status_green and status_red.
        return shadowOf(((ImageView) main.findViewById(R.id.registration_status)).getDrawable()).getCreatedFromResId();
    }

    private String inUsername() {
        // The account the gateway rings. It reads the first SER_CFWC service, so it is only called
        // after registration is Ok.
        return UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWC).get(0).getInSipCredentials().getUsername();
    }

    // Drags the slider's thumb across to the other side.
    private static void slide(Slider slider) {
        // FIT_END means the thumb rests on the right: it is grabbed 4 px inside the right padding
        // and dragged to x 0. Otherwise it is grabbed 4 px inside the left padding and dragged to
        // the full width. For example, width 300 and right padding 10 start at 286.
        boolean fromRight = slider.getScaleType() == ImageView.ScaleType.FIT_END;
        float from = fromRight ? slider.getWidth() - slider.getPaddingRight() - 4 : slider.getPaddingLeft() + 4, to = fromRight ? 0 : slider.getWidth();
        // Down, move and up share downTime 0, with event times 0, 10 and 20 ms, so they form one
        // gesture along the vertical centre.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, slider.getHeight() / 2f, 0));
    }

    @Test
    public void anIncomingCallIsShownAnsweredDeclinedOrEndedByTheCaller() throws Exception {
        cloud.startAndLogIn();
        // Ringing only after registration is Ok, so the app's incoming account is registered.
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);

        SipServer.Session accepted = gateway.ring(1, inUsername(), "Outdoor", true);
        IncomingCall ringing = (IncomingCall) CloudFixture.next(IncomingCall.class);
        assertEquals("Home", ((TextView) ringing.findViewById(R.id.callerName)).getText().toString());
        slide(ringing.findViewById(R.id.accept));
        CloudFixture.next(InCall.class);
        CloudFixture.waitFor(() -> accepted.getState() == SipServer.Session.State.ACTIVE);
        // The gateway ends the answered call. The next ring waits until the SDK reports no active
        // call.
        gateway.hangUp();
        CloudFixture.waitFor(() -> !UCFCallManager.getInstance().isCallActive());

        SipServer.Session declined = gateway.ring(1, inUsername(), "Outdoor", true);
        slide(CloudFixture.next(IncomingCall.class).findViewById(R.id.reject));
        CloudFixture.waitFor(() -> declined.getState() == SipServer.Session.State.ENDED);

        // Third case: the caller hangs up while it still rings, and the incoming screen must
        // finish by itself.
        gateway.ring(1, inUsername(), "Outdoor", true);
        Activity screen = CloudFixture.next(IncomingCall.class);
        gateway.hangUp();
        CloudFixture.waitFor(screen::isFinishing);
    }

    @Test
    public void aSecondCallRingingWhileIncomingCallsAreTurnedOffIsDeclined() throws Exception {
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        SipServer.Session first = gateway.ring(1, inUsername(), "Outdoor", true);
        slide(CloudFixture.next(IncomingCall.class).findViewById(R.id.accept));
        CloudFixture.next(InCall.class);
        CloudFixture.waitFor(() -> first.getState() == SipServer.Session.State.ACTIVE);

        // During the call the user turns incoming calls off; a second call rings
        Robolectric.buildActivity(AppConfiguration.class).setup().get().findViewById(R.id.switch_off).performClick();
        SipServer.Session second = gateway.ring(1, inUsername(), "Outdoor", true);
        CloudFixture.waitFor(() -> second.getState() == SipServer.Session.State.ENDED);
        // The first call is still ACTIVE, so only the new call was refused.
        assertEquals(SipServer.Session.State.ACTIVE, first.getState());
    }

    // Clicks the route toggle and returns the output the SDK reports once the 100 ms delay has run.
    private static IAudioOutputChangedListener.EAudioOutput route(InCall screen, int toggle) {
        // A one-element array lets the lambda store the output. It stays null if no change is
        // reported during the wait.
        IAudioOutputChangedListener.EAudioOutput[] output = new IAudioOutputChangedListener.EAudioOutput[1];
        IAudioOutputChangedListener listener = o -> output[0] = o;
        UCFCallManager.getInstance().addListener(listener);
        screen.findViewById(toggle).performClick();
        // Runs the looper for 300 ms of wall time, three times the 100 ms delay, so the delayed
        // route change has reported before the listener is removed.
        long end = System.currentTimeMillis() + 300;
        CloudFixture.waitFor(() -> System.currentTimeMillis() > end);
        UCFCallManager.getInstance().removeListener(listener);
        return output[0];
    }

    @Test
    public void inACallTheButtonsOpenDoorAndGateMuteRouteAudioShowQualityAndHangUp() throws Exception {
        // A Bluetooth headset is connected
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        SipServer.Session session = gateway.ring(1, inUsername(), "Outdoor", true);
        slide(CloudFixture.next(IncomingCall.class).findViewById(R.id.accept));
        InCall screen = (InCall) CloudFixture.next(InCall.class);
        // The buttons are pressed only once media streams run.
        CloudFixture.waitFor(() -> UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning);

        screen.findViewById(R.id.door).performClick();
        assertEquals(screen.getString(R.string.incall_open_door_command_sent), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.gate).performClick();
        assertEquals(screen.getString(R.string.incall_open_gate_command_sent), ShadowToast.getTextOfLatestToast());
        // The toasts show at once, but the two tones reach the gateway asynchronously. Each of '1'
        // and '2' must arrive exactly once.
        CloudFixture.waitFor(() -> gateway.dtmfCount('1') == 1 && gateway.dtmfCount('2') == 1);

        screen.findViewById(R.id.mute).performClick();
        assertTrue(UCFManager.getInstance().isMuted() && screen.findViewById(R.id.mute).isSelected());

        assertEquals(View.VISIBLE, screen.findViewById(R.id.bluetooth_toggle).getVisibility());
        // With the headset connected, the bluetooth toggle first gives EarSpeaker, speaker_toggle
        // gives Speaker, and the bluetooth toggle then gives Bluetooth.
        assertEquals(IAudioOutputChangedListener.EAudioOutput.EarSpeaker, route(screen, R.id.bluetooth_toggle));
        assertEquals(IAudioOutputChangedListener.EAudioOutput.Speaker, route(screen, R.id.speaker_toggle));
        assertEquals(IAudioOutputChangedListener.EAudioOutput.Bluetooth, route(screen, R.id.bluetooth_toggle));

        CloudFixture.waitFor(() -> shadowOf(((ImageView) screen.findViewById(R.id.quality)).getDrawable()).getCreatedFromResId() == R.drawable.call_quality_high);

        screen.findViewById(R.id.hangUp).performClick();
        CloudFixture.waitFor(() -> session.getState() == SipServer.Session.State.ENDED);
        // The gateway already sees ENDED, and the screen must be finishing.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registersAfterLoginFailsOnAWrongPasswordAndRefreshesServices() throws Exception {
        Main main = cloud.startAndLogIn();
        CloudFixture.waitFor(() -> icon(main) == R.drawable.status_green);

        // Added after login, so the SDK learns of it only through the refresh that the status
        // click starts; the wait for two SER_CFWC services shows it.
        Gateway second = new Gateway("1760/16", "UID2", "00:1E:E0:01:02:04", "Back door", "1.0");
        cloud.addService(second, 1, "Office");
        main.findViewById(R.id.status).performClick();
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWC).size() == 2);
        // Stopped here because tearDown only stops the first gateway.
        second.stop();

        // Gives the app's SIP username the password "wrong" on the SIP server; the forced login
        // then fails and the icon turns red.
        SipServer.addUser(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN, UCFManager.getInstance().getAppInstanceSipCredentials().getUsername(), "wrong");
        UCFManager.loginNow();
        CloudFixture.waitFor(() -> icon(main) == R.drawable.status_red);
    }
}
