/*
 * Wizard page that collects the alarm trigger message. It preloads the text from the shared
 * configuration held by UCFConfigurationManager, checks the edited text when Next is tapped,
 * writes it back and opens the page for the device's next wizard step. When that page reports
 * RESULT_OK, this page passes the same result back and closes, so the chain of wizard activities
 * unwinds one page at a time.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;

public class CFWizardStep11 extends CDeviceConfigurationWizardBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step11);
        setPageInfo(EDviceConfigurationStep.alarm_trigger_message, this.getClass().getName());

        init();

        final EditText edtAlarmMessage = findViewById(R.id.alarm_textname_edit);
        // The field is filled after init(), and the Next listener reads the edit text again when
        // clicked, so it always uses what the user typed rather than this preloaded value.
        final String alarmMessage = UCFConfigurationManager.getInstance().getConfiguration().getAlarm();
        edtAlarmMessage.setText(alarmMessage);
    }

    private void init()
    {
        final View btn_Next = findViewById(R.id.next_button);
        btn_Next.setOnClickListener(view -> {
            final EditText edt_AlarmMessage = findViewById(R.id.alarm_textname_edit);
            final String alarmMessage = edt_AlarmMessage.getText().toString();
            // An empty entry and a text rejected by isAlarmNameValid get different toasts; only
            // text that passes both checks is stored and moves the wizard on.
            if(alarmMessage.equals(""))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_alarmtext),
                        Toast.LENGTH_SHORT).show();
            }
            else if (!UCFConfiguration.isAlarmNameValid(alarmMessage))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_alarmtext),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                // save in local configuration
                UCFConfigurationManager.getInstance().getConfiguration().setAlarm(alarmMessage);

                Intent intent = new Intent();
                try
                {
                    // The current device is asked for the step that follows this page's step, and
                    // the class name for that step is resolved by reflection. If no such class
                    // exists, the exception is only printed, and the user stays on this page with
                    // the alarm already saved.
                    intent.setClass(getApplicationContext(),
                            Class.forName(getClassNameByStep(
                                    InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                    startActivityForResult(intent, 682);
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code keeps this page open for further edits; the request code itself is
        // not checked.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
