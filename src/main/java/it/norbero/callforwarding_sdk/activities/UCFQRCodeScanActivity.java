package it.norbero.callforwarding_sdk.activities;

import android.content.Intent;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * A screen that scans a QR code: scanQRCode() opens the scanner, and its text is handed to
 * onQRCodeScanned() in scannedQRCode. A cancelled scan changes nothing.
 */
public abstract class UCFQRCodeScanActivity extends UCFGenericActivity {
	private static final int SCAN_QR_CODE_REQUEST = 600;

	protected String scannedQRCode;

	protected void scanQRCode() {
		startActivityForResult(new Intent(this, UCFQRCodeScannerActivity.class), SCAN_QR_CODE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SCAN_QR_CODE_REQUEST && resultCode == RESULT_OK) {
			scannedQRCode = data.getStringExtra("SCAN_RESULT");
			onQRCodeScanned();
		}
	}

	protected void onQRCodeScanned() {
		Log.d("[UCFQRCodeScanActivity] QR code scanned");
	}
}
