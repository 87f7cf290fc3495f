/*
 * Settings screen that sends the user to SIP id or device channel management and closes itself
 * when either sub-screen reports success. onCreate always wires the SIP id entry, and wires the
 * device channel entry and its info text only when Compatibility.isDeviceMax() is false. onClick
 * launches the chosen screen for a result, and onActivityResult turns a positive child result into
 * this screen's own RESULT_OK.
 */
package it.norbero.callforwarding_app.settings.servicemanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.servicemanagement.services.Services;
import it.norbero.callforwarding_app.settings.servicemanagement.sipid.SipId;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;

public class ServiceManagement extends UCFGenericActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_management);

        findViewById(R.id.sip_id).setOnClickListener(this);

        // The channel entry and its info are made visible and clickable only here, so on a Max
        // device they keep their layout visibility and get no listener.
        if( ! Compatibility.isDeviceMax() ) {
            findViewById(R.id.device_channels).setVisibility(View.VISIBLE);
            findViewById(R.id.device_channels).setOnClickListener(this);
            findViewById(R.id.device_channels_info).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.sip_id:
                intent.setClass(this, SipId.class);
                break;
            case R.id.device_channels:
                intent.setClass(this, Services.class);
                break;
        }
        startActivityForResult(intent, 668);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Either RESULT_OK or RESULT_FIRST_USER counts as done; the request code is not checked,
        // so a positive result from either child closes this screen with RESULT_OK.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
