/*
 * Tests the password recovery screen against a fake cloud. The same screen is checked with an
 * unknown address, an empty address, and then the real one with a leading space. Confirming the
 * last alert restarts Login in a cleared task. There the old password is refused and the password
 * the fake server mailed is accepted. recover fills in the address, presses the button and returns
 * the alert shown.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static it.norbero.callforwarding_app.CloudFixture.EMAIL;
import static it.norbero.callforwarding_app.CloudFixture.PASSWORD;
import static it.norbero.callforwarding_app.CloudFixture.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {
    private CloudFixture cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static AlertDialog recover(Activity recover, String email) {
        ((EditText) recover.findViewById(R.id.email)).setText(email);
        recover.findViewById(R.id.getNewPassword).performClick();
        return CloudFixture.alert();
    }

    @Test
    public void aNewPasswordIsMailedAndLoginStartsAgain() throws Exception {
        Activity login = CloudFixture.start();
        login.findViewById(R.id.password_recovery).performClick();
        Activity recover = CloudFixture.next(RecoverPassword.class);
        AlertDialog alert = recover(recover, "nobody@example.com");
        // An address the server does not know is reported as not found.
        assertEquals(recover.getString(R.string.wizard_norbero_forgot_password_error_username_not_found), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        alert = recover(recover, "");
        // An empty address gets its own error message.
        assertEquals(recover.getString(R.string.wizard_norbero_forgot_password_error_no_email), shadowOf(alert).getMessage().toString());
        alert.dismiss();

        // The leading space does not stop the address from being accepted.
        alert = recover(recover, " " + EMAIL);
        assertEquals(recover.getString(R.string.wizard_norbero_forgot_password_confirmation), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recover.isFinishing());
        Intent started = shadowOf(recover.getApplication()).getNextStartedActivity();
        assertEquals(Login.class.getName(), started.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the new Login starts in a fresh
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());

        // Login is built from the intent just captured, so it runs as the recovery screen started
        // it.
        login = Robolectric.buildActivity(Login.class, started).setup().get();
        ((EditText) login.findViewById(R.id.name)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        assertEquals("the old password", login.getString(R.string.cf_wizard_error_invalid_username_or_pwd), shadowOf(CloudFixture.alert()).getMessage().toString());
        // The password mailed to EMAIL by the fake server is the one that now logs in.
        CloudFixture.logIn(login, USER, cloud.server.mail(EMAIL));
    }
}
