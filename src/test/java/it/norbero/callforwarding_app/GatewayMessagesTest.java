/*
 * Checks what the app does with the gateway's own messages and answers. These cover missed calls
 * and alarms queued on the gateway before login, old-style alarm text, a missed-calls answer
 * without a list, a gateway that never answers, and the retry counter of sendMessage. Each test
 * locks the keyguard, gives the user a service on channel 1 of a model-1060 gateway and logs in
 * through the fixture. It then waits on the SDK's lists, the app's notifications or the rows of
 * the list screens. Times are in seconds since the epoch, taken when the test instance is built.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.Message.UCFMessageGetAlarmsRequest;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFSendMessageListener;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// What an IP gateway (model 1060) tells the app on its own or when asked: missed calls, alarms, silence
@RunWith(RobolectricTestRunner.class)
public class GatewayMessagesTest {
    /**
     * yesterday is exactly 86400 s before now.
     */
    private final long now = System.currentTimeMillis() / 1000, yesterday = now - 86400;
    // late December of last year: a day of this year's number or above, seen in a new year
    private final long lastYear = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) - 1, Calendar.DECEMBER, 30, 12, 0).getTimeInMillis() / 1000;
    private CloudFixture cloud;
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        gateway = new Gateway("1060", "UID1", "00:1E:E0:01:02:03", "Front door", "1.0");
        // "Home" is the service name that appears in every missed-call and alarm row.
        cloud.addService(gateway, 1, "Home");
    }

    @After
    public void tearDown() {
        // stops the SDK as Android stops the service, without a restart, before the gateway goes
        cloud.stop();
        gateway.stop();
    }

    // The app's notification with that text, or null
    private static Notification notification(int text) {
        // Matches on the exact EXTRA_TEXT only. With two matches, the first one listed is
        // returned.
        String expected = RuntimeEnvironment.getApplication().getString(text);
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (expected.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return n;
        }
        return null;
    }

    private static String png() {
        // A blank 8 x 6 bitmap, PNG-encoded and then Base64-encoded without line breaks, used as
        // the snapshot each missed call carries.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void missedCallsArriveGroupedByDayNotifiedAndShowTheirRequestedSnapshot() throws Exception {
        // Three calls, queued before login, fall in three groups: today, yesterday and last year.
        gateway.addMissedCall(now - 60, "Flat 3", "calling_station", png());
        gateway.addMissedCall(yesterday, "Flat 7", "calling_station", png());
        gateway.addMissedCall(lastYear, "Flat 9", "calling_station", png());
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getAllMissedCalls().size() == 3 && notification(R.string.cf_missedcall_received) != null);

        Activity list = Robolectric.buildActivity(MissedCalls.class).setup().get();
        List<String> rows = CloudFixture.rows(list);
        assertEquals(Arrays.asList(list.getString(R.string.cf_today), "Home: From: Flat 3"), rows.subList(0, 2));
        // Rows alternate a day header and a call, with headers at 0, 2 and 4. That gives six rows,
        // with the older calls at rows 3 and 5.
        assertEquals(Arrays.asList(6, "Home: From: Flat 7", "Home: From: Flat 9"), Arrays.asList(rows.size(), rows.get(3), rows.get(5)));
        // The gateway's forwarding is off: the app asks before requesting the snapshot
        CloudFixture.serviceState(gateway, 0);
        // Row 3 is the Flat 7 call. With forwarding off, the tap first raises the
        // may-not-be-reachable confirmation.
        CloudFixture.tap(list, 3);
        AlertDialog confirm = CloudFixture.alert();
        assertEquals(list.getString(R.string.dlg_the_device_may_not_be_reachable), shadowOf(confirm).getMessage().toString());
        // Confirming opens the snapshot screen, titled with the service name and showing a decoded
        // image.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MissedCall snapshot = (MissedCall) CloudFixture.next(MissedCall.class);
        assertEquals("Home", ((TextView) snapshot.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) snapshot.findViewById(R.id.snapshot)).getDrawable());
    }

    @Test
    public void aMissedCallsAnswerWithoutAListClearsTheMissedCalls() throws Exception {
        // No snapshot is needed because only the count matters here.
        gateway.addMissedCall(now - 60, "Flat 3", "calling_station", null);
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getAllMissedCalls().size() == 1);

        // The gateway, with none left to report, answers with no missed-calls list
        SipServer.message(UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWI).get(0).getOutSipCredentials().getUsername(),
                UCFManager.getInstance().getAppInstanceSipCredentials().getUsername(),
                "{\"type\":\"get_missed_calls_resp\",\"id\":0,\"channel\":1,\"mac_address\":\"" + gateway.mac + "\",\"result\":\"ok\"}");
        // An ok answer without a list empties the SDK's missed calls, dropping the one received.
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getAllMissedCalls().isEmpty());
    }

    @Test
    public void alarmsArriveTypedGroupedNotifiedAlsoAsOldTextAndOfferTheEmergencyCall() throws Exception {
        // A reset alarm cancels its sender's earlier active one, and with it its emergency call
        gateway.addAlarm(yesterday, "fire_alarm", "active", "Flat 5", "emergency_call", "0205", null);
        // The reset from 120 s ago follows yesterday's active alarm from the same sender, Flat 5.
        gateway.addAlarm(now - 120, "fire_alarm", "reset", "Flat 5", "emergency_call", "0205", null);
        gateway.addAlarm(now - 60, "panic_alarm", "active", "Lobby", "emergency_call", "0200", null);
        gateway.addAlarm(lastYear, "panic_alarm", "reset", "Garden", "emergency_call", "0201", null);
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getAllAlarms().size() == 4 && notification(R.string.cf_alarm_received) != null);

        Activity list = Robolectric.buildActivity(Alarms.class).setup().get();
        List<String> rows = CloudFixture.rows(list);
        // Headers sit at rows 0, 3 and 5. Today holds Lobby's panic and then the Flat 5 reset, row
        // 4 is yesterday's Flat 5 fire, and row 6 is Garden's reset, for seven rows.
        assertEquals(Arrays.asList(list.getString(R.string.cf_today), "Lobby (Home): Panic", "Flat 5 (Home): Fire (reset)"), rows.subList(0, 3));
        assertEquals(Arrays.asList(7, "Flat 5 (Home): Fire", "Garden (Home): Panic (reset)"), Arrays.asList(rows.size(), rows.get(4), rows.get(6)));
        // The started-activity queue is cleared first, so the peek sees only what the tap on the
        // cancelled fire alarm started, which must be nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        CloudFixture.tap(list, 4);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The same alarms as old-style text, from the gateway's MAC
        gateway.sendOldAlarms(UCFManager.getInstance().getAppInstanceSipCredentials().getUsername());
        // Eight alarms in all: the four arrive again as old text. Their rows are titled with the
        // gateway's name, so "Front door" appears four times.
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getAllAlarms().size() == 8);
        assertEquals(4, Collections.frequency(CloudFixture.rows(list), "Front door"));

        // Row 1 is Lobby's active panic alarm. Tapping it places the emergency call, and the
        // gateway must see exactly one call with media running.
        CloudFixture.tap(list, 1);
        CloudFixture.next(InCall.class);
        CloudFixture.waitFor(() -> UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning && gateway.calls().size() == 1);
    }

    @Test
    public void anEmergencyCameraOfAGatewayWithoutCallingStationsStaysOnNextCamera() throws Exception {
        // With emergency_auto_insertion as its action, the tap opens the camera screen instead of
        // InCall.
        gateway.addAlarm(now - 60, "panic_alarm", "active", "Lobby", "emergency_auto_insertion", "0200", null);
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFServiceManager.getInstance().getAllAlarms().size() == 1);

        CloudFixture.tap(Robolectric.buildActivity(Alarms.class).setup().get(), 1);
        AutoInsertion camera = (AutoInsertion) CloudFixture.next(AutoInsertion.class);
        CloudFixture.waitFor(() -> UCFCallManager.getInstance().getActiveCallStatus() == ECallStatus.StreamsRunning && gateway.calls().size() == 1);
        // nextcam must keep the one call: afterwards it still streams and is ACTIVE at the
        // gateway.
        camera.findViewById(R.id.nextcam).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ECallStatus.StreamsRunning, UCFCallManager.getInstance().getActiveCallStatus());
        assertEquals(SipServer.Session.State.ACTIVE, gateway.calls().get(0).getState());
    }

    @Test
    public void aGatewayThatDoesNotAnswerIsNotifiedAfterTenSecondsAndListedOnMain() throws Exception {
        Gateway silent = new Gateway("1060", "UID2", "00:1E:E0:01:02:04", "Back door", "1.0");
        // This gateway does not answer the app's requests, while the first one does.
        silent.answering = false;
        cloud.addService(silent, 1, "Garage");
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        // Measured from registration. No failure notification exists yet, and the one that comes
        // must arrive more than 8 s later.
        long registered = System.currentTimeMillis();
        assertNull(notification(R.string.cf_send_message_failed_notification_message));
        CloudFixture.waitFor(() -> notification(R.string.cf_send_message_failed_notification_message) != null);
        assertTrue(System.currentTimeMillis() - registered > 8000);

        Intent tapped = shadowOf(notification(R.string.cf_send_message_failed_notification_message).contentIntent).getSavedIntent();
        // Main opened from the notification's content intent shows the unreachable-devices alert.
        // It lists only Garage, as two spaces, a dash, the name and a newline.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, tapped).setup();
        // The gateway that answered is not listed
        AlertDialog unreachable = CloudFixture.alert();
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.dg_unreachable_devices_message), "  - Garage\n"),
                shadowOf(unreachable).getMessage().toString());
        // and is told once, not again on each return to Main
        main.pause().resume();
        assertSame(unreachable, ShadowAlertDialog.getLatestAlertDialog());
        // Stopped here because tearDown only stops the first gateway.
        silent.stop();
    }

    @Test
    public void aRequestDeliveredAfterRetriesLeavesTheNextOneAllItsRetries() throws Exception {
        cloud.startAndLogIn();
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        // A real get-alarms request body is the message, and its retries are counted under the key
        // get_alarms_req_peer.
        String request = new UCFMessageGetAlarmsRequest(UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWI).get(0)).toJson();
        Map<String, Integer> retries = UCFManager.getInstance().sendMessageRetryCounter;
        // a peer that comes online only after the app has retried that many times
        SipServer.addUser(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN, "peer", "peer1234");
        // An endpoint with no overrides; registering it under "peer" is what puts the recipient
        // online.
        SipServer.Endpoint peer = new SipServer.Endpoint() {};
        // The first round brings peer online after 8 retries and the second after 5. The second
        // round is delivered only if the counter was not carried over from the first.
        for (int online : new int[] {8, 5}) {
            List<String> results = new CopyOnWriteArrayList<>();
            UCFManager.getInstance().sendMessage(request, "peer", new UCFSendMessageListener() {
                @Override
                public void onMessageDelivered() {
                    results.add("delivered");
                }

                @Override
                public void onMessageNotDelivered() {
                    results.add("not delivered");
                }
            });
            // Stops waiting at the target count or at an early result. If the SDK gives up first,
            // the result is "not delivered" and the assertion fails.
            CloudFixture.waitFor(() -> Integer.valueOf(online).equals(retries.get("get_alarms_req_peer")) || !results.isEmpty());
            SipServer.register(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN, "peer", "peer1234", peer);
            CloudFixture.waitFor(() -> !results.isEmpty());
            assertEquals("after " + online + " retries", List.of("delivered"), results);
            // Unregistering takes peer offline again before the next round.
            SipServer.unregister("peer", peer);
        }
    }
}
