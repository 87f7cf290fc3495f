/*
 * Wizard screen where the user chooses how the device connects: wired, or Wi-Fi with either a
 * scanned network from a spinner or a hand-typed SSID and encryption type (advanced mode).
 * onCreate finds the widgets, attaches listeners, then sets the radio buttons and the advanced box
 * from the shared configuration from UCFConfigurationManager, which fires those listeners to fill
 * or empty the spinner. The scanned SSID, key and quality lists are read at the same index
 * throughout. On Next, the handler from init writes the choice back to that configuration and
 * starts the step the device picks next; an OK result from that step closes this screen too.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.util.ArrayList;
import java.util.List;

public class CFWizardStep7 extends CDeviceConfigurationWizardBase {
    /**
     * wifiSpin lists scanned networks by position in the configuration's lists, while encryption
     * is indexed by the wifi_encryption string array.
     */
    private Spinner wifiSpin, encryption;
    private EditText ssid, pwd;
    private CheckBox cbAdvanced;
    private RadioButton wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step7);
        setPageInfo(EDviceConfigurationStep.choose_connection_type,getClass().getName());

        // init only registers the Next handler, which reads the widget fields at click time, so
        // calling it before they are assigned below works.
        init();

        wifiSpin = findViewById(R.id.spinner_wifi);
        cbAdvanced = findViewById(R.id.cb_advanced);
        wifi = findViewById(R.id.radio_wifi);
        ssid = findViewById(R.id.edit_ssid);
        pwd = findViewById(R.id.edit_password);
        encryption = findViewById(R.id.spinner_encryption);
        CheckBox cbPwd= findViewById(R.id.cb_show_password);
        // Checked removes the transformation so the password shows as plain text; unchecked masks
        // it again.
        cbPwd.setOnCheckedChangeListener((buttonView, isChecked) -> pwd.setTransformationMethod( isChecked ? null : new PasswordTransformationMethod() ));

        View layoutWifi = findViewById(R.id.ll_wifi);
        RadioButton wired = findViewById(R.id.radio_wired);
        // The wired option is hidden only when a device is set and reports itself Wi-Fi only for
        // the configured model; with no device the option stays.
        if(InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice().isWifiOnly(UCFConfigurationManager.getInstance().getConfiguration().getModel()))
            wired.setVisibility(View.GONE);

        // One adapter over the scanned SSID list, reused each time Wi-Fi or non-advanced mode is
        // selected.
        WifiArrayAdapter wifiAdapter = new WifiArrayAdapter(this,UCFConfigurationManager.getInstance().getConfiguration().getWifissidlist());
        wifiAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // The two radios are kept opposite by hand here. Choosing Wi-Fi fills the spinner and
        // preselects the stored SSID; leaving it clears the password, drops advanced mode, empties
        // the spinner and hides the keyboard.
        wifi.setOnCheckedChangeListener((buttonView, isChecked) -> {
            wired.setChecked(!isChecked);
            layoutWifi.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            if(isChecked){
                wifiSpin.setAdapter(wifiAdapter);
                // If the stored SSID is not in the scan list no selection is made, so the spinner
                // keeps its default.
                for(int i = 0; i < UCFConfigurationManager.getInstance().getConfiguration().getWifissidlist().size(); i ++){
                    if(UCFConfigurationManager.getInstance().getConfiguration().getWifissidlist().get(i).equals(UCFConfigurationManager.getInstance().getConfiguration().getWifissid())){
                        wifiSpin.setSelection(i);
                        break;
                    }
                }
            }else{
                pwd.setText("");
                cbAdvanced.setChecked(false);
                ArrayList<String> strings = new ArrayList<>();
                wifiSpin.setAdapter(new ArrayAdapter(getApplicationContext(),R.layout.spinner_item, strings));
            }
            if(!isChecked){
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pwd.getWindowToken(), 0);
            }
        });
        // Advanced mode means typing the SSID: checking it forces Wi-Fi on, shows the manual
        // fields and disables the spinner; unchecking it while on Wi-Fi restores the scanned list
        // and stored selection.
        cbAdvanced.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) wifi.setChecked(true);
            findViewById(R.id.ll_advanced).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            wifiSpin.setEnabled(wifi.isChecked() && ! isChecked);
            if(wifi.isChecked() && ! isChecked) {
                wifiSpin.setAdapter(wifiAdapter);
                for(int i = 0; i < UCFConfigurationManager.getInstance().getConfiguration().getWifissidlist().size(); i ++){
                    if(UCFConfigurationManager.getInstance().getConfiguration().getWifissidlist().get(i).equals(UCFConfigurationManager.getInstance().getConfiguration().getWifissid())) {
                        wifiSpin.setSelection(i);
                        break;
                    }
                }
            }else{
                // Runs after any Wi-Fi listener call triggered above, so in advanced mode the
                // spinner ends up empty even though that listener set the adapter.
                wifiSpin.setAdapter(null);
            }
        });
        // Remembers the last selected network so the password is cleared when it changes
        Object[] oldSelection = new Object[1];
        wifiSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compared by reference. The first selection only records the item, so a password
                // loaded from the configuration is kept; each later change of network clears it.
                if(parent.getSelectedItem() != oldSelection[0]) {
                    if(oldSelection[0] != null)
                        pwd.setText("");
                    oldSelection[0] = parent.getSelectedItem();
                }
                // Entry 0 of wifi_encryption stands for an empty key, so a network whose key is ""
                // selects the first entry; any other key must equal an entry's text exactly to
                // change the selection.
                String key = UCFConfigurationManager.getInstance().getConfiguration().getWifikeylist().get(position);
                String[] enc_list = getResources().getStringArray(R.array.wifi_encryption);
                for(int i = 0; i < enc_list.length; i ++){
                    String wifiKey = i == 0 ? "" : enc_list[i];
                    if(key.equals(wifiKey)) {
                        encryption.setSelection(i);
                        break;
                    }
                }
                // Quality entries are parsed as integers; anything below 31 shows a warning each
                // time such a network is selected, e.g. 25 warns and 40 does not.
                int quality = Integer.parseInt(UCFConfigurationManager.getInstance().getConfiguration().getWifiqualitylist().get(wifiSpin.getSelectedItemPosition()));
                if(quality < 31){
                    new AlertDialog.Builder(CFWizardStep7.this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.cf_alert_wifi_power))
                            .setPositiveButton("SERVER_OK",null)
                            .create().show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This device type is set to Wi-Fi regardless of the stored flag; others follow isEth. A
        // change of checked state here fires the Wi-Fi listener above.
        if(InstallationMaintenance.deviceType == EDeviceType.CFW_1723_98) {
            wired.setChecked(false);
            wifi.setChecked(true);
        }else {
            wired.setChecked(UCFConfigurationManager.getInstance().getConfiguration().isEth());
            wifi.setChecked(!UCFConfigurationManager.getInstance().getConfiguration().isEth());
        }

        // Set explicitly because the Wi-Fi listener runs only when its checked state actually
        // changes.
        layoutWifi.setVisibility(wifi.isChecked() ? View.VISIBLE : View.INVISIBLE);
        // The ternary applies to the whole || chain: advanced mode starts on only for Wi-Fi with a
        // non-empty stored SSID absent from the scan list, e.g. isEth false, SSID "Home", list
        // without "Home".
        cbAdvanced.setChecked(UCFConfigurationManager.getInstance().getConfiguration().isEth() ||
                                UCFConfigurationManager.getInstance().getConfiguration().getWifissid().equals("") ||
                                            UCFConfigurationManager.getInstance().getConfiguration().getWifissidlist().contains(UCFConfigurationManager.getInstance().getConfiguration().getWifissid()) ? false : true);
        // Again set directly, since unchanged state would not fire the advanced listener.
        findViewById(R.id.ll_advanced).setVisibility(cbAdvanced.isChecked() ? View.VISIBLE : View.GONE);

        // Unlike the spinner handler, the stored key is matched against every entry's text,
        // including entry 0.
        if(!UCFConfigurationManager.getInstance().getConfiguration().isEth()){
            ssid.setText(UCFConfigurationManager.getInstance().getConfiguration().getWifissid());
            pwd.setText(UCFConfigurationManager.getInstance().getConfiguration().getWifipassword());
            String[] enc_list = getResources().getStringArray(R.array.wifi_encryption);
            for(int i = 0; i < enc_list.length; i ++){
                if(enc_list[i].equals(UCFConfigurationManager.getInstance().getConfiguration().getWifikey())) {
                    encryption.setSelection(i);
                    break;
                }
            }
        }
    }

    private void init(){
        findViewById(R.id.next_button).setOnClickListener(v -> {
                        // Written before validation, so an early return for a missing SSID still
                        // leaves the wired or Wi-Fi choice saved.
                        UCFConfigurationManager.getInstance().getConfiguration().setEth(! wifi.isChecked());

                        if(wifi.isChecked()){
                            // Manual mode needs a non-empty SSID and stores the encryption
                            // spinner's text as the key.
                            if(cbAdvanced.isChecked()){
                                if(ssid.getText().toString().equals("")){
                                    Toast.makeText(getApplicationContext(), R.string.cf_insert_wifi, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                UCFConfigurationManager.getInstance().getConfiguration().setWifissid(ssid.getText().toString());
                                UCFConfigurationManager.getInstance().getConfiguration().setWifikey(encryption.getSelectedItem().toString());
                            }
                            else{
                                int selectedPosition = wifiSpin.getSelectedItemPosition();

                                // Position is -1 when nothing is selected, as when the scan list
                                // is empty.
                                if(selectedPosition < 0){
                                    Toast.makeText(getApplicationContext(), R.string.cf_select_wifi, Toast.LENGTH_LONG).show();
                                    return;
                                }

                                UCFConfigurationManager.getInstance().getConfiguration().setWifissid(UCFConfigurationManager.getInstance().getConfiguration().getWifissidlist().get(selectedPosition));
                                UCFConfigurationManager.getInstance().getConfiguration().setWifikey(UCFConfigurationManager.getInstance().getConfiguration().getWifikeylist().get(selectedPosition));
                            }
                            // The password field is stored in both Wi-Fi modes.
                            UCFConfigurationManager.getInstance().getConfiguration().setWifipassword(pwd.getText().toString());
                        }
                        // Runs for wired too: a key equal to entry 0 becomes the empty string, and
                        // one equal to entry 3 is rewritten to entry 2, so wifi_encryption needs
                        // at least four entries whenever the key is not entry 0.
                        if(UCFConfigurationManager.getInstance().getConfiguration().getWifikey().equals(getResources().getStringArray(R.array.wifi_encryption)[0]))
                            UCFConfigurationManager.getInstance().getConfiguration().setWifikey("");
                        else if(UCFConfigurationManager.getInstance().getConfiguration().getWifikey().equals(getResources().getStringArray(R.array.wifi_encryption)[3]))
                            UCFConfigurationManager.getInstance().getConfiguration().setWifikey(getResources().getStringArray(R.array.wifi_encryption)[2]);

                        Intent i = new Intent();
                        try {
                            Bundle data = new Bundle();
                            // The device uses isEth to choose the following step, whose class name
                            // is then loaded by reflection.
                            data.putBoolean("isEth", UCFConfigurationManager.getInstance().getConfiguration().isEth());
                            i.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, data))));
                            startActivityForResult(i, 678);
                        } catch (ClassNotFoundException e) { e.printStackTrace(); }
                    });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked; any OK result is passed up and this screen closes, so
        // success travels back through each step that does the same.
        if(resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Dropdown rows get a signal icon on the right from the quality at the same position: under 8
     * bad, under 30 low, under 50 medium, else high; e.g. 45 gives medium.
     */
    private class WifiArrayAdapter extends ArrayAdapter{

        WifiArrayAdapter(Context context, List strings) {
            super(context, R.layout.spinner_item, strings);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent){
            View view = super.getDropDownView(position, convertView, parent);
            Drawable d;
            int quality = Integer.parseInt(UCFConfigurationManager.getInstance().getConfiguration().getWifiqualitylist().get(position));
            // Context.getDrawable is used above API 21, the older Resources call otherwise.
            if(quality < 8)
                d = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? getDrawable(R.drawable.wifi_bad) : getResources().getDrawable(R.drawable.wifi_bad);
            else if(quality < 30)
                d = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? getDrawable(R.drawable.wifi_low) : getResources().getDrawable(R.drawable.wifi_low);
            else if(quality < 50)
                d = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? getDrawable(R.drawable.wifi_medium) : getResources().getDrawable(R.drawable.wifi_medium);
            else
                d = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? getDrawable(R.drawable.wifi_high) : getResources().getDrawable(R.drawable.wifi_high);

            TextView textView = (TextView) view;
            textView.setCompoundDrawablesWithIntrinsicBounds(null,null,d,null);
            // Rows are 40dp tall, while the 30 left padding is in raw pixels.
            textView.setHeight((int) UCFUtils.convertDpToPixel(40,CFWizardStep7.this));
            textView.setPadding(30,0,0,0);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            return view;
        }
    }
}
