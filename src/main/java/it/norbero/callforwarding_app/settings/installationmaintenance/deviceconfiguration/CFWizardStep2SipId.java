/*
 * Collects personal SIP credentials for the device. The user enters a username and password, which
 * are length-checked locally and then checked by the cloud manager against the configured SIP
 * server. Only an accepted account is stored on the device in InstallationMaintenance and leads to
 * the next wizard step; invalid credentials and any other result show an error dialog. An
 * installation name passed in by CFWizardStep2 prefills its field, and a RESULT_OK from later
 * pages finishes this one with the same result.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class CFWizardStep2SipId extends CDeviceConfigurationWizardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step2_sip_id);
        setPageInfo(EDviceConfigurationStep.enter_sip_id, this.getClass().getName());

        // Extras are optional; the name field is filled only when the previous step supplied a
        // name.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String deviceInstallationName = b.getString("device_installation_name");
            if(deviceInstallationName != null)
                ((EditText) findViewById(R.id.deviceinstallationname_edit)).setText(deviceInstallationName);
        }

        init();
    }

    /**
     * The checkbox toggles password visibility: a null transformation shows plain text, and a new
     * PasswordTransformationMethod masks it again.
     */
    private void init() {
        ((CheckBox) findViewById(R.id.cb_show_password)).setOnCheckedChangeListener((buttonView, isChecked) -> ((EditText) findViewById(R.id.password)).setTransformationMethod(isChecked ? null : new PasswordTransformationMethod()));

        findViewById(R.id.next_button).setOnClickListener(v -> {
            // Both values are trimmed before checking, so leading or trailing spaces neither count
            // toward the minimum lengths nor reach the server.
            String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
            String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
            // With a minimum of 4, a 3-character username shows the too-short error and nothing is
            // sent.
            if (username.length() < UCFCustoms.getInstance().getUsernameMinLength()) {
                displayError(R.string.wizard_error_username_too_short);
                return;
            }
            if (password.length() < UCFCustoms.getInstance().getPasswordMinLength()) {
                displayError(R.string.wizard_error_password_too_short);
                return;
            }
            // The account type string and SIP server are fixed here; only the username and
            // password come from the form.
            final UCFSipCredentials sipCredentials = new UCFSipCredentials(
                    "TYPE_CFW",
                    UCFCustoms.getInstance().getSipServer(),
                    username,
                    password
            );
            // The shared progress dialog covers the server check and is dismissed first in the
            // callback, whatever the result.
            UCFProgressDialog.getInstance().show(this);
            UCFCloudManager.getInstance(getApplicationContext()).checkSipAccount(sipCredentials, new ICloudManagerListener() {
                @Override
                public void onCheckSipAccountResult(int result) {
                    Log.d("[CFWizardStep2SipId] Check sip account result ", result);
                    UCFProgressDialog.getInstance().dismiss();
                    // 0: account valid, 34: invalid username or password
                    if (result == 0) {
                        // Credentials are saved on the device only after the server accepts them;
                        // request 677 lets onActivityResult close this page once the rest of the
                        // wizard succeeds.
                        InstallationMaintenance.getDevice().setPersonalSipCredentials(sipCredentials);
                        Intent intent = new Intent();
                        try {
                            intent.setClass(getApplicationContext(),
                                    Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                            startActivityForResult(intent, 677);
                        } catch(ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (result == 34)
                        displayError(R.string.cf_wizard_error_invalid_username_or_pwd);
                    else
                        displayError(R.string.wizard_error_server_not_reachable);
                }
            });
        });
    }

    private void displayError(int stringId) {
        displayMessage(R.string.error, stringId);
    }

    /**
     * The single-argument form titles the dialog with the app name instead of the error title.
     */
    private void displayMessage(int stringId) {
        displayMessage(R.string.app_name, stringId);
    }

    /**
     * OK has no listener, so it only closes the dialog and the user stays on the page to correct
     * the input.
     */
    private void displayMessage(int titleId, int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setTitle(getString(titleId))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK closes this page with the same result.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
