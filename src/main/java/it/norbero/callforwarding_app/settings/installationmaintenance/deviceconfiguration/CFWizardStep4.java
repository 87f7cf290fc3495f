/*
 * Wizard page for the check_device_configuration_status step. Its text comes from UCFDeviceManager
 * for the current device, and Next opens the step the device names next. A RESULT_OK from that
 * page is passed back while this one closes.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;

/**
 * Tells the installer how to check that the device is ready to be configured, before connecting
 * to its hotspot.
 */
public class CFWizardStep4 extends CDeviceConfigurationWizardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step4);
        setPageInfo(EDviceConfigurationStep.check_device_configuration_status, getClass().getName());
        ((TextView) findViewById(R.id.content)).setText(UCFDeviceManager.getCheckDeviceConfigurationStatusMessage(this, InstallationMaintenance.getDevice()));

        // Same navigation as the other wizard pages: next step from the device, class name from
        // the base class, class loaded by name. 677 is this page's request code.
        findViewById(R.id.next_button).setOnClickListener(v -> {
            Intent intent = new Intent();
            try {
                intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                startActivityForResult(intent, 677);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only success closes this page, so backing out of the next page returns here.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
