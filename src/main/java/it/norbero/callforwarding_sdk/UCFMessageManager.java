/*
 * Routes incoming SIP text messages to the right handlers and sends request messages to the
 * devices behind configured services, all through one lazily created singleton. Incoming text
 * reaches handleReceivedMessage. It is either an old newline-separated alarm block or JSON. A JSON
 * reply to a sent message that has its own listener goes straight to that listener; any other
 * reply is dispatched by its exact class. Missed-call, alarm and available-contact replies are
 * buffered per channel key and flushed together on the UI thread once no new buffered reply has
 * arrived for 2.5 seconds. Outgoing requests are tracked in messageIdServices and
 * expectedResponses, and a 10-second timer reports services whose expected replies never came as
 * unreachable.
 */
package it.norbero.callforwarding_sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15_16_18_19;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageCallDeviceRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageCallDeviceResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageCallMeServiceStateResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageCancelCallRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeCommandRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageFwUpgradeCommandResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAlarmsRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAlarmsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAvailableDevicesRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetAvailableDevicesResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetFwUpgradeStatusRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetFwUpgradeStatusResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetGatewaySipAddressRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetGatewaySipAddressResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallImageRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallImageResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallsRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageGetMissedCallsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageIntroductionRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageIntroductionResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageOldAlarmsResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageServiceVerificationResponse;
import it.norbero.callforwarding_sdk.Message.UCFMessageStartDownloadRequest;
import it.norbero.callforwarding_sdk.Message.UCFMessageStartDownloadResponse;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every piece of state lives in instance fields, so destroy, which drops the static reference,
 * also drops all buffered replies, pending entries and listeners. The next getInstance call then
 * starts from empty maps and a fresh received-message Timer.
 */
public final class UCFMessageManager {
    /**
     * Set by getInstance on first use and set back to null by destroy. isInstantiated reads it
     * without creating an instance.
     */
    private static UCFMessageManager instance;
    /**
     * Listeners are called in registration order from the parse methods and the response
     * listeners. addListener skips any listener already present by equals, so each listener is
     * notified at most once per event.
     */
    final private List<ISipMessageReceivedListener> sipMessageReceivedListeners = new ArrayList<>();
    /**
     * Holds the newest pending alarm reply per key, waiting for the debounced flush. JSON replies
     * are keyed by the channel SIP username. Old text blocks are keyed by the MAC address with
     * colons replaced by underscores. A second reply with the same key overwrites the first before
     * the flush, so only the last one is parsed.
     */
    private final Map<String, UCFMessageResponse> mLastAlarmMessages = new HashMap<>();
    /**
     * Holds pending missed-call and introduction replies per key. Missed-call replies use the
     * channel SIP username, and introduction replies use the underscored MAC. As with the alarm
     * buffer, a later reply for the same key replaces an earlier one that has not been flushed
     * yet.
     */
    private final Map<String, UCFMessageResponse> mLastMissedCallsMessages = new HashMap<>();
    /**
     * Holds pending available-contacts replies per channel SIP username until the flush hands them
     * to parseAvailableContactsResponse.
     */
    private final Map<String, UCFMessageResponse> mLastAvailableContactsMessages = new HashMap<>();
    /**
     * When non-null, the flush task passes this text to the firmware upgrade manager after the
     * three buffers; reset sets it back to null.
     */
    private String mLastFwUpgradeMessageText;

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so each restart cancels this Timer
     * and replaces it with a new one rather than rescheduling it. That is why the field is not
     * final.
     */
    private Timer mReceivedMessageTimer = new Timer();
    /**
     * Stays null until the first request or buffered reply arms it. The restart method and reset
     * both check for null before cancelling.
     */
    private Timer mUnreceivedMessageTimer;
    /**
     * Maps the id of an outgoing request to its service, so a reply with the same id can find its
     * service even when its channel fields match nothing. The parse methods remove the entry once
     * the reply is handled.
     */
    private final Map<Long, UCFService> messageIdServices = new HashMap<>();
    /**
     * Holds pending replies, keyed by the reply type followed by the service id. For example,
     * "get_alarms_resp" with id "42" gives "get_alarms_resp42". The parse methods remove the key
     * built from response.getType() plus the id, so an entry clears only when that type equals the
     * prefix used at send time. Entries still here when the unreceived-message timer fires are
     * reported as unreachable.
     */
    private final Map<String, UCFService> expectedResponses = new HashMap<>();

    /**
     * Two minutes in milliseconds. A firmware reply not matched by message id is still accepted
     * when it is dated later than the last firmware command time minus this window.
     */
    private static final int RECEIVED_MESSAGE_TOLERANCE_TIME = 120 * 1000; // in milliseconds
    /**
     * Quiet period before buffered replies are flushed. Every new buffered reply restarts it, so
     * the flush runs 2.5 s after the last reply of a burst.
     */
    private static final int RECEIVED_MESSAGE_TIMER_TIMEOUT = 2500; // in milliseconds
    /**
     * Time allowed for expected replies to arrive. The firmware branch of handleReceivedMessage
     * also uses it as the narrower 10 s tolerance for replies matched by message id.
     */
    private static final int UNRECEIVED_MESSAGE_TIMER_TIMEOUT = 10000;  // in milliseconds

    /**
     * Creates the singleton on first call, with no locking. After destroy it returns a brand-new,
     * empty manager.
     */
    static public UCFMessageManager getInstance() {
        if (instance == null) {
            instance = new UCFMessageManager();
        }
        return instance;
    }

    /**
     * Lets callers check whether the singleton exists without creating it, which getInstance would
     * do.
     */
    static public boolean isInstantiated() {
        return (instance != null);
    }

    /**
     * Private, so instances come only from getInstance. Fields take their declared initial values,
     * including one idle received-message Timer.
     */
    private UCFMessageManager() {
    }

