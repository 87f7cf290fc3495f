/*
 * Wizard page for the remaining device options: two name-tag lines, loudspeaker volume, several
 * feature switches, language, and door and gate relay timings. onCreate maps each value of the
 * shared configuration onto its widget, and the Next handler maps the widgets back. It converts
 * between the configuration's 1-based volume and language numbers and the widgets' 0-based
 * positions, and between integer seconds and the "N s" strings of the relay timing array. After
 * saving, it opens the device's next step and closes itself when that step returns RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CFWizardStep12 extends CDeviceConfigurationWizardBase
{
    /**
     * The widgets are kept in fields because the Next listener is created in init() before they
     * are looked up; it reads them only when clicked.
     */
    private EditText edtTagName1, edtTagName2;
    private SeekBar sbLspVolume;
    /**
     * swGateRelay is inverted relative to the configuration: checked means the gate relay is
     * disabled.
     */
    private SwitchCompat swDdaFunction, swCipFunction, swWirelessDoorOpen, swGateRelay;
    private Spinner spnDoorRelayTiming, spnGateRelayTiming;
    private LinearLayout lyGateRelayTiming;
    private Spinner spnLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step12);
        setPageInfo(EDviceConfigurationStep.other_config, this.getClass().getName());

        init();

        edtTagName1 = findViewById(R.id.name_tag_edit_1);
        edtTagName2 = findViewById(R.id.name_tag_edit_2);
        sbLspVolume = findViewById(R.id.lsp_volume);
        swDdaFunction = findViewById(R.id.switch_dda_function);
        swCipFunction = findViewById(R.id.switch_cip_function);
        swWirelessDoorOpen = findViewById(R.id.switch_wireless_door_open);
        swGateRelay = findViewById(R.id.switch_chime_relay);
        spnLanguage = findViewById(R.id.spn_language);
        spnDoorRelayTiming = findViewById(R.id.spn_door_relay_timing);
        spnGateRelayTiming = findViewById(R.id.spn_gate_relay_timing);
        lyGateRelayTiming = findViewById(R.id.ly_gate_relay_timing);

        // This listener is registered before setChecked below, so the initial state also passes
        // through it; checked hides the gate timing row and unchecked shows it.
        swGateRelay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            lyGateRelayTiming.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        });

        final String tagName = UCFConfigurationManager.getInstance().getConfiguration().getTagName();
        // The tag is stored as one string with an optional newline between the two lines. For
        // example "Smith\nFlat 2" fills both fields, while "Smith" fills only the first.
        String[] splittedName = tagName.split("\n");

        final String tagName1 = (tagName == null || tagName.isEmpty() ? "" : splittedName[0]);
        final String tagName2 = (tagName == null || tagName.isEmpty() || splittedName.length <= 1 ? "" : splittedName[1]);

        edtTagName1.setText(tagName1);
        edtTagName2.setText(tagName2);

        // Progress runs 0 to 4 while the stored volume runs 1 to 5, hence the offset of one here
        // and on save; a volume of 3 shows as progress 2.
        sbLspVolume.setMax(4);
        sbLspVolume.setProgress(UCFConfigurationManager.getInstance().getConfiguration().getLspVolume() - 1);
        swDdaFunction.setChecked(UCFConfigurationManager.getInstance().getConfiguration().isDdaFunctionEnabled());
        swCipFunction.setChecked(UCFConfigurationManager.getInstance().getConfiguration().isCipSoundFunctionEnabled());
        swWirelessDoorOpen.setChecked(UCFConfigurationManager.getInstance().getConfiguration().isWirelessDoorOpenEnabled());
        swGateRelay.setChecked(!UCFConfigurationManager.getInstance().getConfiguration().isGateRelayEnabled());

        List<String> languages = Arrays.asList(getResources().getStringArray(R.array.languages));
        String[] splitted;

        List<String> languageNames = new ArrayList<>();

        // Each entry is expected to contain a " - " separator, and only the text after it is
        // shown. List positions stay aligned with the resource array, so the selected position
        // maps back to the same entry.
        for (String language : languages) {
            // Keep only the part after " - " as the displayed name
            splitted = language.split(" - ");
            languageNames.add(splitted[1]);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                languageNames);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnLanguage.setAdapter(adapter);

        String languageCode = Locale.getDefault().getLanguage();
        int itemPosition;

        // Stored languages are 1-based, so language 1 selects position 0; a value of 0 or less
        // means no language is set.
        if (UCFConfigurationManager.getInstance().getConfiguration().getLanguage() >= 1) {
            itemPosition = UCFConfigurationManager.getInstance().getConfiguration().getLanguage() - 1;
        } else {
            // If no language set, set it to default phone language.
            // If not found, use the first entry.
            itemPosition = languages.size() - 1;
            // The loop scans from the last entry down and stops at the first entry whose
            // upper-cased text starts with the phone's language code. It never tests position 0,
            // so the first entry becomes the fallback when nothing matches.
            while (itemPosition > 0 &&
                    !languages.get(itemPosition).toUpperCase().startsWith(languageCode.toUpperCase()))
                itemPosition--;
        }

        spnLanguage.setSelection(itemPosition);

        String[] relayTimings = getResources().getStringArray(R.array.relay_timing);
        // Finds the array entry equal to the stored seconds plus " s", so 5 matches "5 s"; when no
        // entry matches, the index ends at -1.
        int index = relayTimings.length - 1;

        while (index >= 0 && !relayTimings[index].equals(UCFConfigurationManager.getInstance().getConfiguration()
                                                                 .getDoorRelayTiming() + " s"))
            index--;

        spnDoorRelayTiming.setSelection(index);

        // Visibility is set again from the configuration, following the same rule as the listener,
        // since the switch holds the negated flag.
        if (!UCFConfigurationManager.getInstance().getConfiguration().isGateRelayEnabled()) {
            lyGateRelayTiming.setVisibility(View.GONE);
        } else {
            lyGateRelayTiming.setVisibility(View.VISIBLE);
        }

        index = relayTimings.length - 1;
        while (index >= 0 && !relayTimings[index].equals(UCFConfigurationManager.getInstance().getConfiguration().
                                                                 getGateRelayTiming() + " s"))
            index--;

        spnGateRelayTiming.setSelection(index);
    }

    private void init()
    {
        final View btn_Next = findViewById(R.id.next_button);
        btn_Next.setOnClickListener(view -> {
            String tagName1 = edtTagName1.getText().toString().trim();
            String tagName2 = edtTagName2.getText().toString().trim();

            // Both lines are trimmed, and the newline is added only when the second line is
            // non-empty. An empty first line with a filled second line gives a string starting
            // with the newline, which still passes the empty check.
            final String tag_name = tagName1 + (tagName2.isEmpty() ? "" : "\n" + tagName2);

            if (tag_name.isEmpty())
            {
                Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_name_tag),
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                // save in local configuration
                UCFConfigurationManager.getInstance().getConfiguration().setTagName(tag_name);
                // Adds back the offset removed when loading, so progress 0 to 4 is stored as
                // volume 1 to 5.
                UCFConfigurationManager.getInstance().getConfiguration().setLspVolume(sbLspVolume.getProgress() + 1);
                UCFConfigurationManager.getInstance().getConfiguration().setDdaFunctionEnabled(swDdaFunction.isChecked());
                UCFConfigurationManager.getInstance().getConfiguration().setLanguage(
                        spnLanguage.getSelectedItemPosition() + 1);
                UCFConfigurationManager.getInstance().getConfiguration().setCipSoundFunctionEnabled(swCipFunction.isChecked());
                UCFConfigurationManager.getInstance().getConfiguration().setWirelessDoorOpenEnabled(swWirelessDoorOpen.isChecked());
                UCFConfigurationManager.getInstance().getConfiguration().setGateRelayEnabled(!swGateRelay.isChecked());
                // Strips the " s" suffix before parsing, so "5 s" is stored as 5.
                UCFConfigurationManager.getInstance().getConfiguration().setDoorRelayTiming(Integer.parseInt(
                        spnDoorRelayTiming.getSelectedItem().toString().replace(" s", "")));
                // The gate relay timing is read from its spinner only when the relay is enabled
                // (switch unchecked); otherwise 1 is stored.
                if(!swGateRelay.isChecked())
                    UCFConfigurationManager.getInstance().getConfiguration().setGateRelayTiming(
                    Integer.parseInt(spnGateRelayTiming.getSelectedItem().toString().replace(" s", "")));
                else
                    UCFConfigurationManager.getInstance().getConfiguration().setGateRelayTiming(1);

                Intent intent = new Intent();
                try
                {
                    // As on the other pages, a missing class is only printed, and the
                    // configuration has already been updated.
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
        // Passes success from the next page back down, so the whole wizard chain closes.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
