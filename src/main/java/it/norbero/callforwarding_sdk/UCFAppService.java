/*
 * Runs the calling SDK as an Android foreground service and owns every notification it shows.
 * onCreate first decides whether the app must be opened again (first start, cleared data or an old
 * saved SDK version). If not, it starts the core through UCFManager, attempts a cloud login,
 * registers a core listener and initialises the helper singletons. The static instance and
 * mCreated flags make getInstance usable only after that setup, and onDestroy tears the same
 * helpers down. Call, alarm, missed-call, cloud and unreachable-device notifications are posted
 * and cancelled on request, several after a Timer delay that hops back to the UI thread and
 * rechecks isReady. After task removal or destruction the service asks UCFJobIntentService to
 * start it again unless the exit or updating flag is set.
 */
package it.norbero.callforwarding_sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import it.norbero.callforwarding_sdk.activities.UCFTransparentActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.GlobalState;
import org.linphone.core.LogCollectionState;
import org.linphone.mediastream.Version;

public final class UCFAppService extends Service {
    /**
     * Extra keys put on the intents these notifications open, so the tapped activity can tell
     * which cloud notification id or which unreachable devices caused the launch.
     */
    public static class NOTIFICATION_KEY {
        public static final String UNREACHABLE_SERVICES = "unreachable_devices";
        public static final String ID = "notificationid";
    }

    /**
     * Status levels passed by ordinal to Compatibility.createNotification, so the declaration
     * order (0, 1, 2) is what callers actually send and must not be reordered.
     */
    enum IC_LEVEL {
        LOGGED_IN,
        INCOMINGDISABLED,
        NOT_LOGGED_IN
    }

    /**
     * Current status notification, rebuilt by onCreate and sendNotification and always shown under
     * NOTIF_ID.
     */
    private Notification mNotif;
    /**
     * Built once in onCreate and reused by every later status notification, so sendNotification
     * relies on onCreate having run.
     */
    private PendingIntent mNotifContentIntent;
    private LinphoneCoreListenerBase mListener;
    /**
     * Set outside this class. onCreate reads it once, clears it and schedules wakeUp one second
     * later, so only the next start is affected.
     */
    static boolean isStartedFromFirebase = false;

    /**
     * Each notification kind has a fixed id, so a new notify replaces the earlier one of that kind
     * and cancel removes it. Cloud notifications use their own ids instead.
     */
    private static final int ALARM_NOTIFICATION_ID = 42;
    private static final int MISSEDCALL_NOTIFICATION_ID = 52;
    private static final int NOTIF_ID = 1;
    private static final int INCALL_NOTIF_ID = 2;
    private static final int MESSAGE_NOTIF_ID = 3;
    private static final int LAUNCHAPP_NOTIF_ID = 4;
    private static final int WAKEUP_NOTIFICATION_ID = 30;
    private static final int INCOMINGCALL_NOTIFICATION_ID = 32;
    private static final int UNREACHABLE_SERVICES_NOTIFICATION_ID = 40;
    /**
     * Assigned only after UCFManager.createAndStart in onCreate and cleared in onDestroy. It is
     * one of the three conditions isReady checks.
     */
    private static UCFAppService instance;
    private static final int notificationPriority = Notification.PRIORITY_DEFAULT;

    /**
     * Each request replaces its timer after cancelling the previous one, so only the most recent
     * scheduled notification can fire.
     */
    private Timer mMissedCallNotificationTimer;
    private Timer mAlarmNotificationTimer;

    private Timer mIncomingCallNotificationTimer;
    /**
     * Flipped on every tick of the incoming-call timer. When true the next tick shows the
     * notification, when false it cancels it.
     */
    boolean mIncomingCallNotificationDismissed;
    /**
     * Turned off through enableIncomingCallNotifications. startIncomingCallManagement then returns
     * early, and a running timer stops itself on its next tick.
     */
    boolean mIncomingCallNotificationEnabled = true;
    /**
     * One-shot suppression: when false, the next unreachable-devices notification is skipped and
     * the flag goes back to true.
     */
    private boolean unreachableDevicesNotificationEnabled = true;

    private String mNotificationTitle;
    /**
     * Only its major and minor parts are compared by checkForBreakingChanges; the part after the
     * dash is ignored.
     */
    final String BREAKING_CHANGE_SDK_VERSION = "0.0-0";    // Use breaking version to force relog for ex: 1.2-3

    /**
     * Created with the service on its main thread and used for the delayed wake-up, test-delay and
     * notification-cancel tasks.
     */
    private final Handler mHandler = new Handler();
    private boolean mTestDelayElapsed = true; // false if we want to wait for the test before launching the service

    /**
     * Timer tasks call this before touching the service, because they can run after onDestroy has
     * cleared instance and mCreated.
     */
    public static boolean isReady() {
        return instance != null && instance.mTestDelayElapsed && mCreated;
    }

    /**
     * Throws rather than returning null, so code running from timers, listeners or callbacks has
     * to check isReady first.
     */
    public static UCFAppService getInstance() {
        if (!isReady()) {
            throw new RuntimeException("UCFAppService not instantiated yet");
        }
        return instance;
    }