    /**
     * Uses List.contains, so a duplicate is judged by the listener's equals and a second add is
     * ignored.
     */
    public void addListener(ISipMessageReceivedListener listener) {
        if (!sipMessageReceivedListeners.contains(listener)) {
            sipMessageReceivedListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(ISipMessageReceivedListener listener) {
        if (sipMessageReceivedListeners.contains(listener)) {
            sipMessageReceivedListeners.remove(listener);
        }
    }

    /**
     * Entry point for every incoming text. fullSource is the sender's full SIP address, source is
     * its username and date is when the message arrived. Nothing is processed while incoming
     * handling is disabled in UCFCustoms. Apart from old alarm text and replies owned by a sent
     * message's listener, the reply class picks the path. Service state is applied at once,
     * gateway replies update credentials, firmware replies go to the upgrade manager and
     * call-device replies reach listeners. Missed-call, alarm and contact replies are buffered for
     * the debounced flush.
     */
    public void handleReceivedMessage(String fullSource, String source, String message, Date date) {
        if (!UCFCustoms.getInstance().isIncomingEnabled()) {
            return;
        }

        // Old alarms are plain text, not JSON, so they must be recognised before fromJson is tried
        // on the same string.
        if (isOldAlarmMessage(message)) {
            // old-style ALRM_ messages
            if (!UCFCustoms.getInstance().getFirstAlarmReceived()) {
                UCFCustoms.getInstance().setFirstAlarmReceived(true);
            }

            // The indices below assume this layout: element 0 is the prefixed header, 1 is the MAC
            // address, 2 is the device name, and 3 onward hold one alarm each. isOldAlarmMessage
            // has already ensured at least three elements.
            String[] splitMessage = message.split("\n");
            // For example, "00:11:22:33:44:55" becomes "00_11_22_33_44_55", which is the key under
            // which this block is buffered.
            String macAddress = splitMessage[1].replace(":", "_");
            List<UCFAlarm> alarmsList = new ArrayList<>();

            // order should be from the latest to the oldest
            for (int i = splitMessage.length - 1; i > 2; --i) {
                alarmsList.add(new UCFAlarm(splitMessage[i]));
            }

            // The reply keeps both the original MAC, used later for device type and push
            // bookkeeping, and the underscored form, used as its channel key.
            UCFMessageOldAlarmsResponse alarmMessage = new UCFMessageOldAlarmsResponse(fullSource,
                    splitMessage[1], /* macAddress */
                    splitMessage[2], /* name */
                    macAddress,      /* macAddress with underscores instead of colons */
                    alarmsList);

            // Replaces any earlier old-style block from the same device that has not been flushed
            // yet.
            mLastAlarmMessages.put(macAddress, alarmMessage);
            // Pushes the flush back by RECEIVED_MESSAGE_TIMER_TIMEOUT and also re-arms the
            // unreceived-message timer.
            restartReceivedMessageTimer();
        } else {
            // A null result means the text became no message object. Such text skips the listener
            // lookup and is dropped just below.
            UCFMessageBase parsedMsg = UCFMessageBase.fromJson(message);
            
            if (parsedMsg != null) {
                // Looks up a message this app sent with the same id. If that message carries its
                // own listener, its response timeout is stopped and the raw text goes to that
                // listener only. None of the type-based handling below runs in that case.
                UCFMessageBase sentMessage = UCFManager.getInstance().getSentMessageById(parsedMsg.getId());
                if ((sentMessage != null) && (sentMessage.getListener() != null)) {
                    sentMessage.stopWaitResponseTimer();
                    sentMessage.getListener().onReceivedResponse(sentMessage, fullSource, source, message, date);
                    return;
                }
            }

            if (parsedMsg == null) {
                return;
            }

            // Uses exact class comparison, not instanceof, so an object of a subclass of a listed
            // type falls through every branch and is ignored.
            if (parsedMsg.getClass() == UCFMessageCallMeServiceStateResponse.class) {
                // The sender's SIP username selects the service. A state reply from an unknown
                // sender changes nothing.
                UCFService targetService = UCFServiceManager.getInstance().getServiceBySipUsername(source);
                if (targetService != null) {
                    UCFMessageCallMeServiceStateResponse response = (UCFMessageCallMeServiceStateResponse) parsedMsg;
                    targetService.setServiceState(response.getState(), response.getTs(), response.getWifyOnTs());
                }
            } else if (parsedMsg.getClass() == UCFMessageGetGatewaySipAddressResponse.class
                    || parsedMsg.getClass() == UCFMessageServiceVerificationResponse.class) {
                // handling GATEWAY RESP
                Log.d("[UCFMessageManager] Get gateway sip address resp got!!!");
                // Both gateway reply types share this success check, and a failed reply stops
                // here.
                UCFMessageResponse response = (UCFMessageResponse) parsedMsg;
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Get gateway sip address resp not successful");
                    return;
                }
                // Only the gateway address reply is checked against the sender. A service
                // verification reply skips this check, and parseGatewaySipAddressResponse then
                // returns at once because its class differs.
                if (response.getClass() == UCFMessageGetGatewaySipAddressResponse.class
                        && !isGatewaySipAddressResponseSender(response, source)) {
                    Log.d("[UCFMessageManager] Get gateway sip address resp ignored: sender is not the service control account");
                    return;
                }
                // On a match this stores the new out address and immediately chains the start
                // requests for that service.
                parseGatewaySipAddressResponse(response);
            } else if (parsedMsg.getClass() == UCFMessageIntroductionResponse.class
                    || parsedMsg.getClass() == UCFMessageGetMissedCallsResponse.class) {
                // handling MISSED_CALL resp
                String channelName;
                // Introduction replies have no success check and use the underscored MAC as their
                // key. Missed-call replies must succeed and are keyed by the matching channel's
                // incoming SIP username, or by the sender when no channel matches.
                if (parsedMsg.getClass() == UCFMessageIntroductionResponse.class) {
                    Log.d("[UCFMessageManager] Introduction resp got!!!");
                    channelName = ((UCFMessageIntroductionResponse) parsedMsg).getMacAddress().replace(":", "_");
                } else {
                    Log.d("[UCFMessageManager] Get missed calls resp got!!!");
                    UCFMessageResponse response = (UCFMessageResponse) parsedMsg;
                    if (!response.isResultSuccess()) {
                        Log.d("[UCFMessageManager] Get missed call image resp not successful");
                        return;
                    }
                    // Passing a MAC makes the lookup search SER_CFWC services by MAC and channel
                    // number. If the reply's MAC is null, it searches SER_CFWI with a null uid
                    // instead.
                    channelName = getCloudChannelSipUsername(response, source,
                            ((UCFMessageGetMissedCallsResponse) parsedMsg).getChannelNumber(),
                            ((UCFMessageGetMissedCallsResponse) parsedMsg).getMacAddress(),
                            null);
                }

                // parseMissedCallsResponse later finds the service through getServiceBySipUsername
                // with this same value, so the key and the stored username must agree.
                parsedMsg.setChannelSipUsername(channelName);
                mLastMissedCallsMessages.put(channelName, (UCFMessageResponse) parsedMsg);
                restartReceivedMessageTimer();
            } else if (parsedMsg.getClass() == UCFMessageGetFwUpgradeStatusResponse.class
                    || parsedMsg.getClass() == UCFMessageStartDownloadResponse.class
                    || parsedMsg.getClass() == UCFMessageFwUpgradeCommandResponse.class) {
                // handling FW UPGRADE RESP
                Log.d("[UCFMessageManager] Fw upgrade command time: ", UCFDeviceFwUpgradeManager.getInstance().getLastCommandMillis(), ", message time:", date.getTime());
                // Uses two acceptance windows around the last firmware command time T. A reply
                // whose id is in messageIdServices passes when dated after T − 10 s. Any reply
                // that fails that test still passes when dated after T − 120 s. Example with T =
                // 1,000,000 ms: an unmatched reply dated 900,000 passes (900,000 > 880,000), while
                // one dated 870,000 is dropped.
                if (messageIdServices.containsKey(parsedMsg.getId()) && (date.getTime() > UCFDeviceFwUpgradeManager.getInstance().getLastCommandMillis() - UNRECEIVED_MESSAGE_TIMER_TIMEOUT)) {
                    Log.d("[UCFMessageManager] Fw upgrade message will be considered, because it is a response to already sent FW upgrade status request");
                    // Passes the raw text rather than the parsed object, so the upgrade manager
                    // parses it itself.
                    UCFDeviceFwUpgradeManager.getInstance().parseUpgradeSipMessage(message);
                } else {
                    if (date.getTime() > UCFDeviceFwUpgradeManager.getInstance().getLastCommandMillis() - RECEIVED_MESSAGE_TOLERANCE_TIME) {
                        Log.d("[UCFMessageManager] Fw upgrade message will be considered, because it has been received after previous sent message (considering the tolerance)");
                        UCFDeviceFwUpgradeManager.getInstance().parseUpgradeSipMessage(message);
                    } else {
                        Log.d("[UCFMessageManager] Fw upgrade message will not be considered, because it has been received before previous sent message (considering the tolerance)");
                    }
                }
            } else if (parsedMsg.getClass() == UCFMessageGetAlarmsResponse.class) {
                Log.d("[UCFMessageManager] Get alarms resp got!!!");
                UCFMessageResponse response = (UCFMessageResponse) parsedMsg;
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Get alarms resp is not successful");
                    return;
                }

                // Fills in any missing text time from its Unix-second timestamp, so that sorting
                // and the comparison with the last stored alarm have a value to use.
                response = adaptOldAlarmMessageToNewOne(response);

                final var getAlarmsResponse = (UCFMessageGetAlarmsResponse) response;
                // No MAC is passed, so the service is searched among SER_CFWI by uid and channel
                // number. With no match, the sender's username becomes the buffer key.
                String channel =
                        getCloudChannelSipUsername(
                                response,
                                source,
                                getAlarmsResponse.getChannelNumber(),
                                null,
                                getAlarmsResponse.getUid());

                response.setChannelSipUsername(channel);
                // A second alarm reply for the same channel before the flush overwrites this one.
                mLastAlarmMessages.put(channel, response);
                restartReceivedMessageTimer();
            } else if (parsedMsg.getClass() == UCFMessageGetAvailableDevicesResponse.class) {
                Log.d("[UCFMessageManager] Get available contacts resp got!!!");
                UCFMessageResponse response = (UCFMessageResponse) parsedMsg;
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Get available contacts resp is not successful");
                    return;
                }

                // Passes channel number 0 with a null MAC and a null uid, so the SER_CFWI lookup
                // filters on a null uid. The sender's username is the fallback key.
                String channel = getCloudChannelSipUsername(response, source, 0, null, null);

                response.setChannelSipUsername(channel);
                // parseAvailableContactsResponse later tries messageIdServices first and only
                // falls back to this channel key.
                mLastAvailableContactsMessages.put(channel, response);
                restartReceivedMessageTimer();
            } else if (parsedMsg.getClass() == UCFMessageCallDeviceResponse.class) {
                Log.d("[UCFMessageManager] Call device resp got!!!");
                // Unlike the other branches, a failed call-device reply is still parsed. Listeners
                // therefore learn about the failure through onCallRequestResult(false).
                UCFMessageResponse response = (UCFMessageResponse) parsedMsg;
                if (!response.isResultSuccess()) {
                    Log.d("[UCFMessageManager] Call device resp is not successful");
                }

                parseCallDeviceResponse(response);
            }
        }
    }

    /**
     * True only when the service has control credentials whose username is non-null and exactly
     * equals the given one. The null test keeps equals from being called on a null username.
     */
    private boolean isControlSipUsername(UCFService service, String username) {
        return service.areControlSipCredentialsAvailable()
                && service.getControlSipCredentials().getUsername() != null
                && service.getControlSipCredentials().getUsername().equals(username);
    }

    /**
     * Finds the service first by the recorded request id, then by uid and channel number among
     * SER_CFWI services. When neither finds a service, the sender is accepted, so only a known
     * service's control account can cause a rejection.
     */
    private boolean isGatewaySipAddressResponseSender(UCFMessageResponse response, String source) {
        UCFService service = messageIdServices.get(response.getId());
        if (service == null) {
            service = UCFServiceManager.getInstance().getServiceByChannelNumber(
                    UCFService.Type.SER_CFWI,
                    ((UCFMessageGetGatewaySipAddressResponse) response).getUid(),
                    ((UCFMessageGetGatewaySipAddressResponse) response).getChannelNumber()
            );
        }
        return service == null || isControlSipUsername(service, source);
    }

    /**
     * Requires the alarm prefix, at least one newline and at least three lines, so that indices 1
     * and 2 used by the caller exist. String.split drops trailing empty strings, so
     * "header\nmac\n" counts as two parts and is rejected.
     */
    private boolean isOldAlarmMessage(String message) {
        if (!message.startsWith(UCFAlarm.ALARM_PREFIX)) {
            return false;
        }

        if (!message.contains("\n")) {
            return false;
        }

        String[] splitMessage = message.split("\n");
        return splitMessage.length >= 3;
    }

    /**
     * Changes the alarms in place. Any alarm with a null time but a non-null ts gets a time
     * formatted with UCFAlarm.DATE_FORMAT from ts seconds. For example, ts 60 becomes the instant
     * 60,000 ms after the epoch, formatted in the JVM's default time zone. Other response classes
     * are returned untouched.
     */
    private UCFMessageResponse adaptOldAlarmMessageToNewOne(UCFMessageResponse response) {
        if (response.getClass() != UCFMessageGetAlarmsResponse.class) {
            return response;
        }

        final var dateFormat = new SimpleDateFormat(UCFAlarm.DATE_FORMAT);
        var getAlarmsResponse = (UCFMessageGetAlarmsResponse) response;
        for (var alarm : getAlarmsResponse.getAlarms()) {
            if (alarm.getTime() == null && alarm.getTs() != null) {
                // Multiplying by 1000L does the arithmetic in long, so second counts beyond about
                // 2.1 million do not overflow as they would in int.
                alarm.setTime(dateFormat.format(new Date(alarm.getTs() * 1000L)));
            }
        }

        return response;
    }

    /**
     * Resolves the buffer key for a reply. A non-null MAC selects SER_CFWC services matched by
     * MAC; otherwise SER_CFWI services are matched by uid. The matched service's incoming SIP
     * username is returned. With no match, the sender's username is returned, so the caller always
     * gets a key.
     */
    private String getCloudChannelSipUsername(UCFMessageResponse response, String source, int channelNumber, String macAddress, String uid) {
        UCFService targetCloudService;
        UCFService.Type type;
        String filter;

        if (macAddress != null) {
            type = UCFService.Type.SER_CFWC;
            filter = macAddress;
        } else {
            type = UCFService.Type.SER_CFWI;
            filter = uid;
        }

        targetCloudService = UCFServiceManager.getInstance().getServiceByChannelNumber(type, filter, channelNumber);
        return (targetCloudService != null) ? targetCloudService.getInSipCredentials().getUsername() : source;
    }

    /**
     * Works as a debounce. Cancelling drops any pending flush, so replies arriving 1 s apart are
     * flushed once, 2.5 s after the last of them. The unreceived-message timer is restarted as
     * well, which pushes the unreachable check 10 s past the latest buffered reply.
     */
    private void restartReceivedMessageTimer() {
        Log.d("[UCFMessageManager] Restarting received message timer...");

        if (mReceivedMessageTimer != null) {
            // cancel ends the old Timer's thread and discards its scheduled task, and purge then
            // removes cancelled tasks from its queue.
            mReceivedMessageTimer.cancel();
            mReceivedMessageTimer.purge();
        }
        mReceivedMessageTimer = new Timer();
        mReceivedMessageTimer.schedule(createReceivedMessageTimerTask(), RECEIVED_MESSAGE_TIMER_TIMEOUT);

        restartUnreceivedMessageTimer();
    }

    /**
     * The task runs on the Timer thread and immediately posts its work to the UI thread, so the
     * buffer maps are read and cleared there. The order is missed calls, then alarms, then
     * contacts, then the firmware text.
     */
    private TimerTask createReceivedMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    // When the app service or UCFManager is not ready, the flush is skipped and
                    // the buffered replies stay in their maps until a later flush or reset.
                    if (!UCFAppService.isReady() || !UCFManager.isInstanciated()) {
                        return;
                    }

                    // Each parser finds its service again through the channel SIP username set
                    // when the reply was buffered.
                    for (final UCFMessageResponse messageResponse : mLastMissedCallsMessages.values()) {
                        parseMissedCallsResponse(messageResponse);
                    }
                    // Each map is cleared only after all its entries have been parsed, so replies
                    // buffered meanwhile on this same thread cannot be lost mid-loop.
                    mLastMissedCallsMessages.clear();

                    for (final UCFMessageResponse messageResponse : mLastAlarmMessages.values()) {
                        parseAlarmsResponse(messageResponse);
                    }
                    mLastAlarmMessages.clear();

                    for (final UCFMessageResponse messageResponse : mLastAvailableContactsMessages.values()) {
                        parseAvailableContactsResponse(messageResponse);
                    }
                    mLastAvailableContactsMessages.clear();

                    if (mLastFwUpgradeMessageText != null) {
                        UCFDeviceFwUpgradeManager.getInstance().parseUpgradeSipMessage(mLastFwUpgradeMessageText);
                    }
                });
            }
        };
    }

    /**
     * Called after many request sends and after every buffered reply, so the unreachable check
     * fires 10 s after the most recent such event, not once per request. Steady traffic keeps
     * postponing it.
     */
    private void restartUnreceivedMessageTimer() {
        Log.d("[UCFMessageManager] Restarting unreceived message timer...");

        if (mUnreceivedMessageTimer != null) {
            mUnreceivedMessageTimer.cancel();
            mUnreceivedMessageTimer.purge();
        }
        mUnreceivedMessageTimer = new Timer();
        mUnreceivedMessageTimer.schedule(createUnreceivedMessageTimerTask(), UNRECEIVED_MESSAGE_TIMER_TIMEOUT);
    }

    /**
     * Also posts its work to the UI thread. Every service still in expectedResponses has its
     * stored out SIP address reset. The names of those still known to the service manager are
     * collected, without duplicates, for a single notification. The map is then emptied, so each
     * missed reply is reported only once.
     */
    private TimerTask createUnreceivedMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (!UCFAppService.isReady() || !UCFManager.isInstanciated()) {
                        return;
                    }

                    if (expectedResponses.isEmpty()) {
                        return;
                    }

                    Log.d("[UCFMessageManager] There are some unreceived messages...");

                    List<String> servicesToUpdate = new ArrayList<>();
                    for (UCFService service : expectedResponses.values()) {
                        // The reset runs for every pending entry, including services no longer
                        // registered; only the notification list filters those out.
                        UCFCustoms.getInstance().resetOutSipAddress(service.getId());

                        if (UCFServiceManager.getInstance().getServiceById(service.getId()) != null
                                && (!servicesToUpdate.contains(service.getName()))) {
                            servicesToUpdate.add(service.getName());
                        }
                    }
                    // Cleared before the empty check below, so pending entries for removed
                    // services are dropped too.
                    expectedResponses.clear();

                    if (servicesToUpdate.isEmpty()) {
                        return;
                    }

                    Log.d("[UCFMessageManager] Showing unreachable service notification...");
                    UCFAppService.getInstance().displayUnreachableServicesNotification(servicesToUpdate);
                });
            }
        };
    }

    /**
     * The no-argument form passes null, which targets every eligible SER_CFWI service.
     */
    public void sendCFWIGatewaySipAddressRequest() {
        sendCFWIGatewaySipAddressRequest(null);
    }

    /**
     * Returns false only when the service's device is a UCFDevice1760_15_16_18_19 with channel
     * flag 1 set; a null service or device gives true. A false result keeps requests out of
     * expectedResponses, so such a device is never reported unreachable for them.
     */
    public boolean waitExpectedResponses(UCFService targetService) {
        boolean res = true;
        if (targetService != null && targetService.getDevice() != null) {
            res = !(targetService.getDevice() instanceof UCFDevice1760_15_16_18_19) || !(targetService.getDevice().hasChannelFlag(1));
        }
        return res;
    }

    /**
     * Listener-based variant for one service. If the service already has out credentials or lacks
     * control credentials, it skips the gateway query and asks for data directly. Otherwise it
     * queries the control account and tracks the reply. On a matching reply it stores the gateway
     * address as out credentials and asks for data 2 s later on the main looper.
     */
    public void requestGatewaySipAddressData(UCFService targetService) {
        Log.i("[UCFMessageManager] Request Available Service Data");

        if (targetService == null) {
            Log.w("[UCFMessageManager] requestGatewaySipAddressData ignored: service is null!");
            return;
        }

        if (targetService.areOutSipCredentialsAvailable() || !targetService.areControlSipCredentialsAvailable()) {
            Log.i("[UCFMessageManager] Sending CFWI Gateway SipAddress request ignored for service id = " + targetService.getId());
            requestServiceData(targetService);
            return;
        }

        // The request carries the app instance's full SIP username and this listener.
        // handleReceivedMessage routes the reply here when UCFManager finds the sent message by
        // id, so parseGatewaySipAddressResponse does not see it.
        UCFMessageGetGatewaySipAddressRequest request = new UCFMessageGetGatewaySipAddressRequest(
                targetService,
                UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(),
                new UCFMessageBase.UCFMessageBaseListener() {
                    @Override
                    public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
                        UCFMessageResponse response = (UCFMessageResponse) UCFMessageBase.fromJson(message);
                        Log.d("[UCFMessageManager] Get gateway sip address resp got!!!");
                        // Success is checked before the class, so a failed reply of any response
                        // class is logged as a gateway failure and ignored.
                        if (!response.isResultSuccess()) {
                            Log.d("[UCFMessageManager] Get gateway sip address resp not successful");
                            return;
                        }

                        if (response.getClass() != UCFMessageGetGatewaySipAddressResponse.class) {
                            return;
                        }

                        Log.d("[UCFMessageManager] Parsing gateway sip address response...");
                        // Finds the service by the id stored in the sent message, falling back to
                        // uid plus channel number among SER_CFWI services.
                        UCFService service = UCFServiceManager.getInstance().getServiceById(sentMessage.getServiceId());
                        if (service == null) {
                            service = UCFServiceManager.getInstance().getServiceByChannelNumber(
                                    UCFService.Type.SER_CFWI,
                                    ((UCFMessageGetGatewaySipAddressResponse) response).getUid(),
                                    ((UCFMessageGetGatewaySipAddressResponse) response).getChannelNumber()
                            );
                        }

                        // Only a found service is checked against its control account. With no
                        // service, the else branch below logs and stops.
                        if (service != null && !isControlSipUsername(service, sourceUsername)) {
                            Log.d("[UCFMessageManager] Get gateway sip address resp ignored: sender is not the service control account");
                            return;
                        }

                        if (service != null) {
                            // Built the same way as the key put after sending: the reply type
                            // followed by the service id.
                            expectedResponses.remove(response.getType() + service.getId());
                            String sipAddress = ((UCFMessageGetGatewaySipAddressResponse) response).getSip_address();
                            // The out credentials use the configured SIP server, the received
                            // address as username and an empty password.
                            service.setOutSipCredentials(new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), sipAddress, ""));
                            UCFCustoms.getInstance().setOutSipAddress(service.getId(), sipAddress);

                            // After the 2000 ms delay on the main looper, the service is looked up
                            // again by id. A service removed in the meantime reaches
                            // requestServiceData as null and is ignored there.
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> requestServiceData(UCFServiceManager.getInstance().getServiceById(sentMessage.getServiceId())),
                                    2000
                            );
                        } else {
                            Log.d("[UCFMessageManager] Parsing gateway sip address response failed: service not found!");
                        }
                    }

                    @Override
                    public void onLinphoneChatMessageStateChanged(UCFMessageBase sentMessage, int newState) {
                    }

                    @Override
                    public void onResult(UCFMessageBase sentMessage, ResultType result, Bundle extra) {
                        // Only non-OK results are logged. The pending entry is left in
                        // expectedResponses for the unreceived-message timer to report.
                        if ((sentMessage != null) && (result != UCFMessageBase.UCFMessageBaseListener.ResultType.OK)) {
                            Log.w("[UCFMessageManager] Get Gateway Sip Address Request error!");

                            if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT) {
                                Log.w("TIMEOUT");
                            }
                        }
                    }
                });

        // Sent to the control account's username. The pending entry is added after sending, then
        // the unreachable timer is restarted.
        String targetUri = targetService.getControlSipCredentials().getUsername();
        UCFManager.getInstance().sendMessage(request, targetUri);
        expectedResponses.put("get_gateway_sip_address_resp" + targetService.getId(), targetService);
        restartUnreceivedMessageTimer(); // restart
    }

    /**
     * Appends each service from targetServices that services does not already contain, judged by
     * equals. It adds to the first list in place. A null list on either side makes it do nothing.
     */
    private void addServiceNoDuplicate(List<UCFService> services, List<UCFService> targetServices) {
        if (services == null || targetServices == null) {
            return;
        }

        if (targetServices.size() > 0) {
            for (UCFService service : targetServices) {
                if (!services.contains(service)) {
                    services.add(service);
                }
            }
        }
    }

    /**
     * Collects, each once, services whose devices support any of four capabilities. With a null
     * serviceId all of them are handled; otherwise only the one with that id. Gateway-capable
     * devices get the gateway query, which may itself fall through to data requests; the others go
     * straight to requestServiceData.
     */
    public void requestGatewaySipAddressData(String serviceId) {
        Log.i("[UCFMessageManager] Request gateway sip address");

        List<UCFService> targetServices = UCFServiceManager.getInstance().getServicesByDeviceCapability(UCFDevice.CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED);
        addServiceNoDuplicate(targetServices, UCFServiceManager.getInstance().getServicesByDeviceCapability(UCFDevice.CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED));
        addServiceNoDuplicate(targetServices, UCFServiceManager.getInstance().getServicesByDeviceCapability(UCFDevice.CAP_GET_ALARMS_REQ_MSG_SUPPORTED));
        addServiceNoDuplicate(targetServices, UCFServiceManager.getInstance().getServicesByDeviceCapability(UCFDevice.CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED));

        if (targetServices.size() > 0) {
            for (UCFService service : targetServices) {
                // A non-null id that does not match is skipped. Null means every collected
                // service.
                if (serviceId != null && !serviceId.equals(service.getId())) {
                    continue;
                }

                if (service.getDevice().hasCapability(UCFDevice.CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED)) {
                    requestGatewaySipAddressData(service);
                } else {
                    requestServiceData(service);
                }
            }
        } else {
            Log.w("[UCFMessageManager] Sending CFWI Gateway SipAddress request: no service for type SER_CFWI!");
        }
    }

    /**
     * Sends up to three requests, one per supported capability. For example, a device with
     * missed-call and contact support but no alarm support yields two requests. The alarm request
     * also needs PULL_ALARMS mode, and the contacts request needs a SER_CFWI service with out
     * credentials, because those methods select services again by id.
     */
    public void requestServiceData(UCFService service) {
        if (service == null) {
            Log.w("[UCFMessageManager] requestServiceData ignored: service is null!");
            return;
        }

        if (service.getDevice().hasCapability(UCFDevice.CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED)) {
            getMissedCallsRequest(service);
        }

        if (service.getDevice().hasCapability(UCFDevice.CAP_GET_ALARMS_REQ_MSG_SUPPORTED)) {
            sendCFWIAlarmsRequest(service.getId());
        }

        if (service.getDevice().hasCapability(UCFDevice.CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED)) {
            sendCFWIAvailableContactsRequest(service.getId());
        }
    }

    /**
     * For each SER_CFWI service matching serviceId, or all when null, that has control credentials
     * but no out credentials, sends a plain JSON gateway query to the control account. The request
     * id goes into messageIdServices, so handleReceivedMessage can find the service and check the
     * sender. The pending entry is added before sending.
     */
    public void sendCFWIGatewaySipAddressRequest(String serviceId) {
        Log.i("[UCFMessageManager] Request gateway sip address");
        List<UCFService> targetServiceArray = UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWI);
        UCFService targetService;

        if (targetServiceArray.size() > 0) {
            for (UCFService item : targetServiceArray) {
                targetService = item;
                // Skips services whose out address is already known or that have no control
                // account to ask.
                if ((serviceId != null && !serviceId.equals(targetService.getId()))
                        || targetService.areOutSipCredentialsAvailable() || !targetService.areControlSipCredentialsAvailable()) {
                    Log.i("[UCFMessageManager] Sending CFWI Gateway SipAddress request ignored for service id = " + targetService.getId());
                    continue;
                }

                UCFMessageGetGatewaySipAddressRequest request = new UCFMessageGetGatewaySipAddressRequest(targetService);
                messageIdServices.put(request.getId(), targetService);

                String targetUri = targetService.getControlSipCredentials().getUsername();
                expectedResponses.put("get_gateway_sip_address_resp" + targetService.getId(), targetService);
                UCFManager.getInstance().sendMessage(request.toJson(), targetUri);
                // Restarted once per sent query, so with several services the 10 s window counts
                // from the last one sent.
                restartUnreceivedMessageTimer(); // restart
            }
        } else
            Log.w("[UCFMessageManager] Sending CFWI Gateway SipAddress request: no service for type SER_CFWI!");
    }

    /**
     * Stores the personal SIP username as the default account configuration, then sends the
     * introduction to that same username. The reply arrives as an introduction response and is
     * buffered by MAC.
     */
    public void sendIntroductionRequest() {
        Log.i("[UCFMessageManager] Sending introduction request");

        UCFSipCredentials defaultCredentials = UCFManager.getInstance().getCurrentPersonalSipCredentials();
        // Without personal credentials neither the configuration nor the request is touched.
        if (defaultCredentials == null) {
            Log.e("[UCFMessageManager] Unable to send introduction, no valid personal SIP credentials found");
            return;
        }
        UCFCustoms.getInstance().setDefaultAccountConfig(defaultCredentials.getUsername());

        UCFMessageIntroductionRequest request = new UCFMessageIntroductionRequest();
        UCFManager.getInstance().sendMessage(request.toJson(), defaultCredentials.getUsername());
    }

    public void sendCFWCMissedCallsRequest() {
        sendCFWCMissedCallsRequest(null);
    }

    /**
     * Sends a plain JSON missed-calls request to the out username of each SER_CFWC service, or
     * only to the one matching serviceId. Nothing is tracked in expectedResponses or
     * messageIdServices. Replies take the buffered path and are keyed by MAC and channel number.
     */
    public void sendCFWCMissedCallsRequest(String serviceId) {
        UCFService targetService;
        Log.i("[UCFMessageManager] Sending CFWC missed call request for service id = " + serviceId);
        List<UCFService> targetServiceArray = UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWC);
        if (targetServiceArray.size() > 0) {
            for (UCFService item : targetServiceArray) {
                targetService = item;
                if (serviceId != null && !serviceId.equals(targetService.getId())) {
                    Log.i("[UCFMessageManager] Sending CFWC missed call request ignored for service id = " + targetService.getId());
                    continue;
                }

                UCFMessageGetMissedCallsRequest request = new UCFMessageGetMissedCallsRequest(targetService);

                String targetUri = targetService.getOutSipCredentials().getUsername();
                UCFManager.getInstance().sendMessage(request.toJson(), targetUri);
            }
        } else
            Log.w("[UCFMessageManager] Sending CFWC missed call request: no service for type SER_CFWC!");
    }

    public void sendCFWIStartRequests() {
        sendCFWIStartRequests(null);
    }

    /**
     * Delegates to requestGatewaySipAddressData. parseGatewaySipAddressResponse calls this again
     * for the same service after storing its address. Because out credentials then exist, that
     * second pass goes straight to the data requests instead of another gateway query.
     */
    public void sendCFWIStartRequests(String serviceId) {
        requestGatewaySipAddressData(serviceId);
    }

    /**
     * Sends only when the service has out credentials. The reply is routed to this listener by
     * message id instead of being buffered. The listener processes missed calls much as
     * parseMissedCallsResponse does, but finds the service from the id stored in the sent message.
     */
    public void getMissedCallsRequest(UCFService targetService) {
        if (targetService == null) {
            Log.w("[UCFMessageManager] getMissedCallsRequest ignored: service is null!");
            return;
        }

        Log.i("[UCFMessageManager] Sending CFWI missed call request for service id = " + targetService.getId());

        if (targetService.areOutSipCredentialsAvailable()) {
            UCFMessageGetMissedCallsRequest missedCallsRequest = new UCFMessageGetMissedCallsRequest(
                    targetService,
                    UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(),
                    new UCFMessageBase.UCFMessageBaseListener() {
                        @Override
                        public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
                            Log.d("[UCFMessageManager] Parsing missed calls response...");
                            UCFMessageResponse response = (UCFMessageResponse) UCFMessageBase.fromJson(message);
                            Log.d("[UCFMessageManager] Get Missed Call resp got!!!");
                            if (!response.isResultSuccess()) {
                                Log.d("[UCFMessageManager] Get Missed Call resp not successful");
                                return;
                            }

                            if (response.getClass() != UCFMessageGetMissedCallsResponse.class) {
                                return;
                            }

                            UCFMessageGetMissedCallsResponse missedCallsResponse = (UCFMessageGetMissedCallsResponse) response;

                            String macAddress = missedCallsResponse.getMacAddress();
                            List<UCFMissedCall> missedCalls = missedCallsResponse.getMissedCalls();
                            EDeviceType deviceType = UCFServiceManager.getInstance().getServiceDeviceTypeByMacAddress(macAddress);

                            // Sorted newest first by date-time, so index 0 below is the most
                            // recent call.
                            Collections.sort(missedCalls, (o1, o2) -> o2.getDateTime().compareTo(o1.getDateTime()));

                            // The service comes from the sent message's service id, not from any
                            // channel key.
                            UCFService targetService = UCFServiceManager.getInstance().getServiceById(sentMessage.getServiceId());
                            if (targetService == null) {
                                Log.d("[UCFMessageManager] Unable to process missed calls, because service is null and the message is coming from non Norbero Cloud device");
                                return;
                            }
                            // A SER_UNDEFINED service is replaced by a SER_CFWB service for the
                            // same MAC with an empty name. The old service's alarms are copied
                            // onto the replacement once it is found again by channel SIP username.
                            if (targetService.getType() == UCFService.Type.SER_UNDEFINED) {
                                List<UCFAlarm> alarms = targetService.getAlarms();
                                UCFService service = new UCFService(deviceType.toString(), UCFService.Type.SER_CFWB, "", macAddress, null);
                                UCFServiceManager.getInstance().addOrReplaceService(service);
                                Log.d("[UCFMessageManager] processMissedCalls added service SER_CFWB ", macAddress, " ", "");
                                targetService = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
                                if (targetService == null) {
                                    Log.d("[UCFMessageManager] processMissedCalls service is again null");
                                    return;
                                }
                                targetService.setAlarms(alarms);
                                for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                                    listener.onAvailableServiceContactsReceived(targetService.getId(), targetService.getContacts());
                                }
                            } else {
                                Log.d("[UCFMessageManager] processMissedCalls service data ", targetService.getId() != null ? targetService.getId() : "null", " ", targetService.getName() != null ? targetService.getName() : "null");
                            }
                            // Removes the key built from the reply type and the sent message's
                            // service id. It matches the key added at send time only when
                            // getType() returns "get_missed_calls_resp".
                            expectedResponses.remove(response.getType() + sentMessage.getServiceId());
                            // An empty list clears the stored missed calls and skips notification
                            // and the listener callbacks.
                            if (missedCalls.size() == 0) {
                                targetService.clearMissedCalls();
                            } else {
                                // Notifies by default. When an earlier last-call time is known,
                                // from the service or else from UCFCustoms, it notifies only if
                                // the newest call is strictly later. A call one minute after the
                                // stored time notifies; an equal time does not. A parse failure
                                // leaves that side at the current time.
                                boolean mustNotify = true;
                                String lastMissedCallTs = null;
                                if (targetService.getLastMissedCall() != null)
                                    lastMissedCallTs = targetService.getLastMissedCall().getTime();
                                else if (targetService.getId() != null)
                                    lastMissedCallTs = UCFCustoms.getInstance().getLastMissedCall(targetService.getId());
                                if (lastMissedCallTs != null) {
                                    Date lastMissedCallTsDate = new Date();
                                    SimpleDateFormat formatter = new SimpleDateFormat(UCFMissedCall.DATE_FORMAT);
                                    try {
                                        lastMissedCallTsDate = formatter.parse(lastMissedCallTs);
                                    } catch (ParseException ex) {
                                        Log.d("Exception" + ex.getLocalizedMessage());
                                    }

                                    Date mostRecentMissedCallTs = new Date();
                                    try {
                                        mostRecentMissedCallTs = formatter.parse(missedCalls.get(0).getTime());
                                    } catch (ParseException ex) {
                                        Log.d("Exception" + ex.getLocalizedMessage());
                                    }

                                    mustNotify = mostRecentMissedCallTs.after(lastMissedCallTsDate);
                                }

                                // Suppressed while the missed-call screen is visible, even when
                                // the call is new.
                                if (mustNotify) {
                                    if (UCFCustoms.getInstance().isMissedCallActivityVisible()) {
                                        mustNotify = false;
                                    }
                                }

                                for (UCFMissedCall missedCall : missedCalls) {
                                    missedCall.setServiceId(targetService.getId());
                                    missedCall.setServiceName(targetService.getName());
                                    // Starts from the reply's snapshot flag. Channel flag 1 turns
                                    // it off, and intercom calls never get a snapshot.
                                    boolean isSnapshotAvailable = missedCallsResponse.isSnapshotEnabled();
                                    boolean isIntercom = (missedCall.getCallType() != null) && (missedCall.getCallType().equals("intercom"));

                                    if (targetService.hasChannelFlag(1)) {
                                        isSnapshotAvailable = false;
                                    }
                                    missedCall.setSnapshotAvailable(isSnapshotAvailable && !isIntercom);
                                }

                                // Only the newest call gets the latest image, which is also stored
                                // in UCFCustoms under that call's id.
                                if (missedCallsResponse.getLatestImage() != null && !missedCallsResponse.getLatestImage().isEmpty()) {
                                    String base64snapshot = missedCallsResponse.getLatestImage();
                                    UCFCustoms.getInstance().setMissedCallSnapshot(missedCalls.get(0).getId(), base64snapshot);
                                    missedCalls.get(0).setBase64Snapshot(base64snapshot);
                                }
                                targetService.setMissedCalls(missedCalls);
                                // Persists the newest time per service id. It is read back above
                                // when the service has no last missed call in memory.
                                UCFCustoms.getInstance().setLastMissedCall(targetService.getId(), targetService.getLastMissedCall().getTime());
                                if (mustNotify) {
                                    UCFAppService.getInstance().requestMissedCallNotification();
                                }
                                for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                                    listener.onMissedCallsReceived();
                                }
                            }
                        }

                        @Override
                        public void onLinphoneChatMessageStateChanged(UCFMessageBase sentMessage, int newState) {
                        }

                        @Override
                        public void onResult(UCFMessageBase sentMessage, ResultType result, Bundle extra) {
                            if ((sentMessage != null) && (result != UCFMessageBase.UCFMessageBaseListener.ResultType.OK)) {
                                Log.w("[UCFMessageManager] Get MissedCalls Request error!");

                                if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT) {
                                    Log.w("TIMEOUT");
                                }
                            }
                        }
                    });

            String targetUri = targetService.getOutSipCredentials().getUsername();
            UCFManager.getInstance().sendMessage(missedCallsRequest, targetUri);
            // For devices where waitExpectedResponses is false, nothing is tracked, yet the
            // unreachable timer is still restarted.
            if (waitExpectedResponses(targetService))
                expectedResponses.put("get_missed_calls_resp" + targetService.getId(), targetService);
            restartUnreceivedMessageTimer(); // restart
        } else {
            Log.i("[UCFMessageManager] Sending CFWI missed call request ignored for service id = " + targetService.getId());
        }
    }

    /**
     * Returns the first service that has the given capability, exactly the given id and out
     * credentials, or null. A null serviceId always gives null.
     */
    public UCFService getServiceByIdAndCapability(String serviceId, int capability) {
        UCFService targetService = null;
        List<UCFService> targetServices = UCFServiceManager.getInstance().getServicesByDeviceCapability(capability);
        if (targetServices.size() > 0) {
            for (UCFService service : targetServices) {
                if (serviceId != null && serviceId.equals(service.getId()) && service.areOutSipCredentialsAvailable()) {
                    targetService = service;
                    break;
                }
            }
        }

        return targetService;
    }

    /**
     * Unlike the other senders, a null serviceId matches nothing here. The request carries
     * missedCallTs, which the listener reads back from the sent message so listeners know which
     * call the image belongs to. The pending entry is added before sending, and the unreachable
     * timer is not restarted here.
     */
    public void sendCFWIMissedCallImageRequest(String serviceId, Long missedCallTs) {
        UCFService targetService;
        Log.i("[UCFMessageManager] Sending CFWI missed call image request");
        List<UCFService> targetServiceArray = UCFServiceManager.getInstance().getServicesByDeviceCapability(UCFDevice.CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED);

        if (targetServiceArray.size() > 0) {
            for (UCFService item : targetServiceArray) {
                targetService = item;
                if (serviceId == null || !serviceId.equals(targetService.getId()) || !targetService.areOutSipCredentialsAvailable()) {
                    Log.i("[UCFMessageManager] Sending CFWI missed call Image request ignored for service id = " + targetService.getId());
                    continue;
                }

                UCFMessageGetMissedCallImageRequest request = new UCFMessageGetMissedCallImageRequest(
                        targetService,
                        UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(),
                        missedCallTs,
                        new UCFMessageBase.UCFMessageBaseListener() {
                            @Override
                            public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
                                // Null guards come before parsing. The reply must then be the
                                // image class and report success.
                                if ((sentMessage == null) || (message == null)) {
                                    return;
                                }

                                Log.d("[UCFMessageManager] Get MissedCall Image Request response received!");
                                UCFMessageResponse response = (UCFMessageResponse) UCFMessageBase.fromJson(message);
                                if (response.getClass() != UCFMessageGetMissedCallImageResponse.class) {
                                    Log.w("[UCFMessageManager] Get MissedCall Image Request response is not UCFMessageGetMissedCallImageResponse class!");
                                    return;
                                }

                                if (!response.isResultSuccess()) {
                                    Log.w("[UCFMessageManager] Get missed call image resp not successful");
                                    return;
                                }

                                Log.d("[UCFMessageManager] Parsing missed call image response...");
                                // An unknown service drops the image without calling listeners.
                                UCFService targetService = UCFServiceManager.getInstance().getServiceById(sentMessage.getServiceId());
                                if (targetService != null) {
                                    expectedResponses.remove(response.getType() + targetService.getId());

                                    for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                                        listener.onMissedCallImageReceived(targetService.getId(), ((UCFMessageGetMissedCallImageRequest) sentMessage).getMissedCallTs(), ((UCFMessageGetMissedCallImageResponse) response).getImage());
                                    }
                                }
                            }

                            @Override
                            public void onLinphoneChatMessageStateChanged(UCFMessageBase sentMessage, int newState) {
                            }

                            @Override
                            public void onResult(UCFMessageBase sentMessage, ResultType result, Bundle extra) {
                                if ((sentMessage != null) && (result != UCFMessageBase.UCFMessageBaseListener.ResultType.OK)) {
                                    Log.w("[UCFMessageManager] Get missed call image error!");

                                    if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT) {
                                        Log.w("TIMEOUT");
                                    }
                                }
                            }
                        });

                String targetUri = targetService.getOutSipCredentials().getUsername();
                if (waitExpectedResponses(targetService))
                    expectedResponses.put("get_missed_call_image_resp" + targetService.getId(), targetService);

                UCFManager.getInstance().sendMessage(request, targetUri);
            }
        } else {
            Log.w("[UCFMessageManager] Sending CFWI missed call Image request: no service for type CFWI!");
        }
    }

    public void sendCFWIAlarmsRequest() {
        sendCFWIAlarmsRequest(null);
    }

    /**
     * Targets services in PULL_ALARMS alarm management mode that have out credentials: all of
     * them, or only the one matching serviceId. The request id is not recorded, so the reply is
     * keyed through its uid and channel number in handleReceivedMessage.
     */
    public void sendCFWIAlarmsRequest(String serviceId) {
        UCFService targetService;
        Log.i("[UCFMessageManager] Sending CFWI alarm request");
        List<UCFService> targetServiceArray = UCFServiceManager.getInstance().getServicesByAlarmManagementMode(UCFDevice.EAlarmManagementMode.PULL_ALARMS);
        if (targetServiceArray.size() > 0) {
            for (UCFService item : targetServiceArray) {
                targetService = item;
                if ((serviceId != null && !serviceId.equals(targetService.getId())) || !targetService.areOutSipCredentialsAvailable()) {
                    Log.i("[UCFMessageManager] Sending CFWI alarms request ignored for service id = " + targetService.getId());
                    continue;
                }

                UCFMessageGetAlarmsRequest request = new UCFMessageGetAlarmsRequest(targetService);
                if (waitExpectedResponses(targetService))
                    expectedResponses.put("get_alarms_resp" + targetService.getId(), targetService);
                UCFManager.getInstance().sendMessage(request.toJson(), targetService.getOutSipCredentials().getUsername());
                restartUnreceivedMessageTimer(); // restart
            }
        } else {
            Log.w("[UCFMessageManager] Sending CFWI alarms request: no service for type CFWI!");
        }
    }

    /**
     * Targets SER_CFWI services with out credentials. The request id is recorded, so
     * parseAvailableContactsResponse can find the service from the reply id before falling back to
     * the channel key.
     */
    public void sendCFWIAvailableContactsRequest(String serviceId) {
        UCFService targetService;

        Log.i("[UCFMessageManager] Sending CFWI available device request");
        List<UCFService> targetServiceArray = UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWI);

        if (targetServiceArray.size() > 0) {
            for (UCFService item : targetServiceArray) {
                targetService = item;
                if ((serviceId != null && !serviceId.equals(targetService.getId())) || !targetService.areOutSipCredentialsAvailable()) {
                    Log.i("[UCFMessageManager] Sending CFWI Available Contacts request ignored for service id = " + targetService.getId());
                    continue;
                }

                UCFMessageGetAvailableDevicesRequest request = new UCFMessageGetAvailableDevicesRequest(targetService);
                messageIdServices.put(request.getId(), targetService);

                if (waitExpectedResponses(targetService))
                    expectedResponses.put("get_available_devices_resp" + targetService.getId(), targetService);
                UCFManager.getInstance().sendMessage(request.toJson(), targetService.getOutSipCredentials().getUsername());
                restartUnreceivedMessageTimer(); // restart
            }
        } else {
            Log.w("[UCFMessageManager] Sending CFWI Available Contacts request: no service for type CFWI!");
        }
    }

    /**
     * Resolves the contact, then its service, and sends a call request carrying the current cloud
     * user's full name, or null when there is no user. The id is recorded for
     * parseCallDeviceResponse. No expectedResponses entry is made, so a missing reply is never
     * reported as unreachable.
     */
    public void sendCFWICallDevice(String contactId) {
        UCFService targetService;
        Log.i("[UCFMessageManager] Sending CFWI call device request");

        UCFServiceContact contact = UCFServiceManager.getInstance().getContactById(contactId);
        if (contact == null) {
            Log.w("[UCFMessageManager] Sending CFWI call device request failed: contact does not exist");
            return;
        }

        targetService = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
        if (targetService == null) {
            Log.w("[UCFMessageManager] Sending CFWI call device request failed: service does not exist");
            return;
        }

        UCFCloudUser cloudUser = UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getCurrentUser();

        UCFMessageCallDeviceRequest request = new UCFMessageCallDeviceRequest(
                targetService,
                contact,
                (cloudUser != null) ? cloudUser.getFullName() : null
        );

        messageIdServices.put(request.getId(), targetService);
        UCFManager.getInstance().sendMessage(request.toJson(), targetService.getOutSipCredentials().getUsername());
    }

    /**
     * Same lookups as the call request. It passes null where the call request passes the user's
     * name, and records the id the same way.
     */
    public void sendCFWICancelCall(String contactId) {
        UCFService targetService;
        Log.i("[UCFMessageManager] Sending CFWI cancel call request");

        UCFServiceContact contact = UCFServiceManager.getInstance().getContactById(contactId);
        if (contact == null) {
            Log.w("[UCFMessageManager] Sending CFWI cancel call request failed: contact does not exist");
            return;
        }

        targetService = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
        if (targetService == null) {
            Log.w("[UCFMessageManager] Sending CFWI cancel call request failed: service does not exist");
            return;
        }

        UCFMessageCancelCallRequest request = new UCFMessageCancelCallRequest(
                targetService,
                contact,
                null
        );

        messageIdServices.put(request.getId(), targetService);
        UCFManager.getInstance().sendMessage(request.toJson(), targetService.getOutSipCredentials().getUsername());
    }

    /**
     * Uses the first SER_MAINTENANCE service and sends only when it has out credentials. The
     * message JSON is logged only when log encryption is enabled.
     */
    public void sendFwUpgradeStatusRequest() {
        UCFService targetService = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);
        if (targetService == null) {
            Log.i("[UCFMessageManager] Fw upgrade status request failed, because there is no valid service.");
            return;
        }

        UCFMessageGetFwUpgradeStatusRequest msg = new UCFMessageGetFwUpgradeStatusRequest(targetService);
        if (Log.isEncryptionEnabled()) {
            Log.d("[UCFMessageManager] Sending fw upgrade status request message ", msg.toJson());
        }

        if (targetService.areOutSipCredentialsAvailable()) {
            UCFManager.getInstance().sendMessage(msg.toJson(), targetService.getOutSipCredentials().getUsername());
        }
    }

    /**
     * Reads version, URL and size from the upgrade manager before looking up the service. The
     * protocol is fixed to "https" and the last argument is true.
     */
    public void sendStartFwUpgradeRequest() {
        String downloadVersion = UCFDeviceFwUpgradeManager.getInstance().getAvailableFwVersion();
        String downloadUrl = UCFDeviceFwUpgradeManager.getInstance().getAvailableFwUrl();
        long downloadLength = UCFDeviceFwUpgradeManager.getInstance().getAvailableFwSize();

        UCFService targetService = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);
        if (targetService == null) {
            Log.i("[UCFMessageManager] Starting fw upgrade failed, because there is no valid service.");
            return;
        }

        UCFMessageStartDownloadRequest msg = new UCFMessageStartDownloadRequest(
                targetService,
                downloadVersion,
                downloadUrl,
                "https", // fixed value
                downloadLength,
                true
        );

        if (Log.isEncryptionEnabled()) {
            Log.d("[UCFMessageManager] Sending start fw upgrade message ", msg.toJson());
        }
        UCFManager.getInstance().sendMessage(msg.toJson(), targetService.getOutSipCredentials().getUsername());
    }

    /**
     * Sends the "cancel_download" command to the first SER_MAINTENANCE service's out username.
     */
    public void sendStopFwUpgradeRequest() {
        UCFService targetService = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);
        if (targetService == null) {
            Log.i("[UCFMessageManager] Stopping fw upgrade failed, because there is no valid service.");
            return;
        }

        UCFMessageFwUpgradeCommandRequest msg = new UCFMessageFwUpgradeCommandRequest(
                targetService,
                "cancel_download"
        );

        if (Log.isEncryptionEnabled()) {
            Log.d("[UCFMessageManager] Sending stop fw upgrade message ", msg.toJson());
        }

        UCFManager.getInstance().sendMessage(msg.toJson(), targetService.getOutSipCredentials().getUsername());
    }

    /**
     * Sends the "reboot" command through the same command request type as the stop request.
     */
    public void sendRebootDeviceRequest() {
        UCFService targetService = UCFServiceManager.getInstance().getFirstServiceByType(UCFService.Type.SER_MAINTENANCE);
        if (targetService == null) {
            Log.i("[UCFMessageManager] Rebooting device failed, because there is no valid service.");
            return;
        }

        UCFMessageFwUpgradeCommandRequest msg = new UCFMessageFwUpgradeCommandRequest(
                targetService,
                "reboot"
        );

        if (Log.isEncryptionEnabled()) {
            Log.d("[UCFMessageManager] Sending reboot device message ", msg.toJson());
        }

        UCFManager.getInstance().sendMessage(msg.toJson(), targetService.getOutSipCredentials().getUsername());
    }

    /**
     * Synchronized on the singleton, like the other parse methods. Finds the service by recorded
     * request id, then by uid and channel number. On success it clears both tracking entries,
     * stores the address as out credentials and in UCFCustoms, and immediately runs the start
     * requests for that service.
     */
    synchronized void parseGatewaySipAddressResponse(UCFMessageResponse response) {
        if (response.getClass() != UCFMessageGetGatewaySipAddressResponse.class)
            return;

        Log.d("[UCFMessageManager] Parsing gateway sip address response...");

        UCFService service = messageIdServices.get(response.getId());
        if (service == null) {
            service = UCFServiceManager.getInstance().getServiceByChannelNumber(
                    UCFService.Type.SER_CFWI,
                    ((UCFMessageGetGatewaySipAddressResponse) response).getUid(),
                    ((UCFMessageGetGatewaySipAddressResponse) response).getChannelNumber()
            );
        }

        if (service != null) {
            messageIdServices.remove(response.getId());
            expectedResponses.remove(response.getType() + service.getId());
            String sipAddress = ((UCFMessageGetGatewaySipAddressResponse) response).getSip_address();
            service.setOutSipCredentials(new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), sipAddress, ""));
            UCFCustoms.getInstance().setOutSipAddress(service.getId(), sipAddress);
            // Runs while this synchronized method still holds the lock, so the data requests are
            // sent before it returns.
            sendCFWIStartRequests(service.getId());
        } else {
            Log.d("[UCFMessageManager] Parsing gateway sip address response failed: service not found!");
        }
    }

    /**
     * Handles buffered missed-call and introduction replies. An introduction reply with no
     * matching service creates a SER_CFWB service. A reply for a SER_UNDEFINED service replaces it
     * with SER_CFWB and keeps its alarms. The tracking entries are then cleared and the missed
     * calls are stored, compared with the last known call and announced.
     */
    synchronized void parseMissedCallsResponse(UCFMessageResponse response) {
        Log.d("[UCFMessageManager] parseMissedCallsResponse: Parsing missed calls response...");

        if (response == null) {
            Log.w("[UCFMessageManager] parseMissedCallsResponse: Ignored message is null!");
            return;
        }

        // Only introduction replies set the name; any other accepted reply overwrites just the
        // MAC.
        String macAddress = ""; // MISSED_CALL resp
        String name = "";
        List<UCFMissedCall> missedCalls;

        if (response.getClass() == UCFMessageGetMissedCallsResponse.class) {
            macAddress = ((UCFMessageGetMissedCallsResponse) response).getMacAddress();
            missedCalls = ((UCFMessageGetMissedCallsResponse) response).getMissedCalls();
        } else if (response.getClass() == UCFMessageIntroductionResponse.class) {
            macAddress = ((UCFMessageIntroductionResponse) response).getMacAddress();
            name = ((UCFMessageIntroductionResponse) response).getName();
            missedCalls = ((UCFMessageIntroductionResponse) response).getMissedCalls();
        } else
            return;

        EDeviceType deviceType = UCFServiceManager.getInstance().getServiceDeviceTypeByMacAddress(macAddress);
        // Sorted newest first with the call's own compareDateTime. A null list skips sorting and
        // is treated as empty below.
        if (missedCalls != null) Collections.sort(missedCalls, (o1, o2) -> o2.compareDateTime(o1.getDateTime()));
        // Looks up the key set in handleReceivedMessage: the channel's incoming SIP username or
        // the underscored MAC.
        UCFService targetService = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
        UCFService.Type serviceType;

        Log.d("[UCFMessageManager] processMissedCalls service is null ", targetService == null);

        // Only an introduction reply may create a service; a missed-call reply with no service
        // stops here.
        if (targetService == null && response.getClass() != UCFMessageIntroductionResponse.class) {
            Log.d("[UCFMessageManager] Unable to process missed calls, because service is null and the message is coming from non Norbero Cloud device");
            return;
        }

        if (targetService == null && response.getClass() == UCFMessageIntroductionResponse.class) {
            serviceType = UCFService.Type.SER_CFWB;
            List<UCFAlarm> alarms;
            // no service corresponding to response class introduction
            alarms = new ArrayList<>();
            // Built with the device type found for the MAC. The lookup after adding relies on the
            // new service answering to the same channel SIP username.
            UCFService service = new UCFService(deviceType.toString(), serviceType, name, macAddress, null);
            UCFServiceManager.getInstance().addOrReplaceService(service);
            Log.d("[UCFMessageManager] processMissedCalls added service SER_CFWB ", macAddress, " ", name);
            targetService = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
            if (targetService == null) {
                Log.d("[UCFMessageManager] processMissedCalls service is again null");
                return;
            }
            // A newly created service starts with an empty alarm list.
            targetService.setAlarms(alarms);

            for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                listener.onAvailableServiceContactsReceived(targetService.getId(), targetService.getContacts());
            }
        } else if (targetService != null && targetService.getType() == UCFService.Type.SER_UNDEFINED) {
            serviceType = UCFService.Type.SER_CFWB;
            List<UCFAlarm> alarms;
            alarms = targetService.getAlarms();
            UCFService service = new UCFService(deviceType.toString(), serviceType, name, macAddress, null);
            UCFServiceManager.getInstance().addOrReplaceService(service);
            Log.d("[UCFMessageManager] processMissedCalls added service SER_CFWB ", macAddress, " ", name);
            targetService = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
            if (targetService == null) {
                Log.d("[UCFMessageManager] processMissedCalls service is again null");
                return;
            }
            targetService.setAlarms(alarms);

            for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                listener.onAvailableServiceContactsReceived(targetService.getId(), targetService.getContacts());
            }
        } else if (targetService != null) {
            Log.d("[UCFMessageManager] processMissedCalls service data ", targetService.getId() != null ? targetService.getId() : "null", " ", targetService.getName() != null ? targetService.getName() : "null");
        } else {
            Log.d("[UCFMessageManager] processMissedCalls: unable to parse, because service is still null");
            return;
        }

        messageIdServices.remove(response.getId());
        // Removes the pending entry built from the reply type and the found service's id.
        expectedResponses.remove(response.getType() + targetService.getId());
        if (missedCalls == null || missedCalls.size() == 0) {
            targetService.clearMissedCalls();
        } else {
            // Same notification rule as the listener path: notify by default, or only when the
            // newest call is strictly later than the stored one.
            boolean mustNotify = true;
            String lastMissedCallTs = null;
            if (targetService.getLastMissedCall() != null)
                lastMissedCallTs = targetService.getLastMissedCall().getTime();
            else if (targetService.getId() != null)
                lastMissedCallTs = UCFCustoms.getInstance().getLastMissedCall(targetService.getId());
            if (lastMissedCallTs != null) {
                Date lastMissedCallTsDate = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat(UCFMissedCall.DATE_FORMAT);
                try {
                    lastMissedCallTsDate = formatter.parse(lastMissedCallTs);
                } catch (ParseException ex) {
                    Log.d("Exception" + ex.getLocalizedMessage());
                }

                Date mostRecentMissedCallTs = new Date();
                try {
                    mostRecentMissedCallTs = formatter.parse(missedCalls.get(0).getTime());
                } catch (ParseException ex) {
                    Log.d("Exception" + ex.getLocalizedMessage());
                }

                mustNotify = mostRecentMissedCallTs.after(lastMissedCallTsDate);
            }

            if (mustNotify) {
                if (UCFCustoms.getInstance().isMissedCallActivityVisible()) {
                    mustNotify = false;
                }
            }

            for (UCFMissedCall missedCall : missedCalls) {
                missedCall.setServiceId(targetService.getId());
                missedCall.setServiceName(targetService.getName());
                // Introduction replies never offer snapshots; only missed-call replies carry the
                // flag.
                boolean isSnapshotAvailable = (response.getClass() == UCFMessageGetMissedCallsResponse.class) ? ((UCFMessageGetMissedCallsResponse) response).isSnapshotEnabled() : false;
                boolean isIntercom = (missedCall.getCallType() != null) && (missedCall.getCallType().equals("intercom"));

                if (targetService.hasChannelFlag(1)) {
                    isSnapshotAvailable = false;
                }

                missedCall.setSnapshotAvailable(isSnapshotAvailable && !isIntercom);
            }

            // Only missed-call replies carry an image, and it is attached to the newest call.
            if (response.getClass() == UCFMessageGetMissedCallsResponse.class && ((UCFMessageGetMissedCallsResponse) response).getLatestImage() != null && !((UCFMessageGetMissedCallsResponse) response).getLatestImage().isEmpty()) {
                String base64snapshot = ((UCFMessageGetMissedCallsResponse) response).getLatestImage();
                UCFCustoms.getInstance().setMissedCallSnapshot(missedCalls.get(0).getId(), base64snapshot);

                missedCalls.get(0).setBase64Snapshot(base64snapshot);
            }

            targetService.setMissedCalls(missedCalls);
            // Persists the newest time for the next comparison.
            UCFCustoms.getInstance().setLastMissedCall(targetService.getId(), targetService.getLastMissedCall().getTime());
            if (mustNotify) {
                UCFAppService.getInstance().requestMissedCallNotification();
            }

            for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                listener.onMissedCallsReceived();
            }
        }
    }

    /**
     * Accepts JSON alarm replies and old text alarm blocks. Old blocks from an unknown device
     * create a SER_UNDEFINED service. Alarms are sorted newest first, emergency contacts are
     * rebuilt from the active alarms, the last alarm time is persisted and listeners are told.
     * Finally the push-notification alarm date is updated for old-style blocks.
     */
    synchronized void parseAlarmsResponse(UCFMessageResponse response) {
        if ((response.getClass() != UCFMessageGetAlarmsResponse.class) && (response.getClass() != UCFMessageOldAlarmsResponse.class)) {
            Log.w("[UCFMessageManager] Ignore parse alarm! message is not UCFMessageResponse");
            return;
        }
        Log.d("[UCFMessageManager] Parsing alarms response...");

        // Only old-style blocks supply a MAC; JSON replies leave it as initialised.
        String macAddress = "";
        List<UCFAlarm> alarms;
        if (response.getClass() == UCFMessageOldAlarmsResponse.class) {
            macAddress = ((UCFMessageOldAlarmsResponse) response).getMacAddress();
            alarms = ((UCFMessageOldAlarmsResponse) response).getAlarms();
        } else {
            alarms = ((UCFMessageGetAlarmsResponse) response).getAlarms();
        }

        EDeviceType deviceType = UCFServiceManager.getInstance().getServiceDeviceTypeByMacAddress(macAddress);

        // Newest first, so alarms.get(0) below is the most recent alarm.
        Collections.sort(alarms, (o1, o2) -> o2.getDateTime().compareTo(o1.getDateTime()));

        UCFService targetService = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
        UCFService.Type serviceType;

        Log.d("[UCFMessageManager] processAlarms service is null ", targetService == null);
        if (targetService == null && response.getClass() == UCFMessageOldAlarmsResponse.class) {
            serviceType = UCFService.Type.SER_UNDEFINED;
            UCFService service = new UCFService(deviceType.toString(), serviceType, ((UCFMessageOldAlarmsResponse) response).getName(), ((UCFMessageOldAlarmsResponse) response).getMacAddress(), null);
            // Uses addService rather than addOrReplaceService because no existing service matched
            // this key.
            UCFServiceManager.getInstance().addService(service);
            Log.d("[UCFMessageManager] processAlarms added service SER_UNDEFINED ", ((UCFMessageOldAlarmsResponse) response).getMacAddress(), " ", ((UCFMessageOldAlarmsResponse) response).getName());
            targetService = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
            if (targetService == null) {
                Log.d("[UCFMessageManager] processAlarms service is again null");
                return;
            }
        } else if (targetService != null) {
            Log.d("[UCFMessageManager] processMissedCalls service data ", targetService.getId(), " ", targetService.getName());
        } else {
            Log.d("[UCFMessageManager] processMissedCalls: unable to parse, because service is still null");
            return;
        }

        messageIdServices.remove(response.getId());
        expectedResponses.remove(response.getType() + targetService.getId());
        // Starts true. An empty list keeps it true; otherwise it takes the value of mustNotify.
        boolean mustNotifyFirebase = true;
        if (alarms == null || alarms.size() == 0) {
            targetService.clearAlarms();
            mustNotifyFirebase = true;
        } else {
            boolean mustNotify = true;
            String lastAlarmTs = null;
            if (targetService.getLastAlarm() != null) {
                lastAlarmTs = targetService.getLastAlarm().getTime();
            } else if (targetService.getId() != null) {
                lastAlarmTs = UCFCustoms.getInstance().getLastAlarm(targetService.getId());
            }

            if (lastAlarmTs != null) {
                Date lastAlarmTsDate = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat(UCFAlarm.DATE_FORMAT);

                try {
                    lastAlarmTsDate = formatter.parse(lastAlarmTs);
                } catch (ParseException ex) {
                    Log.d("Exception" + ex.getLocalizedMessage());
                }

                Date mostRecentAlarmTs = new Date();
                try {
                    mostRecentAlarmTs = formatter.parse(alarms.get(0).getTime());
                } catch (ParseException ex) {
                    Log.d("Exception" + ex.getLocalizedMessage());
                }

                // Only a strictly later newest alarm notifies; equal times do not.
                mustNotify = mostRecentAlarmTs != null && mostRecentAlarmTs.after(lastAlarmTsDate);
            }

            Map<String, String> activeAlarmsToSave = new HashMap<>();
            Map<String, String> resetAlarmIDs = new HashMap<>();

            // Emergency contacts are rebuilt on every non-empty reply, so contacts for alarms that
            // are no longer active disappear.
            targetService.clearContactsForCallTypes(Collections.singletonList("emergency_call"));
            targetService.clearContactsForCallTypes(Collections.singletonList("emergency_auto_insertion"));

            for (UCFAlarm alarm : alarms) {
                alarm.setServiceId(targetService.getId());
                alarm.setServiceName(targetService.getName());

                String alarmID = alarm.getId();

                // list of reset alarmIDs to clear their active counterparts
                boolean isAlarmReset = (alarm.getType() != null)
                        && (alarm.getType() != UCFAlarm.Type.ALARM_UNKNOWN)
                        && (alarm.getState() != null)
                        && (alarm.getState().equals(UCFAlarm.StateType.RESET))
                        && (!resetAlarmIDs.containsKey(alarm.getSpecificSender()));

                // Only the first, and so newest, RESET per specific sender is recorded, and it
                // blocks older ACTIVE alarms from that sender. For example, the sorted list
                // RESET(A), ACTIVE(A) leaves A inactive, while ACTIVE(A), RESET(A) keeps A active.
                if (isAlarmReset) {
                    resetAlarmIDs.put(alarm.getSpecificSender(), alarmID);
                }

                boolean isAlarmActive = (alarm.getType() != null) &&
                        (alarm.getType() != UCFAlarm.Type.ALARM_UNKNOWN) &&
                        (alarm.getState() != null) &&
                        (alarm.getState().equals(UCFAlarm.StateType.ACTIVE)) &&
                        (!activeAlarmsToSave.containsKey(alarm.getSpecificSender())) &&
                        (!resetAlarmIDs.containsKey(alarm.getSpecificSender()));

                // don't allow emergency call alarms if they are disabled from cloud
                if ((alarm.getCallType() != null) && (alarm.getCallType().equals("emergency_call")) && ((alarm.getUptkTypes() != null) && (alarm.getUptkTypes().equals("EC_DISABLED")))) {
                    // Emergency-call alarms are never treated as active when their uptk types read
                    // EC_DISABLED.
                    isAlarmActive = false;
                }

                if (isAlarmActive) {
                    // Adds one emergency contact per active sender, named after the shown sender,
                    // with the call type defaulting to emergency_call when the alarm has none.
                    activeAlarmsToSave.put(alarm.getSpecificSender(), alarmID);

                    // emergency call via app visible only if there is contact data
                    boolean emergencyCallEnabled = (alarm.getCallType() != null && alarm.getCallType().equals("emergency_call")) ||
                            (alarm.getCallType() == null && alarm.getTopologicalCode() != null && alarm.getUptkTypes() != null);
                    boolean emergencyAutoInsertionEnabled = alarm.getCallType() != null && alarm.getCallType().equals("emergency_auto_insertion");

                    // Emergency call is enabled for emergency_call alarms, or, when there is no
                    // call type, if both a topological code and uptk types exist. Auto insertion
                    // is enabled only for emergency_auto_insertion.
                    alarm.setEmergencyCallEnabled(emergencyCallEnabled);
                    alarm.setEmergencyAutoInsertionEnabled(emergencyAutoInsertionEnabled);

                    // create list of contacts enabled to the emergency call action
                    final var contact = new UCFServiceContact();

                    contact.setServiceId(targetService.getId());
                    contact.setName(alarm.getShownSender());
                    contact.setCallType(
                            (alarm.getCallType() != null)
                                    ? alarm.getCallType()
                                    : "emergency_call"
                    );

                    contact.setTopologicalCode(alarm.getTopologicalCode());
                    contact.setUptkTypes(alarm.getUptkTypes());

                    targetService.addContact(contact);
                }
            }
            // Stored before the last alarm time is read and persisted just below.
            targetService.setAlarms(alarms);

            // Persisted per service id and read back above when the service has no last alarm in
            // memory.
            UCFCustoms.getInstance().setLastAlarm(targetService.getId(), targetService.getLastAlarm().getTime());
            if (mustNotify) {
                if (!UCFCustoms.getInstance().isAlarmsActivityVisible()) {
                    UCFAppService.getInstance().requestAlarmNotification();
                }
            }

            for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                listener.onAlarmsReceived();
            }
            mustNotifyFirebase = mustNotify;
        }

        // Updates the push alarm date when there is something new, when no date is stored for this
        // MAC, or when the screen came on after a push. Only old-style blocks carry the call id to
        // store, so JSON replies only log.
        if (mustNotifyFirebase || !UCFFirebaseMessagingService.pushNotificationAlarmDatesContain(macAddress) || UCFKeepAliveHandler.getInstance().isScreenOnAfterPush()) {
            if (response.getClass() == UCFMessageOldAlarmsResponse.class) {
                Log.i("[Push Notification] Updating push notification alarm date for device ", macAddress);
                UCFFirebaseMessagingService.insertPushNotificationAlarmDate(macAddress, ((UCFMessageOldAlarmsResponse) response).getCallId());
            } else
                Log.i("[Push Notification] Ignored update of push notification alarm date for device " + macAddress + " because the message != UCFMessageOldAlarmsResponse");
        } else {
            Log.i("[Push Notification] Unnecessary update of push notification alarm date for device ", macAddress);
        }
    }

    /**
     * Finds the service by recorded request id, then by channel SIP username; an unknown service
     * drops the reply. Existing smartphone, calling-station and intercom contacts are replaced by
     * one smartphone contact named after the service, followed by the reply's contacts stamped
     * with the service id. Listeners get the reply's contacts only.
     */
    synchronized void parseAvailableContactsResponse(UCFMessageResponse message) {
        if (message.getClass() != UCFMessageGetAvailableDevicesResponse.class) {
            Log.w("[UCFMessageManager] Ignore parse contacts! message is not UCFMessageGetAvailableDevicesResponse");
            return;
        }

        Log.d("[UCFMessageManager] Parsing available contacts response...");

        UCFMessageGetAvailableDevicesResponse response = (UCFMessageGetAvailableDevicesResponse) message;
        UCFService targetService = messageIdServices.get(message.getId());
        if (targetService == null) {
            targetService = UCFServiceManager.getInstance().getServiceBySipUsername(response.getChannelSipUsername());
        }

        if (targetService != null) {
            messageIdServices.remove(message.getId());
            expectedResponses.remove(response.getType() + targetService.getId());

            for (UCFServiceContact contact : response.getContacts()) {
                contact.setServiceId(targetService.getId());
            }
            // Only these three call types are replaced, so the emergency contacts built from
            // alarms survive.
            targetService.clearContactsForCallTypes(Arrays.asList("smartphone", "calling_station", "intercom"));

            List<UCFServiceContact> outdoorList = new ArrayList<>();
            UCFServiceContact outdoorContact = new UCFServiceContact();

            outdoorContact.setServiceId(targetService.getId());
            outdoorContact.setName(targetService.getName());
            outdoorContact.setCallType("smartphone");
            outdoorList.add(outdoorContact);

            outdoorList.addAll(response.getContacts());
            targetService.addContacts(outdoorList);

            for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                listener.onAvailableServiceContactsReceived(targetService.getId(), response.getContacts());
            }
        }
    }

    /**
     * Only replies whose id is in messageIdServices reach listeners. The entry is removed, so a
     * repeated reply with the same id is ignored.
     */
    synchronized void parseCallDeviceResponse(UCFMessageResponse message) {
        UCFService targetService = messageIdServices.get(message.getId());
        if (targetService != null) {
            messageIdServices.remove(message.getId());
            expectedResponses.remove(message.getType() + targetService.getId());

            for (ISipMessageReceivedListener listener : sipMessageReceivedListeners) {
                listener.onCallRequestResult(message.isResultSuccess());
            }
        }
    }

    /**
     * Cancels both timers without replacing them, so nothing fires until a later restart creates
     * new ones. Also empties all tracking and buffered state. Listeners and the singleton are
     * kept.
     */
    public void reset() {
        if (mReceivedMessageTimer != null) {
            mReceivedMessageTimer.cancel();
            mReceivedMessageTimer.purge();
        }

        if (mUnreceivedMessageTimer != null) {
            mUnreceivedMessageTimer.cancel();
            mUnreceivedMessageTimer.purge();
        }

        messageIdServices.clear();
        expectedResponses.clear();
        mLastAlarmMessages.clear();
        mLastMissedCallsMessages.clear();
        mLastAvailableContactsMessages.clear();
        mLastFwUpgradeMessageText = null;
    }

    /**
     * After reset and clearing the listeners, the static reference is dropped. Code still holding
     * the old instance keeps a cleared object, and getInstance builds a new one.
     */
    public void destroy() {
        reset();
        sipMessageReceivedListeners.clear();
        instance = null;
    }
}
