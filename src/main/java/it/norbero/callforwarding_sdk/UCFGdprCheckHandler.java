package it.norbero.callforwarding_sdk;

import java.util.Timer;
import java.util.TimerTask;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * While the stored cloud account is kept out by privacy statements it has not accepted, retries
 * the cloud login every hour, so statements accepted elsewhere let the app in and the status
 * notification follows.
 */
final class UCFGdprCheckHandler {
    private static final long CHECK_PERIOD_MS = 60 * 60 * 1000;
    private static UCFGdprCheckHandler instance;
    private Timer mTimer;

    static UCFGdprCheckHandler getInstance() {
        if (instance == null) {
            instance = new UCFGdprCheckHandler();
        }
        return instance;
    }

    void init() {
        mTimer = new Timer("GDPR check");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(UCFGdprCheckHandler::check);
            }
        }, CHECK_PERIOD_MS, CHECK_PERIOD_MS);
    }

    private static void check() {
        if (!UCFAppService.isReady() || UCFCloudManager.isLoggedIn() || UCFCloudManager.isLoggingIn()
                || !UCFCustoms.getInstance().isCloudAccountStored()) {
            return;
        }
        UCFAppService service = UCFAppService.getInstance();
        if (UCFCloudManager.getInstance(service).getNotAcceptedGdprStms().size() > 0) {
            Log.i("[UCFGdprCheckHandler] Privacy statements pending, trying the cloud login again");
            service.performCloudLogin();
        }
    }

    void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        instance = null;
    }
}
