/*
 * Keeps the single cloud session and turns most account, service, device and SIP operations into
 * one call of send(). Inputs are checked locally first; then the body is posted by WebCloudClient
 * on one worker thread, and the decoded answer returns through UIThreadDispatcher to a Reply
 * lambda. Each Reply updates the shared state (token, current user, statement lists, device UID
 * and MAC) and other singletons such as UCFServiceManager, UCFCustoms and UCFManager, and only
 * then calls the caller's listener. Calls passing session true need the token that login stores
 * and logout clears.
 */
package it.norbero.callforwarding_sdk.urmetcloud;

import android.content.Context;

import com.google.gson.Gson;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAvailableFwInfo;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.models.UCFSipData;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;

/**
 * The user's session with the cloud at UCFCustoms.getCloudServer(). Each call is one POST of a
 * JSON object to "api/..." on a worker thread (one at a time); the answer is a JSON object whose
 * "error" is the result handed to the listener on the main thread. Calls on the user's data send
 * the session "token" got at login. Besides the server's codes, results made here: 2 no answer,
 * 1001 not logged in, 1003 username with a space, 1004 username too short, 1005 no e-mail, 1013
 * password too short, 1014 QR code not valid, 1015 QR code expired, 1016 no more services can be
 * activated, 1018 privacy statements still to be accepted.
 */
public class UCFCloudManager {
    /**
     * Used by send() when WebCloudClient.post returns null instead of an answer.
     */
    private static final int SERVER_NOT_REACHABLE = 2;
    private static final int NOT_LOGGED_IN = 1001;
    private static final int USERNAME_WITH_SPACE = 1003;
    private static final int USERNAME_TOO_SHORT = 1004;
    private static final int NO_EMAIL = 1005;
    private static final int PASSWORD_TOO_SHORT = 1013;
    private static final int QR_CODE_NOT_VALID = 1014;
    private static final int QR_CODE_EXPIRED = 1015;
    private static final int MAX_SERVICES_REACHED = 1016;
    private static final int GDPR_NOT_ACCEPTED = 1018;
    /**
     * The service types this session owns in UCFServiceManager: only services of these types are
     * dropped on logout and by the sync in getServices().
     */
    private static final List<UCFService.Type> CLOUD_SERVICE_TYPES = Arrays.asList(UCFService.Type.SER_CFWC, UCFService.Type.SER_CFWI);

    /**
     * Created lazily by getInstance() and cleared by destroy(), so a later getInstance() builds a
     * fresh manager with no token.
     */
    private static UCFCloudManager instance;
    /**
     * Static and volatile so isLoggedIn() can be read from any thread without the instance;
     * written by reply lambdas and destroy().
     */
    private static volatile boolean loggedIn;
    /**
     * True from the moment login() queues its request until its reply runs; a login refused by
     * checkCredentials never sets it.
     */
    private static volatile boolean loggingIn;

    /**
     * Runs on the main thread; json is null when the result was made locally (1001) or nothing
     * came back (2).
     */
    private interface Reply {
        void onReply(int result, JSONObject json);
    }

    private final Context mContext;
    /**
     * One worker thread, so requests are posted strictly in the order send() queues them and never
     * overlap.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Counts requests queued or in flight: raised in send() before queuing, lowered on the main
     * thread just before the reply runs.
     */
    private final AtomicInteger mPendingRequests = new AtomicInteger();
    /**
     * Not synchronized; add, remove and notify should stay on the main thread, where the
     * notifications run.
     */
    private final List<ICloudManagerLoginListener> mLoginListeners = new ArrayList<>();
    private final Gson mGson = new Gson();