    /**
     * Only logs whether a push caused the start; all setup happens in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("PushNotification")) {
            Log.i("[Push Notification] UCFAppService started because of a push");
        } else {
            Log.i("[Push Notification] UCFAppService started");
        }

        // Asks the system to recreate the service after it is killed and to deliver the last
        // intent again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Logs in to the cloud only when remember-me is set, and clears the stored cloud account
     * otherwise. The login callback refreshes the status notification, which reads the result
     * through UCFCloudManager.isLoggedIn rather than the response code.
     */
    public void performCloudLogin() {
        if (UCFCustoms.getRememberMe(this)) {
            String cloudUsername = UCFCustoms.getInstance().getCloudUsername();
            String cloudPassword = UCFCustoms.getInstance().getCloudPassword();
            Log.d("[UCFAppService] No credentials stored!");
            // The fallback applies only when either cloud credential is missing and both stored
            // SIP credentials exist.
            if ((cloudUsername == null || cloudPassword == null) && UCFCustoms.getInstance().getExistingStoredSipUsername() != null && UCFCustoms.getInstance().getExistingStoredSipPassword() != null) {
                // A SIP username without "@" is not used. One such as "name@domain" yields the
                // cloud username "name", paired with the stored SIP password.
                if (UCFCustoms.getInstance().getExistingStoredSipUsername().contains("@")) {
                    // Fall back on the user part of the stored SIP account
                    cloudUsername = UCFCustoms.getInstance().getExistingStoredSipUsername().split("@")[0];
                    cloudPassword = UCFCustoms.getInstance().getExistingStoredSipPassword();
                }
            }
            // If a credential is still missing, no login is attempted and the notification is not
            // refreshed here.
            if (cloudUsername != null && cloudPassword != null) {
                UCFCloudManager.getInstance(getApplicationContext()).login(cloudUsername, cloudPassword, new ICloudManagerListener() {
                    @Override
                    public void onLoginResult(int response, String message) {
                        UCFAppService.getInstance().updateNotificationStatus();
                    }
                });
            }
        } else {
            UCFCustoms.getInstance().resetCloudAccount();
        }
    }

    /*
     * Breaking change means that the app need to be relaunched because some configs changed
     * This version is arbitrary, we just need to know which version introduced the breaking change
     */
    boolean checkForBreakingChanges(String savedVersion) {
        // Returns false when the saved version is older than the breaking version, and onCreate
        // then asks the user to reopen the app. Example: saved "1.2.0-03" gives major 1 and minor
        // 2, breaking "0.0-0" gives 0 and 0, so 1 < 0 is false and the method returns true.
        Log.w("[UCFAppService] Versions: [saved] " + savedVersion, " [breaking] ", BREAKING_CHANGE_SDK_VERSION);
        // A missing saved version is treated as "1.2.0-03", the same value onCreate stores when
        // the app starts the service.
        if (savedVersion.isEmpty()) { savedVersion = "1.2.0-03"; } // f.e. new device
        // "[.]" splits on a literal dot, and the minor part keeps only the text before the first
        // dash. A value without a dot or with non-numeric parts throws out of this method.
        int savedMajor = Integer.parseInt(savedVersion.split("[.]")[0]);
        int savedMinor = Integer.parseInt(savedVersion.split("[.]")[1].split("[-]")[0]);
        int breakingMajor = Integer.parseInt(BREAKING_CHANGE_SDK_VERSION.split("[.]")[0]);
        int breakingMinor = Integer.parseInt(BREAKING_CHANGE_SDK_VERSION.split("[.]")[1].split("[-]")[0]);
        // Major decides first. Minor is compared only when the majors are equal, so a saved 2.0 is
        // never older than a breaking 1.5.
        if (savedMajor < breakingMajor) { return false; }
        if (savedMajor == breakingMajor && savedMinor < breakingMinor) { return false; }
        return true;
    }

    /**
     * The cloud notification id serves both as the PendingIntent request code and as the
     * notification id, so each cloud notification gets its own slot and tap intent. The message
     * text comes from UCFFirebaseMessagingService for that id.
     */
    public synchronized void displayCloudNotification(int notificationid) {
        Log.i("[UCFAppService] display cloud notification!");
        String title = getString(getAppName());
        String message = UCFFirebaseMessagingService.getCloudNotificationContentMessage(notificationid);

        Intent intent = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Bundle bundle = new Bundle();
        bundle.putInt(NOTIFICATION_KEY.ID, notificationid);
        intent.putExtras(bundle);

        // PendingIntents that differ only in extras are treated as the same one. A per-id request
        // code keeps FLAG_UPDATE_CURRENT from rewriting the extras of another cloud notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notif = Compatibility.createCloudNotification(getApplicationContext(), title, message, getIncomingCallIcon(), null, pendingIntent);
        mNM.notify(notificationid, notif);
    }

    /**
     * Cancels whatever ids UCFFirebaseMessagingService currently reports; ids it no longer tracks
     * stay on screen.
     */
    synchronized void dismissCloudNotifications() {
        for (int id : UCFFirebaseMessagingService.getCloudNotificationIds()) {
            mNM.cancel(id);
        }
    }


    /**
     * Does nothing until UCFManager is instantiated. The transparent activity is started only when
     * suspension prevention is on and registration is not Ok. Keep-alive, network reachability and
     * an immediate login are applied in every instantiated case. getInstance throws here if the
     * service is not ready.
     */
    static void wakeUp() {
        Log.i("[UCFAppService] Waking up (suspension prevention ",UCFCustoms.getInstance().isSuspensionPreventionEnabled() ? "enabled" : "disabled" , ")...");
        if (UCFManager.isInstanciated()) {
            if (UCFCustoms.getInstance().isSuspensionPreventionEnabled() && UCFManager.getInstance().getRegistrationStatus() != ERegistrationStatus.Ok) {
                getInstance().startTransparentActivity();
            }
            UCFManager.getCore().setKeepAliveEnabled(true);
            UCFManager.getCore().setNetworkReachable(true);
            UCFManager.loginNow();
        }
    }

