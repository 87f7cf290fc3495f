/*
 * Answers each JSON request ending in _req that arrives on a registered line from lists and
 * firmware state that tests fill in and read through the public methods, not from a device's own
 * records.
 */
package it.norbero.gatewaystub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.linphone.core.CallParams;
import org.linphone.stub.SipServer;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an intercom gateway (a device, not served here): its SIP side on the stand-in SIP
 * server. Each channel registers a control and an out account; requests get answers computed from
 * the gateway's own lists, firmware and maintenance state; it rings the app, calls it back after a
 * call-device request, takes camera calls and counts the DTMF it gets. {@link #config} is its
 * configuration channel; {@link #qrCode} prints its label.
 */
public final class Gateway {
    public final String model;
    public final String uid;
    public final String mac;
    public final GatewayConfigChannel config;
    // While false, requests get no answer (SIP and configuration channel)
    public volatile boolean answering = true;
    // The installation of a downloaded firmware fails
    public volatile boolean upgradeFails;

    private final List<Line> mLines = new ArrayList<>();
    private final List<JsonObject> mMissedCalls = new ArrayList<>();
    private final Map<Long, String> mImages = new HashMap<>();
    private final List<JsonObject> mAlarms = new ArrayList<>();
    private final List<JsonObject> mContacts = new ArrayList<>();
    private final List<SipServer.Session> mSessions = new ArrayList<>();
    private final Map<Character, Integer> mDtmf = new HashMap<>();
    private String mApp;
    private boolean mMaintenance = true;
    private String mFwState = "IDLE";
    private String mFwSubstate = "";
    private int mFwProgress;
    private String mFwTarget;
    private Line mFwLine;
    private String mFwApp;

    private final class Line implements SipServer.Endpoint {
        final String username;
        final int channel;
        final boolean control;

        Line(String username, int channel, boolean control) {
            this.username = username;
            this.channel = channel;
            this.control = control;
        }

        @Override
        public void onMessage(String from, String text, String callId) {
            handle(this, from, text);
        }

        @Override
        public void onIncomingCall(SipServer.Session session) {
            CallParams offer = session.getParams();
            String macHeader = offer.getCustomHeader("mac");
            if (control || (macHeader != null && !macHeader.equalsIgnoreCase(mac))) {
                session.decline();
                return;
            }
            track(session);
            CallParams answer = offer.copy();
            answer.setVideoEnabled(true);
            session.accept(answer);
        }

        @Override
        public void onCallChanged(SipServer.Session session) {
            if (session.getState() == SipServer.Session.State.ENDED) {
                synchronized (Gateway.this) {
                    mSessions.remove(session);
                }
            }
        }

        @Override
        public void onDtmf(SipServer.Session session, char digit) {
            synchronized (Gateway.this) {
                mDtmf.merge(digit, 1, Integer::sum);
            }
        }
    }

    public Gateway(String model, String uid, String mac, String name, String fwVersion) {
        this.model = model;
        this.uid = uid;
        this.mac = mac;
        config = new GatewayConfigChannel(this, "XXXX/58".equals(model) ? 4759 : 4760);
        config.configuration.addProperty("model", model);
        config.configuration.addProperty("version", fwVersion);
        config.configuration.addProperty("uid", uid);
        config.configuration.addProperty("hwid", mac);
        config.configuration.addProperty("name", name);
    }

    // ---- SIP accounts

    /**
     * Registers the channel's accounts (controlUsername may be null); false if one is refused.
     */
    public boolean addChannel(int channel, String domain, String controlUsername, String controlPassword, String outUsername, String outPassword) {
        boolean ok = true;
        if (controlUsername != null)
            ok = register(domain, new Line(controlUsername, channel, true), controlPassword);
        return register(domain, new Line(outUsername, channel, false), outPassword) && ok;
    }

    private boolean register(String domain, Line line, String password) {
        synchronized (this) {
            mLines.add(line);
        }
        return SipServer.register(domain, line.username, password, line);
    }

    public void stop() {
        hangUp();
        for (Line line : lines())
            SipServer.unregister(line.username, line);
        config.stop();
    }

    private synchronized List<Line> lines() {
        return new ArrayList<>(mLines);
    }

    private Line line(int channel, boolean control) {
        for (Line line : lines()) {
            if (line.channel == channel && line.control == control)
                return line;
        }
        return null;
    }

    // ---- held lists

    public synchronized void addMissedCall(long ts, String caller, String callType, String base64Image) {
        JsonObject call = new JsonObject();
        call.addProperty("ts", ts);
        call.addProperty("caller", caller);
        call.addProperty("call_type", callType);
        mMissedCalls.add(call);
        if (base64Image != null)
            mImages.put(ts, base64Image);
    }

    public synchronized void addAlarm(long ts, String type, String state, String sender, String callType, String topologicalCode, String vdsTypes) {
        JsonObject alarm = new JsonObject();
        alarm.addProperty("ts", ts);
        alarm.addProperty("type", type);
        alarm.addProperty("state", state);
        alarm.addProperty("sender", sender);
        alarm.addProperty("call_type", callType);
        alarm.addProperty("topological_code", topologicalCode);
        alarm.addProperty("vds_types", vdsTypes);
        mAlarms.add(alarm);
    }

    public synchronized void addContact(String name, String callType, String topologicalCode) {
        JsonObject contact = new JsonObject();
        contact.addProperty("name", name);
        contact.addProperty("call_type", callType);
        contact.addProperty("topological_code", topologicalCode);
        mContacts.add(contact);
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list)
            array.add(o.deepCopy());
        return array;
    }

    // ---- state read by tests

    public synchronized int dtmfCount(char digit) {
        return mDtmf.getOrDefault(digit, 0);
    }

    public synchronized List<SipServer.Session> calls() {
        return new ArrayList<>(mSessions);
    }

    public synchronized boolean isInMaintenance() {
        return mMaintenance;
    }

    public String getName() {
        return config.get("name");
    }

    public String getFwVersion() {
        return config.get("version");
    }

    // ---- calls placed by the gateway

    /**
     * Rings the SIP username to from the channel's out account, as an outdoor unit does.
     */
    public SipServer.Session ring(int channel, String to, String displayName, boolean video) {
        return call(line(channel, false), to, displayName, video);
    }

    private SipServer.Session call(Line from, String to, String displayName, boolean video) {
        CallParams params = new CallParams();
        params.setVideoEnabled(video);
        SipServer.Session session = SipServer.invite(from, from.username, displayName, to, params);
        if (session != null)
            track(session);
        return session;
    }

    private synchronized void track(SipServer.Session session) {
        mSessions.add(session);
    }

    public void hangUp() {
        for (SipServer.Session session : calls())
            session.terminate();
    }

    // ---- messages sent by the gateway on its own

    public void sendServiceState(int channel, String to, int state, Long wifiOnTs) {
        Line from = line(channel, true) != null ? line(channel, true) : line(channel, false);
        JsonObject message = message("service_state_resp", 0);
        message.addProperty("state", state);
        message.addProperty("ts", System.currentTimeMillis() / 1000);
        message.addProperty("wifi_on_ts", wifiOnTs);
        send(from.username, to, message.toString());
    }

    /**
     * The old text alarm: alarm name, MAC, name, then the held alarms' times, oldest first.
     */
    public void sendOldAlarms(String to) {
        String alarmName = config.get("alarm");
        StringBuilder text = new StringBuilder(alarmName != null ? alarmName : "ALRM_")
                .append('\n').append(mac).append('\n').append(getName());
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        synchronized (this) {
            mAlarms.stream().mapToLong(a -> a.get("ts").getAsLong()).sorted()
                    .forEach(ts -> text.append('\n').append(format.format(new Date(ts * 1000))));
        }
        send(mac.replace(':', '_'), to, text.toString());
    }

    private void send(String from, String to, String text) {
        if (answering)
            SipServer.message(from, to, text);
    }

    private static JsonObject message(String type, long id) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("id", id);
        return message;
    }

    // ---- requests

    private void handle(Line line, String from, String text) {
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = string(request, "type");
        if (type == null || !type.endsWith("_req") || !answering)
            return;

        String replyTo = string(request, "reply_to");
        String to = replyTo != null ? replyTo.split("@")[0] : from;
        synchronized (this) {
            if (replyTo != null || mApp == null)
                mApp = to;
        }
        JsonObject response = message(type.substring(0, type.length() - 4) + "_resp", request.get("id").getAsLong());
        boolean ok = true;
        Runnable after = null;
        synchronized (this) {
            switch (type) {
                case "get_gateway_sip_address_req":
                    if (!line.control)
                        return;
                    response.addProperty("uid", uid);
                    response.addProperty("channel", line.channel);
                    response.addProperty("sip_address", line(line.channel, false).username);
                    break;
                case "introduction_req":
                    response.addProperty("mac_address", mac);
                    response.addProperty("name", getName());
                    response.add("missed_calls", array(mMissedCalls));
                    break;
                case "get_missed_calls_req":
                    response.addProperty("channel", line.channel);
                    response.addProperty("mac_address", mac);
                    response.add("missed_calls", array(mMissedCalls));
                    response.addProperty("snapshot_enabled", !mImages.isEmpty());
                    mMissedCalls.stream().mapToLong(c -> c.get("ts").getAsLong()).max()
                            .ifPresent(ts -> response.addProperty("latest_image", mImages.get(ts)));
                    break;
                case "get_missed_call_image_req":
                    String image = request.has("ts") ? mImages.get(request.get("ts").getAsLong()) : null;
                    ok = image != null;
                    response.addProperty("image", image);
                    break;
                case "get_alarms_req":
                    response.addProperty("uid", uid);
                    response.addProperty("channel", line.channel);
                    response.add("alarms", array(mAlarms));
                    break;
                case "get_available_devices_req":
                    response.add("contacts", array(mContacts));
                    break;
                case "call_device_req":
                    JsonObject contact = request.getAsJsonObject("contact");
                    String callType = string(contact, "call_type");
                    ok = knows(string(contact, "topological_code"));
                    boolean video = "calling_station".equals(callType) || "emergency_auto_insertion".equals(callType);
                    String app = mApp;
                    // A station's call-back carries its name, as the gateway's own calls do
                    String name = video ? string(contact, "name") : null;
                    if (ok)
                        after = () -> call(line, app, name, video);
                    break;
                case "cancel_call_req":
                    hangUp();
                    return;
                case "get_fw_upgrade_status_req":
                    fwStatus(response);
                    break;
                case "start_download_req":
                    // Only checks that a url is present and the protocol is https; nothing is
                    // fetched, unlike a device downloading its firmware, and progress moves only
                    // when downloadFirmware is called.
                    ok = mFwState.equals("IDLE") && "https".equals(string(request, "protocol")) && string(request, "url") != null;
                    if (ok) {
                        mFwTarget = string(request, "version");
                        fw("DOWNLOADING", "RUNNING", 0);
                    }
                    break;
                case "fw_upgrade_command_req":
                    String command = string(request, "command");
                    if ("cancel_download".equals(command)) {
                        ok = mFwState.equals("DOWNLOADING") && mFwSubstate.equals("RUNNING");
                        if (ok)
                            after = () -> {
                                pushFw("DOWNLOADING", "INTERRUPTED", mFwProgress);
                                fw("IDLE", "", 0);
                            };
                    } else if ("reboot".equals(command)) {
                        // a download in progress is lost
                        fw("IDLE", "", 0);
                    } else {
                        ok = false;
                    }
                    break;
                case "leave_maintenance_mode_req":
                    ok = mMaintenance;
                    if (ok) {
                        mMaintenance = false;
                    }
                    break;
                default:
                    return;
            }
            if (type.contains("fw") || type.startsWith("start_download")) {
                mFwLine = line;
                mFwApp = to;
            }
        }
        response.addProperty("result", ok ? "ok" : "error");
        send(line.username, to, response.toString());
        if (after != null)
            after.run();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private boolean knows(String topologicalCode) {
        for (List<JsonObject> list : List.of(mContacts, mAlarms)) {
            for (JsonObject o : list) {
                if (topologicalCode != null && topologicalCode.equals(string(o, "topological_code")))
                    return true;
            }
        }
        return false;
    }

    // ---- firmware

    private void fw(String state, String substate, int progress) {
        mFwState = state;
        mFwSubstate = substate;
        mFwProgress = progress;
    }

    private void fwStatus(JsonObject response) {
        response.addProperty("fw_version", getFwVersion());
        response.addProperty("state", mFwState);
        response.addProperty("substate", mFwSubstate);
        response.addProperty("description", String.valueOf(mFwProgress));
    }

    private void pushFw(String state, String substate, int progress) {
        JsonObject message;
        String from;
        String to;
        synchronized (this) {
            fw(state, substate, progress);
            message = message("get_fw_upgrade_status_resp", 0);
            message.addProperty("result", "ok");
            fwStatus(message);
            from = mFwLine == null ? null : mFwLine.username;
            to = mFwApp;
        }
        if (to != null)
            send(from, to, message.toString());
    }

    /**
     * Moves the download on to percent, telling the app; at 100 the gateway installs the firmware
     * and comes back idle with the new version (or reports the failure).
     */
    public void downloadFirmware(int percent) {
        synchronized (this) {
            if (!mFwState.equals("DOWNLOADING") || !mFwSubstate.equals("RUNNING"))
                return;
        }
        if (percent < 100) {
            pushFw("DOWNLOADING", "RUNNING", percent);
            return;
        }
        pushFw("DOWNLOADING", "COMPLETED", 100);
        pushFw("UPDATING", "UPGRADE IN PROGRESS", 100);
        if (upgradeFails) {
            pushFw("UPDATING", "UPGRADE FAILED", 100);
            synchronized (this) {
                fw("IDLE", "", 0);
            }
        } else {
            config.put("version", mFwTarget);
            pushFw("IDLE", "", 0);
        }
    }

    // ---- QR codes

    /**
     * The JSON label as the device prints it: destinations d, model, UID, MAC (a 1760/3X keeps its
     * colons, others print it without), channel, service name (if any), apartment and address (if
     * configured) and the expiry as "par" (if expiryMillis is not 0).
     */
    public String qrCode(int channel, String serviceName, long expiryMillis, long... destinations) {
        JsonObject qr = new JsonObject();
        if (destinations.length == 1) {
            qr.addProperty("d", destinations[0]);
        } else {
            JsonArray d = new JsonArray();
            for (long destination : destinations)
                d.add(destination);
            qr.add("d", d);
        }
        qr.addProperty("m", model);
        qr.addProperty("u", uid);
        qr.addProperty("M", (model.startsWith("1760/3") ? mac : mac.replace(":", "")).toUpperCase());
        qr.addProperty("ch", channel);
        if (serviceName != null)
            qr.addProperty("n", serviceName);
        JsonObject extras = config.getObject("extras");
        if (extras != null && extras.has("apt") && extras.has("int")) {
            qr.add("apt", extras.get("apt"));
            qr.add("int", extras.get("int"));
        }
        if (expiryMillis != 0)
            qr.addProperty("par", par(expiryMillis / 1000));
        return qr.toString();
    }

    /**
     * The "par" value of an expiry in epoch seconds: the inverse of the app's decoding,
     * expiry = ((par ^ mask) * magic) mod 2^32.
     */
    public static long par(long expirySeconds) {
        BigInteger modulus = BigInteger.ONE.shiftLeft(32);
        long inverse = BigInteger.valueOf(0xc0affcfdL).modInverse(modulus).longValue();
        return ((expirySeconds * inverse) & 0xffffffffL) ^ 0x6b88c4f1L;
    }
}
