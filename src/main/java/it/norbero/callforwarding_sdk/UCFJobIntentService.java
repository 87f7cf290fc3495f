package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

/**
 * Starts UCFAppService again from a scheduled job after the service was destroyed or its task
 * removed.
 */
public class UCFJobIntentService extends JobIntentService {
    private static final int JOB_ID = 1001;

    static void start(Context context) {
        enqueueWork(context, UCFJobIntentService.class, JOB_ID, new Intent());
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        ContextCompat.startForegroundService(this, new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class));
    }
}
