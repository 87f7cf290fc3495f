/*
 * Second information page of the same kind: for CFW_1760_16 and CFW_1760_31 it swaps in their
 * sub-step 3 text, and Next opens the step the chosen device reports after this one. It reads
 * InstallationMaintenance.getDevice() both in onCreate and on click, so a device must be set
 * before the page opens. When the child returns RESULT_OK, this page returns the same result and
 * closes, passing success back to the page that started it.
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

public class CFWizardStep2InfoSub3 extends CDeviceConfigurationWizardBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step2_info_sub3);
        setPageInfo(EDviceConfigurationStep.info_sub3, this.getClass().getName());

        if (InstallationMaintenance.getDevice().getDeviceType() == EDeviceType.CFW_1760_16)
            ((TextView) findViewById(R.id.content)).setText(R.string.cf_content_step2_info_1760_1X_sub3);
        else if (InstallationMaintenance.getDevice().getDeviceType() == EDeviceType.CFW_1760_31)
            ((TextView) findViewById(R.id.content)).setText(R.string.cf_content_step2_info_1760_31_sub3);
        init();
    }

    private void init() {
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                try {
                    // Request 669 matches the other wizard pages; a class name that cannot be
                    // loaded is printed and nothing is opened.
                    intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                    startActivityForResult(intent, 669);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result of RESULT_OK closes this page, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
