/*
 * Receives Firebase Cloud Messaging pushes and routes them either to cloud-account notification
 * handling or to SIP call wake-up handling, based on the "source" field of the data payload. Cloud
 * pushes are checked for user, device and action, stored in a static map under a generated id, and
 * shown through UCFAppService, which later reads the text back with the static getters by that id.
 * SIP pushes wake or start UCFAppService, unless a call is active or a time-pattern filter decides
 * the push repeats an earlier alarm. All filter state lives in static collections, so it is shared
 * across service instances and must exist (init or the constructor) before the static helpers
 * touch it.
 */
package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1060;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1083_83;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15_16_18_19;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudPushNotification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Android creates the instance; most state is static so that helpers called from other SDK classes
 * can reach it without a service reference.
 */
public class UCFFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Last token handed to onNewToken; read by getRefreshedToken and checked by revokeToken.
     */
    private static String refreshedToken;

    /**
     * Bound to the main looper, so work posted from onNewToken runs on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps a device MAC to the send time of the push matched with that device's alarm call;
     * entries more than one day older than a new push are pruned in shallFilterCurrentMessage.
     */
    private static Map<String, Date> pushNotificationAlarmDates;

    /**
     * Maps a SIP call-id to the parsed send time of its push; filled by processSipNotification and
     * read by insertPushNotificationAlarmDate.
     */
    private static Map<String, Date> pushNotificationCallIdDates;

    /**
     * Send times of recent SIP pushes; each new push drops entries more than 5000 ms older than
     * itself before being appended.
     */
    private static List<Date> pushNotificationDates;

    /**
     * Pending cloud notifications keyed by the id built in processNorberoCloudNotification; read
     * by the two message getters and removed by removeCloudNotificationAppMessage.
     */
    private static Map<Integer, UCFCloudPushNotification> cloudPushNotifications;

    /*
     * Methods to ignore SIP notifications.
     */
    public static void init() {
        Log.d("[Push Notification] init");
        // construct must run first, because clearing would throw if init is the first code to
        // touch the collections.
        construct();

        pushNotificationDates.clear();
        pushNotificationAlarmDates.clear();
        pushNotificationCallIdDates.clear();
        cloudPushNotifications.clear();
    }

    /**
     * Creates each collection only when it is null, so repeated calls keep existing contents and
     * every instance shares the same collections.
     */
    private static void construct() {
        Log.d("[Push Notification] construct");

        if (pushNotificationDates == null)
            pushNotificationDates = new ArrayList<>();

        if (pushNotificationAlarmDates == null)
            pushNotificationAlarmDates = new HashMap<>();

        if (pushNotificationCallIdDates == null)
            pushNotificationCallIdDates = new HashMap<>();

        if (cloudPushNotifications == null)
            cloudPushNotifications = new HashMap<>();
    }

    /**
     * The static collections may still be null when Android creates the service before init has
     * run, so they are created here.
     */
    public UCFFirebaseMessagingService() {
        construct();

        Log.i("[Push Notification] Push Service created!");
    }

    /**
     * Clears only the three SIP filter collections and leaves cloudPushNotifications alone, so
     * text for cloud notifications already shown stays available; the null checks allow calls
     * before construct.
     */
    public static void resetSipMessageFilter() {
        Log.d("[Push Notification] resetSipMessageFilter");

        if (pushNotificationDates != null)
            pushNotificationDates.clear();

        if (pushNotificationAlarmDates != null)
            pushNotificationAlarmDates.clear();

        if (pushNotificationCallIdDates != null)
            pushNotificationCallIdDates.clear();
    }

    /**
     * Called if the FCM registration token is updated, including when it is initially generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.i("[Push Notification] Refreshed token: " + refreshedToken);
        refreshedToken = token;

        // The readiness checks run when the posted task executes, not when the token arrives, so
        // the push service is re-initialised only if both are up at that moment.
        mHandler.post(() -> {
            if (UCFAppService.isReady() && UCFManager.isInstanciated()) {
                UCFManager.getInstance().initPushNotificationsService();
            }
        });
    }


    public static String getRefreshedToken() {
        Log.d("[Push Notification] getRefreshedToken");

        return refreshedToken;
    }

    /**
     * The flag is set before the start request so the service can tell that a push launched it;
     * from API 26 the foreground variant is used for the start request.
     */
    protected void startLinphoneService() {
        Log.i("[Push Notification] Service is not active! Starting it...");

        UCFAppService.isStartedFromFirebase = true;

        Intent background = new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(background);
        } else {
            startService(background);
        }
    }

    /**
     * Called when message is received.
     *
     * @param message Remote message that has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("[Push Notification] Push received!");

        // The user-exit and pending-update flags are checked before anything else, so neither case
        // starts the service.
        if (UCFCustoms.getExit(this)) {
            Log.i("[Push Notification] Push notification ignored: user exited the app!");
            return;
        }
        if (UCFCustoms.getUpdating(this)) {
            Log.i("[Push Notification] Push notification ignored: app requires action from the user to complete the update!");
            return;
        }

        Log.i("[Push Notification] Passo3!");
        // The service is started even when a later check returns early, because the UCFManager and
        // account checks come after this step.
        if (!UCFAppService.isReady()) {
            startLinphoneService();
        }

        if (!UCFManager.isInstanciated()) {
            Log.i("[Push Notification] Push notification ignored: UCF Manager is not instanciated!");
            return;
        }

        if (!UCFCustoms.getInstance().isCloudAccountStored()) {
            Log.i("[Push Notification] Push notification ignored: no valid account set!");
            return;
        }

        Map<String, String> data = null;
        // An empty data map leaves data null, so the message is dropped without processing.
        if (message.getData().size() > 0) {
            data = message.getData();
            if (Log.isEncryptionEnabled()) Log.i("[Push Notification] Message data " + data);
        }

        if (data != null) {
            // Only source "norbero_cloud" takes the cloud path; a missing or different source is
            // handled as a SIP push.
            if (data.containsKey("source") && data.get("source").equals("norbero_cloud")) {
                /* skip notifications when fw upgrade or tests are running */
                if (UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isActivated()) {
                    return;
                }
                processNorberoCloudNotification(data);
            } else {
                processSipNotification(data);
            }
        }
    }

    /**
     * The deleteToken call runs on a new thread and only in the branch where refreshedToken is
     * null; otherwise only a log line is written.
     */
    static void revokeToken() {
        if (refreshedToken == null) {
            Log.i("[Push Notification] Revoking token...");

            /* trigger token deletion by FIREBASE server */
            new Thread(() -> {
                FirebaseMessaging.getInstance().deleteToken();
            }).start();
        } else {
            Log.i("[Push Notification] No need to revoke token");
        }
    }

    private void processNorberoCloudNotification(Map<String, String> data) {
        Log.d("[Push Notification] processNorberoCloudNotification");

        /* skip cloud notifications for configurator apps */
        if (!UCFCustoms.getOrigin(this).equals(UCFCustoms.TWOVOICE_CONFIGURATOR_ORIGIN) && !UCFCustoms.getOrigin(this).equals(UCFCustoms.GTWIN_CONFIGURATOR_ORIGIN)) {
            UCFDevice device = null;

            // The device is assigned inside the condition, so an unknown model or a model that
            // does not map to one of the three listed device classes ends in the warning branch.
            if (data.containsKey("device_model") && (device = UCFDevice.convertToDevice(EDeviceType.fromString(data.get("device_model")))) != null && (device instanceof UCFDevice1083_83 || device instanceof UCFDevice1060 || device instanceof UCFDevice1760_15_16_18_19)) {
                /* check whether this notification is for the user on app */
                if (!data.containsKey("user_id")) {
                    Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain user!");
                    return;
                }

                // The payload user_id must equal the id of the user currently logged in to the
                // cloud manager, otherwise the push is dropped.
                if (!UCFCloudManager.getInstance(this).getCurrentUser().getId().equals(data.get("user_id"))) {
                    Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification is for another user!");
                    return;
                }

                /* check whether notification contains the device uid */
                if (!data.containsKey("device_uid")) {
                    Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain device uid!");
                    return;
                }

                /* check whether notification contains the action */
                if (!data.containsKey("action")) {
                    Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain action!");
                    return;
                }

                /* force services sync */
                UCFCloudManager.getInstance(this).getServices(null);

                /* schedule local notification for the user */
                UCFCloudPushNotification cloudPushNotification = UCFCloudPushNotification.createFromMap(data);

                /* notification id: last 9 digits of the current time in milliseconds */
                String idStr = String.valueOf(System.currentTimeMillis());

                // The id keeps the last 9 digits of the millisecond clock so it fits in an int,
                // for example 1234567890123 becomes "567890123", which parses to 567890123; two
                // pushes in the same millisecond get the same id and the second replaces the
                // first.
                if (idStr.length() > 9) {
                    idStr = idStr.substring(idStr.length() - 9);
                }

                int notificationId = Integer.parseInt(idStr);

                // Stored before display, because displayCloudNotification receives only the id and
                // the message getters look the content up by it.
                cloudPushNotifications.put(notificationId, cloudPushNotification);

                UCFAppService.getInstance().displayCloudNotification(notificationId);
            } else {
                Log.w("[UCFFirebaseMessagingService] Norbero Cloud notification does not contain a valid device model");
            }
        } else {
            /* do not parse cloud notifications for configurator app */
            Log.d("[Push Notification] Norbero Cloud notification shall not be parsed for configurator app");
        }
    }


    /**
     * Builds the notification text for a stored cloud push: unknown ids return null, actions not
     * matched below keep the generic "changes applied" string, and the others format a resource
     * with the relation name or a sharing party.
     */
    public static String getCloudNotificationContentMessage(int notificationId) {
        Log.d("[Push Notification] getCloudNotificationContentMessage");
        // Throws if the manager has no context, before the id is looked up.
        Context context = Objects.requireNonNull(UCFManager.getInstance().getContext());
        String appMessage = context.getString(R.string.nf_generic_changes_applied);

        UCFCloudPushNotification notificationContent = cloudPushNotifications.get(notificationId);

        if (notificationContent == null) {
            return null;
        }

        switch (notificationContent.getAction()) {
            case "restore_sharing": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_restore_sharing_notification_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            // Empty case with no break, so "remove_sharing" falls through and gets the same
            // message as "remove_my_relation".
            case "remove_sharing": {
            }

            case "remove_my_relation": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_remove_sharing_notification_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "remove_master_user": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_remove_master_user_notification_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "set_new_sharing": {
                // With an empty sender the generic text stays; otherwise a shareable channel names
                // the receiver and a non-shareable one names the sender.
                if (!notificationContent.getSharingSender().isEmpty()) {
                    /* notify master sharing */
                    if (notificationContent.isDeviceChannelShareable()) {
                        appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_new_sharing_master_notification_message), notificationContent.getSharingReceiver());
                    } else {
                        appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_new_sharing_non_master_notification_message), notificationContent.getSharingSender());
                    }
                }
                break;
            }

            case "set_master_user": {
                if (notificationContent.isDeviceChannelShareable()) {
                    appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_master_user_new_notification_message), notificationContent.getDeviceChannelRelationName());
                } else {
                    appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_set_master_user_ex_notification_message), notificationContent.getDeviceChannelRelationName());
                }

                break;
            }

            case "suspend_sharing": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_suspend_sharing_notification_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "replace_device": {
                appMessage = UCFManager.getInstance().getContext().getString(R.string.nf_replace_device_notification_message);
                break;
            }

            case "restore_channel": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_restore_channel_notification_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "suspend_channel": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.nf_suspend_channel_notification_message), notificationContent.getDeviceChannelRelationName());
                break;
            }
        }

        return appMessage;
    }

    /**
     * Same action mapping as getCloudNotificationContentMessage but with the dg_ resources, used
     * for the in-app message; the same null and generic-text rules apply.
     */
    public static String getCloudNotificationAppMessage(int notificationId) {
        Log.d("[Push Notification] getCloudNotificationAppMessage");
        Context context = Objects.requireNonNull(UCFManager.getInstance().getContext());
        String appMessage = context.getString(R.string.nf_generic_changes_applied);

        UCFCloudPushNotification notificationContent = cloudPushNotifications.get(notificationId);

        if (notificationContent == null) {
            return null;
        }

        switch (notificationContent.getAction()) {
            case "restore_sharing": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_restore_sharing_app_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "remove_sharing": {
            }

            case "remove_my_relation": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_remove_sharing_app_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "remove_master_user": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_remove_master_user_app_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "set_new_sharing": {
                if (!notificationContent.getSharingSender().isEmpty()) {
                    /* notify master sharing */
                    if (notificationContent.isDeviceChannelShareable()) {
                        // This format takes two arguments, relation name then receiver, while the
                        // non-master branch passes sender then relation name.
                        appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_new_sharing_master_app_message), notificationContent.getDeviceChannelRelationName(), notificationContent.getSharingReceiver());
                    } else {
                        appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_new_sharing_non_master_app_message), notificationContent.getSharingSender(), notificationContent.getDeviceChannelRelationName());
                    }
                }
                break;
            }

            case "set_master_user": {
                if (notificationContent.isDeviceChannelShareable()) {
                    appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_master_user_new_app_message), notificationContent.getDeviceChannelRelationName());
                } else {
                    appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_set_master_user_ex_app_message), notificationContent.getDeviceChannelRelationName());
                }

                break;
            }

            case "suspend_sharing": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_suspend_sharing_app_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "replace_device": {
                appMessage = UCFManager.getInstance().getContext().getString(R.string.dg_replace_device_app_message);
                break;
            }

            case "restore_channel": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_restore_channel_app_message), notificationContent.getDeviceChannelRelationName());
                break;
            }

            case "suspend_channel": {
                appMessage = String.format(UCFManager.getInstance().getContext().getString(R.string.dg_suspend_channel_app_message), notificationContent.getDeviceChannelRelationName());
                break;
            }
        }

        return appMessage;
    }

    public static void removeCloudNotificationAppMessage(int notificationId) {
        Log.d("[Push Notification] removeCloudNotificationAppMessage");

        // Removing an id that is not stored does nothing.
        if (cloudPushNotifications.containsKey(notificationId)) {
            cloudPushNotifications.remove(notificationId);
        }
    }

    public static List<Integer> getCloudNotificationIds() {
        Log.d("[Push Notification] getCloudNotificationIds");

        // Returns a copy of the keys, so callers can remove entries while looping over the list.
        return new ArrayList<>(cloudPushNotifications.keySet());
    }

    private void processSipNotification(Map<String, String> data) {
        Log.d("[Push Notification] processSipNotification");

        Date sendTime = null;

        // Send times are recorded only once the first alarm has been received and the push carries
        // send-time, uuid and call-id; otherwise sendTime stays null and the filter below never
        // triggers.
        if (UCFCustoms.getInstance().getFirstAlarmReceived()) {
            Log.i("[Push Notification] First Alarm Received!");

            if (data.containsKey("send-time") && data.containsKey("uuid") && data.containsKey("call-id")) {

                if (Log.isEncryptionEnabled()) Log.i("[Push Notification] Message data " + data);
                else Log.i("[Push Notification] Send time " + data.get("send-time"));

                // Expects "yyyy-MM-dd HH:mm:ss" in the device's default time zone; if parsing
                // fails newDate keeps the current time, and the finally block still records it
                // under the call-id.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date newDate = new Date();

                try {
                    newDate = format.parse(data.get("send-time"));
                } catch (ParseException e) {
                    Log.d("Exception" + e.getLocalizedMessage());
                } finally {
                    pushNotificationCallIdDates.put(data.get("call-id"), newDate);
                    sendTime = newDate;
                }
            }
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock with a 15000 ms timeout keeps the CPU running while the service
        // wakes up and is released automatically after that timeout.
        PowerManager.WakeLock pushReceivedWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UCF:PushWakeLock");

        if (pushReceivedWakeLock.isHeld()) {
            pushReceivedWakeLock.release();
        }

        pushReceivedWakeLock.acquire(15000);

        // A running service is woken only when incoming calls are enabled, no call is active and
        // the filter passes; a stopped service is started with no filtering.
        if (UCFAppService.isReady()) {
            if (UCFManager.isInstanciated()) {
                if (UCFCustoms.getInstance().isIncomingEnabled()) {
                    if (UCFCallManager.getInstance().getActiveCallStatus() != ECallStatus.Idle) {
                        /* there is an active call: do not alert the user. */
                        return;
                    }

                    // The filter is consulted only after the first alarm flag is set, and
                    // shallFilterCurrentMessage also returns false for a null send time.
                    if (UCFCustoms.getInstance().getFirstAlarmReceived() && shallFilterCurrentMessage(sendTime)) {
                        return;
                    }

                    // Marks the push as received before waking the service.
                    UCFKeepAliveHandler.getInstance().setPushReceived();

                    Log.i("[Push Notification] Service is already started. Wake up!");
                    UCFAppService.wakeUp();
                }
            }
        } else {
            startLinphoneService();
        }
    }


    /**
     * Links an alarm call to its push: the send time stored for the call-id is copied under the
     * device MAC, so later pushes can be compared with that alarm; the early return covers calls
     * made before construct.
     */
    static void insertPushNotificationAlarmDate(String deviceMac, String callId) {
        Log.d("[Push Notification] insertPushNotificationAlarmDate deviceMAC=" + deviceMac + " callId=" + callId);

        if (pushNotificationAlarmDates == null) {
            return;
        }

        if (pushNotificationCallIdDates.containsKey(callId)) {
            pushNotificationAlarmDates.put(deviceMac, pushNotificationCallIdDates.get(callId));
            Log.i("[Push Notification] Inserted push notification alarm date for device ", deviceMac, ": ", pushNotificationCallIdDates.get(callId));
        } else {
            Log.i("[Push Notification] No push notification received for the Call-ID " + callId);
        }
    }


    static boolean pushNotificationAlarmDatesContain(String deviceMac) {
        Log.d("[Push Notification] pushNotificationAlarmDatesContain");

        return pushNotificationAlarmDates.containsKey(deviceMac);
    }

    /**
     * Decides whether a SIP push repeats a known alarm: it prunes old entries, adds sendTime, then
     * counts how many (recent push, alarm) pairs fall within 5 s of a 10-minute step after the
     * alarm; if that count reaches the number of recent pushes, the push is filtered.
     */
    private boolean shallFilterCurrentMessage(Date sendTime) {
        Log.d("[Push Notification] shallFilterCurrentMessage");

        if (sendTime == null || pushNotificationDates == null || pushNotificationAlarmDates == null) {
            return false;
        }

        for (Iterator<Date> it = pushNotificationDates.iterator(); it.hasNext(); ) {
            Date date = it.next();

            // Drops stored times more than 5000 ms before this push; times equal to or later than
            // sendTime are kept.
            if ((sendTime.getTime() - date.getTime()) > 5000) {
                it.remove();
            }
        }

        pushNotificationDates.add(sendTime);

        for (Iterator<Map.Entry<String, Date>> it = pushNotificationAlarmDates.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Date> entry = it.next();
            Date alarmDate = entry.getValue();

            /* if the difference between this notification and the last received alarm notification is bigger than one day, remove the alarm */
            if (sendTime.getTime() - alarmDate.getTime() > DateUtils.DAY_IN_MILLIS) {
                it.remove();
            }
        }

        // Counts pairs rather than pushes, so one push lying on the step pattern of two devices
        // adds 2.
        int nAlarmNotifications = 0;
        for (int i = 0; i < pushNotificationDates.size(); i++) {
            Date receivedDate = pushNotificationDates.get(i);

            long receivedTime = receivedDate.getTime();

            Iterator<Map.Entry<String, Date>> it = pushNotificationAlarmDates.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Date> entry = it.next();

                long alarmTime = entry.getValue().getTime();

                long sinceAlarm = receivedTime - alarmTime;

                // Pushes at or before the alarm time are never counted for that alarm.
                if (sinceAlarm <= 0) {
                    continue;
                }

                final long pushAlarmIntervalMillis = 600000;
                // Rounds down to a whole 600000 ms step after the alarm: with a push 1,203,000 ms
                // after the alarm, 1,203,000 / 600,000 = 2, so the nearest time is the alarm plus
                // 1,200,000.
                long nearestTime = alarmTime + (int) (sinceAlarm / pushAlarmIntervalMillis) * pushAlarmIntervalMillis;
                // close to the next interval: round up to it
                if (receivedTime - nearestTime > pushAlarmIntervalMillis - 5000) {
                    nearestTime = nearestTime + pushAlarmIntervalMillis;
                }

                final long safetyMilliseconds = 5000;
                // Both bounds are strict, so a push exactly 5000 ms from the step is not counted.
                if (receivedDate.after(new Date(nearestTime - safetyMilliseconds)) && receivedDate.before(new Date(nearestTime + safetyMilliseconds))) {
                    nAlarmNotifications++;
                }
            }
        }

        // With no alarm entries the count is 0 while the list holds at least sendTime, so the push
        // is never filtered in that case.
        if (pushNotificationDates.size() <= nAlarmNotifications) {
            /* there are no more notification than alarm notifications we filter this notification */
            Log.i("[Push Notification] Recurring push notification: it shall be filtered!");

            return true;
        }

        Log.i("[Push Notification] Not recurring push notification. No need to filter it.");

        return false;
    }

    @Override
    public void onDestroy() {
        Log.d("[Push Notification] Destroyed");

        super.onDestroy();
    }
}
