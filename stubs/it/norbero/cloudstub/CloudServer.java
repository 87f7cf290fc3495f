package it.norbero.cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.linphone.stub.SipServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's cloud (not served here): an HTTP server on loopback answering the SDK's
 * cloud client (POST api/... with a JSON body, a JSON answer with its "error" code) from its own
 * users, privacy statements, devices, services, sharing tokens, channel flags, firmware and SIP
 * accounts, all in memory. The SIP accounts it issues are put into the SIP server stand-in. A
 * sign-up mails (see {@link #mail}) an activation link to open with GET; a password recovery mails
 * the new password.
 */
public final class CloudServer {
    private static final int OK = 0, INVALID_USER = 5, WRONG_PASSWORD = 7, NOT_ACTIVATED = 8, USE_USERNAME = 9,
            EMAIL_NOT_FOUND = 19, ALREADY_EXISTS = 20, NOT_FOUND = 22, INVALID_TOKEN = 25, ALREADY_ACTIVATED = 31,
            WRONG_SIP_ACCOUNT = 34, NOT_LOGGED_IN = 1001;

    private static final class User {
        String id, username, password, email, firstName, lastName, activationCode, pushId;
        int acceptedStatements;
        final List<String> appAccounts = new ArrayList<>();
    }

    private static final class Device {
        String model, uid, mac, installationName = "", status = "FACTORY";
        User owner;
    }

    private static final class Channel {
        int flags;
        String name, description;
        final JsonObject accounts = new JsonObject();
    }

    private static final class Service {
        String id, uid, name;
        int channel;
        User user;
        boolean master;
    }

    private final String mSipDomain;
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, User> mSessions = new HashMap<>();
    private final List<String> mStatements = new ArrayList<>();
    private final Map<String, String> mMails = new HashMap<>();
    private final Map<String, Device> mDevices = new HashMap<>();
    private final Map<String, Channel> mChannels = new HashMap<>();
    private final List<Service> mServices = new ArrayList<>();
    private final Map<String, Service> mSharingTokens = new HashMap<>();
    private final Map<String, JsonObject> mFirmware = new HashMap<>();
    private final Map<String, String> mSipAccounts = new HashMap<>();
    private HttpServer mServer;
    private String mUrl;
    private int mIds;

    /**
     * sipDomain: the realm of the SIP accounts it issues (the app's SIP server).
     */
    public CloudServer(String sipDomain) {
        mSipDomain = sipDomain;
    }

    /**
     * Listens on a free loopback port; returns the base URL, "http://127.0.0.1:<port>/".
     */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    // ---- state set up by a run or a test

    public synchronized void addUser(String username, String password, String email, String firstName, String lastName, boolean activated) {
        User user = new User();
        user.id = "u" + (++mIds);
        user.username = username;
        user.password = password;
        user.email = email;
        user.firstName = firstName;
        user.lastName = lastName;
        user.acceptedStatements = mStatements.size();
        user.activationCode = activated ? null : UUID.randomUUID().toString();
        mUsers.put(username, user);
        if (!activated)
            mMails.put(email, mUrl + "activate?code=" + user.activationCode);
    }

    /**
     * A new privacy statement: every user has it still to accept.
     */
    public synchronized void addStatement(String text) {
        mStatements.add(text);
    }

    /**
     * The last mail sent to the address: the activation link, or the new password.
     */
    public synchronized String mail(String email) {
        return mMails.get(email);
    }

    public synchronized String pushId(String username) {
        return mUsers.get(username).pushId;
    }

    public synchronized void addDevice(String model, String uid, String mac) {
        Device device = new Device();
        device.model = model;
        device.uid = uid;
        device.mac = mac;
        mDevices.put(uid, device);
    }

    // FACTORY, MAINTENANCE or WORKING, as the device reports it
    public synchronized void setDeviceStatus(String uid, String status) {
        mDevices.get(uid).status = status;
    }

    public synchronized void setDeviceInstallationName(String uid, String name) {
        mDevices.get(uid).installationName = name;
    }

    /**
     * The user becomes master of the device channel; returns the service as the client gets it,
     * with the channel's SIP accounts (in_sip, out_sip, control_sip) and their passwords.
     */
    public synchronized JsonObject addService(String username, String uid, int channel, String name) {
        return json(addService(mUsers.get(username), mDevices.get(uid), channel, name, true));
    }

    /**
     * The device channel's SIP accounts (in_sip, out_sip, control_sip) with their passwords.
     */
    public synchronized JsonObject accounts(String uid, int channel) {
        return channel(uid, channel).accounts.deepCopy();
    }

    public synchronized void setFirmware(String model, String version, String url, int size, String releaseNotes) {
        JsonObject firmware = new JsonObject();
        firmware.addProperty("version", version);
        firmware.addProperty("url", url);
        firmware.addProperty("size", size);
        firmware.addProperty("release_notes", releaseNotes);
        mFirmware.put(model, firmware);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply = null;
        if (path.equals("/activate")) {
            reply = activate(exchange.getRequestURI().getQuery()) ? "Account activated" : null;
        } else if (path.startsWith("/api/")) {
            JsonObject answer = new JsonObject();
            int error = answer(path.substring(5), JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject(), answer);
            answer.addProperty("error", error);
            reply = error < 0 ? null : answer.toString();
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private synchronized boolean activate(String query) {
        for (User user : mUsers.values()) {
            if (user.activationCode != null && ("code=" + user.activationCode).equals(query)) {
                user.activationCode = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Fills out and returns the error code; -1 for an unknown path.
     */
    private synchronized int answer(String path, JsonObject in, JsonObject out) {
        User user = mUsers.get(str(in, "username"));
        switch (path) {
            case "login":
                return login(in, out);
            case "gdpr/statements":
                out.add("statements", strings(mStatements));
                return OK;
            case "gdpr/accept":
                int check = check(user, str(in, "password"));
                if (check == OK)
                    user.acceptedStatements = mStatements.size();
                return check;
            case "signup":
                if (user != null || byEmail(str(in, "email")) != null)
                    return ALREADY_EXISTS;
                addUser(str(in, "username"), str(in, "password"), str(in, "email"), str(in, "first_name"), str(in, "last_name"), false);
                return OK;
            case "password/recover":
                user = byEmail(str(in, "email"));
                if (user == null)
                    return EMAIL_NOT_FOUND;
                user.password = UUID.randomUUID().toString().substring(0, 8);
                mMails.put(user.email, user.password);
                return OK;
        }
        user = mSessions.get(str(in, "token"));
        if (user == null)
            return NOT_LOGGED_IN;
        Service service = service(user, str(in, "service_id"));
        Device device = mDevices.get(str(in, "device_uid"));
        switch (path) {
            case "logout":
                mSessions.remove(str(in, "token"));
                return OK;
            case "user/name":
                user.firstName = str(in, "first_name");
                user.lastName = str(in, "last_name");
                out.add("user", json(user));
                return OK;
            case "push/register":
                user.pushId = str(in, "push_id");
                return OK;
            case "services":
                JsonArray services = new JsonArray();
                for (Service s : mServices) {
                    if (s.user == user)
                        services.add(json(s));
                }
                out.add("services", services);
                return OK;
            case "service/name":
                if (service == null)
                    return NOT_FOUND;
                service.name = str(in, "name");
                return OK;
            case "service/remove":
                return mServices.remove(service) ? OK : NOT_FOUND;
            case "service/activate":
                Service shared = mSharingTokens.remove(str(in, "sharing_token"));
                if (shared == null)
                    return INVALID_TOKEN;
                if (service(user, shared.uid, shared.channel) != null)
                    return ALREADY_ACTIVATED;
                addService(user, mDevices.get(shared.uid), shared.channel, shared.name, false);
                return OK;
            case "service/create_and_activate":
                if (device == null)
                    return NOT_FOUND;
                for (Service s : mServices) {
                    if (s.master && s.uid.equals(device.uid) && s.channel == num(in, "channel"))
                        return ALREADY_ACTIVATED;
                }
                addService(user, device, num(in, "channel"), str(in, "name"), true);
                return OK;
            case "service/master_sharing":
                if (device == null)
                    return NOT_FOUND;
                service = service(user, device.uid, num(in, "channel"));
                if (service == null)
                    addService(user, device, num(in, "channel"), str(in, "installation_name"), true);
                else
                    service.master = true;
                return OK;
            case "service/sharing_token":
                if (service == null || !service.master)
                    return NOT_FOUND;
                String token = UUID.randomUUID().toString();
                mSharingTokens.put(token, service);
                out.addProperty("sharing_token", token);
                return OK;
            case "channel/info":
                if (service == null)
                    return NOT_FOUND;
                Channel channel = channel(service.uid, service.channel);
                channel.name = str(in, "name");
                channel.description = str(in, "description");
                return OK;
            case "channel/flags/set":
                if (device == null)
                    return NOT_FOUND;
                channel(device.uid, num(in, "channel")).flags = num(in, "flags");
                return OK;
            case "channel/flags/get":
                if (device == null)
                    return NOT_FOUND;
                out.addProperty("flags", channel(device.uid, num(in, "channel")).flags);
                return OK;
            case "device/status":
                if (device == null)
                    return NOT_FOUND;
                out.addProperty("status", device.status);
                out.addProperty("installation_name", device.installationName);
                out.addProperty("owned_by_other", device.owner != null && device.owner != user);
                return OK;
            case "device/installation_name":
                if (device == null)
                    return NOT_FOUND;
                device.installationName = str(in, "name");
                return OK;
            case "device/replace":
                Device broken = mDevices.remove(str(in, "broken_device_uid"));
                Device replacement = mDevices.get(str(in, "new_device_uid"));
                if (broken == null || replacement == null)
                    return NOT_FOUND;
                replacement.owner = broken.owner;
                replacement.installationName = broken.installationName;
                replacement.status = broken.status;
                for (Service s : mServices) {
                    if (s.uid.equals(broken.uid)) {
                        mChannels.putIfAbsent(replacement.uid + "/" + s.channel, mChannels.get(broken.uid + "/" + s.channel));
                        s.uid = replacement.uid;
                    }
                }
                return OK;
            case "firmware/latest":
                JsonObject firmware = mFirmware.get(str(in, "device_model"));
                if (firmware == null)
                    return NOT_FOUND;
                for (Map.Entry<String, JsonElement> entry : firmware.entrySet())
                    out.add(entry.getKey(), entry.getValue());
                return OK;
            case "sip/2voice/create":
            case "sip/2voice/get":
            case "sip/108383/create":
            case "sip/108383/get":
            case "sip/1xxx58a/create":
                String mac = str(in, "mac_address");
                for (Device d : mDevices.values()) {
                    if (device == null && mac != null && d.mac.replace(":", "").equalsIgnoreCase(mac.replace(":", "")))
                        device = d;
                }
                if (device == null)
                    return NOT_FOUND;
                boolean existed = mChannels.containsKey(device.uid + "/" + num(in, "channel"));
                JsonArray accounts = new JsonArray();
                // a 1083/83 gets those of its apartment channels and of its firmware channel
                for (int n : path.startsWith("sip/108383") ? new int[]{0, 1, 2, 3, 0x7F} : new int[]{num(in, "channel")})
                    accounts.add(channel(device.uid, n).accounts);
                out.addProperty("device_uid", device.uid);
                out.addProperty("mac_address", device.mac);
                out.add("accounts", accounts);
                if (path.endsWith("create") && device.status.equals("FACTORY"))
                    device.status = "MAINTENANCE";
                return path.equals("sip/1xxx58a/create") && existed ? ALREADY_EXISTS : OK;
            case "sip/check":
                return str(in, "password") != null && str(in, "password").equals(mSipAccounts.get(str(in, "username"))) ? OK : WRONG_SIP_ACCOUNT;
        }
        return -1;
    }

    private int login(JsonObject in, JsonObject out) {
        User user = mUsers.get(str(in, "username"));
        User byEmail = byEmail(str(in, "username"));
        if (user == null && byEmail != null) {
            out.addProperty("extra", byEmail.username);
            return USE_USERNAME;
        }
        int check = check(user, str(in, "password"));
        if (check != OK)
            return check;
        String token = UUID.randomUUID().toString();
        mSessions.put(token, user);
        out.addProperty("token", token);
        out.add("user", json(user));
        out.add("gdpr_not_accepted", strings(mStatements.subList(user.acceptedStatements, mStatements.size())));
        // The app instance keeps its account across the user's logins
        String app = str(in, "app_sip_username");
        if (!user.appAccounts.contains(app)) {
            app = "app" + (++mIds);
            user.appAccounts.add(app);
        }
        out.add("app_sip", account(app));
        return OK;
    }

    private int check(User user, String password) {
        if (user == null)
            return INVALID_USER;
        if (!user.password.equals(password))
            return WRONG_PASSWORD;
        return user.activationCode != null ? NOT_ACTIVATED : OK;
    }

    // ---- model

    private User byEmail(String email) {
        for (User user : mUsers.values()) {
            if (user.email.equals(email))
                return user;
        }
        return null;
    }

    private Service service(User user, String id) {
        for (Service s : mServices) {
            if (s.user == user && s.id.equals(id))
                return s;
        }
        return null;
    }

    private Service service(User user, String uid, int channel) {
        for (Service s : mServices) {
            if (s.user == user && s.uid.equals(uid) && s.channel == channel)
                return s;
        }
        return null;
    }

    private Service addService(User user, Device device, int channel, String name, boolean master) {
        Service service = new Service();
        service.id = "s" + (++mIds);
        service.user = user;
        service.uid = device.uid;
        service.channel = channel;
        service.name = name;
        service.master = master;
        mServices.add(service);
        channel(device.uid, channel);
        if (master) {
            device.owner = user;
            device.status = "WORKING";
        }
        return service;
    }

    /**
     * The device channel, with its SIP accounts issued on first use.
     */
    private Channel channel(String uid, int number) {
        Channel channel = mChannels.get(uid + "/" + number);
        if (channel == null) {
            channel = new Channel();
            channel.accounts.addProperty("channel", number);
            for (String type : new String[]{"in", "out", "control"})
                channel.accounts.add(type + "_sip", account(uid.toLowerCase() + "-" + number + "-" + type));
            mChannels.put(uid + "/" + number, channel);
        }
        return channel;
    }

    /**
     * The SIP account of that username, issued (and put into the SIP server) on first use.
     */
    private JsonObject account(String username) {
        mSipAccounts.putIfAbsent(username, UUID.randomUUID().toString().substring(0, 12));
        SipServer.addUser(mSipDomain, username, mSipAccounts.get(username));
        JsonObject account = new JsonObject();
        account.addProperty("type", username.startsWith("app") ? "TYPE_APP" : "TYPE_CFW");
        account.addProperty("realm", mSipDomain);
        account.addProperty("username", username);
        account.addProperty("password", mSipAccounts.get(username));
        return account;
    }

    private JsonObject json(Service service) {
        Device device = mDevices.get(service.uid);
        Channel channel = channel(service.uid, service.channel);
        JsonObject json = channel.accounts.deepCopy();
        json.addProperty("id", service.id);
        // A 1060 is an IP gateway: its channels are intercom services with missed calls, alarms and contacts
        json.addProperty("type", device.model.equals("1060") ? "SER_CFWI" : "SER_CFWC");
        json.addProperty("capabilities", device.model.equals("1060") ? 4 | 8 | 16 : 0);
        json.addProperty("name", service.name);
        json.addProperty("device_uid", device.uid);
        json.addProperty("mac_address", device.mac);
        json.addProperty("device_model", device.model);
        json.addProperty("channel_flags", channel.flags);
        json.addProperty("shareable", service.master);
        return json;
    }

    private static JsonObject json(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("username", user.username);
        json.addProperty("first_name", user.firstName);
        json.addProperty("last_name", user.lastName);
        return json;
    }

    private static JsonArray strings(List<String> list) {
        JsonArray array = new JsonArray();
        for (String s : list)
            array.add(s);
        return array;
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int num(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }
}
