/*
 * Tests the cloud manager singleton against a loopback HTTP server built with the JDK's
 * HttpServer. Each test scripts a JSON answer per API path, calls the manager with a listener that
 * logs each callback as a text line, then polls until the expected line appears. The server keeps
 * the parsed body of each request by path, so a test can check what was sent, or that nothing was.
 * Setup stores the server URL in the default shared preferences and destroys the singletons before
 * fetching a new manager, and tearDown destroys them again, so no state carries over between
 * tests.
 */
package it.norbero.callforwarding_sdk.urmetcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UCFCloudManagerTest {
    /**
     * A successful login answer with a session token, the user and an app SIP account; logIn()
     * installs it under api/login.
     */
    private static final String LOGIN_OK = "{\"error\":0,\"token\":\"t1\",\"user\":{\"id\":\"u1\",\"username\":\"installer\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"},"
            + "\"app_sip\":{\"type\":\"TYPE_APP\",\"realm\":\"sip.example\",\"username\":\"app1\",\"password\":\"pw\"}}";

    /**
     * Maps a path without its leading slash, such as "api/login", to its reply body. A concurrent
     * map is used because the server thread reads it while the test thread writes it.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Holds the last parsed request body for each path; a later request to the same path
     * overwrites it.
     */
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    /**
     * Holds one line per callback in call order, such as "services 0". The await conditions match
     * these lines as exact text.
     */
    private final List<String> results = new ArrayList<>();
    private final ICloudManagerListener recorder = new ICloudManagerListener() {
        @Override
        public void onLoginResult(int result, String extra) {
            // Result and extra are joined with spaces, so an empty extra leaves a trailing space,
            // as in "login 1018 ".
            results.add("login " + result + " " + extra);
        }

        @Override
        public void onLogoutResult(int result) {
            results.add("logout " + result);
        }

        @Override
        public void onGetServicesResult(int result) {
            results.add("services " + result);
        }

        @Override
        public void onCreateAndActivateServiceResult(int result) {
            results.add("create " + result);
        }

        @Override
        public void onCreate1XXX58ASipAccountResult(int result) {
            results.add("accounts " + result);
        }
    };
    private Context context;
    private HttpServer server;
    private UCFCloudManager cloud;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Strips the leading slash so "/api/login" becomes "api/login", the same form as the
            // keys in answers.
            String path = exchange.getRequestURI().getPath().substring(1);
            // The body is recorded before the reply is chosen, so requests to paths with no
            // scripted answer are captured too.
            requests.put(path, WebCloudClient.createJSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // A path with no scripted answer gets error 0 and an empty service list.
            byte[] answer = answers.getOrDefault(path, "{\"error\":0,\"services\":[]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // The context is set first, and the URL is stored before the manager is destroyed and
        // fetched again, so each test gets a new manager created after the URL is in place.
        UCFCustoms.getInstance().setContext(context);
        setCloudServer("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        UCFServiceManager.getInstance().destroy();
        UCFCloudManager.getInstance(context).destroy();
        cloud = UCFCloudManager.getInstance(context);
    }

    @After
    public void tearDown() {
        cloud.destroy();
        UCFServiceManager.getInstance().destroy();
        UCFDeviceFwUpgradeManager.getInstance().destroy();
        server.stop(0);
        Log.finish();
    }

    /**
     * commit() writes synchronously and returns only once the value is stored.
     */
    private void setCloudServer(String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("norbero_cloud_server", url).commit();
    }

    /**
     * Polls for up to 5 seconds in 10 ms steps, idling Robolectric's main looper each time so work
     * posted to it runs. The final assert fails the test on timeout instead of letting it
     * continue.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void logIn() throws InterruptedException {
        answers.put("api/login", LOGIN_OK);
        cloud.login("installer", "secret1", recorder);
        // Waits until the manager is both logged in and no longer busy, so the test's next request
        // does not start while the login is still being handled.
        await(() -> UCFCloudManager.isLoggedIn() && !cloud.isBusy());
    }

    private static UCFService service(String id, String type) {
        // Only id and type vary. Every service built here has the name "Old", device URM1 and
        // channel 1.
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"name\":\"Old\",\"device_uid\":\"URM1\",\"channel\":1}", UCFService.class);
    }

    @Test
    public void statementsNotAcceptedGiveTheirCodeAndNoSession() throws Exception {
        // The answer has a user and a list of statements but no token. The test expects code 1018
        // with an empty extra, the user still stored, the statements exposed and no session.
        answers.put("api/login", "{\"error\":0,\"user\":{\"id\":\"u1\",\"username\":\"installer\"},\"gdpr_not_accepted\":[\"Privacy policy\"]}");
        cloud.login("installer", "secret1", recorder);
        await(() -> results.size() == 1);
        assertEquals("login 1018 ", results.get(0));
        assertEquals("installer", cloud.getCurrentUser().getUsername());
        assertEquals(Arrays.asList("Privacy policy"), cloud.getNotAcceptedGdprStms());
        assertFalse(UCFCloudManager.isLoggedIn());
    }

    @Test
    public void servicesFromTheCloudUpdateKnownOnesAndLeaveLocalOnes() throws Exception {
        logIn();
        UCFServiceManager services = UCFServiceManager.getInstance();
        UCFService kept = service("s1", "SER_CFWC");
        // The maintenance service is built from a MAC address. It is later found under that MAC
        // with underscores in place of colons.
        UCFService maintenance = new UCFService("1083/83", UCFService.Type.SER_MAINTENANCE, "Test", "00:1e:e0:09:09:09", "URM9");
        services.addService(kept);
        services.addService(service("s2", "SER_CFWI"));
        services.addService(maintenance);

        // The cloud renames s1, gives it channel flag 1, adds s3 and leaves s2 out.
        answers.put("api/services", "{\"error\":0,\"services\":[{\"id\":\"s1\",\"type\":\"SER_CFWC\",\"name\":\"Gate\",\"channel_flags\":1},{\"id\":\"s3\",\"type\":\"SER_CFWI\",\"name\":\"Hall\"}]}");
        cloud.getServices(recorder);
        await(() -> results.contains("services 0"));

        // s1 must be the same object, updated in place. s2 is dropped and s3 is added, while the
        // local maintenance service survives.
        assertSame(kept, services.getServiceById("s1"));
        assertEquals("Gate", kept.getName());
        assertTrue(kept.hasChannelFlag(1));
        assertNull(services.getServiceById("s2"));
        assertNotNull(services.getServiceById("s3"));
        assertSame(maintenance, services.getServiceById("00_1e_e0_09_09_09"));
    }

    @Test
    public void requestsWaitForTheSessionAndAValidQrCode() throws Exception {
        // Before login, the call must report 1001 without sending any request.
        cloud.getServices(recorder);
        await(() -> results.contains("services 1001"));
        assertTrue(requests.isEmpty());

        logIn();
        cloud.createAndActivateService("not a QR code", recorder);
        await(() -> results.contains("create 1014"));
        // The login request was recorded, so the check is for this one path rather than for an
        // empty map.
        assertFalse(requests.containsKey("api/service/create_and_activate"));
    }

    @Test
    public void createdDeviceSipAccountsBecomeTheTestAndUpgradeData() throws Exception {
        logIn();
        // The answer has error 20 and a null device uid, yet it still carries a MAC address and
        // accounts.
        answers.put("api/sip/1xxx58a/create", "{\"error\":20,\"device_uid\":null,\"mac_address\":\"00:1E:E0:01:02:03\","
                + "\"accounts\":[{\"channel\":0,\"in_sip\":{\"username\":\"in9\",\"password\":\"pw\"},\"out_sip\":{\"username\":\"dev9\",\"password\":\"\"}}]}");
        cloud.create1XXX58ASipAccount(EDeviceType.CFW_1XXX_58A, "#001EE0010203#", recorder);
        await(() -> results.contains("accounts 20"));

        // The code "#001EE0010203#" must reach the server as the MAC "00:1E:E0:01:02:03": its 12
        // hex digits sent as colon-separated pairs.
        assertEquals("00:1E:E0:01:02:03", requests.get("api/sip/1xxx58a/create").get("mac_address"));
        assertEquals("00:1E:E0:01:02:03", cloud.getDeviceMacAddress());
        // Even though the result is 20, the device type and MAC must be passed on to the test
        // manager and the firmware upgrade manager.
        assertEquals(EDeviceType.CFW_1XXX_58A, UCFDeviceTestManager.getInstance().getDeviceType());
        assertEquals("00:1E:E0:01:02:03", UCFDeviceFwUpgradeManager.getInstance().getDeviceMACAddress());
    }
}