    /**
     * Set only by startSession() and cleared by logout; send() adds it as the "token" field of
     * every session call and refuses those calls while it is null.
     */
    private String mToken;
    /**
     * Credentials of the last login() that passed checkCredentials; startSession() stores them and
     * acceptGdprStms() resends them.
     */
    private String mUsername;
    private String mPassword;
    private UCFCloudUser mCurrentUser;
    /**
     * Replaced, not mutated, by getGdprStms(listener), so a list handed out earlier keeps its old
     * contents.
     */
    private List<String> mGdprStms = new ArrayList<>();
    /**
     * Refilled from "gdpr_not_accepted" on every successful login answer; a non-empty list blocks
     * the session and turns the result into 1018.
     */
    private List<String> mNotAcceptedGdprStms = new ArrayList<>();
    /**
     * Kept from the last SIP-account answer or set by the app; installerData() copies these
     * fields, so they must be up to date before it runs.
     */
    private String mDeviceUid;
    private String mDeviceMacAddress;

    /**
     * Synchronized so concurrent first calls create one instance; only the application context is
     * kept, so the singleton holds no Activity.
     */
    public static synchronized UCFCloudManager getInstance(Context context) {
        if (instance == null)
            instance = new UCFCloudManager(context.getApplicationContext());
        return instance;
    }

