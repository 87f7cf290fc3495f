package it.norbero.callforwarding_sdk.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera scanner: it returns RESULT_OK with the scanned text in the extra "SCAN_RESULT".
 */
public class UCFQRCodeScannerActivity extends CaptureActivity {
}
