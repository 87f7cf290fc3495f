/*
 * Checks the UserAccount screen opened from Main. It shows the logged-in USER's username and full
 * name, and logging out clears both the live session and the stored cloud account. After that,
 * Main, when resumed, hands over to Login and finishes itself.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import static it.norbero.callforwarding_app.CloudFixture.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {
    private CloudFixture cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudFixture();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void showsTheUserAndLogsOutToLogin() throws Exception {
        Main main = cloud.startAndLogIn();
        main.findViewById(R.id.user_account).performClick();
        UserAccount account = (UserAccount) CloudFixture.next(UserAccount.class);
        assertEquals(USER, ((TextView) account.findViewById(R.id.username)).getText().toString());
        // "Ann Installer" is the full name the fixture gives USER.
        assertEquals("Ann Installer", ((TextView) account.findViewById(R.id.full_name)).getText().toString());

        account.findViewById(R.id.logout_button).performClick();
        CloudFixture.waitFor(account::isFinishing);
        assertFalse(UCFCloudManager.isLoggedIn());
        assertFalse(UCFCustoms.getInstance().isCloudAccountStored());
        // Main is resumed by hand, as returning to it from the finished account screen would do;
        // its resume is where the logout must be noticed and Login opened.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        CloudFixture.next(Login.class);
        assertTrue(main.isFinishing());
    }
}
