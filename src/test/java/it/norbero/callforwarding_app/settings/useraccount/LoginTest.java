/*
 * Covers the login screen against a fake cloud: a successful login and the remember-me choice
 * across restarts, each refusal message, back with no stored account, and two long-press features.
 * Long-pressing register opens Command, which switches the cloud server; long-pressing login
 * shares the log zip. refused fills in the form, presses login and returns the alert message,
 * dismissing the alert first so that the next attempt shows a fresh one. The @Before setup builds
 * a new CloudFixture and tearDown stops it, so each test starts with its own server.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static it.norbero.callforwarding_app.CloudFixture.PASSWORD;
import static it.norbero.callforwarding_app.CloudFixture.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.Command;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private CloudFixture cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static String refused(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        AlertDialog alert = CloudFixture.alert();
        // Dismissing the alert here keeps it from being mistaken for the alert of the next
        // attempt.
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    private static void exit(Main main) {
        main.findViewById(R.id.exit).performClick();
        CloudFixture.waitFor(main::isFinishing);
    }

    @Test
    public void loginShowsMainAndRememberMeDecidesTheAutomaticLoginAtTheNextStart() throws Exception {
        Gateway gateway = new Gateway("1760/16", "GW0001", "00:1e:e0:00:00:01", "Gate", "1.0.0");
        cloud.addService(gateway, 1, "Gate");
        Activity login = CloudFixture.start();
        ((CheckBox) login.findViewById(R.id.cb_remember_me)).setChecked(false);
        Main main = CloudFixture.logIn(login, USER, PASSWORD);
        // The app's account and the service's are registered
        CloudFixture.waitFor(() -> UCFManager.getInstance().getSipData().getAllSipCredentials().size() == 2 && UCFManager.getInstance().getRegistrationStatus() == ERegistrationStatus.Ok);
        assertEquals("Gate", UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWC).get(0).getName());
        gateway.stop();
        exit(main);
        // Exiting clears the services loaded from the cloud.
        assertTrue("the cloud's services go with the session", UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWC).isEmpty());
        login = CloudFixture.restart();
        // With remember-me unchecked, a restart lands on Login again and no cloud account is
        // stored.
        assertEquals("not remembered", Login.class, login.getClass());
        assertFalse(UCFCustoms.getInstance().isCloudAccountStored());

        ((CheckBox) login.findViewById(R.id.cb_remember_me)).setChecked(true);
        CloudFixture.logIn(login, USER, PASSWORD);
        assertTrue(UCFCloudManager.isLoggedIn());
        assertEquals(USER, UCFCloudManager.getInstance(login).getCurrentUser().getUsername());
        // Logs in again from the same login screen and exits; the restart that follows goes
        // straight to Main because the account was remembered.
        exit(CloudFixture.logIn(login, USER, PASSWORD));
        assertEquals("logged in by the service", Main.class, CloudFixture.restart().getClass());
        assertTrue(UCFCloudManager.isLoggedIn());
    }

    @Test
    public void refusedLoginsShowTheirMessages() throws Exception {
        cloud.server.addUser("newcomer", "secret99", "new@example.com", "New", "Comer", false);
        Activity login = CloudFixture.start();
        assertEquals(login.getString(R.string.cf_wizard_error_invalid_username_or_pwd), refused(login, USER, "wrong-password"));
        // A password that is too short gets the same message as a wrong one.
        assertEquals(login.getString(R.string.cf_wizard_error_invalid_username_or_pwd), refused(login, USER, "short"));
        assertEquals(login.getString(R.string.cf_wizard_error_invalid_user), refused(login, "nobody1", PASSWORD));
        assertEquals(login.getString(R.string.wizard_norbero_register_error_account_not_activated), refused(login, "newcomer", "secret99"));
        // Both an empty username and the four-letter "inst" are refused as too short.
        assertEquals(login.getString(R.string.wizard_error_username_too_short), refused(login, "", ""));
        assertEquals(login.getString(R.string.wizard_error_username_too_short), refused(login, "inst", PASSWORD));
        assertEquals(login.getString(R.string.cf_alert_spacecharacter), refused(login, "an installer", PASSWORD));
        // Logging in with the e-mail address is refused with a prompt, and the username field is
        // left holding USER.
        assertEquals(login.getString(R.string.wizard_login_with_norbero_cloud), refused(login, CloudFixture.EMAIL, PASSWORD));
        assertEquals("the username to log in with", USER, ((EditText) login.findViewById(R.id.name)).getText().toString());
        cloud.server.stop();
        // With the server stopped, the login is refused as unreachable and the user stays logged
        // out.
        assertEquals(login.getString(R.string.wizard_error_server_not_reachable), refused(login, USER, PASSWORD));
        assertFalse(UCFCloudManager.isLoggedIn());
    }

    @Test
    public void backWithoutStoredAccountLogsOutAndStopsTheService() throws Exception {
        Activity login = CloudFixture.start();
        // Back with no stored account opens Main only to finish it, stops UCFAppService and sets
        // the exit flag.
        login.onBackPressed();
        Main main = (Main) CloudFixture.next(Main.class);
        assertTrue(main.isFinishing());
        assertEquals("it.norbero.callforwarding_sdk.UCFAppService", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(UCFCustoms.getExit(main));
    }

    @Test
    public void holdingRegisterOpensCommandWhoseCodeTheCloudServerWallpaperAndNextLoginFollow() throws Exception {
        Activity login = CloudFixture.start();
        View register = login.findViewById(R.id.register);
        // The view is held pressed during the long click, as a real press would be, and released
        // once Command has opened.
        register.setPressed(true);
        register.performLongClick();
        Command command = (Command) CloudFixture.next(Command.class);
        register.setPressed(false);
        ((EditText) command.findViewById(R.id.command_edit)).setText("24111095");
        command.findViewById(R.id.send_button).performClick();
        CloudFixture.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the code is sent and the alert is confirmed, the cloud server is the preprod
        // domain.
        assertEquals(UCFCustoms.GOLMAR_CLOUD_DOMAIN_PREPROD, UCFCustoms.getInstance().getCloudServer());

        login = Robolectric.buildActivity(Login.class).setup().get();
        // A new login screen uses the wallpaper that goes with this server.
        assertEquals(R.drawable.wallpaper_golmar_preprod, shadowOf(login.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());
        List<URI> targets = new ArrayList<>();
        ProxySelector proxies = ProxySelector.getDefault();
        // A recording proxy selector captures every URI the HTTP stack connects to and then
        // delegates to the original selector; finally restores the original even when the assert
        // fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                targets.add(uri);
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertEquals(login.getString(R.string.wizard_error_server_not_reachable), refused(login, USER, PASSWORD));
        } finally {
            ProxySelector.setDefault(proxies);
        }
        // The first connection made by the refused login goes to the preprod server's api/login.
        assertEquals(URI.create(UCFCustoms.GOLMAR_CLOUD_DOMAIN_PREPROD + "api/login"), targets.get(0));
    }

    @Test
    public void holdingLoginSharesTheLogZip() throws Exception {
        Activity login = CloudFixture.start();
        View button = login.findViewById(R.id.login);
        button.setPressed(true);
        button.performLongClick();
        Intent[] share = new Intent[1];
        // Waits for the share intent that the long press starts.
        CloudFixture.waitFor(() -> (share[0] = shadowOf(login).getNextStartedActivity()) != null);
        button.setPressed(false);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertEquals("application/zip", share[0].getType());
        Uri zip = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared through the app's own content provider, and its metadata must give a
        // .zip display name and a non-zero size.
        assertEquals("it.norbero.callforwarding_app.provider", zip.getAuthority());
        try (Cursor file = login.getContentResolver().query(zip, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertTrue(file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith(".zip"));
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }
}