    private UCFCloudManager(Context context) {
        mContext = context;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * True while a request is waiting for its answer.
     */
    public boolean isBusy() {
        // Still true until the reply is about to run, since the counter is lowered on the main
        // thread right before it.
        return mPendingRequests.get() > 0;
    }

    /**
     * shutdown() lets queued requests finish but refuses new ones, so send() on this object would
     * throw RejectedExecutionException; after this, use only the new instance from getInstance().
     */
    public void destroy() {
        mExecutor.shutdown();
        loggedIn = false;
        loggingIn = false;
        instance = null;
    }

    public void addLoginListener(ICloudManagerLoginListener listener) {
        // Duplicates are ignored, so a listener added twice is told once.
        if (!mLoginListeners.contains(listener))
            mLoginListeners.add(listener);
    }

    public void removeLoginListener(ICloudManagerLoginListener listener) {
        mLoginListeners.remove(listener);
    }

    private void notifyLoginListeners() {
        // Iterates over a copy, so a listener can remove itself or add another from its callback
        // without a ConcurrentModificationException.
        for (ICloudManagerLoginListener listener : new ArrayList<>(mLoginListeners))
            listener.onCloudLoginStatusChanged();
    }

    /**
     * The user logged in, or the one whose privacy statements are still to be accepted; null
     * otherwise.
     */
    public UCFCloudUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Texts of the statements got by getGdprStms(listener), which a new user accepts by signing up.
     */
    public List<String> getGdprStms() {
        return mGdprStms;
    }

    public List<String> getNotAcceptedGdprStms() {
        return mNotAcceptedGdprStms;
    }

    // -----------------------------------------------------------------------
    // Account
    // -----------------------------------------------------------------------

    /**
     * On success the credentials are stored (UCFCustoms.setCloudAccount), the app-instance SIP
     * account goes to the SIP layer, the listener is called, then the login listeners, and the
     * services and the push id follow. A user with statements still to accept gets 1018 and is the
     * current user without being logged in.
     */
    public void login(String username, String password, ICloudManagerListener listener) {
        // Bad credentials are reported on the main thread like a server result, with no request
        // and without touching loggingIn or the kept credentials.
        int check = checkCredentials(username, password);
        if (check != 0) {
            UIThreadDispatcher.dispatch(() -> listener.onLoginResult(check, ""));
            return;
        }
        loggingIn = true;
        mUsername = username;
        mPassword = password;
        // The app instance keeps its SIP account across logins of the same user
        UCFSipCredentials appSip = username.equals(UCFCustoms.getInstance().getCloudUsername()) ? UCFCustoms.getInstance().getAppInstanceSipCredentials() : null;
        // Login is a no-session call, since the token comes from it; app_sip_username is null when
        // the username differs from the stored account.
        send("api/login", false, (result, json) -> {
            loggingIn = false;
            // extra is "" when there is no answer or no "extra" key, so the listener never gets
            // null here.
            String extra = json != null && json.get("extra") != null ? (String) json.get("extra") : "";
            if (result == 0) {
                // Set before the statement check, so after a 1018 result getCurrentUser() returns
                // this user while isLoggedIn() stays false.
                mCurrentUser = fromJson(json.get("user"), UCFCloudUser.class);
                mNotAcceptedGdprStms = strings(json.get("gdpr_not_accepted"));
                // A missing "gdpr_not_accepted" reads as an empty list through strings(), so it
                // starts the session.
                if (mNotAcceptedGdprStms.isEmpty())
                    startSession(json);
                else
                    result = GDPR_NOT_ACCEPTED;
            }
            // The listener runs first, then the login listeners, then the two follow-up session
            // calls. Those calls need the token just stored by startSession(), and their results
            // only update UCFServiceManager or the log.
            listener.onLoginResult(result, extra);
            if (result == 0) {
                notifyLoginListeners();
                getServices(null);
                setPushNotificationRegistrationID(null);
            }
        }, "username", username, "password", password, "app_sip_username", appSip != null ? appSip.getUsername() : null);
    }

    private void startSession(JSONObject json) {
        // The token is stored before loggedIn is raised, so any session call made once
        // isLoggedIn() is true finds it.
        mToken = (String) json.get("token");
        loggedIn = true;
        // Only a full session persists the credentials; a 1018 login leaves the stored account
        // unchanged.
        UCFCustoms.getInstance().setCloudAccount(mUsername, mPassword);
        UCFSipCredentials appSip = fromJson(json.get("app_sip"), UCFSipCredentials.class);
        UCFCustoms.getInstance().putAppInstanceSipCredentials(appSip);
        // The SIP layer is told only if UCFManager already exists; otherwise only UCFCustoms
        // receives the credentials.
        if (UCFManager.isInstanciated())
            UCFManager.getInstance().setAppInstanceSipCredentials(appSip);
    }

    /**
     * Ends the session; the stored account is forgotten.
     */
    public void logout(ICloudManagerListener listener) {
        logout(false, listener);
    }

    /**
     * Ends the session and marks the app as exiting; the stored account stays for the next start.
     */
    public void logoutAndSetExit(ICloudManagerListener listener) {
        logout(true, listener);
    }

    private void logout(boolean exit, ICloudManagerListener listener) {
        // Written before the request, so the exit mark stays even when the answer is an error.
        if (exit)
            UCFCustoms.setExit(mContext, true);
        // The clean-up below runs for every result, including 1001 when there is no token and 2
        // when the server is not reached, so the local session always ends.
        send("api/logout", true, (result, json) -> {
            boolean wasLoggedIn = loggedIn;
            mToken = null;
            loggedIn = false;
            mCurrentUser = null;
            // Only cloud-type services are removed; all other services in UCFServiceManager stay.
            for (UCFService service : UCFServiceManager.getInstance().getServicesByTypes(CLOUD_SERVICE_TYPES))
                UCFServiceManager.getInstance().removeService(service.getId());
            if (!exit)
                UCFCustoms.getInstance().forgetAccountData();
            if (UCFManager.isInstanciated()) {
                // The SIP layer is reset to empty data and logged out only when UCFManager already
                // exists.
                UCFManager.getInstance().setSipData(new UCFSipData());
                UCFManager.getInstance().logout();
            }
            listener.onLogoutResult(result);
            // Login listeners hear only a real change: logging out while not logged in notifies
            // none of them.
            if (wasLoggedIn)
                notifyLoginListeners();
        });
    }

    public void getGdprStms(ICloudManagerListener listener) {
        send("api/gdpr/statements", false, (result, json) -> {
            // No session is needed, so the statements can be shown before a new user signs up.
            if (result == 0)
                mGdprStms = strings(json.get("statements"));
            listener.onGetGdprStmsResult(result);
        });
    }

    /**
     * Accepts the statements pending for the user of the last login, then logs in again with the
     * same listener.
     */
    public void acceptGdprStms(ICloudManagerListener listener) {
        // Sent without a session, because a 1018 login stores no token; the credentials kept from
        // that login identify the user.
        send("api/gdpr/accept", false, (result, json) -> {
            // The listener hears the accept result first; the new login then reports to the same
            // listener through onLoginResult.
            listener.onAcceptGdprStmsResult(result);
            if (result == 0) {
                // Cleared before the new login, which refills it from its own answer.
                mNotAcceptedGdprStms = new ArrayList<>();
                login(mUsername, mPassword, listener);
            }
        }, "username", mUsername, "password", mPassword);
    }

    /**
     * Creates an account that accepts the statements of getGdprStms(); it has to be activated
     * (through the e-mail) before it can log in.
     */
    public void signUp(String username, String password, String email, String firstName, String lastName, ICloudManagerListener listener) {
        int check = checkCredentials(username, password);
        // The e-mail is checked only after the credentials pass; for example, a username with a
        // space and an empty e-mail gives 1003, not 1005.
        if (check == 0 && email.isEmpty())
            check = NO_EMAIL;
        if (check != 0) {
            // Copied into a final local because check is reassigned and so cannot be captured by
            // the lambda.
            final int result = check;
            UIThreadDispatcher.dispatch(() -> listener.onSignUpResult(result));
            return;
        }
        send("api/signup", false, (result, json) -> listener.onSignUpResult(result),
                "username", username, "password", password, "email", email, "first_name", firstName, "last_name", lastName);
    }

    public void setUserName(String firstName, String lastName, ICloudManagerListener listener) {
        send("api/user/name", true, (result, json) -> {
            // The user from the answer replaces the current one, so getCurrentUser() shows the new
            // name only after success.
            if (result == 0)
                mCurrentUser = fromJson(json.get("user"), UCFCloudUser.class);
            listener.onSetUserNameResult(result);
        }, "first_name", firstName, "last_name", lastName);
    }

    public void recoverPassword(String email, ICloudManagerListener listener) {
        if (email.isEmpty()) {
            // An empty e-mail is refused locally with 1005 and no request is sent.
            UIThreadDispatcher.dispatch(() -> listener.onRecoverPasswordResult(NO_EMAIL));
            return;
        }
        send("api/password/recover", false, (result, json) -> listener.onRecoverPasswordResult(result), "email", email);
    }

    /**
     * Sends the given push id, or the stored one when null.
     */
    public void setPushNotificationRegistrationID(String pushId) {
        // With null, the id stored in UCFCustoms is sent; login() relies on this by passing null.
        String id = pushId != null ? pushId : UCFCustoms.getInstance().getPushNotificationRegistrationID();
        // There is no listener, so the result is only logged; before login it is 1001, since the
        // call needs a session.
        send("api/push/register", true, (result, json) -> Log.d("[UCFCloudManager] Push id registration result ", result), "push_id", id);
    }

    /**
     * The checks run in the order space, username length, password length, and the first failure
     * is returned. For example, with a minimum of 4, username "ab" and an empty password give
     * 1004. Used by login() and signUp().
     */
    private int checkCredentials(String username, String password) {
        if (username.contains(" "))
            return USERNAME_WITH_SPACE;
        if (username.length() < UCFCustoms.getInstance().getUsernameMinLength())
            return USERNAME_TOO_SHORT;
        if (password.length() < UCFCustoms.getInstance().getPasswordMinLength())
            return PASSWORD_TOO_SHORT;
        return 0;
    }

    // -----------------------------------------------------------------------
    // Services
    // -----------------------------------------------------------------------

    /**
     * Brings the cloud services of UCFServiceManager in line with the user's: new ones are added,
     * gone ones removed, kept ones renamed and given their channel flags.
     */
    public void getServices(ICloudManagerListener listener) {
        // On failure the local services stay untouched, and only the listener, when one is given,
        // hears the result.
        send("api/services", true, (result, json) -> {
            if (result == 0) {
                UCFServiceManager serviceManager = UCFServiceManager.getInstance();
                List<UCFService> services = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                // Each entry is parsed to a UCFService, and its id is collected for the removal
                // step below.
                for (Object service : (JSONArray) json.get("services")) {
                    services.add(fromJson(service, UCFService.class));
                    ids.add(services.get(services.size() - 1).getId());
                }
                // Removal comes first and looks only at cloud types. For example, with local {A,
                // B} and answer {B, C}, A is removed, B is updated and C is added.
                for (UCFService service : serviceManager.getServicesByTypes(CLOUD_SERVICE_TYPES)) {
                    if (!ids.contains(service.getId()))
                        serviceManager.removeService(service.getId());
                }
                for (UCFService service : services) {
                    // The lookup is by id across all services, so a service already known under
                    // that id is updated instead of being added twice.
                    UCFService known = serviceManager.getServiceById(service.getId());
                    if (known == null) {
                        serviceManager.addService(service);
                    } else {
                        known.setName(service.getName());
                        // Kept services take only the name and the device's channel flags from the
                        // answer; their other fields keep the local values.
                        known.setChannelFlags(service.getDevice().getChannelFlags());
                    }
                }
            }
            // listener may be null, as in the follow-up call from login().
            if (listener != null)
                listener.onGetServicesResult(result);
        });
    }

    public void setServiceName(String serviceId, String name, ICloudManagerListener listener) {
        send("api/service/name", true, (result, json) -> listener.onSetServiceNameResult(result), "service_id", serviceId, "name", name);
    }

    public void removePersonalService(String deviceUID, String serviceId, ICloudManagerListener listener) {
        send("api/service/remove", true, (result, json) -> listener.onRemovePersonalServiceResult(result), "device_uid", deviceUID, "service_id", serviceId);
    }

    /**
     * A sharing QR code: the user gets the service the token stands for.
     */
    public void activateService(String qrCode, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        // Validity is tested before the service limit, so an invalid code gives 1014 even when the
        // limit is reached; neither case sends a request.
        int check = !qr.isValid(UCFQRCode.Destination.QRCODE_SHARING) ? QR_CODE_NOT_VALID
                : UCFServiceManager.getInstance().isMaxActivatedServicesReached() ? MAX_SERVICES_REACHED : 0;
        if (check != 0) {
            UIThreadDispatcher.dispatch(() -> listener.onActivateServiceResult(check));
            return;
        }
        // Only the token part of the QR code is sent.
        send("api/service/activate", true, (result, json) -> listener.onActivateServiceResult(result), "sharing_token", qr.getToken());
    }

    /**
     * A cloud-activation QR code of a device channel: the service is created for the user.
     */
    public void createAndActivateService(String qrCode, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        // The checks run invalid, expired, limit: a well-formed but expired code gives 1015 even
        // when the limit is reached. Unlike activateService(), expiry is tested here.
        int check = !qr.isValid(UCFQRCode.Destination.QRCODE_CLOUD_ACTIVATION) ? QR_CODE_NOT_VALID
                : qr.isExpired() ? QR_CODE_EXPIRED
                : UCFServiceManager.getInstance().isMaxActivatedServicesReached() ? MAX_SERVICES_REACHED : 0;
        if (check != 0) {
            UIThreadDispatcher.dispatch(() -> listener.onCreateAndActivateServiceResult(check));
            return;
        }
        send("api/service/create_and_activate", true, (result, json) -> listener.onCreateAndActivateServiceResult(result),
                "device_model", qr.getDeviceType().toString(), "device_uid", qr.getDeviceUID(), "mac_address", qr.getDeviceMACAddress(),
                "channel", qr.getChannelNumber(), "name", qr.getServiceName());
    }

    /**
     * The user becomes the master of the device channel.
     */
    public void setMasterSharing(String deviceUID, Integer channel, String installationName, ICloudManagerListener listener) {
        send("api/service/master_sharing", true, (result, json) -> listener.onSetMasterSharingResult(result),
                "device_uid", deviceUID, "channel", channel, "installation_name", installationName);
    }

    /**
     * A token another user activates the service with (activateService with the sharing QR code).
     */
    public void getSharingToken(String serviceId, ICloudManagerListener listener) {
        send("api/service/sharing_token", true, (result, json) -> listener.onGetSharingTokenResult(result, result == 0 ? (String) json.get("sharing_token") : null),
                "service_id", serviceId);
    }

    public void setChannelInfo(String serviceId, String name, String description, ICloudManagerListener listener) {
        send("api/channel/info", true, (result, json) -> listener.onSetChannelInfoResult(result),
                "service_id", serviceId, "name", name, "description", description);
    }

    public void setChannelFlags(String deviceUID, Integer channel, Integer flags, ICloudManagerListener listener) {
        // The listener gets back the device UID, channel and flags it asked for, together with the
        // result.
        send("api/channel/flags/set", true, (result, json) -> listener.onSetChannelFlagsResult(result, deviceUID, channel, flags),
                "device_uid", deviceUID, "channel", channel, "flags", flags);
    }

    public void getChannelFlags(String deviceUID, Integer channel, ICloudManagerListener listener) {
        // The "flags" value is read through Number.intValue(), whatever numeric type the parser
        // produced.
        send("api/channel/flags/get", true, (result, json) -> listener.onGetChannelFlagsResult(result, deviceUID, channel,
                result == 0 ? ((Number) json.get("flags")).intValue() : 0), "device_uid", deviceUID, "channel", channel);
    }

    /**
     * For the device channel of the QR code.
     */
    public void getChannelFlags(String qrCode, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        // Only the presence of UID and channel is tested here, not qr.isValid().
        if (qr.getDeviceUID() == null || qr.getChannelNumber() == null) {
            UIThreadDispatcher.dispatch(() -> listener.onGetChannelFlagsResult(QR_CODE_NOT_VALID, null, 0, 0));
            return;
        }
        getChannelFlags(qr.getDeviceUID(), qr.getChannelNumber(), listener);
    }

    // -----------------------------------------------------------------------
    // Devices
    // -----------------------------------------------------------------------

    public void setDeviceMacAddress(String macAddress) {
        mDeviceMacAddress = macAddress;
    }

    public String getDeviceMacAddress() {
        return mDeviceMacAddress;
    }

    public void setDeviceUid(String deviceUid) {
        mDeviceUid = deviceUid;
    }

    public String getDeviceUid() {
        return mDeviceUid;
    }

    /**
     * The listener gets the status, the installation name and whether the device belongs to
     * another user.
     */
    public void getDeviceStatusByQRCode(EDeviceType deviceType, String qrCode, UCFQRCode.Destination destination, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        if (!qr.isValid(destination)) {
            UIThreadDispatcher.dispatch(() -> listener.onGetDeviceStatusResult(QR_CODE_NOT_VALID, EDeviceStatus.NONE, "", false));
            return;
        }
        send("api/device/status", true, (result, json) -> {
            // status must be the name of an EDeviceStatus constant (valueOf); owned_by_other
            // counts only when it is the boolean true, so a missing key reads as false.
            if (result == 0)
                listener.onGetDeviceStatusResult(0, EDeviceStatus.valueOf((String) json.get("status")), (String) json.get("installation_name"), Boolean.TRUE.equals(json.get("owned_by_other")));
            else
                listener.onGetDeviceStatusResult(result, EDeviceStatus.NONE, "", false);
        }, "device_model", deviceType.toString(), "device_uid", qr.getDeviceUID(), "mac_address", qr.getDeviceMACAddress());
    }

    public void setDeviceInstallationName(String deviceUID, String name, ICloudManagerListener listener) {
        send("api/device/installation_name", true, (result, json) -> listener.onSetDeviceInstallationNameResult(result), "device_uid", deviceUID, "name", name);
    }

    public void replaceDevice(String brokenDeviceUID, String newDeviceUID, ICloudManagerListener listener) {
        send("api/device/replace", true, (result, json) -> listener.onReplaceDeviceResult(result), "broken_device_uid", brokenDeviceUID, "new_device_uid", newDeviceUID);
    }

    /**
     * The latest firmware for the device of UCFDeviceFwUpgradeManager becomes its available one.
     */
    public void getLastDeviceFwVersion(ICloudManagerListener listener) {
        // The device model comes from UCFDeviceFwUpgradeManager, which must know its device type
        // before this call; the whole answer is parsed as UCFAvailableFwInfo.
        send("api/firmware/latest", true, (result, json) -> {
            if (result == 0)
                UCFDeviceFwUpgradeManager.getInstance().setAvailableFwInfo(fromJson(json, UCFAvailableFwInfo.class));
            listener.onGetLastDeviceFwVersion(result);
        }, "device_model", UCFDeviceFwUpgradeManager.getInstance().getDeviceType().toString());
    }

    // -----------------------------------------------------------------------
    // SIP accounts of the devices. The answers carry the device's UID, MAC address and "accounts",
    // one per channel in the service form ({"channel", "in_sip", "out_sip", "control_sip"}).
    // -----------------------------------------------------------------------

    /**
     * The accounts become the installer data of the test and firmware-upgrade managers.
     */
    public void create2VoiceSipAccounts(UCFDevice device, ICloudManagerListener listener) {
        send("api/sip/2voice/create", true, (result, json) -> {
            // Only success stores the accounts and device identity; a failure leaves the previous
            // installer data in place.
            if (result == 0)
                keepDeviceSipAccounts(json, device);
            listener.onCreate2VoiceSipAccountsResult(result);
        }, "device_model", device.getDeviceType().toString(), "device_uid", device.getDeviceUID(), "mac_address", device.getMacAddress(), "channel", device.getChannel());
    }

    /**
     * The listener gets the accounts of that channel as a JSON array.
     */
    public void get2VoiceSipAccounts(EDeviceType deviceType, int channel, String qrCode, UCFQRCode.Destination destination, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        if (!qr.isValid(destination)) {
            UIThreadDispatcher.dispatch(() -> listener.onGet2VoiceSipAccountsResult(QR_CODE_NOT_VALID, null));
            return;
        }
        send("api/sip/2voice/get", true, (result, json) -> {
            if (result == 0) {
                // Unlike the create calls, this keeps the UID and MAC address but builds no
                // installer data.
                mDeviceUid = (String) json.get("device_uid");
                mDeviceMacAddress = (String) json.get("mac_address");
            }
            listener.onGet2VoiceSipAccountsResult(result, result == 0 ? ((JSONArray) json.get("accounts")).toJSONString() : null);
        }, "device_model", deviceType.toString(), "device_uid", qr.getDeviceUID(), "mac_address", qr.getDeviceMACAddress(), "channel", channel);
    }

    public void create108383SipAccounts(String qrCode, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        // UID and MAC come from the code as parsed, and on success the device is rebuilt from the
        // same text by UCFDevice.convertToDevice.
        send("api/sip/108383/create", true, (result, json) -> {
            if (result == 0)
                keepDeviceSipAccounts(json, UCFDevice.convertToDevice(qrCode));
            listener.onCreate108383SipAccountsResult(result);
        }, "device_uid", qr.getDeviceUID(), "mac_address", qr.getDeviceMACAddress());
    }

    public void get108383SipAccounts(String qrCode, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        // Stores the same way as the create call, so fetching existing accounts also refreshes the
        // installer data.
        send("api/sip/108383/get", true, (result, json) -> {
            if (result == 0)
                keepDeviceSipAccounts(json, UCFDevice.convertToDevice(qrCode));
            listener.onGet108383SipAccountsResult(result);
        }, "device_uid", qr.getDeviceUID(), "mac_address", qr.getDeviceMACAddress());
    }

    /**
     * 20 (the account exists already) is a success as well.
     */
    public void create1XXX58ASipAccount(EDeviceType deviceType, String qrCode, ICloudManagerListener listener) {
        UCFQRCode qr = new UCFQRCode(qrCode);
        send("api/sip/1xxx58a/create", true, (result, json) -> {
            // Result 20 keeps the accounts just like 0, but the listener receives 20 unchanged.
            if (result == 0 || result == 20)
                keepDeviceSipAccounts(json, UCFDevice.convertToDevice(qrCode));
            listener.onCreate1XXX58ASipAccountResult(result);
        }, "device_model", deviceType.toString(), "mac_address", qr.getDeviceMACAddress());
    }

    /**
     * 34: wrong username or password.
     */
    public void checkSipAccount(UCFSipCredentials credentials, ICloudManagerListener listener) {
        send("api/sip/check", true, (result, json) -> listener.onCheckSipAccountResult(result),
                "realm", credentials.getRealm(), "username", credentials.getUsername(), "password", credentials.getPassword());
    }

    private void keepDeviceSipAccounts(JSONObject json, UCFDevice device) {
        // UID and MAC are stored before installerData() runs, since it reads them from these
        // fields.
        mDeviceUid = (String) json.get("device_uid");
        mDeviceMacAddress = (String) json.get("mac_address");
        String accounts = ((JSONArray) json.get("accounts")).toJSONString();
        // installerData() is called twice, so UCFCustoms and the firmware-upgrade manager each
        // hold their own object.
        UCFCustoms.getInstance().setTestDeviceInstallerData(installerData(accounts, device));
        UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallerData(installerData(accounts, device));
    }

    private UCFDeviceInstallerData installerData(String accounts, UCFDevice device) {
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDeviceUID(mDeviceUid);
        data.setDeviceMacAddress(mDeviceMacAddress);
        data.setSipAccountsJson(accounts);
        data.setDevice(device);
        return data;
    }

    // -----------------------------------------------------------------------
    // Transport
    // -----------------------------------------------------------------------

    /**
     * fields are key/value pairs of the body. A call needing the session is not sent without one
     * (1001).
     */
    private void send(String path, boolean session, Reply reply, Object... fields) {
        // fields alternate key and value, e.g. ("channel", 1, "name", "Home") gives
        // {"channel":1,"name":"Home"}; an odd count throws ArrayIndexOutOfBoundsException.
        JSONObject body = new JSONObject();
        for (int i = 0; i < fields.length; i += 2)
            body.put(fields[i], fields[i + 1]);
        if (session) {
            if (mToken == null) {
                // Refused locally: the reply still runs on the main thread with null json, and the
                // pending counter is not touched.
                UIThreadDispatcher.dispatch(() -> reply.onReply(NOT_LOGGED_IN, null));
                return;
            }
            // The token is put after the fields, so it replaces any field named "token".
            body.put("token", mToken);
        }
        // path is appended to the server address as it is, with no separator added.
        String url = UCFCustoms.getInstance().getCloudServer() + path;
        // Raised on the caller's thread before queuing, so isBusy() is true as soon as send()
        // returns.
        mPendingRequests.incrementAndGet();
        mExecutor.execute(() -> {
            JSONObject json = WebCloudClient.post(url, body);
            UIThreadDispatcher.dispatch(() -> {
                // Lowered right before the reply, so inside it isBusy() is false unless other
                // requests are waiting.
                mPendingRequests.decrementAndGet();
                // A null answer becomes 2; otherwise the answer's "error" number is the result,
                // and the whole JSON goes to the reply.
                reply.onReply(json != null ? ((Number) json.get("error")).intValue() : SERVER_NOT_REACHABLE, json);
            });
        });
    }

    private <T> T fromJson(Object json, Class<T> type) {
        // Round-trips through text: the json-simple object is serialized and Gson maps it onto
        // type, so json must be a JSONObject.
        return mGson.fromJson(((JSONObject) json).toJSONString(), type);
    }

    private static List<String> strings(Object jsonArray) {
        List<String> result = new ArrayList<>();
        // A missing array gives an empty list; each element must be a string.
        if (jsonArray != null) {
            for (Object item : (JSONArray) jsonArray)
                result.add((String) item);
        }
        return result;
    }
}