    /**
     * Picks one of four status texts. When logged in to the cloud, it depends on whether incoming
     * calls are enabled. When not logged in, a stored account with unaccepted GDPR statements gets
     * the action-required text and icon, and anything else gets the not-logged-in text.
     */
    public void updateNotificationStatus() {
        if (UCFCloudManager.isLoggedIn()) {
            if (UCFCustoms.getInstance().isIncomingEnabled()) {
                sendNotification(IC_LEVEL.LOGGED_IN.ordinal(), getNotificationStatusLoggedInString(), getIncomingCallIcon(), getNotificationIcon());
            } else {
                sendNotification(IC_LEVEL.INCOMINGDISABLED.ordinal(), getNotificationStatusIncomingDisabledString(), getIncomingCallIcon(), getNotificationIcon());
            }
        } else if (UCFCustoms.getInstance().isCloudAccountStored() && UCFCloudManager.getInstance(this).getNotAcceptedGdprStms().size() > 0) {
            sendNotification(IC_LEVEL.NOT_LOGGED_IN.ordinal(), R.string.cf_action_required, R.drawable.exclamationpoint, R.drawable.exclamationpoint);
        } else {
            sendNotification(IC_LEVEL.NOT_LOGGED_IN.ordinal(), getNotificationStatusNotLoggedInString(), getIncomingCallIcon(), getNotificationIcon());
        }
    }

    public void setUnreachableDevicesNotificationEnabled(boolean unreachableDevicesNotificationEnabled) {
        this.unreachableDevicesNotificationEnabled = unreachableDevicesNotificationEnabled;
    }

    public boolean isUnreachableDevicesNotificationEnabled() {
        return this.unreachableDevicesNotificationEnabled;
    }

    /**
     * Posts under a single fixed id, so a newer list replaces the older notification. The tapped
     * activity receives the device list as an extra.
     */
    synchronized void displayUnreachableServicesNotification(List<String> unreachableDevices) {
        Log.i("[UCFAppService] display unreachable services notification!");
        if (!this.unreachableDevicesNotificationEnabled) {
            Log.d("[UCFService] Unreachable devices notification shall not be shown!");
            // The suppression covers one call only; the following call shows the notification
            // again.
            this.unreachableDevicesNotificationEnabled = true;
            return;
        }
        String title = getString(getAppName());
        String message = getString(R.string.cf_send_message_failed_notification_message);

        Intent i = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Callers must pass an ArrayList, because the cast throws for any other List
        // implementation.
        i.putStringArrayListExtra(NOTIFICATION_KEY.UNREACHABLE_SERVICES, (ArrayList<String>) unreachableDevices);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notif = Compatibility.createAlarmNotification(getApplicationContext(), title, message, getIncomingCallIcon(), null, pendingIntent);
        mNM.notify(UNREACHABLE_SERVICES_NOTIFICATION_ID, notif);
    }

    synchronized void dismissUnreachableServicesNotification() {
        mNM.cancel(UNREACHABLE_SERVICES_NOTIFICATION_ID);
    }


    /**
     * Parameter signatures for the reflective setForeground, startForeground and stopForeground
     * lookups done in onCreate.
     */
    private static final Class<?>[] mSetFgSign = new Class[]{boolean.class};
    private static final Class<?>[] mStartFgSign = new Class[]{int.class, Notification.class};
    private static final Class<?>[] mStopFgSign = new Class[]{boolean.class};

    private NotificationManager mNM;
    /**
     * Filled in onCreate according to the platform level. A method left null makes the compat
     * wrappers take their fallback branch.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused across calls and filled in place just before each reflective invoke.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    /**
     * Static so the flag set through setLaunchedFromApp survives until the next service instance's
     * onCreate reads and clears it.
     */
    private static boolean mLaunchedFromApp = false;
    /**
     * Set only after the core has started. onDestroy tears everything down only when it is true,
     * and resets it afterwards.
     */
    private static boolean mCreated = false;
    private static final String START_LINPHONE_LOGS = " ==== Phone information dump ====";

    /**
     * Debounces missed-call notifications: requests within 500 ms of each other cancel the pending
     * one, so a burst produces a single notification.
     */
    void requestMissedCallNotification() {
        Log.i("[UCFAppService] requestMissedCallNotification!");
        if (mMissedCallNotificationTimer != null) {
            mMissedCallNotificationTimer.cancel();
            mMissedCallNotificationTimer.purge();
        }
        mMissedCallNotificationTimer = new Timer();
        mMissedCallNotificationTimer.schedule(createMissedCallNotificationTask(), 500);
    }

