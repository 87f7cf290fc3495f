/*
 * Checks that UCFConfigurationManager talks to an XXXX/58 device as one JSON line per TCP
 * connection on port 4759. The SDK is customized first, and the Wi-Fi DHCP gateway is set to
 * loopback, where a local ServerSocket acts as the device. A server thread reads one line per
 * connection, queues it and answers with the next canned reply. start sends a READ whose reply
 * fills the configuration; sendConfiguration then sends a WRITE, so start must finish first. The
 * listener counts completions on the main looper, and awaitSent pumps that looper until the count
 * arrives.
 */
package it.norbero.callforwarding_sdk.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.norbero.callforwarding_sdk.ECustomizationError;
import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFTransparentActivity;
import it.norbero.callforwarding_sdk.application.UCFBaseApplication;
import it.norbero.callforwarding_sdk.configuration.EAction;
import it.norbero.callforwarding_sdk.configuration.EVideoQuality;
import it.norbero.callforwarding_sdk.configuration.IConfigurationSentListener;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.interfaces.ICustomisationListener;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = UCFBaseApplication.class)
public class UCFDeviceXXXX_58Test {

    @Test
    public void configurationTravelsAsOneLineOfPlainJsonOnPort4759() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Class<UCFTransparentActivity> activity = UCFTransparentActivity.class;
        // Customization must come before the manager is used; the listener throws an
        // AssertionError carrying the error's name if customization fails.
        UCFCustoms.customize(app, R.string.app_name, R.string.origin, R.string.cf_incomingcall_received, R.drawable.ic_smallnotificationicon,
                R.string.cf_alarm_received, R.drawable.alarm_icon, R.string.cf_missedcall_received, R.drawable.missedcall_icon,
                R.drawable.ic_launcher, R.drawable.status_level, R.string.notification_started, R.string.notification_logged_in,
                R.string.notification_not_logged_in, R.string.notification_incoming_disabled, activity, activity, activity, activity, activity,
                R.raw.empty, R.raw.oldphone_mono, R.raw.ringback, R.raw.rootca, R.string.cf_loading, R.string.cf_wait, R.string.push_sender_id,
                new ICustomisationListener() {
                    @Override
                    public void onSucceeded() {
                    }

                    @Override
                    public void onError(ECustomizationError error) {
                        throw new AssertionError(error.name());
                    }
                });
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, as the platform stores it
        // With the DHCP gateway at loopback, the manager's connection goes to the local socket
        // below.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        // Capacity 2 holds one line from each of the two connections.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(2);
        // The socket listens on loopback only, on the device's port, with a backlog of 2.
        try (ServerSocket device = new ServerSocket(4759, 2, InetAddress.getByName("127.0.0.1"))) {
            // The 20-second accept timeout lets the server thread end through its catch if the
            // manager never connects.
            device.setSoTimeout(20000);
            // The replies are used in order: the first answers the READ, the second the WRITE and
            // echoes the name "Gate".
            String[] replies = {"{\"model\":\"XXXX/58\",\"videoquality\":1,\"name\":\"\"}", "{\"model\":\"XXXX/58\",\"videoquality\":2,\"name\":\"Gate\"}"};
            new Thread(() -> {
                for (String reply : replies) {
                    try (Socket s = device.accept()) {
                        // readLine needs the request to end with a line break; a closed connection
                        // gives null, which the queue rejects with an exception, and the thread
                        // then returns.
                        received.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                        // The auto-flushing PrintWriter sends the reply with its line ending
                        // before the socket closes.
                        new PrintWriter(s.getOutputStream(), true).println(reply);
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();

            // A one-element array lets the lambda change the count, which a captured local
            // variable cannot do.
            int[] sent = {0};
            IConfigurationSentListener listener = caller -> sent[0]++;
            UCFConfigurationManager manager = new UCFConfigurationManager();
            manager.start(EDeviceType.CFW_XXXX_58, listener);
            // poll waits up to 20 seconds for the line the device read from the first connection.
            JsonObject read = JsonParser.parseString(received.poll(20, TimeUnit.SECONDS)).getAsJsonObject();
            // The manager's state is asserted only after its listener has run once, meaning the
            // READ reply has been handled.
            awaitSent(sent, 1);
            assertEquals(EAction.READ.getValue(), read.get("action").getAsInt());
            assertTrue(manager.connectionSucceeded());
            assertEquals("XXXX/58", manager.getConfiguration().getModel());
            // The reply's videoquality 1 reads as MEDIUM.
            assertEquals(EVideoQuality.MEDIUM, manager.getConfiguration().getVideoquality());

            // The action is switched to WRITE before sending, so the device can tell this request
            // from the READ.
            manager.getConfiguration().setAction(EAction.WRITE);
            manager.getConfiguration().setName("Gate");
            manager.getConfiguration().setVideoquality(EVideoQuality.HIGH);
            manager.sendConfiguration(listener);
            JsonObject write = JsonParser.parseString(received.poll(20, TimeUnit.SECONDS)).getAsJsonObject();
            awaitSent(sent, 2);
            assertEquals(EAction.WRITE.getValue(), write.get("action").getAsInt());
            assertEquals(EVideoQuality.HIGH.getValue(), write.get("videoquality").getAsInt());
            assertEquals("Gate", write.get("name").getAsString());
            // The received configuration is parsed from the second reply, whose name is "Gate".
            assertEquals("Gate", manager.getReceivedConfiguration().getName());
        }
    }

    /**
     * Pumps the main looper every 10 ms for up to 20 seconds until the count reaches the target.
     * It then asserts the exact count, so one call too many fails as well as a timeout.
     */
    private static void awaitSent(int[] sent, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (sent[0] < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, sent[0]);
    }
}
