/*
 * Checks a typed username and password against the minimum lengths in UCFCustoms, then builds SIP
 * credentials on the configured SIP server and asks UCFCloudManager to check them. Only a zero
 * result applies the credentials through UCFManager. The screen then reads the current credentials
 * back and compares full usernames to choose between success and an error. Result 34 maps to a bad
 * username or password message; any other non-zero result is reported as the server not being
 * reachable.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.sipid;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFPersonalSipData;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * The user's personal SIP id: shows the current one and, once the cloud has checked it, sets a
 * new one on the SIP layer and reports whether the SDK kept it.
 */
public class SipId extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_id);

        // Null means no personal SIP id is set, and a placeholder text is shown instead.
        UCFSipCredentials current = UCFManager.getInstance().getCurrentPersonalSipCredentials();
        ((TextView) findViewById(R.id.current)).setText(current != null ? current.getFullUsername() : getString(R.string.sip_id_none));

        ((CheckBox) findViewById(R.id.cb_show_password)).setOnCheckedChangeListener((buttonView, isChecked) -> ((EditText) findViewById(R.id.password)).setTransformationMethod(isChecked ? null : new PasswordTransformationMethod()));

        findViewById(R.id.save_button).setOnClickListener(v -> {
            String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
            String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
            // Lengths are counted after trimming, so a username of spaces counts as zero
            // characters. The username is checked first, and only one error shows at a time.
            if (username.length() < UCFCustoms.getInstance().getUsernameMinLength()) {
                displayError(R.string.wizard_error_username_too_short);
                return;
            }
            if (password.length() < UCFCustoms.getInstance().getPasswordMinLength()) {
                displayError(R.string.wizard_error_password_too_short);
                return;
            }
            // The type tag and the SIP server from UCFCustoms are fixed; only the username and
            // password come from the user.
            final UCFSipCredentials sipCredentials = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), username, password);
            UCFProgressDialog.getInstance().show(this);
            // The callback dismisses the progress dialog first, for every result.
            UCFCloudManager.getInstance(this).checkSipAccount(sipCredentials, new ICloudManagerListener() {
                @Override
                public void onCheckSipAccountResult(int result) {
                    Log.d("[SipId] Check sip account result ", result);
                    UCFProgressDialog.getInstance().dismiss();
                    if (result == 0) {
                        UCFManager.getInstance().setPersonalSipData(new UCFPersonalSipData(sipCredentials));
                        // What the SDK kept: it may ignore personal SIP data
                        UCFSipCredentials kept = UCFManager.getInstance().getCurrentPersonalSipCredentials();
                        // Success needs kept credentials whose full username equals the one just
                        // set; null or a different username means the change did not take.
                        if (kept != null && kept.getFullUsername().equals(sipCredentials.getFullUsername())) {
                            Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            displayError(R.string.sip_id_not_settable);
                        }
                    } else if (result == 34) {
                        // 34 is the only code reported as bad credentials.
                        displayError(R.string.cf_wizard_error_invalid_username_or_pwd);
                    } else {
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            });
        });
    }

    /**
     * The error dialog leaves the screen open so the user can correct the fields and retry.
     */
    private void displayError(int stringId) {
        new AlertDialog.Builder(this)
                .setMessage(stringId)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }
}
