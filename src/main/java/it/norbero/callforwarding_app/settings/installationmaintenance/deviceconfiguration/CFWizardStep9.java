/*
 * Edits the addressing fields of the shared UCFConfiguration held by UCFConfigurationManager. The
 * screen is filled from that object. onNext writes the static fields back into it only after every
 * one passes the IP pattern; under DHCP only the flag is written. After saving it opens the next
 * wizard step and passes RESULT_OK back when that step completes.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;

/**
 * IP addressing of the device: DHCP, or a static address, mask, gateway and optional DNS, written
 * to the shared configuration.
 */
public class CFWizardStep9 extends CDeviceConfigurationWizardBase {

    /**
     * Only the DHCP button is held; onNext treats it being unchecked as static addressing.
     */
    private RadioButton radioDhcp;
    private EditText ip;
    private EditText mask;
    private EditText gateway;
    private EditText dns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_wizard_step9);
        setPageInfo(EDviceConfigurationStep.ip_routing_options, getClass().getName());

        UCFConfiguration config = UCFConfigurationManager.getInstance().getConfiguration();
        radioDhcp = findViewById(R.id.radio_dhcp);
        ip = findViewById(R.id.edit_ip);
        mask = findViewById(R.id.edit_mask);
        gateway = findViewById(R.id.edit_gateway);
        dns = findViewById(R.id.edit_dns);
        // Static values are loaded even under DHCP, so switching to static shows what was last
        // stored.
        ip.setText(config.getIp());
        mask.setText(config.getMask());
        gateway.setText(config.getGateway());
        dns.setText(config.getDns());

        View layoutStatic = findViewById(R.id.ll_static);
        layoutStatic.setVisibility(config.isDhcp() ? View.GONE : View.VISIBLE);
        ((RadioButton) findViewById(config.isDhcp() ? R.id.radio_dhcp : R.id.radio_static)).setChecked(true);
        // Only the DHCP button is watched: the static block hides while it is checked and shows
        // otherwise.
        radioDhcp.setOnCheckedChangeListener((buttonView, isChecked) -> layoutStatic.setVisibility(isChecked ? View.GONE : View.VISIBLE));

        findViewById(R.id.next_button).setOnClickListener(v -> onNext());
    }

    private void onNext() {
        UCFConfiguration config = UCFConfigurationManager.getInstance().getConfiguration();
        // Static values are validated and stored only when static addressing is chosen; under DHCP
        // the stored address fields are left untouched.
        if (!radioDhcp.isChecked()) {
            String dnsText = dns.getText().toString().trim();
            // The same pattern isValidOnSend applies; the DNS may stay empty.
            if (!isIp(ip) || !isIp(mask) || !isIp(gateway) || (!dnsText.isEmpty() && !isIp(dns))) {
                Toast.makeText(getApplicationContext(), R.string.cf_invalid_ip_address, Toast.LENGTH_LONG).show();
                return;
            }
            // Values are trimmed the same way isIp tested them, so what passes validation is
            // exactly what is stored.
            config.setIp(ip.getText().toString().trim());
            config.setMask(mask.getText().toString().trim());
            config.setGateway(gateway.getText().toString().trim());
            // An empty DNS field is stored as the empty string.
            config.setDns(dnsText);
        }
        // The flag is written in both modes, after any static values.
        config.setDhcp(radioDhcp.isChecked());

        Intent intent = new Intent();
        try {
            // Navigation goes ahead even when nothing changed; 680 is this page's request code.
            intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
            startActivityForResult(intent, 680);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static boolean isIp(EditText field) {
        return field.getText().toString().trim().matches(UCFConfiguration.IP_REG_EXP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only success closes this page; backing out of the next step returns here with the
        // entered values still shown.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
