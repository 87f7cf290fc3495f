/*
 * Wizard page that registers itself as the info_sub1 step and picks its text by the device type
 * held by InstallationMaintenance. On Next it starts whichever activity the device names as the
 * following step. Completion travels backwards: when that page returns RESULT_OK, this page
 * returns RESULT_OK and closes, as the other wizard pages here do.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * First information page of the 1760 flows, before the QR scan.
 */
public class CFWizardStep2InfoSub1 extends CDeviceConfigurationWizardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step2_info_sub1);
        setPageInfo(EDviceConfigurationStep.info_sub1, this.getClass().getName());

        // Only the two 1760 variants get a specific text; any other type keeps the layout's
        // default content.
        if (InstallationMaintenance.getDevice().getDeviceType() == EDeviceType.CFW_1760_16)
            ((TextView) findViewById(R.id.content)).setText(R.string.cf_content_step2_info_1760_1X_sub1);
        else if (InstallationMaintenance.getDevice().getDeviceType() == EDeviceType.CFW_1760_31)
            ((TextView) findViewById(R.id.content)).setText(R.string.cf_content_step2_info_1760_31_sub1);

        init();
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                try {
                    // The next page is resolved at run time: the device maps the current step to
                    // the next one, the base class maps that step to a class name, and reflection
                    // loads the class. 669 is this page's request code.
                    intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                    startActivityForResult(intent, 669);
                } catch (ClassNotFoundException e) {
                    // If the name does not resolve, nothing starts and the user stays on this
                    // page.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out of the next page, leaves this page open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
