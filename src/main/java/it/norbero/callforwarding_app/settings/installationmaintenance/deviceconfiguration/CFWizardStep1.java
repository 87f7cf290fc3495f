/*
 * First wizard page, where the installer picks a device model. onCreate fills the shared step
 * table, marks this page as choice_of_device, publishes the class-name prefix, wires the model
 * buttons and applies the current registration status. If the installer-tools data is valid, it
 * skips the choice and selects the model named in that data. onDeviceSelected stores the device in
 * InstallationMaintenance and opens the page for the device's next step, and registrationChanged
 * keeps the buttons in line with later status changes.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;

public class CFWizardStep1 extends CDeviceConfigurationWizardBase implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step1);
        ((TextView) findViewById(R.id.content)).setText(getString(R.string.cf_content_step1));

        // Must run before any step lookup here or in later pages, because the table is static and
        // otherwise empty.
        initializeWizardPagesInfo();

        setPageInfo(EDviceConfigurationStep.choice_of_device, this.getClass().getName());

        // Example: a class name ending in CFWizardStep1 becomes one ending in CFWizardStep.
        InstallationMaintenance.CF_ACTIVTY_PREFIX = this.getClass().getName().replace("Step1", "Step");

        init();
        updateRegistrationStatus(UCFManager.getInstance().getRegistrationStatus());

        if (UCFInstallerToolsDataManager.getInstance().hasValidData())
        {
            onDeviceSelected(EDeviceType.fromString(UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo().getModel()));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to this page, not only on first creation, so each visit requests a
        // login again.
        UCFManager.loginNow();
    }

    private void onDeviceSelected(EDeviceType deviceType)
    {
        UCFDevice device = UCFDevice.convertToDevice(deviceType);
        // Falls back to the QR-code scan page when the type has no device. Otherwise the device
        // decides the step that follows choice_of_device, with no extra bundle.
        EDviceConfigurationStep step = EDviceConfigurationStep.scan_qr_code;

        if (null != device)
            step = device.getnextWizardStep(wizard_page, null);

        // Stored before the next page starts, because later pages read it through
        // InstallationMaintenance.getDevice().
        InstallationMaintenance.setDevice(device);
        Intent intent = new Intent();

        try
        {
            intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(step)));
            // With installer-tools data, the new page replaces the whole task and this page
            // finishes, so back does not return to the model choice. Without that data, the page
            // opens for a result, so a RESULT_OK can close this page too.
            if (UCFInstallerToolsDataManager.getInstance().hasValidData())
            {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else
                startActivityForResult(intent, 667);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private void init()
    {
        findViewById(R.id.cfw_XXXX58_button).setOnClickListener(this);
        findViewById(R.id.cfw_1XXX58A_button).setOnClickListener(this);
        findViewById(R.id.cfw_108383_button).setOnClickListener(this);
        findViewById(R.id.cfw_7540X_button).setOnClickListener(this);
        findViewById(R.id.cfw_172398_button).setOnClickListener(this);
        findViewById(R.id.cfw_1760_1X_button).setOnClickListener(this);
        findViewById(R.id.cfw_1760_3X_button).setOnClickListener(this);

        findViewById(R.id.cfw_1760_1X_button).setVisibility(View.VISIBLE);
        findViewById(R.id.cfw_108383_button).setVisibility(View.VISIBLE);
    }

    private void updateRegistrationStatus(ERegistrationStatus status)
    {
        if (null == status) return;

        // Statuses other than the four listed leave Main.isRegistrationOk at its previous value,
        // but the buttons are still refreshed from it.
        switch (status)
        {

            case IncomingDisabled:
            case Ok:
                Main.isRegistrationOk = true;
                break;

            case None:
            case Failed:
                Main.isRegistrationOk = false;
                break;

            default:
                break;
        }

        // Only these four models need a working registration; the 108383, 1760_1X and 1760_3X
        // buttons stay enabled regardless.
        findViewById(R.id.cfw_XXXX58_button).setEnabled(Main.isRegistrationOk);
        findViewById(R.id.cfw_1XXX58A_button).setEnabled(Main.isRegistrationOk);
        findViewById(R.id.cfw_7540X_button).setEnabled(Main.isRegistrationOk);
        findViewById(R.id.cfw_172398_button).setEnabled(Main.isRegistrationOk);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the menus above, only RESULT_OK closes this page; RESULT_FIRST_USER leaves it
        // open.
        if (resultCode == AppCompatActivity.RESULT_OK)
        {
            setResult(AppCompatActivity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void registrationChanged(ERegistrationStatus status)
    {
        updateRegistrationStatus(status);
    }

    @Override
    public void onClick(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (v.getId())
        {
            case R.id.cfw_XXXX58_button:
                onDeviceSelected(EDeviceType.CFW_XXXX_58);
                break;
            case R.id.cfw_1XXX58A_button:
                onDeviceSelected(EDeviceType.CFW_1XXX_58A);
                break;
            // This model is selected only after the warning is acknowledged with OK; dismissing
            // the dialog any other way selects nothing.
            case R.id.cfw_108383_button:
                builder.setMessage(R.string.cf_warning_device_shall_be_configured_with_2vit)
                        .setTitle(getString(R.string.warning))
                        .setPositiveButton(R.string.button_ok,
                                (dialog, id) -> {
                                    onDeviceSelected(EDeviceType.CFW_1083_83);
                                })
                        .create().show();

                break;
            // The 1760_1X button selects CFW_12050250, not a 1760 type.
            case R.id.cfw_1760_1X_button:
                onDeviceSelected(EDeviceType.CFW_12050250);
                break;
            case R.id.cfw_1760_3X_button:
                onDeviceSelected(EDeviceType.CFW_1760_31);
                break;
            case R.id.cfw_7540X_button:
                onDeviceSelected(EDeviceType.CFW_7540X);
                break;
            case R.id.cfw_172398_button:
                onDeviceSelected(EDeviceType.CFW_1723_98);
                break;
        }
    }
}
