/*
 * Starting screen for replacing a device. It makes two model buttons visible and gives each 1760
 * button an info dialog. The 108383 button opens DeviceReplacementScanOld, where the broken device
 * is scanned before DeviceReplacementScanNew handles the new one. It extends the QR scan activity
 * but never starts a scan itself.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;

public class DeviceReplacement extends UCFQRCodeScanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_replacement);

        findViewById(R.id.cfw_1760_1X_button).setVisibility(View.VISIBLE);
        findViewById(R.id.cfw_108383_button).setVisibility(View.VISIBLE);
        // Neither 1760 button starts a replacement flow; each only opens an informational dialog.
        findViewById(R.id.cfw_1760_3X_button).setOnClickListener((view)-> {
            displayMessage(R.string.settings_device_replacement_info_1760_1X);
        });
        findViewById(R.id.cfw_1760_1X_button).setOnClickListener((view)-> {
            displayMessage(R.string.settings_device_replacement_info_1760_1X);
        });


        findViewById(R.id.cfw_108383_button).setOnClickListener((view) -> {
            Intent intent = new Intent();
            intent.setClass(this, DeviceReplacementScanOld.class);
            startActivity(intent);
        });
    }

    /**
     * Shows a titled info dialog whose OK button only closes it, since its listener is null.
     */
    private void displayMessage(int stringId) {
        new AlertDialog.Builder(this).setMessage(stringId)
                .setTitle(getString(R.string.cf_info))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }
}
