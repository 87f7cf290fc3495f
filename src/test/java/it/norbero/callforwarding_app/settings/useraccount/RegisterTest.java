/*
 * Robolectric tests of the Register screen, run against the CloudFixture server and a fresh
 * fixture per test. They cover three paths: signing up from Login, accepting statements added
 * after an account exists, and filling in a missing name. The register helper fills the whole
 * form, presses register, confirms the dialog and returns its message, so each validation case is
 * one call. The accept helper checks which statement is shown and that the account fields are
 * hidden, then ticks acceptance and expects Main with a logged-in session.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static it.norbero.callforwarding_app.CloudFixture.PASSWORD;
import static it.norbero.callforwarding_app.CloudFixture.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private CloudFixture cloud;

    /**
     * A new fixture for every test and stopping it in tearDown keep users, statements and sessions
     * from leaking between tests.
     */
    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The view under id must be an EditText, or the cast throws ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * All five fields and the checkbox are set on every call, so each attempt depends only on its
     * arguments and not on what an earlier attempt left in the form.
     */
    private static String register(Activity register, String username, String password, String email, String firstName, String lastName, boolean accept) {
        type(register, R.id.username, username);
        type(register, R.id.password, password);
        type(register, R.id.email, email);
        type(register, R.id.first_name, firstName);
        type(register, R.id.last_name, lastName);
        ((CheckBox) register.findViewById(R.id.cb_accept)).setChecked(accept);
        register.findViewById(R.id.register_button).performClick();
        // The message is taken from the same dialog after its positive button is pressed and the
        // main looper is idled, so work posted by the confirmation, such as finishing the screen,
        // has run before the caller asserts.
        AlertDialog alert = CloudFixture.alert();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void signUpFromLoginThenActivateAndLogIn() throws Exception {
        cloud.server.addStatement("Privacy statement");
        Activity login = CloudFixture.start();
        login.findViewById(R.id.register).performClick();
        Register register = (Register) CloudFixture.next(Register.class);
        // Register shows the text of the statement added to the server before Login was started.
        assertEquals("Privacy statement", ((TextView) register.findViewById(R.id.statements)).getText().toString());

        // Each case breaks one rule, tried in this order: acceptance unticked, empty first name, a
        // three-letter username, a five-letter password, an empty email, then the USER name the
        // fixture already has; "secret99", eight characters, is accepted as a password.
        assertEquals(register.getString(R.string.register_accept_required), register(register, "newuser", "secret99", "new@example.com", "New", "User", false));
        assertEquals(register.getString(R.string.register_name_required), register(register, "newuser", "secret99", "new@example.com", "", "User", true));
        assertEquals(register.getString(R.string.wizard_error_username_too_short), register(register, "new", "secret99", "new@example.com", "New", "User", true));
        assertEquals(register.getString(R.string.wizard_error_password_too_short), register(register, "newuser", "short", "new@example.com", "New", "User", true));
        assertEquals(register.getString(R.string.wizard_norbero_forgot_password_error_no_email), register(register, "newuser", "secret99", "", "New", "User", true));
        assertEquals("name taken", register.getString(R.string.register_username_or_email_in_use), register(register, USER, "secret99", "new@example.com", "New", "User", true));
        // With every field valid the account is created, and the screen then finishes back to
        // Login.
        assertEquals(register.getString(R.string.register_account_created), register(register, "newuser", "secret99", "new@example.com", "New", "User", true));
        assertTrue(register.isFinishing());

        ((EditText) login.findViewById(R.id.name)).setText("newuser");
        ((EditText) login.findViewById(R.id.password)).setText("secret99");
        // Logging in before the account is activated gives the not-activated alert instead of a
        // session.
        login.findViewById(R.id.login).performClick();
        assertEquals(login.getString(R.string.wizard_norbero_register_error_account_not_activated), shadowOf(CloudFixture.alert()).getMessage().toString());
        // The server's mail to the new address yields a URL; opening it and reading the whole
        // response is what lets the next login succeed.
        try (InputStream link = new URL(cloud.server.mail("new@example.com")).openStream()) {
            link.readAllBytes();
        }
        CloudFixture.logIn(login, "newuser", "secret99");
        // The full name joins the first and last names typed at sign-up: "New" and "User" give
        // "New User".
        assertEquals("New User", UCFCloudManager.getInstance(login).getCurrentUser().getFullName());
    }

    /**
     * For a user who is already registered, Register asks only for the statements, so the account
     * block must be GONE; accepting leads straight to Main with a logged-in session.
     */
    private static Main accept(Register register, String statement) {
        assertEquals(statement, ((TextView) register.findViewById(R.id.statements)).getText().toString());
        assertEquals(View.GONE, register.findViewById(R.id.ll_account).getVisibility());
        ((CheckBox) register.findViewById(R.id.cb_accept)).setChecked(true);
        register.findViewById(R.id.register_button).performClick();
        Main main = (Main) CloudFixture.next(Main.class);
        assertTrue(UCFCloudManager.isLoggedIn());
        return main;
    }

    @Test
    public void statementsLeftToAcceptAreAcceptedInRegister() throws Exception {
        // The statement is added before USER logs in, so USER has one left to accept and the login
        // lands on Register instead of Main.
        cloud.server.addStatement("New privacy statement");
        Activity login = CloudFixture.start();
        ((EditText) login.findViewById(R.id.name)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        Main main = accept((Register) CloudFixture.next(Register.class), "New privacy statement");
        // The test waits for Main to finish, so the restart below begins from a closed app with
        // the account still stored.
        main.findViewById(R.id.exit).performClick();
        CloudFixture.waitFor(main::isFinishing);

        // After the automatic login at the next start, Main sends to Register
        cloud.server.addStatement("Newer privacy statement");
        accept((Register) CloudFixture.restart(), "Newer privacy statement");
    }

    @Test
    public void aUserWithoutNameGivesItInRegister() throws Exception {
        // The user has null first and last names, which makes Register ask for a name after login.
        cloud.server.addUser("noname", "secret11", "noname@example.com", null, null, true);
        Activity login = CloudFixture.start();
        CloudFixture.logIn(login, "noname", "secret11");
        Register register = (Register) CloudFixture.next(Register.class);
        // No statement was added in this test, so the statements block is hidden and only the name
        // is asked for.
        assertEquals(View.GONE, register.findViewById(R.id.ll_statements).getVisibility());
        type(register, R.id.first_name, "Nora");
        type(register, R.id.last_name, "Name");
        register.findViewById(R.id.register_button).performClick();
        CloudFixture.next(Main.class);
        // The names typed in Register, "Nora" and "Name", become the full name "Nora Name" of the
        // logged-in user.
        assertEquals("Nora Name", UCFCloudManager.getInstance(login).getCurrentUser().getFullName());
    }
}
