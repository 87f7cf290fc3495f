/*
 * Keeps the SDK's app-level settings in one process-wide singleton. These settings are resource
 * ids and activity classes supplied by the host app through customize, the cloud and SIP server
 * selection, cached credentials and per-address call records, nearly all held in the default
 * SharedPreferences. Alongside them sit helpers that read the linphone Config and add, enable,
 * remove and log into SIP accounts on the Core. customize has to run first, because most getters
 * resolve resources and activities from preference entries it writes. Account helpers go through
 * getLc, which yields null until UCFManager exists, so without a Core they return early. Server
 * and DNS changes arrive as command strings: parseConfigCommand reports what a command would
 * change and executeConfigCommand applies it.
 */
package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.interfaces.ICustomisationListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAvailableFwInfo;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.Factory;
import org.linphone.core.VideoActivationPolicy;

/**
 * Mixes static helpers, which take a Context argument, with instance methods, which use the
 * singleton's own context from getContext. Both kinds read and write the same default
 * SharedPreferences file, so a key written through one path is visible through the other.
 */
final public class UCFCustoms {

    /**
     * Package.toString puts the word "package" in front of the package name, unlike getName, so
     * this value is not a bare package name.
     */
    public static final String PACKAGE_NAME = BuildConfig.class.getPackage().toString();

    /**
     * Fallback returned by getOrigin while no origin is stored. customize stores the host app's
     * origin on its first run, so after that this value is only used if the entry is removed.
     */
    public static String DEFAULT_ORIGIN = "CALLME";

    /**
     * Cloud base addresses include the scheme and a trailing slash. The SIP domains below are bare
     * host names, because loginWithAccounts puts them straight into a "<sip:host;transport=...>"
     * proxy string.
     */
    public static final String NORBERO_CLOUD_DOMAIN_PROD = "https://www.vendorhub.example/";
    public static final String NORBERO_CLOUD_DOMAIN_PREPROD = "https://hub-preprod.vendorhub.example/";
    public static final String NORBERO_CLOUD_DOMAIN_DEV = "https://hub-dev.vendorhub.example/";
    public static final String NORBERO_SIP_DOMAIN_PROD = "voip.vendorhub.example";
    public static final String NORBERO_SIP_DOMAIN_PREPROD = "voip-preprod.vendorhub.example";
    public static final String NORBERO_SIP_DOMAIN_DEV = "voip-dev.vendorhub.example";

    /**
     * This group has cloud addresses only. executeConfigCommand pairs each of them with the
     * NORBERO SIP domain of the same stage, and its SIP default further down is also the NORBERO
     * production domain.
     */
    public static final String GOLMAR_CLOUD_DOMAIN_PROD = "https://portal.partnercloud.example/";
    public static final String GOLMAR_CLOUD_DOMAIN_PREPROD = "https://portal-preprod.partnercloud.example/";
    public static final String GOLMAR_CLOUD_DOMAIN_DEV = "https://portal-dev.partnercloud.example/";

    public static final String SIP_PORT = "6060";

    /**
     * Used by getCloudServer and getSipServer when no server has been stored; which pair applies
     * depends on the stored origin.
     */
    public static final String DEFAULT_NORBERO_CLOUD_DOMAIN = NORBERO_CLOUD_DOMAIN_PROD;
    public static final String DEFAULT_NORBERO_SIP_DOMAIN = NORBERO_SIP_DOMAIN_PROD;
    public static final String DEFAULT_GOLMAR_CLOUD_DOMAIN = GOLMAR_CLOUD_DOMAIN_PROD;
    /**
     * Equal to DEFAULT_NORBERO_SIP_DOMAIN, so getSipServer returns the same default whichever
     * origin is stored.
     */
    public static final String DEFAULT_GOLMAR_SIP_DOMAIN = NORBERO_SIP_DOMAIN_PROD;

    /**
     * Command strings matched exactly by the switch statements in parseConfigCommand and
     * executeConfigCommand. They act only as switch labels here, so any string that differs in
     * case or length falls through to INVALID or is ignored.
     */
    private static class CONFIG_COMMANDS {
        static final String SET_NORBERO_CLOUD_SERVER_PROD = "24111093";
        static final String SET_NORBERO_CLOUD_SERVER_DEV = "24111091";
        static final String SET_NORBERO_CLOUD_SERVER_PREPROD = "24111092";
        static final String SET_GOLMAR_CLOUD_SERVER_PROD = "24111096";
        static final String SET_GOLMAR_CLOUD_SERVER_DEV = "24111094";
        static final String SET_GOLMAR_CLOUD_SERVER_PREPROD = "24111095";
        static final String GET_NORBERO_CLOUD_SERVER = "24111090";
        static final String GET_SIP_DNS = "241110D0";
        static final String SET_SIP_DNS_GOOGLE = "241110D2";
        static final String SET_SIP_DNS_EMPTY = "241110D1";
    }

    /**
     * Result codes returned by parseConfigCommand. Each SET command has a plain code, meaning the
     * change is still to be applied, and an ALREADY_DONE code, meaning the current state already
     * matches. These are public so callers can compare against them; INVALID covers any unmatched
     * command or state.
     */
    public static class CONFIG_COMMAND_PARSING_RESULT {
        public static final int INVALID = 1;
        public static final int SET_NORBERO_CLOUD_SERVER_PROD = 4;
        public static final int SET_NORBERO_CLOUD_SERVER_DEV = 2;
        public static final int SET_NORBERO_CLOUD_SERVER_PREPROD = 3;
        public static final int SET_GOLMAR_CLOUD_SERVER_PROD = 7;
        public static final int SET_GOLMAR_CLOUD_SERVER_DEV = 5;
        public static final int SET_GOLMAR_CLOUD_SERVER_PREPROD = 6;
        public static final int SET_NORBERO_CLOUD_SERVER_PROD_ALREADY_DONE = 10;
        public static final int SET_NORBERO_CLOUD_SERVER_DEV_ALREADY_DONE = 8;
        public static final int SET_NORBERO_CLOUD_SERVER_PREPROD_ALREADY_DONE = 9;
        public static final int SET_GOLMAR_CLOUD_SERVER_PROD_ALREADY_DONE = 13;
        public static final int SET_GOLMAR_CLOUD_SERVER_DEV_ALREADY_DONE = 11;
        public static final int SET_GOLMAR_CLOUD_SERVER_PREPROD_ALREADY_DONE = 12;
        public static final int GET_NORBERO_CLOUD_SERVER_PROD = 16;
        public static final int GET_NORBERO_CLOUD_SERVER_DEV = 14;
        public static final int GET_NORBERO_CLOUD_SERVER_PREPROD = 15;
        public static final int GET_GOLMAR_CLOUD_SERVER_PROD = 19;
        public static final int GET_GOLMAR_CLOUD_SERVER_DEV = 17;
        public static final int GET_GOLMAR_CLOUD_SERVER_PREPROD = 18;
        public static final int SET_SIP_DNS_EMPTY = 20;
        public static final int SET_SIP_DNS_GOOGLE = 21;
        public static final int SET_SIP_DNS_EMPTY_ALREADY_DONE = 22;
        public static final int SET_SIP_DNS_GOOGLE_ALREADY_DONE = 23;
        public static final int GET_SIP_DNS_EMPTY = 24;
        public static final int GET_SIP_DNS_GOOGLE = 25;

    }

    /**
     * getCloudServer and getSipServer treat CALLME_ORIGIN and TWOVOICE_CONFIGURATOR_ORIGIN as the
     * NORBERO case and every other origin as the GOLMAR case. executeConfigCommand keeps a
     * configurator origin only if initialOrigin already was that configurator.
     */
    public static final String CALLME_ORIGIN = "CALLME";
    public static final String GCALL_ORIGIN = "GCALL";
    public static final String TWOVOICE_CONFIGURATOR_ORIGIN = "CALLME_SET";
    public static final String GTWIN_CONFIGURATOR_ORIGIN = "GTWINCONFIGURATOR";

    public static final String NORBERO_DEVICE_UID_PREFIX = "URM";

    public static final String GOLMAR_DEVICE_UID_PREFIX = "GLM";

    /**
     * Fallback for getUsernameMinLength when there is no Config or it has no
     * wizard/username_length entry.
     */
    final static int MIN_USERNAME_LEN = 6;

    /**
     * Fallback for getPasswordMinLength, with the same rules as the username minimum.
     */
    final static int MIN_PASSWD_LEN = 6;

    public static final int MAX_SHARED_IN_SERVICES = 3;

    public static final int MAX_ACTIVATED_SERVICES = 4;

    /**
     * Two addresses joined by an underscore. The stored DNS string is compared with this value
     * using equals, so the format has to match exactly for usesGoogleDns and the GET_SIP_DNS
     * command to recognise it.
     */
    public static final String SIP_DNS_GOOGLE = "8.8.8.8_8.8.4.4";

    /**
     * Equal to the SIP_DNS preference default, so a device that never stored a DNS value reports
     * usesEmptyDns as true.
     */
    public static final String SIP_DNS_EMPTY = "";

    /**
     * Manifest address templates that contain a device placeholder token. Nothing in this class
     * substitutes the token.
     */
    public static final String GENERIC_FW_UPGRADE_MANIFEST_PATH_DEBUG = "https://updates.vendorhub.example/FIRMWARE/[DEVICE]]/getManifest.php?level=debug";

    public static final String GENERIC_FW_UPGRADE_MANIFEST_PATH_QAC = "https://updates.vendorhub.example/FIRMWARE/[DEVICE]]/getManifest.php?level=qac";

    public static final String GENERIC_FW_UPGRADE_MANIFEST_PATH_RELEASE = "https://updates.vendorhub.example/FIRMWARE/[DEVICE]]/getManifest.php?level=release";

    private static final int LINPHONE_CORE_RANDOM_PORT = -1;

    /**
     * Created lazily by getInstance and never cleared, so once created it lives for the whole
     * process.
     */
    private static UCFCustoms instance;

    /**
     * Context used by every instance method that touches preferences. It is set by setContext, by
     * customize after success, or lazily from UCFManager in getContext.
     */
    public Context mContext;
    /**
     * Set only in setContext. getConfig uses it to look for a saved .linphonerc file when no
     * UCFManager exists.
     */
    private String basePath;

    /**
     * Held in memory only, not in preferences, so both flags read false again after the process
     * restarts.
     */
    private boolean missedCallActivityVisible = false;
    private boolean alarmsActivityVisible = false;

    public static final int DEFAULT_OUT_CHANNEL_NUMBER = -1;
    /**
     * Label limit for phones; getMaxDisplayNameLabelLength doubles it on tablets.
     */
    private static final int MAX_DISPLAY_NAME_LABEL_LENGTH = 30;
    /**
     * Filled by customize from the host app's origin string resource, and kept apart from the
     * stored origin. Until customize runs it stays empty, so the configurator comparisons in
     * executeConfigCommand and getSuspensionPreventionEnabled take their non-configurator branch.
     */
    private static String initialOrigin = "";

    private UCFCustoms() {

    }

    /**
     * Synchronized lazy creation, so concurrent first calls share a single instance. Callers
     * always get a non-null object, though its context may still be unset.
     */
    public static synchronized UCFCustoms getInstance() {
        if (instance == null)
            instance = new UCFCustoms();

        return instance;
    }

