/*
 * Wizard screen for up to two daily time windows, kept as "HH:MM" text and stored as parallel
 * begin and end lists in the shared configuration. onCreate loads any valid stored windows into
 * the fields, then attaches one touch handler that opens a 24-hour time picker for every field and
 * one checkbox handler that enables the fields and restores stored values. Each pick resets or
 * checks later fields against earlier ones so window 2 starts after window 1 ends, wrapping past
 * midnight. Next writes the checked windows back and starts the device's next step; an OK result
 * from it closes this screen.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;

import java.util.Locale;

public class CFWizardStep8 extends CDeviceConfigurationWizardBase {
    /**
     * check1 and check2 switch the first and second window on; the four fields hold the time text
     * that the touch handler and isValidInterval parse.
     */
    private CheckBox check1, check2;
    private TextView start1, start2, end1, end2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step8);
        setPageInfo(EDviceConfigurationStep.switch_off_wifi_connection_interval,getClass().getName());

        init();

        check1 = findViewById(R.id.check_interval_1);
        check2 = findViewById(R.id.check_interval_2);
        start1 = findViewById(R.id.start_time1);
        start2 = findViewById(R.id.start_time2);
        end1 = findViewById(R.id.end_time1);
        end2 = findViewById(R.id.end_time2);

        // With nothing stored, only check1 stays usable; its handler enables the first window's
        // fields once it is checked.
        if(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().size() < 1){
            check2.setEnabled(false);
            start1.setEnabled(false);
            start2.setEnabled(false);
            end1.setEnabled(false);
            end2.setEnabled(false);
        }
        else{
            // A window is restored only if both ends match the pattern (up to three
            // colon-separated numbers, last two 0 to 59, e.g. "22:30" but not "22:75") and differ;
            // equal ends count as no window.
            if(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")
                && UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")
                && !UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(0).equals(UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(0))){

                // These setChecked calls happen before the checkbox handler is attached, so they
                // do not run it.
                check1.setChecked(true);
                start1.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(0));
                end1.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(0));
            }
            if(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().size() > 1
                    && UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")
                    && UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")
                    && !UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(1).equals(UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(1))){

                check2.setEnabled(true);
                check2.setChecked(true);
                start2.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(1));
                end2.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(1));
            }
        }
        // The tapped field's current text seeds the picker, so each field must already hold two
        // colon-separated integers; returning false lets the touch reach the view as usual.
        View.OnTouchListener touchListener = (view, event) -> {
            int hour = Integer.parseInt(((TextView) view).getText().toString().split(":")[0]);
            int minutes = Integer.parseInt(((TextView) view).getText().toString().split(":")[1]);

            // A refused pick returns before the tapped field is updated, leaving its old time.
            TimePickerDialog picker = new TimePickerDialog(CFWizardStep8.this, (picker1, sHour, sMinute) -> {
                switch (view.getId()){
                    // A new first start collapses end1 and both fields of window 2 onto it, e.g.
                    // picking 22:00 sets all four to 22:00, and enables check2.
                    case R.id.start_time1:
                        end1.setText(String.format(Locale.getDefault(),"%02d:%02d",sHour, sMinute));
                        start2.setText(String.format(Locale.getDefault(),"%02d:%02d",sHour, sMinute));
                        end2.setText(String.format(Locale.getDefault(),"%02d:%02d",sHour, sMinute));
                        check2.setEnabled(true);
                        break;
                    case R.id.end_time1:
                        // end1 must come after start1; on success window 2 collapses onto the new
                        // end1.
                        if(!isValidInterval(start1, sHour * 100 + sMinute)){
                            Toast.makeText(getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG).show();
                            return;
                        }
                        start2.setText(String.format(Locale.getDefault(),"%02d:%02d",sHour, sMinute));
                        end2.setText(String.format(Locale.getDefault(),"%02d:%02d",sHour, sMinute));
                        check2.setEnabled(true);
                        break;
                    case R.id.start_time2:
                        // start2 must lie after end1, keeping window 2 outside window 1; end2 then
                        // collapses onto it.
                        if(!isValidInterval(end1, sHour * 100 + sMinute)){
                            Toast.makeText(getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG).show();
                            return;
                        }
                        end2.setText(String.format(Locale.getDefault(),"%02d:%02d",sHour, sMinute));
                        break;
                    case R.id.end_time2:
                        // end2 must come after start2, counted forward from start1.
                        if(!isValidInterval(start2, sHour * 100 + sMinute)){
                            Toast.makeText(getApplicationContext(), R.string.cf_error_overlapse, Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                }

                ((TextView) view).setText(String.format(Locale.getDefault(),"%02d:%02d",sHour, sMinute));
            }, hour, minutes, true);
            picker.setTitle(getString(R.string.cf_alert_set_interval));
            picker.show();
            return false;
        };
        start1.setOnTouchListener(touchListener);
        start2.setOnTouchListener(touchListener);
        end1.setOnTouchListener(touchListener);
        end2.setOnTouchListener(touchListener);

        CompoundButton.OnCheckedChangeListener checkListener = (compoundButton, enable) -> {
            // Re-enabling window 2 restores stored values when both match the pattern; unlike
            // onCreate, equal ends are not rejected here.
            if(compoundButton.getId() == R.id.check_interval_2){
                start2.setEnabled(enable);
                end2.setEnabled(enable);
                if(enable && UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().size() > 1
                        && UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")
                        && UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(1).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")){
                    check2.setChecked(true);
                    start2.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(1));
                    end2.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(1));
                }
            }
            else{
                start1.setEnabled(enable);
                end1.setEnabled(enable);
                // Turning window 1 off unchecks and locks window 2, which runs this listener again
                // for check2 and disables its fields.
                if(!enable){
                    check2.setChecked(false);
                    check2.setEnabled(false);
                }
                else if(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().size() > 0
                        && UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")
                        && UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(0).matches("^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$")){

                    check2.setEnabled(true);
                    // check1 is already checked here, so this does not fire the listener again.
                    check1.setChecked(true);
                    start1.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().get(0));
                    end1.setText(UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().get(0));
                }
            }
        };
        check1.setOnCheckedChangeListener(checkListener);
        check2.setOnCheckedChangeListener(checkListener);
    }

    // Times are compared as HHMM values relative to the first start time, wrapping past midnight
    private boolean isValidInterval(TextView startInterval,int end){
        // Example: start1 22:00, end1 01:00, candidate start2 23:00 gives currentStart
        // 100-2200+2400 = 300 and end 2300-2200 = 100, so the pick is refused as it falls inside
        // window 1.
        int base = 2400;
        // "22:30" joins to 2230; HHMM integers keep time order, so differences order correctly
        // even though they are not minutes.
        int start = Integer.parseInt(start1.getText().toString().split(":")[0]+start1.getText().toString().split(":")[1]);
        int currentStart = Integer.parseInt(startInterval.getText().toString().split(":")[0]+startInterval.getText().toString().split(":")[1]) - start;
        end = end - start;

        if(currentStart < 0)
            currentStart += base;
        if(end < 0)
            end += base;

        // Strictly greater, so an end equal to its start, giving 0 > 0, is refused.
        return end > currentStart;
    }

    private void init(){
        findViewById(R.id.next_button).setOnClickListener(v -> {

                        // The lists are emptied and refilled in order from the checked windows, so
                        // with only check2 checked its window lands at index 0.
                        UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().clear();
                        UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().clear();
                        if(check1.isChecked()){
                            UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().add(start1.getText().toString());
                            UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().add(end1.getText().toString());
                        }
                        if(check2.isChecked()){
                            UCFConfigurationManager.getInstance().getConfiguration().getNowifibeginlist().add(start2.getText().toString());
                            UCFConfigurationManager.getInstance().getConfiguration().getNowifiendlist().add(end2.getText().toString());
                        }

                        Intent i = new Intent();
                        try {
                            // No data is passed to the device's step choice; the class name is
                            // loaded by reflection.
                            i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
                            startActivityForResult(i, 679);
                        } catch (ClassNotFoundException e) { e.printStackTrace(); }
                    });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result, whatever the request code, is passed up and this screen closes.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }
}
