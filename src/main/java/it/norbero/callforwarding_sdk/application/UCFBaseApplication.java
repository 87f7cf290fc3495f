package it.norbero.callforwarding_sdk.application;

import android.app.Application;
import android.content.Context;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.logger.LogConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The application: keeps its context for the SDK and starts the SDK logger, writing to the log
 * file that the login screen can share.
 */
public class UCFBaseApplication extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        try {
            Log.init(mContext, new LogConfiguration(LogConfiguration.OutputType.FILE, true));
        } catch (IOException | GeneralSecurityException e) {
            android.util.Log.e("UCFBaseApplication", "Logger not started", e);
        }
    }

    public static Context getContext() {
        return mContext;
    }
}