    /**
     * Writes the preference read by getRingtone() with no arguments. getRingtone(String) reads the
     * linphone Config instead, so this write does not change its result.
     */
    private void setRingtone(String ringtone) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString(PREFERENCE_KEYS.RINGTONE, ringtone);
        editor.apply();
    }

    /**
     * @return an android content object
     */
    private Context getContext() {
        // Adopts UCFManager's context only when the manager exists, and caches it in mContext so
        // later calls skip the lookup. Without either source the result is null.
        if (mContext == null)
            if (UCFManager.isInstanciated())
                mContext = UCFManager.getInstance().getContext();
        return mContext;
    }

    /**
     * @param context set the android context object
     */
    public void setContext(Context context) {
        mContext = context;
        // basePath is taken from the files directory at this point, so getConfig can find the
        // .linphonerc file later even without a Core.
        basePath = mContext.getFilesDir().getAbsolutePath();
    }

    //********************* LINPHONE MODULE ********************//
    /**
     * @return linphone core object
     */
    private Core getLc() {
        // Returns null both when UCFManager was never created and when its Core is gone. Every
        // account helper checks this before touching accounts.
        if (!UCFManager.isInstanciated())
            return null;
        else
            return UCFManager.getLcIfManagerNotDestroyedOrNull();
    }

    /**
     * Chooses the Config source in order: the live Core's config; with no manager at all, a saved
     * .linphonerc in the files directory, or else the bundled default text; with a manager but no
     * Core, the manager's own config file. It returns null only when there is no manager, no saved
     * file and no context. Outside the live-Core case a new Config object is built on every call.
     */
    Config getConfig() {
        Core lc = getLc();
        if (lc != null) {
            return lc.getConfig();
        } else {
            if (!UCFManager.isInstanciated()) {
                // The saved file takes priority over the bundled default, so values written to it
                // earlier are picked up.
                File linphonerc = new File(basePath + "/.linphonerc");
                if (linphonerc.exists()) {
                    return Factory.instance().createConfig(linphonerc.getAbsolutePath());
                } else if (mContext != null) {
                    InputStream is = mContext.getResources().openRawResource(R.raw.linphonerc_default);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // try-with-resources on the existing reader closes it even when reading fails.
                    // After an IOException is logged, whatever lines were read so far are still
                    // parsed.
                    try (reader) {
                        while((line = reader.readLine()) != null) {
                            // readLine removes line terminators, so a newline is added back to
                            // keep the line-based config text intact.
                            sb.append(line).append('\n');
                        }
                    } catch (IOException e) {
                        Log.e(e);
                    }
                    return Factory.instance().createConfigFromString(sb.toString());
                }
            } else {
                // The manager exists but has no usable Core, so the config is read from the file
                // path the manager holds.
                return Factory.instance().createConfig(UCFManager.getInstance().mLinphoneConfigFile);
            }
        }
        return null;
    }

    /**
     * Finds the auth entry for the account at this index by the username and domain of its contact
     * address. It returns null for an out-of-range index, a missing address or no Core, and any
     * exception from the lookup is logged and turned into null.
     */
    private AuthInfo getAuthInfo(int position) {
        Account proxy = getAccount(position);
        if (proxy == null)
            return null;
        try {
            Address identity = proxy.getContactAddress();
            if (identity == null) return null;

            if(getLc() != null) {
                // An empty realm is passed, so the match relies on the username and domain.
                return getLc().findAuthInfo(identity.getUsername(), "", identity.getDomain());
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return null;
    }

    /**
     * Reads app/ringtone from the Config. A missing Config, a null value or an empty string all
     * give defaultRingtone.
     */
    String getRingtone(String defaultRingtone) {
        String r = null;
        if (getConfig() != null) {
            r = getConfig().getString("app", "ringtone", defaultRingtone);
        }
        if (r == null || r.length() == 0) r = defaultRingtone;
        return r;
    }


    /**
     * Index into the Core's account list in list order. Negative or too-large indexes give null
     * instead of throwing; for example, index 2 with two accounts gives null.
     */
    public Account getAccount(int position) {

        if (getLc() == null) return null;

        Account[] accounts = getLc().getAccountList();

        if (position >= 0 && position < accounts.length) {
            return accounts[position];
        } else {
            return null;
        }
    }

    /**
     * Returns the first account in list order whose contact username equals the argument, and
     * skips accounts without a contact address. Objects.equals means a null username matches an
     * account whose contact username is also null.
     */
    public Account getAccount(String username) {

        if (getLc() == null) return null;

        Account[] accounts = getLc().getAccountList();

        for (Account account : accounts) {
            if (account.getContactAddress() != null && Objects.equals(account.getContactAddress().getUsername(), username))
                return account;
        }

        return null;
    }

    /**
     * Uses UCFManager.getCore for the Core but getAccount, and therefore getLc, for the lookup. If
     * no account has this username, the default account is left unchanged.
     */
    public void setDefaultAccountConfig(String username) {

        Core lc = UCFManager.getCore();
        if (lc == null || getAccount(username) == null) return;

        Log.d("[UCFCustoms] Set default proxy config to ", getAccount(username).getContactAddress());

        lc.setDefaultAccount(getAccount(username));
    }

    /**
     * An out-of-range index is ignored silently, so the previous default stays in place.
     */
    private void setDefaultAccount(int position) {
        if (getLc() == null) return;
        Account[] accounts = getLc().getAccountList();

        if (position >= 0 && position < accounts.length) getLc().setDefaultAccount(accounts[position]);
    }

    /**
     * Gives 0 rather than failing when there is no Core or the account list is null.
     * logoutFromAllAccounts and the login methods use it to compute the last index.
     */
    int getAccountCount() {

        if (getLc() == null || getLc().getAccountList() == null) return 0;

        return  getLc().getAccountList().length;
    }

    /**
     * Turns registration on or off for one account. The account's params are cloned, edited and
     * set back with setParams, which is how the change is applied.
     */
    void setAccountEnabled(int index, boolean enabled) {

        if (getLc() == null) return;

        Account proxyConfig = getAccount(index);

        if (proxyConfig == null) return;

        AccountParams params = proxyConfig.getParams().clone();
        params.setRegisterEnabled(enabled);
        proxyConfig.setParams(params);

        // When the disabled account is the current default (matched by contact address), the
        // default moves to the first account that is still enabled. Example: with accounts A
        // (default), B and C, disabling A skips A at index 0 and picks B. With only one account,
        // or when none is enabled, the default is left as it was.
        if (!enabled) {
            Account defaultProxyConfig = getLc().getDefaultAccount();
            if (defaultProxyConfig != null && Objects.equals(
                    getLc().getDefaultAccount().getContactAddress(),
                    proxyConfig.getContactAddress())) {
                int nbAccounts = getLc().getAccountList().length;
                if (nbAccounts > 1) {
                    for (int i = 0; i < nbAccounts; i++) {
                        if (isAccountEnabled(i)) {
                            getLc().setDefaultAccount(getAccount(i));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the register-enabled flag of the account at this index, and false for an index that
     * matches no account.
     */
    private boolean isAccountEnabled(int index) {
        Account proxyConfig = getAccount(index);
        if (proxyConfig == null) return false;
        return proxyConfig.getParams().isRegisterEnabled();
    }

    /**
     * Makes the first enabled account the default. Account 0 is used only when the Core then
     * reports no default at all.
     */
    private void resetDefaultAccount() {
        if (getLc() == null) return;

        int nbAccounts = getLc().getAccountList().length;
        for (int i = 0; i < nbAccounts; i++) {
            if (isAccountEnabled(i)) {
                getLc().setDefaultAccount(getAccount(i));
                break;
            }
        }
        // If no enabled account found still set the first one as default
        if (getLc().getDefaultAccount() == null) {
            getLc().setDefaultAccount(getAccount(0));
        }
    }

    /**
     * The auth info is looked up before the account is removed, because getAuthInfo finds it
     * through the account at this position and its contact address. After removeAccount that
     * position may hold another account or nothing.
     */
    void deleteAccount(int position) {
        if (getLc() == null) return;

        Account prxCfgToDelete = getAccount(position);
        AuthInfo authInfo = getAuthInfo(position);
        if (prxCfgToDelete != null) getLc().removeAccount(prxCfgToDelete);

        int nbAccounts = getLc().getAccountList().length;
        // The default is only reselected while accounts remain. With none left, calling
        // resetDefaultAccount would fall back to getAccount(0), which would be null.
        if (nbAccounts != 0) resetDefaultAccount();

        if (authInfo != null)
            getLc().removeAuthInfo(authInfo);

        // Registrations are refreshed after both removals so the Core sends updates for the
        // changed account set.
        getLc().refreshRegisters();
    }

    void setEchoCancellation(boolean enable) {
        if (getLc() == null) return;
        getLc().setEchoCancellationEnabled(enable);
    }

    /**
     * Reports false when there is no Core instead of reading a stored setting.
     */
    boolean isEchoCancellationEnabled() {
        return getLc() != null && getLc().isEchoCancellationEnabled();
    }

    /**
     * Reads wizard/username_length from the Config, with MIN_USERNAME_LEN (6) when there is no
     * Config or no entry.
     */
    public int getUsernameMinLength() {
        int result = MIN_USERNAME_LEN;

        if (getConfig() != null)
            result = getConfig().getInt("wizard", "username_length", MIN_USERNAME_LEN);

        return result;
    }

    /**
     * Reads wizard/password_length, with the same fallback rules as the username minimum.
     */
    public int getPasswordMinLength() {
        int result = MIN_PASSWD_LEN;

        if (getConfig() != null)
            result = getConfig().getInt("wizard", "password_length", MIN_PASSWD_LEN);

        return result;
    }

    /**
     * Flag in the app section of the Config. It reads false when there is no Config, and
     * echoConfigurationUpdated is the method that sets it.
     */
    boolean isEchoConfigurationUpdated() {
        return getConfig() != null && getConfig().getBool("app", "ec_updated", false);
    }

    void echoConfigurationUpdated() {
        if (getConfig() != null) getConfig().setBool("app", "ec_updated", true);
    }

    /**
     * Defaults to true, meaning the front camera, both when the Config is missing and when the key
     * is absent.
     */
    boolean useFrontCam() {
        return getConfig() == null || getConfig().getBool("app", "front_camera_default", true);
    }

    void setFrontCamAsDefault(boolean enable) {
        if (getConfig() != null) getConfig().setBool("app", "front_camera_default", enable);
    }

    /**
     * Needs a Core, video support and video enabled all at once; any missing part gives false.
     */
    boolean isVideoEnabled() {
        return getLc() != null && getLc().videoSupported() && getLc().isVideoEnabled();
    }

    /**
     * With no Core the policy is null and the result is false. The same applies in
     * shouldAutomaticallyAcceptVideoRequests.
     */
    boolean shouldInitiateVideoCall() {
        VideoActivationPolicy policy = (getLc() != null) ? getLc().getVideoActivationPolicy() : null;
        return policy != null && policy.getAutomaticallyInitiate();
    }

    boolean shouldAutomaticallyAcceptVideoRequests() {
        VideoActivationPolicy policy = (getLc() != null) ? getLc().getVideoActivationPolicy() : null;
        return policy != null && policy.getAutomaticallyAccept();
    }

    /**
     * Checks the host app's resource ids in a fixed order and stores each valid one as soon as it
     * is checked. The first id below 1 is reported through listener.onError and stops the method,
     * and values stored before it are kept. Invalid activity classes are also reported but do not
     * stop it. onSucceeded runs only when every check passes.
     */
    public static void customize(Context context,
                                 int stringIdAppName,
                                 int stringCloudOrigin,
                                 int stringIdIncomingCallReceived,
                                 int iconIdIncomingCallReceived,
                                 int stringIdAlarmReceived,
                                 int iconIdAlarmReceived,
                                 int stringIdMissedCall,
                                 int iconIdMissedCall,
                                 int iconIdNotification,
                                 int iconIdStatusLevel,
                                 int stringIdStatusNotificationStarted,
                                 int stringIdStatusNotificationLoggedIn,
                                 int stringNotificationNotLoggedIn,
                                 int stringIdStatusNotificationIncomingDisabled,
                                 Class<? extends Activity> activityLauncher,
                                 Class<? extends Activity> activityIncomingCall,
                                 Class<? extends Activity> activityHome,
                                 Class<? extends Activity> activityAlarm,
                                 Class<? extends Activity> activityMissedCall,
                                 int rawResourceEmpty,
                                 int rawResourceOldphone,
                                 int rawResourceRingback,
                                 int rawResourceRootCA,
                                 int stringLoading,
                                 int stringWait,
                                 int intPushSenderID,
                                 ICustomisationListener listener) {

        // All six status notification resources must be positive. Otherwise none of them is
        // stored, and a first-time ENABLE_STATUS_NOTIFICATION value is saved as false.
        boolean statusIconsAdded = iconIdNotification >0 && iconIdStatusLevel >0
                && stringIdStatusNotificationStarted>0 && stringIdStatusNotificationLoggedIn>0
                && stringIdStatusNotificationIncomingDisabled >0
                && stringNotificationNotLoggedIn>0;

        // Runs on every call, before any validation, so start-on-boot is switched on even when
        // customize later fails.
        setStartOnBoot(context, true);

        if (stringIdAppName < 1) {
            listener.onError(ECustomizationError.APPNAME_INVALID_RESOURCE_ID);
            return;
        } else {
            setAppName(context, stringIdAppName);
        }

        // An invalid origin id is reported with the same APPNAME code used for the app name.
        if (stringCloudOrigin < 1) {
            listener.onError(ECustomizationError.APPNAME_INVALID_RESOURCE_ID);
            return;
        } else {
            initialOrigin = context.getString(stringCloudOrigin);
            // initialOrigin is refreshed on every call, but the stored origin is written only when
            // none exists yet. An origin changed later by executeConfigCommand therefore survives
            // later customize calls.
            if(!UCFCustoms.isOriginSet(context)) setOrigin(context, initialOrigin);
        }

        if (stringIdIncomingCallReceived < 1) {
            listener.onError(ECustomizationError.INCOMINGCALL_RECEIVED_INVALID_RESOURCE_ID);
            return;
        } else {
            setINCOMINGCALL_RECEIVED(context, stringIdIncomingCallReceived);
        }

        if (stringIdAlarmReceived < 1) {
            listener.onError(ECustomizationError.ALARM_RECEIVED_INVALID_RESOURCE_ID);
            return;
        } else {
            setALARM_RECEIVED(context, stringIdAlarmReceived);
        }

        if (stringIdMissedCall < 1) {
            listener.onError(ECustomizationError.MISSEDCALL_RECEIVED_INVALID_RESOURCE_ID);
            return;
        } else {
            setMISSEDCALL_RECEIVED(context, stringIdMissedCall);
        }

        // When the status resources are incomplete, any values stored by an earlier successful
        // call stay as they were.
        if(statusIconsAdded){
            setNOTIFICATION_ICON(context, iconIdNotification);
            setSTATUS_LEVEL_ICON(context, iconIdStatusLevel);

            setNOTIFICATION_STATUS_STARTED_STRING(context, stringIdStatusNotificationStarted);
            setNOTIFICATION_STATUS_LOGGED_IN_STRING(context, stringIdStatusNotificationLoggedIn);
            setNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(context, stringIdStatusNotificationIncomingDisabled);
            setNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(context, stringNotificationNotLoggedIn);
        }

        if (iconIdIncomingCallReceived < 1) {
            listener.onError(ECustomizationError.INCOMINGCALL_ICON_INVALID_RESOURCE_ID);
            return;
        } else {
            setINCOMINGCALL_ICON(context, iconIdIncomingCallReceived);
        }

        if (iconIdAlarmReceived < 1) {
            listener.onError(ECustomizationError.ALARM_ICON_INVALID_RESOURCE_ID);
            return;
        } else {
            setALARM_ICON(context, iconIdAlarmReceived);
        }

        if (iconIdMissedCall < 1) {
            listener.onError(ECustomizationError.MISSEDCALL_ICON_INVALID_RESOURCE_ID);
            return;
        } else {
            setMISSEDCALL_ICON(context, iconIdMissedCall);
        }


        try {
            // Class.forName on the class's own name checks that it can be loaded and that it is an
            // Activity. A null argument throws NullPointerException from getName, which the catch
            // also turns into the listener error. Processing continues with the next activity.
            Class.forName(activityLauncher.getName()).asSubclass(Activity.class);
            setLauncherActivity(context, activityLauncher);
        } catch (Exception e) {
            listener.onError(ECustomizationError.LAUNCHER_INVALID_ACTIVITY);
        }

        try {
            Class.forName(activityHome.getName()).asSubclass(Activity.class);
            setActivityToLaunchOnNotificationTapped(context, activityHome);
        } catch (Exception e) {
            listener.onError(ECustomizationError.HOME_INVALID_ACTIVITY);
        }

        try {
            Class.forName(activityIncomingCall.getName()).asSubclass(Activity.class);
            setActivityToLaunchOnIncomingReceived(context, activityIncomingCall);
        } catch (Exception e) {
            listener.onError(ECustomizationError.INCOMING_INVALID_ACTIVITY);
        }

        try {
            Class.forName(activityAlarm.getName()).asSubclass(Activity.class);
            setActivityToLaunchOnAlarmReceived(context, activityAlarm);
        } catch (Exception e) {
            listener.onError(ECustomizationError.ALARM_INVALID_ACTIVITY);
        }

        try {
            Class.forName(activityMissedCall.getName()).asSubclass(Activity.class);
            setActivityToLaunchOnMissedCallReceived(context, activityMissedCall);
        } catch (Exception e) {
            listener.onError(ECustomizationError.MISSEDCALL_INVALID_ACTIVITY);
        }

        // Logging is switched on unconditionally on every customize call, whatever setting was
        // stored before.
        setENABLE_LOG(context, true);

        // Store the status notification state only if it has never been set
        if(!PreferenceManager.getDefaultSharedPreferences(context).contains(UCFCustoms.PREFERENCE_KEYS.ENABLE_STATUS_NOTIFICATION))
            setENABLE_STATUS_NOTIFICATION(context, statusIconsAdded);

        // The raw and string resources are checked after the activities, so a failure here still
        // leaves all the activity settings stored.
        if (rawResourceEmpty < 1) {
            listener.onError(ECustomizationError.RAW_INVALID_EMPTY);
            return;
        } else {
            setRawEmpty(context,rawResourceEmpty);
        }

        if (rawResourceOldphone < 1) {
            listener.onError(ECustomizationError.RAW_INVALID_OLDPHONE);
            return;
        } else {
            setRawOldphone(context,rawResourceOldphone);
        }

        if (rawResourceRingback < 1) {
            listener.onError(ECustomizationError.RAW_INVALID_RINGBACK);
            return;
        } else {
            setRawRingback(context, rawResourceRingback);
        }

        if (rawResourceRootCA < 1) {
            listener.onError(ECustomizationError.RAW_INVALID_ROOTCA);
            return;
        } else {
            setRawRootCA(context, rawResourceRootCA);
        }

        if (stringLoading < 1) {
            listener.onError(ECustomizationError.LOADING_INVALID_RESOURCE_ID);
            return;
        } else {
            setStringLoading(context, stringLoading);
        }

        if (stringWait < 1) {
            listener.onError(ECustomizationError.WAIT_INVALID_RESOURCE_ID);
            return;
        } else {
            setStringWait(context, stringWait);
        }

        if (intPushSenderID < 1) {
            listener.onError(ECustomizationError.PUSH_SENDER_ID_INVALID_RESOURCE_ID);
            return;
        } else {
            // The sender id is stored as the plain int, not in the type-name form used by
            // saveResourceIntoPreferences, so it is not looked up again by name when it is read.
            setPushSenderID(context, intPushSenderID);
        }

        // The listener is called before the singleton receives this context, so getContext-based
        // calls made from inside onSucceeded may still see an older context or null.
        listener.onSucceeded();

        getInstance().mContext = context;
    }


    //************************************************************************
    //
    // KEYS
    //************************************************************************

    private static class PREFERENCE_KEYS {
        /**
         * Key names in the default SharedPreferences. Renaming any of them leaves previously
         * stored values behind under the old name.
         */
        final static String APPNAME = "pref_appname";
        final static String INCOMINGCALL_RECEIVED = "pref_incall_string";
        final static String INCOMINGCALL_ICON = "pref_incomingcall_icon";
        final static String ALARM_RECEIVED = "pref_alarm_string";
        final static String ALARM_ICON = "pref_alarm_icon";
        final static String MISSEDCALL_RECEIVED = "pref_missedcall_string";
        final static String NOTIFICATION_ICON = "pref_notification";
        final static String STATUS_LEVEL_ICON = "pref_status_level";
        final static String NOTIFICATION_STATUS_STARTED_STRING = "pref_status_started";
        final static String NOTIFICATION_STATUS_LOGGED_IN_STRING = "pref_status_connected";
        final static String NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING = "pref_status_failed";
        final static String NOTIFICATION_STATUS_INCOMING_DISABLED_STRING = "pref_status_disabled";
        final static String MISSEDCALL_ICON = "pref_missedcall_icon";
        final static String ENABLE_LOG = "pref_log";
        final static String ENABLE_STATUS_NOTIFICATION = "pref_enable_status_notification";
        final static String LAUNCHER_ACTIVITY_NAME = "pref_activity_launcher";
        final static String HOME_ACTIVITY_NAME = "pref_activity_home";
        final static String INCOMING_ACTIVITY_NAME = "pref_activity_incoming";
        final static String ALARM_ACTIVITY_NAME = "pref_activity_alarm";
        final static String MISSEDCALL_ACTIVITY_NAME = "pref_activity_missedcall";
        final static String RAW_ID_EMPTY = "pref_raw_empty";
        final static String RAW_ID_OLDPHONE = "pref_raw_oldphone";
        final static String RAW_ID_RINGBACK = "pref_raw_ringback";
        final static String RAW_ID_ROOTCA = "pref_raw_rootca";
        final static String RINGTONE = "pref_ringtone";
        final static String SPEAKER = "pref_enable_speaker";
        final static String EXIT = "EXIT";
        final static String BOOT = "pref_boot";
        final static String UPDATING = "UPDATING";
        /**
         * Despite the NORBERO prefix, these two keys hold the selected servers for every origin,
         * including the GOLMAR addresses.
         */
        final static String NORBERO_SIP_SERVER = "norbero_sip_server";
        final static String NORBERO_CLOUD_SERVER = "norbero_cloud_server";
        final static String NORBERO_CLOUD_USERNAME = "norbero_cloud_username";
        final static String NORBERO_CLOUD_PASSWORD = "norbero_cloud_password";
        final static String NORBERO_CLOUD_REGISTERED_USERNAME = "norbero_cloud_registered_username";
        /**
         * The SIP username and password kept for an existing account. getCurrentIdentity reads the
         * same username key.
         */
        final static String EXISTING_STORED_SIP_USERNAME = "outdoor_identity_key";
        final static String EXISTING_STORED_SIP_PASSWORD = "outdoor_password_key";
        final static String PUSH_SENDER_ID = "pref_push_senderid";
        final static String ORIGIN = "pref_cloud_origin";
        final static String WIFI_ONLY = "pref_wifi_only";
        final static String INCOMING_DISABLED = "pref_incoming_disabled";
        final static String SIP_DNS = "sip_dns";
        final static String SDK_VERSION = "sdk_version";
        final static String MEDIUM_KBPS = "pref_mediumkbps";
        final static String MEDIUM_FRAMERATE = "pref_mediumframerate";
        final static String LOW_KBPS = "pref_lowkbps";
        final static String LOW_FRAMERATE = "pref_lowframerate";
        final static String HIGH_KBPS = "pref_highkbps";
        final static String HIGH_FRAMERATE = "pref_highframerate";
        final static String RAND_PORT_ENABLED = "pref_rand_port_enabled";
        final static String STUN_ENABLED = "pref_stun_enabled";
        final static String REMEMBER_ME = "pref_remember_me";
        final static String KILL_FROM_MANAGER = "pref_kill_from_manager";
        final static String APP_INSTANCE_SIP_ACCOUNT = "app_instance_sip_account";
        final static String TEST_DEVICE_INSTALLER_DATA = "pref_test_device_installer_data";
        final static String FW_UPGRADE_DEVICE_INSTALLER_DATA = "pref_fw_upgrade_device_installer_data";
        final static String DEVICE_AVAILABLE_FW_INFO = "pref_available_fw_info";
        final static String PENDING_CONFIGURATION = "pref_pending_configuration";
        /**
         * These prefix keys get an address, client id or service id appended, one entry per item.
         * The reset methods find their entries by scanning every key for the prefix.
         */
        final static String LAST_MISSED_CALL_PREFIX = "pref_last_missed_call_";
        final static String LAST_ALARM_PREFIX = "pref_last_alarm_";
        final static String SUSPENSION_PREVENTION = "pref_suspension_prevention";
        final static String FIRST_ALARM_RECEIVED = "pref_first_alarm_received";
        final static String OUT_SIP_ADDRESS_PREFIX = "pref_out_sip_address_";
        final static String MISSED_CALL_SNAPSHOT_PREFIX = "pref_missed_call_snapshot_";
        final static String STRING_ID_LOADING = "pref_string_loading";
        final static String STRING_ID_WAIT = "pref_string_wait";
    }

    /**
     * Fallbacks used when a key has never been written.
     */
    static class PREFERENCE_DEFAULTS {
        final static String SDK_VERSION = "";
        final static String SIP_DNS = "";
        final static boolean EXIT = false;
        final static boolean UPDATING = false;
        public final static boolean BOOT = false;
        final static boolean SPEAKER = true;
        /**
         * -1 marks a resource that was never stored; the resource getters return it until
         * customize saves a value.
         */
        final static int INCOMINGCALL_RECEIVED = -1;
        final static int APPNAME = -1;
        final static int INCOMINGCALL_ICON = -1;
        final static int ALARM_RECEIVED = -1;
        final static int ALARM_ICON = -1;
        final static int MISSEDCALL_RECEIVED = -1;
        final static int MISSEDCALL_ICON = -1;
        final static int NOTIFICATION_ICON = -1;
        final static int STATUS_LEVEL_ICON = -1;
        final static int NOTIFICATION_STATUS_STARTED_STRING = -1;
        final static int NOTIFICATION_STATUS_LOGGED_IN_STRING = -1;
        final static int NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING = -1;
        final static int NOTIFICATION_STATUS_INCOMING_DISABLED_STRING = -1;
        final static boolean ENABLE_LOG = true;
        final static boolean ENABLE_STATUS_NOTIFICATION = true;
        final static boolean ALARM_KILL_FROM_MANAGER = false;
        final static boolean WIFI_ONLY = false;
        final static boolean INCOMING_DISABLED = false;
        final static int MEDIUM_KBPS = 300;
        final static int MEDIUM_FRAMERATE = 12;
        final static int LOW_KBPS = 128;
        final static int LOW_FRAMERATE = 12;
        final static int HIGH_KBPS = 1024;
        final static int HIGH_FRAMERATE = 30;
        final static boolean STUN_ENABLED = false;
        final static boolean RAND_PORT_ENABLED = true;
        final static boolean REMEMBER_ME = true;
        final static boolean FIRST_ALARM_RECEIVED = false;
    }

    //************************************************************************
    //
    // INCOMING CALL / ALARM RECEIVED
    //
    //************************************************************************

    public static int getAppName(Context context) {
        // Returns -1 before customize has stored an app name. Otherwise the id is looked up by
        // type and name, which gives 0 if that resource no longer exists.
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.APPNAME, PREFERENCE_DEFAULTS.APPNAME);
    }
    private static void setAppName(Context context, int appName) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.APPNAME,  appName);
    }

    static int getINCOMINGCALL_RECEIVED(Context context) {
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_RECEIVED, PREFERENCE_DEFAULTS.INCOMINGCALL_RECEIVED);
    }
    private static void setINCOMINGCALL_RECEIVED(Context context, int stringIdIncomingCallReceived) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_RECEIVED, stringIdIncomingCallReceived);
    }

    static int getALARM_RECEIVED(Context context) {
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.ALARM_RECEIVED, PREFERENCE_DEFAULTS.ALARM_RECEIVED);
    }
    private static void setALARM_RECEIVED(Context context, int stringIdAlarmReceived) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.ALARM_RECEIVED, stringIdAlarmReceived);
    }

    static int getMISSEDCALL_RECEIVED(Context context) {
        return loadResourceFromPreferences(context, PREFERENCE_KEYS.MISSEDCALL_RECEIVED, PREFERENCE_DEFAULTS.MISSEDCALL_RECEIVED);
    }
    private static void setMISSEDCALL_RECEIVED(Context context, int stringIdMissedCall) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.MISSEDCALL_RECEIVED, stringIdMissedCall);
    }

    public static boolean getLogEnabled(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEYS.ENABLE_LOG, PREFERENCE_DEFAULTS.ENABLE_LOG);
    }
    private static void setENABLE_LOG(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.ENABLE_LOG, enable).apply();
    }

    static boolean getENABLE_STATUS_NOTIFICATION(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEYS.ENABLE_STATUS_NOTIFICATION, PREFERENCE_DEFAULTS.ENABLE_STATUS_NOTIFICATION);
    }
    /**
     * Besides saving the flag, this rebuilds the status notification when the app service is
     * ready, then asks UCFManager to log in.
     */
    private static void setENABLE_STATUS_NOTIFICATION(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.ENABLE_STATUS_NOTIFICATION, enable).apply();
        if (UCFAppService.isReady()) {
            UCFAppService.getInstance().resetStatusNotification();
        }

        UCFManager.loginNow();
    }

    private static void setRawEmpty(Context context,int intRawResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_EMPTY,  intRawResource);
    }
    /**
     * Reads through the singleton's context instead of taking one as an argument, and returns -1
     * when no context is available or nothing was stored. The other raw and string getters below
     * follow the same pattern.
     */
    public static int getRawEmpty() {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.RAW_ID_EMPTY, -1);
    }

    private static void setRawOldphone(Context context,int intRawResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_OLDPHONE,  intRawResource);
    }
    public static int getRawOldphone() {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.RAW_ID_OLDPHONE, -1);
    }

    private static void setRawRingback(Context context, int intRawResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_RINGBACK, intRawResource);
    }
    static int getRawRingback() {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.RAW_ID_RINGBACK, -1);
    }

    private static void setRawRootCA(Context context, int intRawResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.RAW_ID_ROOTCA, intRawResource);
    }
    static int getRawRootCA() {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(getInstance().getContext(),PREFERENCE_KEYS.RAW_ID_ROOTCA, -1);
    }

    private static void setStringLoading(Context context, int intStringResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.STRING_ID_LOADING, intStringResource);
    }
    public static int getStringLoading() {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.STRING_ID_LOADING, -1);
    }

    private static void setStringWait(Context context, int intStringResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.STRING_ID_WAIT, intStringResource);
    }
    public static int getStringWait() {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(getInstance().getContext(), PREFERENCE_KEYS.STRING_ID_WAIT, -1);
    }


    boolean getKillFromManager() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREFERENCE_KEYS.KILL_FROM_MANAGER, PREFERENCE_DEFAULTS.ALARM_KILL_FROM_MANAGER);
    }

    /**
     * The singleton-context check only decides whether to return -1; the lookup itself uses the
     * context passed in. The other icon and status-string getters below work the same way.
     */
    static int getINCOMINGCALL_ICON(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_ICON, PREFERENCE_DEFAULTS.INCOMINGCALL_ICON);
    }
    private static void setINCOMINGCALL_ICON(Context context, int iconIdIncomingCall) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.INCOMINGCALL_ICON, iconIdIncomingCall);
    }

    static int getALARM_ICON(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.ALARM_ICON, PREFERENCE_DEFAULTS.ALARM_ICON);
    }
    private static void setALARM_ICON(Context context, int drawableIdAlarmReceived) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.ALARM_ICON, drawableIdAlarmReceived);
    }

    static int getMISSEDCALL_ICON(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.MISSEDCALL_ICON, PREFERENCE_DEFAULTS.MISSEDCALL_ICON);
    }
    private static void setMISSEDCALL_ICON(Context context, int drawableIdMissedCall) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.MISSEDCALL_ICON, drawableIdMissedCall);
    }

    static int getNOTIFICATION_ICON(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_ICON, PREFERENCE_DEFAULTS.NOTIFICATION_ICON);
    }

    private static void setNOTIFICATION_ICON(Context context, int drawableIdNotification) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_ICON, drawableIdNotification);
    }

    static int getSTATUS_LEVEL_ICON(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.STATUS_LEVEL_ICON, PREFERENCE_DEFAULTS.STATUS_LEVEL_ICON);
    }

    private static void setSTATUS_LEVEL_ICON(Context context, int drawableIdStatusLevel) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.STATUS_LEVEL_ICON, drawableIdStatusLevel);
    }

    static int getNOTIFICATION_STATUS_STARTED_STRING(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_STARTED_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_STARTED_STRING);
    }

    private static void setNOTIFICATION_STATUS_STARTED_STRING(Context context, int intStringResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_STARTED_STRING, intStringResource);
    }

    static int getNOTIFICATION_STATUS_LOGGED_IN_STRING(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_LOGGED_IN_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_LOGGED_IN_STRING);
    }

    private static void setNOTIFICATION_STATUS_LOGGED_IN_STRING(Context context, int intStringResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_LOGGED_IN_STRING, intStringResource);
    }

    static int getNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING);
    }

    private static void setNOTIFICATION_STATUS_NOT_LOGGED_IN_STRING(Context context, int intStringResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_NOT_LOGGED_IN_STRING, intStringResource);
    }

    static int getNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(Context context) {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return loadResourceFromPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_INCOMING_DISABLED_STRING, PREFERENCE_DEFAULTS.NOTIFICATION_STATUS_INCOMING_DISABLED_STRING);
    }

    private static void setNOTIFICATION_STATUS_INCOMING_DISABLED_STRING(Context context, int intStringResource) {
        saveResourceIntoPreferences(context, PREFERENCE_KEYS.NOTIFICATION_STATUS_INCOMING_DISABLED_STRING, intStringResource);
    }

    // Resources are stored as "<type>-<entry name>" and resolved again by name
    private static int loadResourceFromPreferences(Context context, String key, int defaultResource) {
        // The default is returned when the key is missing or the stored text has no '-' in it.
        // Example: "string-app_name" splits into type "string" and name "app_name", and
        // getIdentifier returns that resource's id in the current build, or 0 if no resource with
        // that name exists.
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (data == null) return defaultResource;

        if(!data.contains("-"))return defaultResource;

        String type = data.split("-")[0];
        String name = data.split("-")[1];

        return context.getResources().getIdentifier(name , type, context.getPackageName());
    }

    private static void saveResourceIntoPreferences(Context context, String key, int resource) {
        // Storing the type and entry name instead of the numeric id lets the value survive id
        // renumbering between builds. An id that passes customize's >0 check but names no resource
        // makes getResourceTypeName throw Resources.NotFoundException.
        String type = context.getResources().getResourceTypeName(resource);
        String name = context.getResources().getResourceEntryName(resource);

        String data = type + "-" + name;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, data).apply();
    }


    private static void setPushSenderID(Context context, int intStringResource) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREFERENCE_KEYS.PUSH_SENDER_ID, intStringResource).apply();
    }

    /**
     * Returns -1 when there is no context or no stored id. getPushNotificationSenderID turns -1
     * into an empty sender id.
     */
    public static int getPushSenderID() {
        if(getInstance() == null || getInstance().getContext() == null)
            return -1;

        return PreferenceManager.getDefaultSharedPreferences(getInstance().getContext()).getInt(PREFERENCE_KEYS.PUSH_SENDER_ID, -1);
    }


    /**
     * Checks only whether an origin entry exists. Any stored string, including an empty one,
     * counts as set.
     */
    public static boolean isOriginSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.ORIGIN, null) != null;
    }

    public static String getOrigin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.ORIGIN, DEFAULT_ORIGIN);
    }

    private static void setOrigin(Context context, String origin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEYS.ORIGIN, origin).apply();
    }

    /**
     * Builds "<files dir>/restore" from the singleton's context, and returns an empty string when
     * there is no context.
     */
    public String getRestoreFile() {

        if (getInstance() == null || getInstance().getContext() == null)
            return "";

        return getContext().getFilesDir()+"/" +"restore";
    }

    /**
     * Gives an empty string when there is no Core or no STUN server is configured, so callers
     * never receive null.
     */
    public String getStunServer() {
        if (getLc() == null) return "";
        String stunServer = getLc().getStunServer();
        if (stunServer == null) stunServer = "";
        return stunServer;
    }

    /**
     * Checks whether the key exists, which tells "never saved" apart from "saved as an empty
     * string". loadSdkVersionFromPreferences returns "" in both cases.
     */
    static boolean isSdkVersionSaved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(PREFERENCE_KEYS.SDK_VERSION);
    }

    static void saveSdkVersionIntoPreferences(Context context, String sdkVersion) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEYS.SDK_VERSION, sdkVersion).apply();
    }

    static String loadSdkVersionFromPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.SDK_VERSION, PREFERENCE_DEFAULTS.SDK_VERSION);
    }

    //************************************************************************
    //
    // ACTIVITIES
    //
    //************************************************************************
    private static void setLauncherActivity(Context context, Class<? extends Activity> launcherActivity) {
        // Activities are stored by fully qualified class name, and the matching getter loads them
        // again with Class.forName.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEYS.LAUNCHER_ACTIVITY_NAME, launcherActivity.getName()).apply();
    }
    public static Class<? extends Activity> getLauncherActivity(Context context) {
        // An empty or stale name makes Class.forName throw ClassNotFoundException. The trace is
        // printed and null is returned, so callers must handle null; the other activity getters
        // below do the same.
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.LAUNCHER_ACTIVITY_NAME, "");
        try {
            return Class.forName(data).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void setActivityToLaunchOnNotificationTapped(Context context, Class<? extends Activity> activity) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEYS.HOME_ACTIVITY_NAME, activity.getName()).apply();
    }
    public static Class<? extends Activity> getActivityToLaunchOnNotificationTapped(Context context) {

        // Same lookup as getLauncherActivity, plus a debug log line.
        Log.d("[UCFCustoms] Getting activity to launch on notification tapped...");
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.HOME_ACTIVITY_NAME, "");
        try {
            return Class.forName(data).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void setActivityToLaunchOnIncomingReceived(Context context, Class<? extends Activity> activity) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEYS.INCOMING_ACTIVITY_NAME, activity.getName()).apply();
    }
    public static Class<? extends Activity> getActivityToLaunchOnIncomingReceived(Context context) {

        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.INCOMING_ACTIVITY_NAME, "");
        try {
            return Class.forName(data).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    private static void setActivityToLaunchOnAlarmReceived(Context context, Class<? extends Activity> activity) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEYS.ALARM_ACTIVITY_NAME, activity.getName()).apply();
    }
    public static Class<? extends Activity> getActivityToLaunchOnAlarmReceived(Context context) {

        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.ALARM_ACTIVITY_NAME, "");
        try {
            return Class.forName(data).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void setActivityToLaunchOnMissedCallReceived(Context context, Class<? extends Activity> activity) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREFERENCE_KEYS.MISSEDCALL_ACTIVITY_NAME, activity.getName()).apply();
    }
    public static Class<? extends Activity> getActivityToLaunchOnMissedCallReceived(Context context) {

        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCE_KEYS.MISSEDCALL_ACTIVITY_NAME, "");
        try {
            return Class.forName(data).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    //************************************************************************
    //
    // PREFERENCES
    //
    //************************************************************************

    String getRingtone() {
        // Falls back to the system default ringtone URI string. This is separate from the
        // Config-based getRingtone(String).
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREFERENCE_KEYS.RINGTONE, Settings.System.DEFAULT_RINGTONE_URI.toString());
    }

    public void setIncomingDisable(boolean incomingDisabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean(PREFERENCE_KEYS.INCOMING_DISABLED, incomingDisabled);
        editor.apply();
        // Disabling incoming calls only refreshes the status notification, while enabling them
        // triggers a new login through UCFManager.
        if (incomingDisabled) {
            UCFAppService.getInstance().updateNotificationStatus();
        } else {
            UCFManager.loginNow();
        }

    }
    public boolean getIncomingDisable() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREFERENCE_KEYS.INCOMING_DISABLED, PREFERENCE_DEFAULTS.INCOMING_DISABLED);
    }

    public void setWifiOnly(boolean wifiOnly) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean(PREFERENCE_KEYS.WIFI_ONLY, wifiOnly);
        editor.apply();
        // Same pattern as setIncomingDisable: turning Wi-Fi-only on refreshes the notification,
        // and turning it off triggers a login.
        if (wifiOnly) {
            UCFAppService.getInstance().updateNotificationStatus();
        } else {
            UCFManager.loginNow();
        }

    }
    public boolean getWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREFERENCE_KEYS.WIFI_ONLY, PREFERENCE_DEFAULTS.WIFI_ONLY);
    }

    public void setSuspensionPreventionEnabled(boolean enabled) {
        if(getInstance() == null || getInstance().getContext() == null)
            return ;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Stored as false on devices where Compatibility.isDeviceMax is true, whatever value is
        // passed in.
        editor.putBoolean(PREFERENCE_KEYS.SUSPENSION_PREVENTION, !(Compatibility.isDeviceMax()) && enabled);
        editor.apply();
    }
    public boolean getSuspensionPreventionEnabled() {

        // The default is true for either configurator origin or when
        // DeviceBrand.performsBatteryOptimization reports true. It is computed before the context
        // check so it also serves as the result when there is no context.
        boolean defaultValue = initialOrigin.equals(TWOVOICE_CONFIGURATOR_ORIGIN)
                || initialOrigin.equals(GTWIN_CONFIGURATOR_ORIGIN)
                || DeviceBrand.performsBatteryOptimization();

        if(getInstance() == null || getInstance().getContext() == null)
            return defaultValue;

        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREFERENCE_KEYS.SUSPENSION_PREVENTION, defaultValue);
    }

    /**
     * Same result as getSuspensionPreventionEnabled.
     */
    public boolean isSuspensionPreventionEnabled() {
        return getSuspensionPreventionEnabled();
    }

    public void setFirstAlarmReceived(boolean received) {
        if(getInstance() == null || getInstance().getContext() == null)
            return ;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean(PREFERENCE_KEYS.FIRST_ALARM_RECEIVED, received);
        editor.apply();
    }
    public boolean getFirstAlarmReceived() {

        // Without a context the stored flag cannot be read, so the default false is returned.
        if(getInstance() == null || getInstance().getContext() == null)
            return PREFERENCE_DEFAULTS.FIRST_ALARM_RECEIVED;

        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREFERENCE_KEYS.FIRST_ALARM_RECEIVED, PREFERENCE_DEFAULTS.FIRST_ALARM_RECEIVED);
    }

    /**
     * Records the flag in the Config, then changes every SIP account. Enabling with a known
     * registration id sets the push contact parameters; disabling clears them. Either change is
     * followed by loginNow. When enabling without a registration id or with no accounts, the
     * accounts are left unchanged and no login is triggered.
     */
    void setPushNotificationEnabled(boolean enable) {
        // The detailed push logs are written only when Log.isEncryptionEnabled returns true.
        if(Log.isEncryptionEnabled() && getLc() != null) Log.d("PUSH INFO 3 ", getLc().getAccountList().length);
        if (getConfig() != null) getConfig().setBool("app", "push_notification", enable);
        if (getLc() == null) return;
        if (enable) {
            String regId = getPushNotificationRegistrationID();
            String senderId = getPushNotificationSenderID();
            if (regId != null && getLc().getAccountList().length > 0) {
                for (Account proxyConfig : getLc().getAccountList()) {
                    // For sender id S and token T this gives
                    // "app-id=S;pn-type=firebase;pn-tok=T;pn-silent=1". With no stored sender id,
                    // S is empty and the string starts with "app-id=;".
                    String contactInfos = "app-id=" + senderId + ";pn-type=firebase;pn-tok=" + regId;
                    contactInfos += ";pn-silent=1";
                    if(Log.isEncryptionEnabled())Log.d("PUSH INFO 2 ", contactInfos, getConfig().getString("app", "push_notification_regid", null));
                    // Each account's params are cloned, edited and set back, as in
                    // setAccountEnabled.
                    AccountParams params = proxyConfig.getParams().clone();
                    params.setContactUriParameters(contactInfos);
                    proxyConfig.setParams(params);
                    Log.d("Push notif infos added to proxy config");
                }
                UCFManager.loginNow();
            }
        } else if (getLc().getAccountList().length > 0) {
            for (Account proxyConfig : getLc().getAccountList()) {
                AccountParams params = proxyConfig.getParams().clone();
                params.setContactUriParameters(null);
                proxyConfig.setParams(params);
                Log.d("Push notif infos removed from proxy config");
            }
            UCFManager.loginNow();
        }
    }

    boolean isPushNotificationEnabled() {
        // Defaults to true when the Config has no push_notification entry.
        return getConfig().getBool("app", "push_notification", true);
    }

    String getPushNotificationSenderID() {
        // Sender id -1 means none was stored, which gives an empty string. Otherwise the stored
        // string resource is resolved through mContext.
        if(getPushSenderID() == -1)return "";
        return mContext.getString(UCFCustoms.getPushSenderID());
    }

    void setPushNotificationRegistrationID(String regId) {
        if (getConfig() == null) {
            return;
        }
        // A null id is stored as an empty string. The current enabled flag is then applied again
        // so every account gets the new token; an empty token is not null, so it is also written
        // to the accounts.
        getConfig().setString("app", "push_notification_regid", regId == null ? "" : regId);
        setPushNotificationEnabled(isPushNotificationEnabled());
    }
    public String getPushNotificationRegistrationID() {
        return getConfig().getString("app", "push_notification_regid", null);
    }


    //************************************************************************
    //
    // EXIT and RUN at BOOT
    //
    //************************************************************************
    static void setStartOnBoot(Context context, boolean activate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.BOOT, activate).apply();
    }


    String getSharingPictureServerUrl() {
        return getConfig().getString("app", "sharing_server", null);
    }

    void setSharingPictureServerUrl(String url) {
        if (getConfig() != null) {
            getConfig().setString("app", "sharing_server", url);
        }
    }

    void setRemoteProvisioningUrl(String url) {
        // An empty URL is treated the same as null before it is written to misc/config-uri.
        if (url != null && url.length() == 0) {
            url = null;
        }

        Config config = getConfig();
        if (config != null) {
            config.setString("misc", "config-uri", url);
            config.sync(); // Immediatly applied.
        }
    }

    String getRemoteProvisioningUrl() {
        return getConfig().getString("misc", "config-uri", null);
    }

    String getTunnelMode() {
        return getConfig().getString("app", "tunnel", null);
    }


    public String getAccountServerUrl() {
        return getConfig().getString("in-app-purchase", "server_url", null);
    }

    /**
     * @return Whether incoming calls are enabled or not
     */
    public boolean isIncomingEnabled() {

        // Incoming-disabled takes precedence over everything else. Otherwise Wi-Fi-only limits
        // incoming calls to times when Wi-Fi is connected. Examples: disabled gives false whatever
        // the network; Wi-Fi-only on mobile data gives false; Wi-Fi-only on Wi-Fi gives true;
        // neither flag set gives true.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean enabled = true;

        boolean wifiOnlyEnabled = preferences.getBoolean(PREFERENCE_KEYS.WIFI_ONLY, PREFERENCE_DEFAULTS.WIFI_ONLY);
        boolean incomingDisabled = preferences.getBoolean(PREFERENCE_KEYS.INCOMING_DISABLED, PREFERENCE_DEFAULTS.INCOMING_DISABLED);

        if (incomingDisabled) {
            enabled = false;
        } else if (wifiOnlyEnabled) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                enabled = true;
            } else {
                enabled = false;
            }
        }

        return enabled;
    }

    //************************************************************************
    //
    // USER DATA
    //
    //************************************************************************

    public synchronized void forgetAccountData() {
        // Removes the cloud credentials and the registered username, then dismisses notifications
        // and clears the services held by UCFServiceManager. The SIP accounts in the Core are left
        // as they are.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME)
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD)
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME);
        edit.apply();

        UCFAppService.getInstance().dismissAllNotifications();

        UCFServiceManager.getInstance().clearCFWABServices();
    }

    /**
     * Replaces every existing SIP account with a single account built from the credentials' realm.
     * Nothing is logged in if the credentials are null, the Core is unavailable, or saving the new
     * account throws CoreException.
     */
    public void loginWithAccount(UCFSipCredentials userCredentials) {
        Log.d("Login with account");
        if (userCredentials == null) return;
        Core core = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (core == null) return;

        logoutFromAllAccounts();

        String domain = userCredentials.getRealm();
        // Only the part before the first '@' is used; for example "user1@host" becomes "user1",
        // and a name without '@' is kept whole.
        String username = userCredentials.getUsername().split("@")[0];
        String password = escapeCharacters(userCredentials.getPassword());


        String transport;
        // The transport comes from app/outdoor_transport, "tls" by default, in lower case. A realm
        // R then gives the proxy "<sip:R;transport=tls>".
        transport = core.getConfig().getString("app", "outdoor_transport", "tls").toLowerCase(Locale.getDefault());

        String proxy = String.format("<sip:%s;transport=%s>", domain, transport);

        AccountBuilder builder = new AccountBuilder(UCFManager.getCore())
                .setUsername(username)
                .setDomain(domain)
                .setPassword(password)
                .setProxy(proxy)
                .setOutboundProxyEnabled(false);


        try {
            builder.saveNewAccount();
        } catch (CoreException e) {
            e.printStackTrace();
            return;
        }

        // The new account is the only one left after logout, so index 0 and the last index both
        // point to it.
        UCFCustoms.getInstance().setDefaultAccount(0);
        UCFCustoms.getInstance().setAccountEnabled(UCFCustoms.getInstance().getAccountCount() - 1, true);

        UCFManager.getInstance().setIntroductionRequested(true);

        UCFFirebaseMessagingService.resetSipMessageFilter();

        // Switching reachability off and back on makes the Core go through its network-change
        // handling with the new account before loginNow is called.
        if(getLc() != null){
            getLc().setNetworkReachable(false);
            getLc().setNetworkReachable(true);
        }

        UCFManager.loginNow();
    }

    // Drops every character that is not in the allowed set
    private static String escapeCharacters(String data) {
        // Example: "a&b c" becomes "abc", because '&' and the space are not in the allowed set. A
        // null input is logged and gives an empty string.
        StringBuilder stringBuilder = new StringBuilder();
        String allowedCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-=~!@#$%^*()_+,./?;:[]{}\\|";
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                String character = String.valueOf(data.charAt(i));
                if (allowedCharacters.contains(character)) {
                    stringBuilder.append(character);
                }
            }
        } else {
            Log.e("The password is null");
        }
        return stringBuilder.toString();
    }

    /**
     * Unlike loginWithAccount, every account uses the domain from getSipServer instead of each
     * credential's realm. A CoreException for one entry is printed and the loop continues with the
     * next.
     */
    public void loginWithAccounts(List<UCFSipCredentials> userCredentialsList) {
        Log.d("Login with accounts");
        if (userCredentialsList == null) return;
        Core core = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (core == null) return;

        logoutFromAllAccounts();


        for (UCFSipCredentials userCredentials : userCredentialsList) {

            String domain = getInstance().getSipServer();
            String username = userCredentials.getUsername().split("@")[0];
            String password = escapeCharacters(userCredentials.getPassword());

            String transport;
            transport = core.getConfig().getString("app", "outdoor_transport", "tls").toLowerCase(Locale.getDefault());

            String proxy = String.format("<sip:%s;transport=%s>", domain, transport);

            AccountBuilder builder = new AccountBuilder(UCFManager.getCore())
                    .setUsername(username)
                    .setDomain(domain)
                    .setPassword(password)
                    .setProxy(proxy)
                    .setOutboundProxyEnabled(false);


            try {
                builder.saveNewAccount();
            } catch (CoreException e) {
                e.printStackTrace();
            }

            // Enables whatever account is currently last in the list after the save attempt.
            UCFCustoms.getInstance().setAccountEnabled(UCFCustoms.getInstance().getAccountCount() - 1, true);
        }

        // The first account in the list becomes the default only after all entries have been
        // processed.
        UCFCustoms.getInstance().setDefaultAccount(0);

        UCFManager.getInstance().setIntroductionRequested(true);

        UCFFirebaseMessagingService.resetSipMessageFilter();

        if(getLc() != null){
            getLc().setNetworkReachable(false);
            getLc().setNetworkReachable(true);
        }

        UCFManager.loginNow();
    }

    /**
     * Clears the services and SIP notifications first, then disables and deletes accounts one
     * index at a time. clearAccounts and clearAllAuthInfo afterwards remove any accounts and auth
     * entries still on the Core, and the final refreshRegisters applies the change.
     */
    public synchronized void logoutFromAllAccounts() {

        UCFServiceManager.getInstance().clearCFWABServices();
        UCFAppService.getInstance().dismissAllSipNotifications();

        // Clean proxy config
        for (int i = 0; i < getAccountCount(); i++) {
            setAccountEnabled(i, false);
            deleteAccount(i);
        }

        Core core = getLc();
        if (core != null) {
            core.clearAccounts();
            core.clearAllAuthInfo();
            core.refreshRegisters();
        }
    }

    /**
     * Reads the same key as getExistingStoredSipUsername and returns null when nothing is stored.
     */
    String getCurrentIdentity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME, null);
    }

    /**
     * Only reads the current state and changes nothing; executeConfigCommand applies the change.
     * Example: the NORBERO dev command gives SET_NORBERO_CLOUD_SERVER_DEV_ALREADY_DONE (8) when
     * the cloud server already is the NORBERO dev domain, and SET_NORBERO_CLOUD_SERVER_DEV (2)
     * otherwise. A null command throws NullPointerException, because Java cannot switch on a null
     * String.
     */
    public int parseConfigCommand(String command) {
        switch (command) {
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_DEV:
                if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_DEV)) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_DEV_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_DEV;
                }

            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PREPROD:
                if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PREPROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PREPROD_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PREPROD;
                }

            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PROD:
                if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PROD_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PROD;
                }

            case CONFIG_COMMANDS.GET_NORBERO_CLOUD_SERVER:
                // Checks the known addresses one by one. Any cloud server that matches none of
                // them, including an address not listed here, is reported as
                // GET_GOLMAR_CLOUD_SERVER_PROD.
                if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_DEV)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_NORBERO_CLOUD_SERVER_DEV;
                } else if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PREPROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_NORBERO_CLOUD_SERVER_PREPROD;
                } else if (getCloudServer().equals(NORBERO_CLOUD_DOMAIN_PROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_NORBERO_CLOUD_SERVER_PROD;
                } else if (getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_DEV)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_GOLMAR_CLOUD_SERVER_DEV;
                } else if (getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_PREPROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_GOLMAR_CLOUD_SERVER_PREPROD;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_GOLMAR_CLOUD_SERVER_PROD;
                }

            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_DEV:
                if (getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_DEV)) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_DEV_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_DEV;
                }

            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PREPROD:
                if (getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_PREPROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PREPROD_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PREPROD;
                }

            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PROD:
                if (getCloudServer().equals(GOLMAR_CLOUD_DOMAIN_PROD)) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PROD_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PROD;
                }

            case CONFIG_COMMANDS.SET_SIP_DNS_EMPTY:
                // getSipDns never returns null here, because its default is the empty string.
                if (getSipDns().isEmpty()) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_EMPTY_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_EMPTY;
                }

            case CONFIG_COMMANDS.SET_SIP_DNS_GOOGLE:
                if (getSipDns().equals(SIP_DNS_GOOGLE)) {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_GOOGLE_ALREADY_DONE;
                } else {
                    return CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_GOOGLE;
                }

            case CONFIG_COMMANDS.GET_SIP_DNS:
                // A stored DNS value other than empty or SIP_DNS_GOOGLE leaves the switch and
                // gives INVALID.
                if (getSipDns().isEmpty()) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_SIP_DNS_EMPTY;
                } else if (getSipDns().equals(SIP_DNS_GOOGLE)) {
                    return CONFIG_COMMAND_PARSING_RESULT.GET_SIP_DNS_GOOGLE;
                }
        }
        return CONFIG_COMMAND_PARSING_RESULT.INVALID;
    }

    /**
     * Server commands write the cloud server, the SIP server and the origin; DNS commands write
     * only the DNS string. Unknown commands change nothing. No login is started here, so a new SIP
     * server takes effect the next time getSipServer is read, for example by loginWithAccounts.
     */
    public void executeConfigCommand(String command) {
        switch (command) {
            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_DEV:
                setCloudServer(NORBERO_CLOUD_DOMAIN_DEV);
                setSipServer(NORBERO_SIP_DOMAIN_DEV);
                // The origin stays TWOVOICE_CONFIGURATOR_ORIGIN only when initialOrigin was
                // already that value; otherwise it becomes CALLME_ORIGIN.
                setOrigin(getContext(), initialOrigin.equals(TWOVOICE_CONFIGURATOR_ORIGIN) ? TWOVOICE_CONFIGURATOR_ORIGIN : CALLME_ORIGIN);
                break;

            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PREPROD:
                setCloudServer(NORBERO_CLOUD_DOMAIN_PREPROD);
                setSipServer(NORBERO_SIP_DOMAIN_PREPROD);
                setOrigin(getContext(), initialOrigin.equals(TWOVOICE_CONFIGURATOR_ORIGIN) ? TWOVOICE_CONFIGURATOR_ORIGIN : CALLME_ORIGIN);
                break;

            case CONFIG_COMMANDS.SET_NORBERO_CLOUD_SERVER_PROD:
                setCloudServer(NORBERO_CLOUD_DOMAIN_PROD);
                setSipServer(NORBERO_SIP_DOMAIN_PROD);
                setOrigin(getContext(), initialOrigin.equals(TWOVOICE_CONFIGURATOR_ORIGIN) ? TWOVOICE_CONFIGURATOR_ORIGIN : CALLME_ORIGIN);
                break;

            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_DEV:
                setCloudServer(GOLMAR_CLOUD_DOMAIN_DEV);
                // Each GOLMAR cloud stage is paired with the NORBERO SIP domain of the same stage.
                setSipServer(NORBERO_SIP_DOMAIN_DEV);
                // The origin becomes GTWIN_CONFIGURATOR_ORIGIN only when initialOrigin was already
                // that value, and GCALL_ORIGIN otherwise.
                setOrigin(getContext(), initialOrigin.equals(GTWIN_CONFIGURATOR_ORIGIN) ? GTWIN_CONFIGURATOR_ORIGIN : GCALL_ORIGIN);
                break;

            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PREPROD:
                setCloudServer(GOLMAR_CLOUD_DOMAIN_PREPROD);
                setSipServer(NORBERO_SIP_DOMAIN_PREPROD);
                setOrigin(getContext(), initialOrigin.equals(GTWIN_CONFIGURATOR_ORIGIN) ? GTWIN_CONFIGURATOR_ORIGIN : GCALL_ORIGIN);
                break;

            case CONFIG_COMMANDS.SET_GOLMAR_CLOUD_SERVER_PROD:
                setCloudServer(GOLMAR_CLOUD_DOMAIN_PROD);
                setSipServer(NORBERO_SIP_DOMAIN_PROD);

                setOrigin(getContext(), initialOrigin.equals(GTWIN_CONFIGURATOR_ORIGIN) ? GTWIN_CONFIGURATOR_ORIGIN : GCALL_ORIGIN);
                break;

            case CONFIG_COMMANDS.SET_SIP_DNS_EMPTY:
                setSipDns(SIP_DNS_EMPTY);
                break;

            case CONFIG_COMMANDS.SET_SIP_DNS_GOOGLE:
                setSipDns(SIP_DNS_GOOGLE);
                break;
        }
    }

    private void setCloudServer(String server) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.NORBERO_CLOUD_SERVER, server);
        edit.apply();
    }

    /**
     * A stored server always wins. Without one, CALLME and CALLME_SET origins give the NORBERO
     * production cloud and any other origin gives the GOLMAR production cloud.
     */
    public String getCloudServer() {

        String defaultServer = (getOrigin(getContext()).equals(CALLME_ORIGIN) || getOrigin(getContext()).equals(TWOVOICE_CONFIGURATOR_ORIGIN)) ? DEFAULT_NORBERO_CLOUD_DOMAIN : DEFAULT_GOLMAR_CLOUD_DOMAIN;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        return prefs.getString(PREFERENCE_KEYS.NORBERO_CLOUD_SERVER, defaultServer);
    }

    private void setSipServer(String server) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.NORBERO_SIP_SERVER, server);
        edit.apply();
    }

    /**
     * Same selection as getCloudServer, but both defaults are the same production SIP domain, so
     * the origin does not change the fallback.
     */
    public String getSipServer() {
        String defaultServer = (getOrigin(getContext()).equals(CALLME_ORIGIN) || getOrigin(getContext()).equals(TWOVOICE_CONFIGURATOR_ORIGIN)) ? DEFAULT_NORBERO_SIP_DOMAIN : DEFAULT_GOLMAR_SIP_DOMAIN;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        return prefs.getString(PREFERENCE_KEYS.NORBERO_SIP_SERVER, defaultServer);
    }

    private void setSipDns(String dns) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.SIP_DNS, dns);
        edit.apply();
    }

    public String getSipDns() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The empty default means a device that never received a DNS command behaves as if
        // SET_SIP_DNS_EMPTY had been applied.
        return prefs.getString(PREFERENCE_KEYS.SIP_DNS, PREFERENCE_DEFAULTS.SIP_DNS);
    }

    public void setEmptyDns() {
        setSipDns(SIP_DNS_EMPTY);
    }

    public void setGoogleDns() {
        setSipDns(SIP_DNS_GOOGLE);
    }

    public boolean usesEmptyDns() {
        return (getSipDns().equals(SIP_DNS_EMPTY));
    }

    public boolean usesGoogleDns() {
        return (getSipDns().equals(SIP_DNS_GOOGLE));
    }

    /**
     * Clears the registered username, the stored SIP account, available firmware info, last missed
     * calls and missed-call snapshots. The cloud credentials, pending configuration, last alarms
     * and out SIP addresses are left in place.
     */
    public void resetUserData() {
        resetConfiguredUsername();
        resetExistingStoredSipAccount();

        // With no context set, the installer data is kept as well.
        if (mContext != null && !getExit(mContext)) {
            // Only reset test device data if currently active app is not exiting
            resetTestDeviceInstallerData();
            resetFwUpgradeDeviceInstallerData();
        }

        resetAvailableFwInfo();
        resetLastMissedCalls();
        resetMissedCallSnapshots();
    }

    /**
     * Unlike forgetAccountData, the registered username stays, and no notifications or services
     * are touched.
     */
    public void resetCloudAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME)
                .remove(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD);
        edit.apply();
    }

    public void setCloudAccount(String username, String password) {
        setCloudUsername(username);
        setCloudPassword(password);
    }

    public boolean isCloudAccountStored() {
        // Both values, as returned by Crypt.decryptString, must be non-null.
        return !(getCloudUsername() == null || getCloudPassword() == null);
    }

    public String getCloudUsername() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Whatever is stored, or null when nothing is, is passed to Crypt.decryptString; the
        // stored text is never returned as is.
        return Crypt.decryptString(prefs.getString(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME, null));
    }

    public void setCloudUsername(String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        // The value goes through Crypt.encryptString before storage, so it must be read back with
        // getCloudUsername, not straight from preferences.
        edit.putString(PREFERENCE_KEYS.NORBERO_CLOUD_USERNAME, Crypt.encryptString(username));
        edit.apply();
    }

    public String getCloudPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return Crypt.decryptString(prefs.getString(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD, null));
    }

    public void setCloudPassword(String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.NORBERO_CLOUD_PASSWORD, Crypt.encryptString(password));
        edit.apply();
    }

    public boolean isAccountConfigured() {
        // Requires stored cloud credentials and a registered username equal to the current cloud
        // username. The registered name is stored as given by setCurrentUsernameConfigured, and
        // the comparison uses the already decrypted cloud username.
        return (getCloudUsername() != null && getCloudPassword() != null)
                && isIdentityNameConfigured(getCloudUsername());
    }

    void setCurrentUsernameConfigured() {
        // Marks the current cloud username as registered, which makes isAccountConfigured true
        // until the username changes or resetConfiguredUsername runs.
        setConfiguredUsername(getCloudUsername());
    }

    void resetConfiguredUsername() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME);
        edit.apply();
    }

    private void setConfiguredUsername(String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME, username);
        edit.apply();
    }

    private String getConfiguredUsername() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.NORBERO_CLOUD_REGISTERED_USERNAME, null);
    }

    public void setExistingStoredSipUsername(String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME, username);
        edit.apply();
    }

    public String getExistingStoredSipUsername() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME, null);
    }

    public void setExistingStoredSipPassword(String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.EXISTING_STORED_SIP_PASSWORD, password);
        edit.apply();
    }

    public String getExistingStoredSipPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.EXISTING_STORED_SIP_PASSWORD, null);
    }

    public void resetExistingStoredSipAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.EXISTING_STORED_SIP_USERNAME)
                .remove(PREFERENCE_KEYS.EXISTING_STORED_SIP_PASSWORD);
        edit.apply();
    }

    private boolean isIdentityNameConfigured(String username) {
        String existing = getConfiguredUsername();
        // A missing registered username never matches, even when the argument is null.
        return existing != null && existing.equals(username);
    }

    public void putAppInstanceSipCredentials(UCFSipCredentials userCredentials) {
        Map<String, UCFSipCredentials> map = getAppInstanceSipCredentialsMap();
        if (map == null) map = new HashMap<>();

        // Entries are keyed by the cloud server followed directly by the cloud username. For
        // example, server S with user "u1" gives the key "Su1", and a null username appends
        // "null". Entries for other server and user pairs are kept.
        map.put(getCloudServer() + getCloudUsername(), userCredentials);

        // The whole map is converted to JSON and passed through Crypt.encryptString, then written
        // back as one string on every put.
        String json = Crypt.encryptString(new Gson().toJson(map));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.APP_INSTANCE_SIP_ACCOUNT, json);
        edit.apply();
    }

    public UCFSipCredentials getAppInstanceSipCredentials() {
        Map<String, UCFSipCredentials> map = getAppInstanceSipCredentialsMap();
        if (map == null) return null;

        // Builds the same server-plus-username key as putAppInstanceSipCredentials, so a server
        // change switches to another entry or to null.
        return map.get(getCloudServer() + getCloudUsername());
    }

    public Map<String, UCFSipCredentials> getAppInstanceSipCredentialsMap() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String mapStr = prefs.getString(PREFERENCE_KEYS.APP_INSTANCE_SIP_ACCOUNT, "");
        // An absent entry reads as "" and gives null instead of an empty map.
        if (mapStr.isEmpty()) return null;

        mapStr = Crypt.decryptString(mapStr);

        // The TypeToken keeps the generic Map<String, UCFSipCredentials> type, so Gson builds
        // UCFSipCredentials values instead of plain maps.
        Type type = new TypeToken<Map<String, UCFSipCredentials>>() {
        }.getType();

        return new Gson().fromJson(mapStr, type);
    }

    public void resetTestDeviceInstallerData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.TEST_DEVICE_INSTALLER_DATA);
        edit.apply();
    }

    public UCFDeviceInstallerData getTestDeviceInstallerData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String encryptedData = prefs.getString(PREFERENCE_KEYS.TEST_DEVICE_INSTALLER_DATA, null);
        if (encryptedData == null) return null;

        String data = Crypt.decryptString(encryptedData);
        // Uses the Gson from UCFDevice.createGSONObject, the same one the setter uses, so both
        // sides serialize UCFDeviceInstallerData the same way.
        return UCFDevice.createGSONObject().fromJson(data, UCFDeviceInstallerData.class);
    }

    public void setTestDeviceInstallerData(UCFDeviceInstallerData deviceInstallerData) {
        String json = UCFDevice.createGSONObject().toJson(deviceInstallerData);
        json = Crypt.encryptString(json);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.TEST_DEVICE_INSTALLER_DATA, json);
        edit.apply();
    }

    public void resetFwUpgradeDeviceInstallerData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.FW_UPGRADE_DEVICE_INSTALLER_DATA);
        edit.apply();
    }

    public UCFDeviceInstallerData getFwUpgradeDeviceInstallerData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String encryptedData = prefs.getString(PREFERENCE_KEYS.FW_UPGRADE_DEVICE_INSTALLER_DATA, null);
        if (encryptedData == null) return null;

        String data = Crypt.decryptString(encryptedData);
        // Read with the same UCFDevice Gson as setFwUpgradeDeviceInstallerData writes with.
        return UCFDevice.createGSONObject().fromJson(data, UCFDeviceInstallerData.class);
    }

    public void setFwUpgradeDeviceInstallerData(UCFDeviceInstallerData deviceInstallerData) {
        String json = UCFDevice.createGSONObject().toJson(deviceInstallerData);
        json = Crypt.encryptString(json);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.FW_UPGRADE_DEVICE_INSTALLER_DATA, json);
        edit.apply();
    }

    public void resetAvailableFwInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.DEVICE_AVAILABLE_FW_INFO);
        edit.apply();
    }

    public UCFAvailableFwInfo getAvailableFwInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String encryptedData = prefs.getString(PREFERENCE_KEYS.DEVICE_AVAILABLE_FW_INFO, null);
        if (encryptedData == null) return null;

        String data = Crypt.decryptString(encryptedData);
        // Plain Gson is used here and in setAvailableFwInfo, which is the pair that has to match.
        return new Gson().fromJson(data, UCFAvailableFwInfo.class);
    }

    public void setAvailableFwInfo(UCFAvailableFwInfo availableFwInfo) {
        String json = new Gson().toJson(availableFwInfo);
        json = Crypt.encryptString(json);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.DEVICE_AVAILABLE_FW_INFO, json);
        edit.apply();
    }

    public void resetPendingConfiguration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.PENDING_CONFIGURATION);
        edit.apply();
    }

    public UCFConfiguration getPendingConfiguration() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String encryptedData = prefs.getString(PREFERENCE_KEYS.PENDING_CONFIGURATION, null);
        if (encryptedData == null) return null;

        String data = Crypt.decryptString(encryptedData);
        // Stored as Crypt-processed JSON, like the other serialized entries, and null when no
        // pending configuration was saved.
        return new Gson().fromJson(data, UCFConfiguration.class);
    }

    public void setPendingConfiguration(UCFConfiguration pendingConfiguration) {
        String json = new Gson().toJson(pendingConfiguration);
        json = Crypt.encryptString(json);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEYS.PENDING_CONFIGURATION, json);
        edit.apply();
    }

    public void resetLastMissedCalls() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Map<String, ?> preferencesMap = prefs.getAll();
        // getAll's map is copied before iterating, because the map SharedPreferences returns is
        // not meant to be modified and the removals below change the store.
        preferencesMap = new HashMap<>(preferencesMap);
        for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            // Every key with the prefix is removed, one applied edit per key, so all addresses'
            // last missed calls are cleared.
            if (entry.getKey().startsWith(PREFERENCE_KEYS.LAST_MISSED_CALL_PREFIX)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove(entry.getKey());
                edit.apply();
            }
        }
    }

    public void setLastMissedCall(String nonAnswerableAddress, String lastMissedCallStr) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        // One entry per address, so a new missed call from the same address replaces the previous
        // value.
        edit.putString(PREFERENCE_KEYS.LAST_MISSED_CALL_PREFIX + nonAnswerableAddress, lastMissedCallStr);
        edit.apply();
    }

    public String getLastMissedCall(String nonAnswerableAddress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.LAST_MISSED_CALL_PREFIX + nonAnswerableAddress, null);
    }

    public void setMissedCallActivityVisible(boolean missedCallActivityVisible) {
        this.missedCallActivityVisible = missedCallActivityVisible;
    }

    public boolean isMissedCallActivityVisible() {
        return missedCallActivityVisible;
    }

    public void setAlarmsActivityVisible(boolean alarmsActivityVisible) {
        this.alarmsActivityVisible = alarmsActivityVisible;
    }

    public boolean isAlarmsActivityVisible() {
        return alarmsActivityVisible;
    }

    public void resetMissedCallSnapshots() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Map<String, ?> preferencesMap = prefs.getAll();
        // Same copy-then-remove approach as resetLastMissedCalls, this time for the snapshot
        // prefix.
        preferencesMap = new HashMap<>(preferencesMap);
        for (Map.Entry<String, ?> entry : preferencesMap.entrySet()) {
            if (entry.getKey().startsWith(PREFERENCE_KEYS.MISSED_CALL_SNAPSHOT_PREFIX)) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove(entry.getKey());
                edit.apply();
            }
        }
    }

    public void setMissedCallSnapshot(String srcNonAnswerableAddress, String missedCallSnapshot) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        // Keyed by the source address, so each address keeps only its latest snapshot.
        edit.putString(PREFERENCE_KEYS.MISSED_CALL_SNAPSHOT_PREFIX + srcNonAnswerableAddress, missedCallSnapshot);
        edit.apply();
    }

    public String getMissedCallSnapshot(String srcNonAnswerableAddress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.MISSED_CALL_SNAPSHOT_PREFIX + srcNonAnswerableAddress, null);
    }

    public void setLastAlarm(String clientUId, String lastAlarmStr) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        // Keyed by client id. resetUserData does not remove these entries.
        edit.putString(PREFERENCE_KEYS.LAST_ALARM_PREFIX + clientUId, lastAlarmStr);
        edit.apply();
    }

    public String getLastAlarm(String clientUId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.LAST_ALARM_PREFIX + clientUId, null);
    }

    public void setOutSipAddress(String serviceId, String sipAddress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        // The key is the prefix plus the service id passed in. getOutSipAddress and
        // resetOutSipAddress find the entry only when called with that same id.
        edit.putString(PREFERENCE_KEYS.OUT_SIP_ADDRESS_PREFIX + serviceId, sipAddress);
        edit.apply();
    }

    /**
     * Reads the same prefix-plus-id key that setOutSipAddress writes, and returns null when none
     * is stored.
     */
    public String getOutSipAddress(String serviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(PREFERENCE_KEYS.OUT_SIP_ADDRESS_PREFIX + serviceId, null);
    }

    public void resetOutSipAddress(String serviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREFERENCE_KEYS.OUT_SIP_ADDRESS_PREFIX + serviceId);
        edit.apply();
    }

    //************************************************************************
    //
    // RUN
    //
    //************************************************************************
    public static boolean getExit(Context context) {
        // Read by resetUserData to decide whether installer data is kept.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEYS.EXIT, PREFERENCE_DEFAULTS.EXIT);
    }
    public static void setExit(Context context, boolean exit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.EXIT, exit).apply();
    }

    public static boolean getStunEnabled(Context context) {
        // Defaults to false until setStunEnabled stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEYS.STUN_ENABLED, PREFERENCE_DEFAULTS.STUN_ENABLED);
    }
    public static void setStunEnabled(Context context, boolean state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.STUN_ENABLED, state).apply();
    }

    public static boolean getRandPortEnabled(Context context) {
        // Defaults to true until setRandPortEnabled stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEYS.RAND_PORT_ENABLED, PREFERENCE_DEFAULTS.RAND_PORT_ENABLED);
    }

    public static void setRandPortEnabled(Context context, boolean state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.RAND_PORT_ENABLED, state).apply();
    }

    public static boolean getRememberMe(Context context) {
        // Defaults to true until setRememberMe stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEYS.REMEMBER_ME, PREFERENCE_DEFAULTS.REMEMBER_ME);
    }

    public static void setRememberMe(Context context, boolean state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.REMEMBER_ME, state).apply();
    }

    public static boolean getUpdating(Context context){
        // Defaults to false; setUpdating is package-private, so only this package can change it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_KEYS.UPDATING, PREFERENCE_DEFAULTS.UPDATING);
    }
    static void setUpdating(Context context, boolean update) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREFERENCE_KEYS.UPDATING, update).apply();
    }

    public boolean firstTimeAskingForPermission(String permission) {
        // Each permission name is its own key in the Config's app section. It reads true until
        // permissionHasBeenAsked writes false for that name.
        return getConfig().getBool("app", permission, true);
    }

    public void permissionHasBeenAsked(String permission) {
        getConfig().setBool("app", permission, false);
    }

    public static int getMaxDisplayNameLabelLength() {
        // Tablets allow 60 characters; other devices use MAX_DISPLAY_NAME_LABEL_LENGTH (30).
        return UCFManager.getInstance().isTablet() ? 60 : MAX_DISPLAY_NAME_LABEL_LENGTH;
    }
}
