/*
 * Sending page of the wizard. It shows a device-specific HTML message, and on Next it copies the
 * device's personal SIP credentials into the shared configuration, checks the configuration for
 * the device type and hands it to UCFConfigurationManager for sending, with this activity as
 * listener. The manager then calls OnConfigurationSent. The wizard moves to the next step only
 * when the connection succeeded and the configuration read back from the device equals the local
 * one, and it does so in a new task that replaces the current one.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.IConfigurationSentListener;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class CFWizardStep13 extends CDeviceConfigurationWizardBase implements IConfigurationSentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step13);
        setPageInfo(EDviceConfigurationStep.send_config_to_device, this.getClass().getName());

        // The message is set only when a device is present; otherwise the layout's own text stays.
        if (InstallationMaintenance.getDevice() != null) {
            TextView txtContent = findViewById(R.id.content);
            txtContent.setText(Html.fromHtml(UCFDeviceManager.getStoreConfigurationMessage(this,
                                                                                           InstallationMaintenance.getDevice())));
        }

        init();
    }

    private void init() {
        final View btn_Next = findViewById(R.id.next_button);
        btn_Next.setOnClickListener((view) -> {
            sendConfiguration();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void sendConfiguration() {
        UCFSipCredentials credentials = InstallationMaintenance.getDevice().getPersonalSipCredentials();

        // Without personal credentials, the configuration keeps whatever login and password it
        // already holds.
        if (credentials != null) {
            UCFConfigurationManager.getInstance().getConfiguration().setLogin(credentials.getUsername());
            UCFConfigurationManager.getInstance().getConfiguration().setPassword(credentials.getPassword());
        }

        // Validation depends on the device type; a configuration that fails is not sent and only a
        // toast is shown.
        if (!UCFConfigurationManager.getInstance().getConfiguration().isValidOnSend(InstallationMaintenance.getDevice().getDeviceType())) {
            Toast.makeText(getApplicationContext(), R.string.cf_not_valid, Toast.LENGTH_LONG).show();
        } else {
            UCFConfigurationManager.getInstance().sendConfiguration(this);
        }
    }

    @Override
    public void OnConfigurationSent(UCFConfigurationManager caller) {
        // Equality between the received and the local configuration confirms the device stored
        // exactly what was sent. A mismatch, a missing reply or a failed connection counts as a
        // failure and keeps the user on this page to retry.
        if (caller.connectionSucceeded() && caller.getReceivedConfiguration() != null && caller.getReceivedConfiguration().equals(UCFConfigurationManager.getInstance().getConfiguration())) {
            // The configured flag is set only for devices that request it, and it records whether
            // installer tools data was valid at that moment.
            if (InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice().deviceConfiguredFlagRequested()) {
                UCFDeviceTestManager.getInstance().setDeviceConfigured(true);
                UCFDeviceTestManager.getInstance().setDeviceConfiguredFromInstallerTools(UCFInstallerToolsDataManager.getInstance().hasValidData());
            }

            Intent intent = new Intent();
            try {
                intent.setClass(getApplicationContext(),
                                Class.forName(getClassNameByStep(
                                InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                // NEW_TASK with CLEAR_TASK removes the whole wizard back stack, so unlike the
                // earlier pages no result travels back down the chain.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.cf_sending_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a cancellable warning with the given message; OK retries sendConfiguration, while
     * cancelling only closes the dialog.
     */
    private void showWarningDialog(@StringRes final int msgResId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(msgResId);
        dialogBuilder.setTitle(R.string.warning);
        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendConfiguration();
            }
        });
        dialogBuilder.setCancelable(true);

        dialogBuilder.create().show();
    }
}
