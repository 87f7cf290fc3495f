/*
 * Looks up the service by the id in the intent and asks UCFCloudManager for a sharing token under
 * a progress dialog. The listener callback then either shows a closing error or encodes the token,
 * with the device type, into a QR bitmap. The progress dialog is dismissed before either branch,
 * whatever the result.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Shares the service named by the "service_id" extra: the cloud gives a sharing token, shown as the
 * sharing QR code another user scans to add the service (Services' add button).
 */
public class ServiceSharing extends UCFGenericActivity {

    /**
     * Edge length, in pixels, of the square QR bitmap.
     */
    private static final int QR_CODE_SIZE = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_sharing);

        final UCFService service = UCFServiceManager.getInstance().getServiceById(getIntent().getStringExtra("service_id"));
        UCFProgressDialog.getInstance().show(this);
        // Only onGetSharingTokenResult is overridden; the listener's other callbacks keep whatever
        // the interface provides.
        UCFCloudManager.getInstance(this).getSharingToken(service.getId(), new ICloudManagerListener() {
            @Override
            public void onGetSharingTokenResult(int result, String token) {
                Log.d("[ServiceSharing] Get sharing token result ", result);
                UCFProgressDialog.getInstance().dismiss();
                // Any non-zero result is reported as the server not being reachable.
                if (result != 0) {
                    displayError(R.string.wizard_error_server_not_reachable);
                    return;
                }
                // The payload is built by UCFQRCode from the service's device type and the token.
                String qrCode = UCFQRCode.createServiceSharingQRCode(service.getDevice().getDeviceType(), token);
                try {
                    ((ImageView) findViewById(R.id.qr_code)).setImageBitmap(new BarcodeEncoder().encodeBitmap(qrCode, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE));
                } catch (WriterException e) {
                    // If encoding fails, the image stays empty and the screen stays open.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Without a token there is nothing to show, so OK closes the screen.
     */
    private void displayError(int stringId) {
        new AlertDialog.Builder(this)
                .setMessage(stringId)
                .setTitle(getString(R.string.error))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> finish())
                .create()
                .show();
    }
}
