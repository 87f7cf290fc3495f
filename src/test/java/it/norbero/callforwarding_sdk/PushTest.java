/*
 * Runs under Robolectric against the local cloud and SIP stub that CloudFixture starts, and every
 * test begins logged in with the SIP registration already up. Pushes are built as string key/value
 * bundles and handed straight to a newly created messaging service, so no real push delivery takes
 * part. The tests cover four cases: a SIP push brings the registration back unless it repeats an
 * alarm's push on the ten-minute pattern; a cloud notification for the current user never lands
 * among the shown notification ids; a second connectivity broadcast leaves the account registered;
 * and the enable flags and default account follow saving and switching.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.RegistrationState;
import org.linphone.stub.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Used in two spellings: with underscores as the sender id in oldAlarm, and with colons inside
     * the alarm text body.
     */
    private static final String MAC = "00:1E:E0:01:02:03";
    private CloudFixture cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
        cloud.startAndLogIn();
        // Waits until registration reports Ok, because every test assumes it starts registered.
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Takes keys and values in turn, so data must hold an even count: an odd count makes data[i +
     * 1] throw ArrayIndexOutOfBoundsException on the last key.
     */
    private static void push(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        // A fresh service is built and created for each push, so any state that lasts between
        // pushes lives only in the singletons it touches.
        Robolectric.buildService(UCFFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    // The phone drops its network while asleep, then a SIP push (call-id, send time) comes: true if it brought the registration back
    private static boolean wokenBySipPush(String callId, String sendTime) {
        // Marking the network unreachable makes the core drop its registration, which stands in
        // for the phone losing its network while asleep.
        UCFManager.getCore().setNetworkReachable(false);
        CloudFixture.waitFor(() -> UCFManager.getInstance().getRegistrationStatus() != ERegistrationStatus.Ok);
        // The uuid is derived from the call-id, so "c1" sends uuid "u-c1" and each push gets its
        // own pair.
        push("call-id", callId, "uuid", "u-" + callId, "send-time", sendTime);
        long end = System.currentTimeMillis() + 2500;
        // Stops early once registered, otherwise after about 2.5 s; the status is then read again,
        // so false means no registration came back inside that window.
        CloudFixture.waitFor(() -> System.currentTimeMillis() > end || UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        return UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok;
    }

    // An old-style text alarm from the gateway, as the SIP message of that call-id
    private static void oldAlarm(String callId, String time) {
        // Handed directly to the message manager as if it came over SIP: the sender becomes
        // "00_1E_E0_01_02_03" and the body lines are ALRM_, the MAC, a label and the time in
        // dd-MM-yyyy HH:mm:ss form, unlike the push's yyyy-MM-dd send-time.
        UCFMessageManager.getInstance().handleReceivedMessage(callId, MAC.replace(':', '_'), "ALRM_\n" + MAC + "\nFront door\n" + time, new Date());
        long end = System.currentTimeMillis() + 3000;
        // A plain 3 s wait with no condition, giving the alarm handling time to finish before the
        // next push.
        CloudFixture.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aSipPushWakesTheAppToRegisterUnlessItRepeatsAnAlarmsPushEveryTenMinutes() {
        // An alarm under a call-id that no push announced, sent before any push arrives.
        oldAlarm("a0", "01-01-2026 09:00:00");
        // The first push, at 10:00:00, is expected to bring the registration back.
        assertTrue(wokenBySipPush("c1", "2026-01-01 10:00:00"));
        // The alarm that push announced arrives: its device's pushes every 10 minutes after it are repeats
        oldAlarm("c1", "01-01-2026 10:00:00");
        // 10:10:02 sits ten minutes and two seconds after the 10:00:00 push whose alarm did
        // arrive, so it counts as a repeat and the registration stays down.
        assertFalse(wokenBySipPush("c2", "2026-01-01 10:10:02"));
        // 10:15:00 is five minutes off the ten-minute pattern, so this push wakes the app again.
        assertTrue(wokenBySipPush("c3", "2026-01-01 10:15:00"));
    }

    @Test
    public void aCloudNotificationIsNotShownByTheConfigurator() {
        // A push another flavour would show for this user
        push("source", "norbero_cloud", "device_model", "1060", "user_id", UCFCloudManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentUser().getId(),
                "device_uid", "UID1", "action", "suspend_channel");
        // No notification id is recorded, so nothing was shown.
        assertTrue(UCFFirebaseMessagingService.getCloudNotificationIds().isEmpty());
    }

    // Android tells of a connectivity change; returns the registration states the app's account goes through in the next 2 s
    private static List<RegistrationState> connectivityChanged() {
        // CopyOnWriteArrayList lets the listener append from whatever thread the core calls it on
        // while the test thread later reads the list.
        List<RegistrationState> states = new CopyOnWriteArrayList<>();
        CoreListener listener = new CoreListener() {
            @Override
            public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
                states.add(state);
            }
        };
        // The listener is attached before the broadcast so no state change is missed, and it is
        // removed after the wait so later steps do not add to this list.
        UCFManager.getCore().addListener(listener);
        // Sends the plain connectivity action with no extras, as Android does when the network
        // changes.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long end = System.currentTimeMillis() + 2000;
        // Unlike wokenBySipPush, both conditions must hold: at least 2 s have passed and the
        // registration is Ok, so the list covers the whole window and ends registered.
        CloudFixture.waitFor(() -> System.currentTimeMillis() > end && UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        UCFManager.getCore().removeListener(listener);
        return states;
    }

    @Test
    public void aConnectivityChangeOnTheSameConnectedNetworkLeavesTheRegistrationUp() {
        // a first one may find the network newly connected and register anew
        connectivityChanged();
        // A None state in the second list would show the account was taken down and rebuilt even
        // though the network stayed the same.
        assertFalse(connectivityChanged().contains(RegistrationState.None));
    }

    @Test
    public void anAccountSavedOrSwitchedOffKeepsItsRegistrationFlag() throws Exception {
        Core core = UCFManager.getCore();
        // The stub server learns the spare user, so the account could register if it were enabled.
        SipServer.addUser(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN, "spare", "spare123");
        // The new account is saved with registration switched off.
        new AccountBuilder(core).setUsername("spare").setDomain(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN).setPassword("spare123").setEnabled(false).saveNewAccount();
        // the login the save starts has run
        long end = System.currentTimeMillis() + 1500;
        // A fixed 1.5 s wait, giving the login started by the save time to run.
        CloudFixture.waitFor(() -> System.currentTimeMillis() > end);
        assertFalse("a disabled account does not register", SipServer.message(null, "spare", "hello"));

        // the spare account is switched on, then the app's own, the default, off
        UCFCustoms.getInstance().setAccountEnabled(1, true);
        UCFCustoms.getInstance().setAccountEnabled(0, false);
        // The disabled account keeps register switched off in its params.
        assertFalse(core.getAccountList()[0].getParams().isRegisterEnabled());
        // Switching the default account off moves the core's default to the spare one.
        assertSame(core.getAccountList()[1], core.getDefaultAccount());
    }
}
