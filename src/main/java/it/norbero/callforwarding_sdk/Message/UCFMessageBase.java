/*
 * Base of every gateway message. The constructor takes a new id from a process-wide counter and
 * finds the type label by looking up its own runtime class in TYPES. toJson writes the
 * non-transient fields through Gson with snake_case names. fromJson reads the "type" label, picks
 * the class from TYPES and lets Gson fill it. Callers start the response timer after sending and
 * stop it when the matching response arrives; otherwise the listener receives TIMEOUT.
 */
package it.norbero.callforwarding_sdk.Message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.norbero.callforwarding_sdk.models.UCFService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A message of the SIP MESSAGE protocol with the gateways: a JSON object with a "type" label and
 * an "id" (a response carries the id of its request), other fields in snake_case of the field
 * names. Transient fields stay on this side.
 */
public abstract class UCFMessageBase {

    /**
     * The listener receives the response text, the state changes of the outgoing chat message, and
     * a final result with an extra Bundle.
     */
    public interface UCFMessageBaseListener {

        enum ResultType {
            OK,
            TIMEOUT,
            ERROR,
            UNMANAGED
        }

        void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date);

        void onLinphoneChatMessageStateChanged(UCFMessageBase sentMessage, int chatMessageState);

        void onResult(UCFMessageBase sentMessage, ResultType result, Bundle extra);
    }

    /**
     * Ten seconds.
     */
    private static final int WAIT_RESPONSE_TIMEOUT = 10000; // in milliseconds
    /**
     * With this naming, a field callerName is written as "caller_name" and wifiOnTs is read from
     * "wifi_on_ts".
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    // Ids go on from the start time, so a late answer to a request of an earlier run matches nothing
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());
    /**
     * Maps each label to its class, and the map is used both ways. fromJson goes from label to
     * class, and the constructor goes from class to label. A class missing from the map gets a
     * null type and cannot be parsed.
     */
    private static final Map<String, Class<? extends UCFMessageBase>> TYPES = new HashMap<>();

    static {
        TYPES.put("get_gateway_sip_address_req", UCFMessageGetGatewaySipAddressRequest.class);
        TYPES.put("get_gateway_sip_address_resp", UCFMessageGetGatewaySipAddressResponse.class);
        TYPES.put("service_verification_resp", UCFMessageServiceVerificationResponse.class);
        TYPES.put("introduction_req", UCFMessageIntroductionRequest.class);
        TYPES.put("introduction_resp", UCFMessageIntroductionResponse.class);
        TYPES.put("get_missed_calls_req", UCFMessageGetMissedCallsRequest.class);
        TYPES.put("get_missed_calls_resp", UCFMessageGetMissedCallsResponse.class);
        TYPES.put("get_missed_call_image_req", UCFMessageGetMissedCallImageRequest.class);
        TYPES.put("get_missed_call_image_resp", UCFMessageGetMissedCallImageResponse.class);
        TYPES.put("get_alarms_req", UCFMessageGetAlarmsRequest.class);
        TYPES.put("get_alarms_resp", UCFMessageGetAlarmsResponse.class);
        TYPES.put("get_available_devices_req", UCFMessageGetAvailableDevicesRequest.class);
        TYPES.put("get_available_devices_resp", UCFMessageGetAvailableDevicesResponse.class);
        TYPES.put("call_device_req", UCFMessageCallDeviceRequest.class);
        TYPES.put("call_device_resp", UCFMessageCallDeviceResponse.class);
        TYPES.put("cancel_call_req", UCFMessageCancelCallRequest.class);
        TYPES.put("service_state_resp", UCFMessageCallMeServiceStateResponse.class);
        TYPES.put("get_fw_upgrade_status_req", UCFMessageGetFwUpgradeStatusRequest.class);
        TYPES.put("get_fw_upgrade_status_resp", UCFMessageGetFwUpgradeStatusResponse.class);
        TYPES.put("start_download_req", UCFMessageStartDownloadRequest.class);
        TYPES.put("start_download_resp", UCFMessageStartDownloadResponse.class);
        TYPES.put("fw_upgrade_command_req", UCFMessageFwUpgradeCommandRequest.class);
        TYPES.put("fw_upgrade_command_resp", UCFMessageFwUpgradeCommandResponse.class);
        TYPES.put("leave_maintenance_mode_req", UCFMessageLeaveMaintenanceModeRequest.class);
        TYPES.put("leave_maintenance_mode_resp", UCFMessageLeaveMaintenanceModeResponse.class);
    }

    private String type;
    private long id;
    private transient String serviceId;
    private transient String channelSipUsername;
    private transient UCFMessageBaseListener listener;
    private transient Handler waitResponseHandler;

    protected UCFMessageBase() {
        // incrementAndGet is atomic, so messages built on different threads still get distinct
        // ids; the first id is the start time plus 1.
        id = LAST_ID.incrementAndGet();
        // Scans the whole map on each construction; if no entry matches the class, type stays
        // null.
        for (Map.Entry<String, Class<? extends UCFMessageBase>> entry : TYPES.entrySet()) {
            if (entry.getValue() == getClass()) {
                type = entry.getKey();
            }
        }
    }

    protected UCFMessageBase(UCFService service, UCFMessageBaseListener listener) {
        this();
        // service must not be null. Its id is kept in a transient field, so it is never written
        // into the JSON.
        serviceId = service.getId();
        this.listener = listener;
    }

    // The message of the text's type label, or null for any other text
    public static UCFMessageBase fromJson(String json) {
        try {
            // Text that is not a JSON object, lacks "type", or has a non-primitive "type" throws a
            // RuntimeException here, and the catch turns it into null.
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            Class<? extends UCFMessageBase> messageClass = TYPES.get(object.get("type").getAsString());
            // A label not found in TYPES also gives null.
            return (messageClass != null) ? GSON.fromJson(object, messageClass) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String toJson() {
        // Gson skips the transient fields and, by default, null fields, so the output holds
        // "type", "id" and the subclass fields that are set.
        return GSON.toJson(this);
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getChannelSipUsername() {
        return channelSipUsername;
    }

    public void setChannelSipUsername(String channelSipUsername) {
        this.channelSipUsername = channelSipUsername;
    }

    public UCFMessageBaseListener getListener() {
        return listener;
    }

    // Unless stopped first (a response came), the listener gets TIMEOUT on the main thread
    public void startWaitResponseTimer() {
        // Stopping first means that calling this twice leaves only one timeout pending.
        stopWaitResponseTimer();
        // Bound to the main looper, so the timeout runs on the main thread whichever thread
        // started the timer.
        waitResponseHandler = new Handler(Looper.getMainLooper());
        waitResponseHandler.postDelayed(() -> {
            // Messages built with a null listener, such as UCFMessageGetAlarmsRequest, time out
            // without any callback.
            if (listener != null) {
                listener.onResult(this, UCFMessageBaseListener.ResultType.TIMEOUT, new Bundle());
            }
        }, WAIT_RESPONSE_TIMEOUT);
    }

    public void stopWaitResponseTimer() {
        if (waitResponseHandler != null) {
            // The null token removes every callback and message on this handler; the handler holds
            // only this timeout.
            waitResponseHandler.removeCallbacksAndMessages(null);
            waitResponseHandler = null;
        }
    }
}
