/*
 * Wizard page where the installer picks the video quality. onCreate restores the current choice
 * from the UCFConfigurationManager configuration into three radio buttons. The next button writes
 * the choice back, sets the alarm to "unused" when the selected device's unusedTextAlarmMessage()
 * is true, and asks that device for the following step. A RESULT_OK from later pages finishes this
 * one with RESULT_OK, so the whole wizard unwinds.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.EVideoQuality;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;

public class CFWizardStep10 extends CDeviceConfigurationWizardBase
{

    private RadioButton radioLow;
    private RadioButton radioMedium;
    private RadioButton radioHigh;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step10);

        setPageInfo(EDviceConfigurationStep.select_video_quality, this.getClass().getName());

        // The click listener reads the radio fields only when pressed, after onCreate has assigned
        // them below.
        init();

        ((TextView) findViewById(R.id.content)).setText(Html.fromHtml(String.format(getString(R.string.cf_select_video_quality), "<i>", "</i>")));

        radioLow = findViewById(R.id.radio_low);
        radioMedium = findViewById(R.id.radio_medium);
        radioHigh = findViewById(R.id.radio_high);

        // LOW and any value not listed fall to the default branch, so the low button is checked
        // unless the stored quality is MEDIUM or HIGH.
        switch (UCFConfigurationManager.getInstance().getConfiguration().getVideoquality())
        {
            default:
                radioLow.setChecked(true);
                break;

            case MEDIUM:
                radioMedium.setChecked(true);
                break;

            case HIGH:
                radioHigh.setChecked(true);
                break;
        }
    }

    private void init()
    {

        findViewById(R.id.next_button).setOnClickListener(v ->
        {
            // If no radio button is checked, the stored quality stays as it was.
            if (radioLow.isChecked())
            {
                UCFConfigurationManager.getInstance().getConfiguration().setVideoquality(EVideoQuality.LOW);
            } else if (radioMedium.isChecked())
            {
                UCFConfigurationManager.getInstance().getConfiguration().setVideoquality(EVideoQuality.MEDIUM);
            } else if (radioHigh.isChecked())
            {
                UCFConfigurationManager.getInstance().getConfiguration().setVideoquality(EVideoQuality.HIGH);
            }
            Intent intent = new Intent();

            try
            {

                // Uses the device stored by the first wizard page.
                if (InstallationMaintenance.getDevice().unusedTextAlarmMessage())
                {
                    UCFConfigurationManager.getInstance().getConfiguration().setAlarm("unused");
                }

                Bundle bundle = new Bundle();
                // The bundle carries whether alarm detection is available, so the device's choice
                // of next step can depend on it.
                bundle.putBoolean("isAlarmDetectionAvailable", UCFConfigurationManager.getInstance().getConfiguration().isAlarmDetectionAvailable());

                intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, bundle))));
                startActivityForResult(intent, 681);
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK propagates; a later page that is cancelled leaves the user on this page.
        if (resultCode == AppCompatActivity.RESULT_OK)
        {
            setResult(AppCompatActivity.RESULT_OK);

            finish();
        }
    }
}
