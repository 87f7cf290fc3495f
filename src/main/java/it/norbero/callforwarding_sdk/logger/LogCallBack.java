/*
 * Callback handed the Uri of the zipped log file.
 */
package it.norbero.callforwarding_sdk.logger;

import android.net.Uri;

public interface LogCallBack {

    void onLogZipFileGot(Uri fileUri);
}