    /**
     * The timer thread must not post notifications itself. The task only hands the work to the UI
     * thread through UIThreadDispatcher.
     */
    private TimerTask createMissedCallNotificationTask() {
        Log.i("[UCFAppService] create MissedCallNotificationTask!");
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        // The service may have been destroyed during the 500 ms delay; in that
                        // case nothing is shown.
                        if (!isReady()) {
                            return;
                        }
                        String title = getString(getAppName());
                        String message = getString(getMissedCallReceivedString());
                        int icon = getMissedCallIcon();
                        displayMissedCallNotification(title, message, icon);
                    }
                });
            }
        };
    }

    synchronized void displayMissedCallNotification(String title, String message, int icon) {
        Log.i("[UCFAppService] display missed call notification!");
        // Request code 0 with no extras; tapping opens the activity UCFCustoms configures for
        // missed calls.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, UCFCustoms.getActivityToLaunchOnMissedCallReceived(this)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notif = Compatibility.createAlarmNotification(getApplicationContext(), title, message, icon, null, pendingIntent);
        mNM.notify(MISSEDCALL_NOTIFICATION_ID, notif);
    }

    /**
     * Cancels the pending timer as well, so a request made just before dismissal cannot post the
     * notification afterwards.
     */
    synchronized void dismissMissedCallNotification() {
        if (mMissedCallNotificationTimer != null) {
            mMissedCallNotificationTimer.cancel();
            mMissedCallNotificationTimer.purge();
        }
        mNM.cancel(MISSEDCALL_NOTIFICATION_ID);
    }

    /**
     * Same 500 ms debounce as requestMissedCallNotification, applied to alarm notifications.
     */
    void requestAlarmNotification() {
        if (mAlarmNotificationTimer != null) {
            mAlarmNotificationTimer.cancel();
            mAlarmNotificationTimer.purge();
        }
        mAlarmNotificationTimer = new Timer();
        mAlarmNotificationTimer.schedule(createAlarmNotificationTask(), 500);
    }

    /**
     * Like the missed-call task, it rechecks isReady on the UI thread before building the alarm
     * text and icon.
     */
    private TimerTask createAlarmNotificationTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReady()) {
                            return;
                        }
                        String title = getString(getAppName());
                        String message = getString(getAlarmReceivedString());
                        int icon = getAlarmIcon();
                        displayAlarmNotification(title, message, icon);
                    }
                });
            }
        };
    }

    /**
     * Posts under ALARM_NOTIFICATION_ID, replacing any earlier alarm notification. Tapping opens
     * the activity UCFCustoms configures for alarms.
     */
    synchronized void displayAlarmNotification(String title, String message, int icon) {
        Log.i("[UCFAppService] display alarm notification!");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, UCFCustoms.getActivityToLaunchOnAlarmReceived(this)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notif = Compatibility.createAlarmNotification(getApplicationContext(), title, message, icon, null, pendingIntent);
        mNM.notify(ALARM_NOTIFICATION_ID, notif);
    }

    /**
     * Cancels a pending alarm request and removes the shown alarm notification.
     */
    synchronized void dismissAlarmNotification() {
        if (mAlarmNotificationTimer != null) {
            mAlarmNotificationTimer.cancel();
            mAlarmNotificationTimer.purge();
        }
        mNM.cancel(ALARM_NOTIFICATION_ID);
    }

    /**
     * Invokes the reflected method on this service. Any failure, including one thrown by the
     * method itself, is only logged with its stack trace, and the caller carries on.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.w("Unable to invoke method\n" + sw.toString());

        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat(int id, Notification notification) {
        // When status notifications are disabled, the notification slot keeps its previous value,
        // which is null until a first enabled call.
        Log.i("[UCFAppService] start foreground compat!");
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            if (getEnableStatusNotification()) {
                mStartForegroundArgs[1] = notification;
            }
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        if (mSetForeground != null) {
            // The old API needs a separate notify, done by notifyWrapper, which skips posting when
            // status notifications are disabled or instance is null.
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
        notifyWrapper(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // TRUE is passed as stopForeground's removeNotification argument, so the foreground
            // notification disappears as well.
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        mNM.cancel(id);
        // Only reached when stopForeground was not found. It relies on setForeground having been
        // looked up on a pre-Eclair platform.
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    /**
     * The order matters. The relaunch decision comes first, then startForeground, then either a
     * delayed self-stop or core startup. Only after that do the instance and mCreated flags, cloud
     * login, listener and helper initialisation follow.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("[UCFAppService] Creating service (1.2.0-03)");

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears notifications an earlier process may have left behind; the launch-app one is
        // posted again below if still needed.
        mNM.cancel(INCALL_NOTIF_ID); // in case of...
        mNM.cancel(LAUNCHAPP_NOTIF_ID); // in case of...

        // Becomes true when no SDK version is saved, meaning a first start or cleared data, or
        // when the saved version predates BREAKING_CHANGE_SDK_VERSION. In either case the user
        // must open the app.
        boolean mainActivityIntentRequired=false;
        // mLaunchedFromApp is set through setLaunchedFromApp before the app starts the service. It
        // is consumed once here and cleared just below for every later start.
        if (!mLaunchedFromApp) {
            // We need to check if SDK version has been changed and force a new login or not
            if (!UCFCustoms.isSdkVersionSaved(this)) {
                Log.d("[UCFAppService] Service has been started for the first time or after clearing data");
                mainActivityIntentRequired=true;
            } else if (!checkForBreakingChanges(UCFCustoms.loadSdkVersionFromPreferences(this))) {
                Log.d("[UCFAppService] Found breaking changes!");
                mainActivityIntentRequired=true;
            }
        } else {
            // A start requested by the app records the current version, so later restarts by the
            // system or job pass the version check.
            UCFCustoms.saveSdkVersionIntoPreferences(this, "1.2.0-03");
            Log.d("[UCFAppService] Service has been started from app");
        }
        // Cleared at every start, so each later restart runs the version check unless
        // setLaunchedFromApp is called again.
        mLaunchedFromApp = false;

        if (mainActivityIntentRequired) {
            Log.d("[UCFAppService] Service shall show notification to the user in order to launch the app");
            // getAppName returns a string resource id. A value of 0 or less means none is
            // configured, and a fixed fallback title is used instead.
            mNotificationTitle = getString(R.string.cf_info);
        } else {
            Log.d("[UCFAppService] Service can be started normally");
            mNotificationTitle = getAppName() > 0 ? getString(getAppName()) : "Acme";

        }

        // The relaunch path opens the package's default launcher entry, while the normal path
        // opens the launcher activity configured in UCFCustoms.
        Intent notifIntent;
        if (mainActivityIntentRequired) {
            notifIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        } else {
            notifIntent = new Intent(this, UCFCustoms.getLauncherActivity(this));
        }
        // Marks launches that come from tapping the status notification.
        notifIntent.putExtra("Notification", true);
        mNotifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A failed decode leaves the large icon null, and the notification is still built without
        // it.
        Bitmap icon = null;
        try {
            if (mainActivityIntentRequired) {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.exclamationpoint);
            } else {
                icon = BitmapFactory.decodeResource(getResources(), getNotificationIcon());
            }
        } catch (Exception e) {
            Log.i("UCFAppService: unable to get the notification icon");
            e.printStackTrace();
        }

        // -1 is the unset marker. The relaunch path, or a configured incoming-call icon equal to
        // -1, falls back to ucf_status_temp.
        int iconToShow = -1;
        if (!mainActivityIntentRequired) {
            iconToShow = getIncomingCallIcon();
        }
        if (iconToShow == -1) {
            iconToShow = R.drawable.ucf_status_temp;
        }

        if (mainActivityIntentRequired) {
            mNotif = Compatibility.createNotification(this, mNotificationTitle, getString(R.string.cf_tap_to_update), R.drawable.exclamationpoint, IC_LEVEL.NOT_LOGGED_IN.ordinal(), icon, mNotifContentIntent, true, notificationPriority);
            // A second, identical notification is posted under LAUNCHAPP_NOTIF_ID. It stays
            // visible after the service stops and takes its foreground notification away with it.
            // The next onCreate cancels it.
            Notification launchAppNotif = Compatibility.createNotification(this, mNotificationTitle, getString(R.string.cf_tap_to_update), R.drawable.exclamationpoint, IC_LEVEL.NOT_LOGGED_IN.ordinal(), icon, mNotifContentIntent, true, notificationPriority);

            mNM.notify(LAUNCHAPP_NOTIF_ID, launchAppNotif);
        } else {
            mNotif = Compatibility.createNotification(this, mNotificationTitle, "", iconToShow, IC_LEVEL.NOT_LOGGED_IN.ordinal(), icon, mNotifContentIntent, true, notificationPriority);
        }

        // Runs on both paths, so the service is in the foreground even when it is about to stop
        // itself.
        startForeground(NOTIF_ID, mNotif);

        if(mainActivityIntentRequired){
            // Stop the service, it will be restarted once the app is launched
            final Handler handler = new Handler(Looper.getMainLooper());
            // After 100 ms the updating flag is set, so restartServiceOnRemoved in onDestroy does
            // not bring the service back, and the service stops. The return skips all core setup,
            // leaving mCreated false, so onDestroy does no teardown.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UCFCustoms.setUpdating(getApplicationContext(), true);
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(getApplicationContext(), UCFAppService.class));
                }
            }, 100);
            return;
        }
        // The normal path clears the flag so later removals and destructions restart the service
        // again.
        UCFCustoms.setUpdating(getApplicationContext(), false);

        mIncomingCallNotificationDismissed = false;
        // Fresh timers for this instance; each request method cancels and replaces them in turn.
        mIncomingCallNotificationTimer = new Timer();
        mAlarmNotificationTimer = new Timer();
        mMissedCallNotificationTimer = new Timer();

        // Without a factory the service stays in the foreground but never sets instance or
        // mCreated, so isReady remains false.
        if (Factory.instance() == null) {
            Toast.makeText(this, "ERROR COREFACTORY", Toast.LENGTH_LONG).show();
            return;
        }

        // Log collection goes into the app's private files directory and is switched on or off by
        // the UCFCustoms log setting.
        Factory.instance().setLogCollectionPath(getFilesDir().getAbsolutePath());
        Factory.instance().enableLogCollection(getEnableLog() ? LogCollectionState.Enabled : LogCollectionState.Disabled);

        // Marker line followed by device and app version details at the head of the collected
        // logs.
        Log.i(START_LINPHONE_LOGS);
        dumpDeviceInformation();
        dumpInstalledLinphoneInformation();

        UCFCustoms.getInstance().getConfig();
        UCFManager.createAndStart(this);
        instance = this; // instance is ready once linphone core manager has been created
        // With instance set and mTestDelayElapsed true by default, isReady now returns true. That
        // matters because the cloud login callback below calls getInstance.
        mCreated = true;

        UCFCustoms.getInstance().setContext(this);


        performCloudLogin();

        // With no core, the listener, reflective lookups, helper initialisation and first status
        // update are all skipped.
        final Core lc = UCFManager.getCore();
        if (lc == null) {
            return;
        }

        // Reacts only when the core's global state becomes On. It then shows the configured
        // started text at the not-logged-in level, if that string id is greater than 0.
        mListener = new LinphoneCoreListenerBase() {
            @Override
            public void onGlobalStateChanged(Core core, GlobalState state, String message) {
                if (state == GlobalState.On && getEnableStatusNotification() && getNotificationStatusStartedString() > 0) {
                    sendNotification(IC_LEVEL.NOT_LOGGED_IN.ordinal(), UCFAppService.this.getNotificationStatusStartedString(), UCFAppService.this.getIncomingCallIcon(), UCFAppService.this.getNotificationIcon());
                }
            }

            @Override
            public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
            }
        };
        lc.addListener(mListener);
        // Picks the reflective foreground API by platform level; the results feed
        // startForegroundCompat and stopForegroundCompat.
        if (Version.sdkStrictlyBelow(Build.VERSION_CODES.ECLAIR)) {
            try {
                mSetForeground = getClass().getMethod("setForeground", mSetFgSign);
            } catch (NoSuchMethodException e) {
                Log.e(e, "Couldn't find foreground method");
            }
        } else {
            try {
                mStartForeground = getClass().getMethod("startForeground", mStartFgSign);
                mStopForeground = getClass().getMethod("stopForeground", mStopFgSign);
            } catch (NoSuchMethodException e) {
                Log.e(e, "Couldn't find startForeground or stopForeground");
            }
        }
        // This has no effect.
        if (!mTestDelayElapsed) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mTestDelayElapsed = true;
                }
            }, 5000);
        }
        // Helpers started here are destroyed again in onDestroy; the destruction list there also
        // includes managers not started in this method.
        UCFFirebaseMessagingService.init();
        UCFKeepAliveHandler.getInstance().init();
        UCFBluetoothManager.getInstance().init();
        UCFHeadsetPlugManager.getInstance().init();
        UCFNetworkManager.getInstance().init();
        UCFPhoneCallManager.getInstance().init();
        UCFGdprCheckHandler.getInstance().init();

        // On Android 8 and later this goes through notifyWrapper to startForeground with NOTIF_ID,
        // replacing the bare notification posted earlier.
        updateNotificationStatus();

        // A start triggered from a push wakes the core one second after setup, and the flag reset
        // limits this to the current start.
        if (isStartedFromFirebase) {
            isStartedFromFirebase = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UCFAppService.wakeUp();
                }
            }, 1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients interact through the static accessors instead.
        return null;
    }

    /**
     * The app must call this before starting the service so that onCreate saves the current SDK
     * version and skips the relaunch check.
     */
    public static void setLaunchedFromApp(){
        mLaunchedFromApp = true;
    }

    /**
     * Logs device name, model, API level and the first CPU ABI the media library reports, as part
     * of the log header.
     */
    private void dumpDeviceInformation() {
        StringBuilder sb = new StringBuilder();
        sb.append("DEVICE=").append(Build.DEVICE).append("\n");
        sb.append("MODEL=").append(Build.MODEL).append("\n");
        sb.append("SDK=").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("EABI=").append(Version.getCpuAbis().get(0)).append("\n");
        Log.i(sb.toString());
    }

    /**
     * Logs this package's own version name and code, or "unknown" when the package manager cannot
     * find it.
     */
    private void dumpInstalledLinphoneInformation() {
        PackageInfo info = null;

        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        if (info != null) {
            Log.i("App version is ", info.versionName + " (" + info.versionCode + ")");


        } else {
            Log.i("App version is unknown");
        }
    }

    /**
     * When kill-from-manager is configured, the core's network is marked unreachable and the
     * service stops itself. restartServiceOnRemoved runs afterwards in every case and decides from
     * the exit and updating flags.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        if (UCFCustoms.getInstance().getKillFromManager()) {
            Log.d("[UCFAppService] Task removed, stop service");
            (UCFManager.getCore()).setNetworkReachable(false);
            stopSelf();
        }
        super.onTaskRemoved(intent);
        restartServiceOnRemoved();
    }

    /**
     * Teardown happens only for a fully created service. The incoming-call timer and notifications
     * go first, then the listener is removed, then instance is cleared so pending timer tasks see
     * isReady false. The helpers and UCFManager are destroyed after that, and the foreground
     * notification is removed last.
     */
    @Override
    public synchronized void onDestroy() {
        Log.d("[UCFAppService] onDestroy called!");
        if (mCreated) {
            stopIncomingCallTimer();
            dismissAllNotifications();
            // This accessor returns null once the manager is destroyed, so a core that is already
            // gone is never touched.
            Core lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.removeListener(mListener);
            }
            instance = null;

            UCFMessageManager.getInstance().destroy();
            UCFGdprCheckHandler.getInstance().destroy();
            UCFKeepAliveHandler.getInstance().destroy();
            UCFCloudManager.getInstance(this).destroy();
            UCFCallManager.getInstance().destroy();
            UCFBluetoothManager.getInstance().destroy();
            UCFHeadsetPlugManager.getInstance().destroy();
            UCFNetworkManager.getInstance().destroy();
            UCFServiceManager.getInstance().destroy();
            UCFDeviceTestManager.getInstance().destroy();
            UCFDeviceFwUpgradeManager.getInstance().destroy();
            UCFPhoneCallManager.getInstance().destroy();
            UCFManager.destroy();
            stopForegroundCompat(NOTIF_ID);
            mNM.cancel(INCALL_NOTIF_ID);
            mNM.cancel(MESSAGE_NOTIF_ID);
        }
        super.onDestroy();
        // Static flags reset so the next instance starts with the version check and with isReady
        // false.
        mLaunchedFromApp = false;
        mCreated = false;

        // A destroyed service requests its own restart under the same exit and updating conditions
        // as task removal.
        restartServiceOnRemoved();
    }

    /**
     * Only stops the service. The new start comes from onDestroy calling restartServiceOnRemoved
     * while neither the exit nor the updating flag is set.
     */
    void restart() {
        Log.d("[UCFAppService] Restarting...");
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class));
    }

    /**
     * Shared by onTaskRemoved and onDestroy; the restart is delegated to UCFJobIntentService.
     */
    void restartServiceOnRemoved() {
        if (!UCFCustoms.getExit(getApplicationContext()) && !UCFCustoms.getUpdating(getApplicationContext())) {
            // Restart a service only if the exit and updating flags are not set
            Log.d("[UCFAppService] Exit and updating are false so we need to restart the service");
            UCFJobIntentService.start(getApplicationContext());
        }
    }

    /**
     * Leaves the foreground state and removes the status notification. The cancel also covers the
     * old-API path, where stopForegroundCompat only cancels when mStopForeground is null.
     */
    void resetStatusNotification() {
        stopForegroundCompat(NOTIF_ID);
        mNM.cancel(NOTIF_ID);
    }

    /**
     * Rebuilds the status notification and returns at once when status notifications are disabled.
     * incomingCallIcon goes in as the resource id, and icon is decoded into the bitmap argument.
     */
    synchronized void sendNotification(int level, int text, int incomingCallIcon, int icon) {
        Log.i("[UCFAppService] send notification!");
        if (!getEnableStatusNotification()) {
            return;
        }
        String textStr = getString(text);
        // A "%s" in the text is filled with the current cloud username. For example, "Logged in as
        // %s" with user "name" becomes "Logged in as name". Without a core, the placeholder stays
        // as written.
        if (textStr.contains("%s") && UCFManager.getCore() != null) {
            textStr = String.format(textStr, UCFCloudManager.getInstance(this).getCurrentUser().getUsername());
        }
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeResource(getResources(), icon);
        } catch (Exception e) {
            Log.i("UCFAppService: unable to get the notification icon");
            e.printStackTrace();
        }
        // The title set in onCreate is kept, so a relaunch-path title persists in later status
        // updates.
        mNotif = Compatibility.createNotification(this, mNotificationTitle, textStr, incomingCallIcon, level, bm, mNotifContentIntent, true, notificationPriority);

        notifyWrapper(NOTIF_ID, mNotif);
   }

    /**
     * On Android 8 and later, startForeground is called again with the same id, which replaces the
     * foreground notification. Older levels post it through the NotificationManager.
     */
    private synchronized void notifyWrapper(int id, Notification notification) {
        Log.i("[UCFAppService] notify wrapper!");
        if (!getEnableStatusNotification()) {
            return;
        }
        // instance is null before onCreate finishes core setup and after onDestroy, so status
        // updates in those windows are dropped.
        if (instance == null || notification == null) {
            Log.i("Service not ready, discarding notification");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, notification);
        } else {
            mNM.notify(id, notification);
        }
    }


    /**
     * These accessors read the per-app configuration from UCFCustoms on each call; the int values
     * are resource ids.
     */
    boolean getEnableLog() {
        return UCFCustoms.getLogEnabled(this);
    }


    int getAppName() {
        return UCFCustoms.getAppName(this);

    }

    int getNotificationIcon() {
        return UCFCustoms.getNOTIFICATION_ICON(this);
    }

    int getIncomingCallReceivedString() {
        return UCFCustoms.getINCOMINGCALL_RECEIVED(this);
    }

    int getIncomingCallIcon() {
        return UCFCustoms.getINCOMINGCALL_ICON(this);
    }

    int getAlarmIcon() {
        return UCFCustoms.getALARM_ICON(this);
    }

    int getAlarmReceivedString() {
        return UCFCustoms.getALARM_RECEIVED(this);
    }

    int getMissedCallIcon() {
        return UCFCustoms.getMISSEDCALL_ICON(this);
    }

    int getMissedCallReceivedString() {
        return UCFCustoms.getMISSEDCALL_RECEIVED(this);
    }

    int getStatusLevelIcon() {
        return UCFCustoms.getSTATUS_LEVEL_ICON(this);
    }

    /**
     * Gates sendNotification and notifyWrapper, and decides whether startForegroundCompat passes
     * the notification.
     */
    boolean getEnableStatusNotification() {
        return UCFCustoms.getENABLE_STATUS_NOTIFICATION(this);
    }

    int getNotificationStatusStartedString() {
        return UCFCustoms.getNOTIFICATION_STATUS_STARTED_STRING(this);
    }

    int getNotificationStatusLoggedInString() {
        return UCFCustoms.getNOTIFICATION_STATUS_LOGGED_IN_STRING(this);
    }

    int getNotificationStatusNotLoggedInString() {
        return UCFCustoms.getNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(this);
    }

    int getNotificationStatusIncomingDisabledString() {
        return UCFCustoms.getNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(this);
    }

    /**
     * Affects both the early return in startIncomingCallManagement and the running timer, which
     * stops itself on its next tick.
     */
    public void enableIncomingCallNotifications(boolean enabled) {
        mIncomingCallNotificationEnabled = enabled;
    }

    /**
     * Android 10 and later restrict starting activities from the background. On those levels the
     * activity is reached through a wake-up notification, posted only while the screen is off and
     * cancelled one second later. When the screen is on, nothing is started there. Older levels
     * start the activity directly.
     */
    void startTransparentActivity() {
        Intent i = new Intent(this, UCFTransparentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            try {
                if (!pm.isInteractive()) {
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    Notification wakeUpNotifRequest = Compatibility.createWakeUpNotification(getApplicationContext(), getString(getAppName()), "...", getIncomingCallIcon(), null, contentIntent);
                    mNM.notify(WAKEUP_NOTIFICATION_ID, wakeUpNotifRequest);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mNM.cancel(WAKEUP_NOTIFICATION_ID);
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivity(i);
        }
    }

    /**
     * Checks run in order. Notifications must be enabled, an active phone call declines the SIP
     * call, and incoming calls must be enabled in UCFCustoms. Only then does the ringing UI start.
     */
    public void startIncomingCallManagement() {
        Log.d("[UCFAppService] Incoming received!");
        if (!mIncomingCallNotificationEnabled) {
            Log.d("[UCFAppService] Incoming call notification not enabled!");
            return;
        }
        if(UCFCallManager.getInstance().isPhoneCallActive()){
            Log.d("[UCFAppService] Incoming call when a phone call is active");
            UCFCallManager.getInstance().declineCall();
            return;
        }
        if (!UCFCustoms.getInstance().isIncomingEnabled()){
            return;
        }
        // Android 10 and later use the blinking notification timer, since a direct activity start
        // from the service is restricted. Older levels open the incoming-call activity at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startIncomingCallTimer();
        } else {
            Intent intent = new Intent();
            intent.setClass(UCFAppService.getInstance(), UCFCustoms.getActivityToLaunchOnIncomingReceived(UCFAppService.getInstance()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Only the timer path needs stopping; below Android 10 the activity started directly is not
     * closed here.
     */
    public void stopIncomingCallManagement() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            stopIncomingCallTimer();
        }
    }

    /**
     * Setting the flag to true makes the first tick, which runs with no delay, show the
     * notification. After that, ticks every 1500 ms alternate: shown at 0, cancelled at 1500,
     * shown at 3000, and so on.
     */
    private void startIncomingCallTimer() {
        Log.d("startIncomingCallTimer");
        mIncomingCallNotificationDismissed = true;
        if (mIncomingCallNotificationTimer != null) {
            mIncomingCallNotificationTimer.cancel();
            mIncomingCallNotificationTimer.purge();
        }
        mIncomingCallNotificationTimer = new Timer();
        final int INCOMING_NOTIFICATION_DELAY = 1500;
        mIncomingCallNotificationTimer.schedule(createIncomingCallNotificationTask(), 0, INCOMING_NOTIFICATION_DELAY);
    }

    private void stopIncomingCallTimer() {
        Log.d("stopIncomingCallTimer");
        if (mIncomingCallNotificationTimer != null) {
            mIncomingCallNotificationTimer.cancel();
            mIncomingCallNotificationTimer.purge();
        }
        dismissIncomingCallNotification();
    }

    /**
     * Each tick runs on the UI thread and does nothing while the service is not ready.
     */
    private TimerTask createIncomingCallNotificationTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReady()) {
                            return;
                        }
                        // Without a ringing caller name the tick is skipped without toggling, but
                        // the timer keeps running until stopIncomingCallManagement or onDestroy
                        // stops it.
                        if (UCFCallManager.getInstance().getRingingCallerName() == null) {
                            return;
                        }
                        if (mIncomingCallNotificationEnabled) {
                            if (mIncomingCallNotificationDismissed) {
                                String title = getString(getAppName());
                                String message = getString(getIncomingCallReceivedString());
                                int icon = getIncomingCallIcon();
                                displayIncomingCallNotification(title, message, icon, UCFCallManager.getInstance().getRingingCallerName());
                            } else {
                                dismissIncomingCallNotification();
                            }
                            // Flipped after each show or cancel, so the next tick does the
                            // opposite.
                            mIncomingCallNotificationDismissed = !mIncomingCallNotificationDismissed;
                        } else {
                            // When incoming-call notifications are disabled mid-ring, the tick
                            // stops its own timer and removes the notification.
                            stopIncomingCallTimer();
                        }
                    }
                });
            }
        };
    }

    /**
     * Posts only on Android 10 and later. Failures while building or posting are printed and
     * swallowed, so a tick never throws.
     */
    synchronized void displayIncomingCallNotification(String title, String message, int icon, String callerName) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(this, UCFCustoms.getActivityToLaunchOnIncomingReceived(this));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                Notification notif = Compatibility.createIncomingCallNotification(getApplicationContext(), title, message, icon, null, callerName, pendingIntent);
                mNM.notify(INCOMINGCALL_NOTIFICATION_ID, notif);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Also called from stopIncomingCallTimer, which makes stopping the ring remove any
     * notification left visible by the blink cycle.
     */
    synchronized void dismissIncomingCallNotification() {
        mNM.cancel(INCOMINGCALL_NOTIFICATION_ID);
    }


     /**
      * Removes the SIP-side notifications and then the cloud ones; the status notification and the
      * launch-app notification are not touched.
      */
     synchronized void dismissAllNotifications() {
        dismissAllSipNotifications();
        dismissCloudNotifications();
     }

    /**
     * Each dismiss method also cancels its pending timer, so nothing requested earlier appears
     * afterwards.
     */
    synchronized void dismissAllSipNotifications() {
        dismissIncomingCallNotification();
        dismissMissedCallNotification();
        dismissAlarmNotification();
        dismissUnreachableServicesNotification();
    }

    /**
     * Public entry points for apps that only expose the package-private dismiss methods for missed
     * calls and alarms.
     */
    public void removeMissedCallNotification() {
        dismissMissedCallNotification();
    }

    public void removeAlarmNotification() {
        dismissAlarmNotification();
    }
}
