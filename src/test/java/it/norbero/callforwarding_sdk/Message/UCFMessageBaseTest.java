/*
 * Checks UCFMessageBase's JSON handling and its response timer. Each request kind must come back
 * from toJson through fromJson as the same class, with the same id and identical JSON. Text that
 * is not a known message must give null. A started timer must report TIMEOUT on the main looper
 * after more than 9 but at most 11 seconds unless stopped first.
 */
package it.norbero.callforwarding_sdk.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase.UCFMessageBaseListener.ResultType;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UCFMessageBaseTest {

    /**
     * A service parsed from JSON with only an id is shared by every request in these tests.
     */
    private final UCFService service = new Gson().fromJson("{\"id\":\"svc1\"}", UCFService.class);

    @Test
    public void requestsComeBackFromTheirJsonWithTypeIdAndFields() {
        UCFServiceContact contact = new UCFServiceContact();
        contact.setName("Door");
        contact.setCallType("intercom");
        contact.setTopologicalCode("0102");
        // One request of each kind, several with null listeners, so the round trip cannot depend
        // on a listener.
        UCFMessageBase[] requests = {
                new UCFMessageGetGatewaySipAddressRequest(service, "app1@sip.example", null),
                new UCFMessageGetMissedCallsRequest(service),
                new UCFMessageGetAlarmsRequest(service),
                new UCFMessageGetMissedCallImageRequest(service, "app1@sip.example", 1700000000L, null),
                new UCFMessageGetAvailableDevicesRequest(service),
                new UCFMessageCallDeviceRequest(service, contact, "Ann Smith"),
                new UCFMessageStartDownloadRequest(service, "2.1.0", "https://fw.example/fw.bin", "https", 1048576L, true),
                new UCFMessageFwUpgradeCommandRequest(service, "reboot"),
                new UCFMessageLeaveMaintenanceModeRequest(service, "app1@sip.example", null)
        };
        for (UCFMessageBase request : requests) {
            // fromJson picks the class from the type field in the JSON that toJson wrote.
            UCFMessageBase parsed = UCFMessageBase.fromJson(request.toJson());
            assertEquals(request.getClass(), parsed.getClass());
            assertEquals(request.getId(), parsed.getId());
            // Identical JSON after the round trip shows that every field, not just the type and
            // id, was read back.
            assertEquals(request.toJson(), parsed.toJson());
        }
        // UCFManager resends these labels; ids tell requests apart
        assertEquals("get_gateway_sip_address_req", requests[0].getType());
        assertEquals("get_missed_calls_req", requests[1].getType());
        assertEquals("get_alarms_req", requests[2].getType());
        // Two requests built back to back still get different ids.
        assertNotEquals(requests[0].getId(), requests[1].getId());
        // The missed-call timestamp comes back as the same Long after parsing.
        assertEquals(Long.valueOf(1700000000L), ((UCFMessageGetMissedCallImageRequest) UCFMessageBase.fromJson(requests[3].toJson())).getMissedCallTs());
        // The size is written as a plain number with no quotes and followed directly by
        // auto_upgrade, so the expected key order is part of the check.
        assertTrue(requests[6].toJson().contains("\"size\":1048576,\"auto_upgrade\":true"));
        // The contact's topological code appears under the key topological_code.
        assertTrue(requests[5].toJson().contains("\"topological_code\":\"0102\""));
    }

    @Test
    public void textThatIsNoKnownMessageGivesNull() {
        // The texts cover plain text, empty, a number, an array, an empty object, an id with no
        // type, an unknown type and truncated JSON; each must give null rather than throw.
        String[] texts = {"ALRM_1\nAA:BB:CC:DD:EE:FF\nHome", "hello there", "", "42", "[1,2]", "{}", "{\"id\":7}",
                "{\"type\":\"reboot_now_req\",\"id\":7}", "{\"type\":\"get_alarms_resp\",\"id\":"};
        for (String text : texts) {
            assertNull(text, UCFMessageBase.fromJson(text));
        }
    }

    @Test
    public void aRequestWithoutResponseTimesOutOnTheMainThreadUnlessStopped() {
        List<UCFMessageBase> timedOut = new ArrayList<>();
        UCFMessageBase.UCFMessageBaseListener listener = new UCFMessageBase.UCFMessageBaseListener() {
            @Override
            public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
            }

            @Override
            public void onLinphoneChatMessageStateChanged(UCFMessageBase sentMessage, int chatMessageState) {
            }

            @Override
            public void onResult(UCFMessageBase sentMessage, ResultType result, Bundle extra) {
                // A thrown assertion here runs during idleFor on the test thread, so it fails the
                // test.
                assertEquals(ResultType.TIMEOUT, result);
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                timedOut.add(sentMessage);
            }
        };
        UCFMessageBase unanswered = new UCFMessageLeaveMaintenanceModeRequest(service, "app1@sip.example", listener);
        UCFMessageBase answered = new UCFMessageLeaveMaintenanceModeRequest(service, "app1@sip.example", listener);
        // Both timers start at the same virtual time on the paused main looper.
        unanswered.startWaitResponseTimer();
        answered.startWaitResponseTimer();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // After 9 seconds neither has fired, and stopping one then keeps it from firing later.
        answered.stopWaitResponseTimer();
        assertTrue(timedOut.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // At 11 seconds only the unstopped request has timed out, exactly once.
        assertEquals(1, timedOut.size());
        assertSame(unanswered, timedOut.get(0));
    }
}
