/*
 * Tests the command screen, where a typed code is sent and answered with a dialog. Setup creates
 * the launcher activity and the app service first and checks that the service is ready. The
 * assertions then read the cloud and SIP servers from UCFCustoms.
 */
package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    private Command command;

    @Before
    public void setUp() {
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        assertTrue(UCFAppService.isReady());
        command = Robolectric.buildActivity(Command.class).setup().get();
    }

    /**
     * Types the code, taps send and runs the looper so the answering dialog exists. The latest
     * dialog is returned, whether it asks for confirmation or only shows a message.
     */
    private AlertDialog enter(String code) {
        ((EditText) command.findViewById(R.id.command_edit)).setText(code);
        command.findViewById(R.id.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aConfirmedCodeSwitchesTheCloudServer() {
        // Confirming with the positive button switches both the cloud and the SIP server to the
        // development values. The follow-up dialog names the new cloud domain.
        enter("24111094").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UCFCustoms.GOLMAR_CLOUD_DOMAIN_DEV, UCFCustoms.getInstance().getCloudServer());
        assertEquals(UCFCustoms.NORBERO_SIP_DOMAIN_DEV, UCFCustoms.getInstance().getSipServer());
        assertTrue(message((AlertDialog) ShadowAlertDialog.getLatestDialog()).contains(UCFCustoms.GOLMAR_CLOUD_DOMAIN_DEV));
    }

    @Test
    public void getCodesShowTheSettingAndOtherCodesAreRefused() {
        String server = UCFCustoms.getInstance().getCloudServer();
        // One code only reports the current cloud server, and an unknown code gets the
        // command_not_valid text.
        assertTrue(message(enter("24111090")).contains(server));
        assertEquals(command.getString(R.string.command_not_valid), message(enter("12345")));
        // Declining the confirmation with the negative button must leave the cloud server as it
        // was.
        enter("24111091").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("a refused confirmation changes nothing", server, UCFCustoms.getInstance().getCloudServer());
        // On a fresh setup this report contains the command_sip_dns_empty text.
        assertTrue(message(enter("241110D0")).contains(command.getString(R.string.command_sip_dns_empty)));
    }
}
