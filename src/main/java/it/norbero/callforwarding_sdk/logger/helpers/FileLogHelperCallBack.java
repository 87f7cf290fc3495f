/*
 * Callback handed the absolute path of logs.zip once it is written.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

public interface FileLogHelperCallBack {

    void onLogDirZipped(String logZipFilePath);
}
