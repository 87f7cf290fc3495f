/*
 * Wraps a Linphone Core as a process-wide singleton for a SIP call-forwarding SDK on Android.
 * createAndStart or getInstance builds it; startLibLinphone copies config and sound files out of
 * raw resources, creates and starts the core, and a 20 ms timer calls iterate on the UI thread.
 * When the core reports GlobalState.On, initLiblinphone finishes setting it up. Per-account
 * registration callbacks are combined into one global status, which reaches listeners after a
 * debounce delay and triggers introduction requests once per login. Network changes, JSON chat
 * messages with delivery listeners and retries, and log export also live here; after destroy,
 * getInstance throws.
 */
package it.norbero.callforwarding_sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.TextureView;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.core.RegistrationStatus;
import it.norbero.callforwarding_sdk.interfaces.IConnectivityListener;
import it.norbero.callforwarding_sdk.interfaces.IListenerBase;
import it.norbero.callforwarding_sdk.interfaces.IRegistrationChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFPersonalSipData;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.models.UCFSipData;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Buffer;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatMessageListener;
import org.linphone.core.ChatRoom;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceInfo;
import org.linphone.core.ConferenceInfoError;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Factory;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.LogCollectionState;
import org.linphone.core.LogLevel;
import org.linphone.core.NatPolicy;
import org.linphone.core.ParticipantImdnState;
import org.linphone.core.PresenceBasicStatus;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.Tunnel;
import org.linphone.core.VersionUpdateCheckResult;

/**
 * Implements CoreListener so the core's callbacks arrive here; only a few of them do work, and the
 * rest are empty or only log.
 */
@SuppressWarnings("deprecation")
public final class UCFManager implements CoreListener {

	/**
	 * Cap on resends per type-and-recipient key: with the 500 ms delay, a retryable message is
	 * sent at most 11 times in all, the first send plus 10 retries.
	 */
	private static final int MAX_SEND_MESSAGE_RETRY_COUNTER = 10;
	/**
	 * Milliseconds to wait, on the main looper, before resending a retryable message that reached
	 * NotDelivered.
	 */
	private static final int SEND_MESSAGE_RETRY_DELAY = 500;

	/**
	 * Message types whose NotDelivered state leads to a resend rather than an immediate
	 * onMessageNotDelivered; matched against the type parsed from the message JSON.
	 */
	private static final List<String> SEND_MESSAGE_RETRY_TYPES = Arrays.asList(
            "get_gateway_sip_address_req",
            "get_missed_calls_req",
            "get_alarms_req",
            "get_available_devices_resp",
            "leave_maintenance_mode_resp"
    );

	/**
	 * Set by createAndStart or getInstance and set to null by doDestroy; isInstanciated reads it
	 * without locking.
	 */
	private static UCFManager instance;
	/**
	 * Static so loginNow and its timer task can be used without an instance; each loginNow
	 * replaces it, so only the most recently scheduled login runs.
	 */
	private static Timer mLoginNowTimer;
	/**
	 * Set by destroy; while true, getInstance throws and getLcIfManagerNotDestroyedOrNull returns
	 * null. The constructor sets it back to false.
	 */
	private static boolean sExited;

	/**
	 * Both listener lists are plain ArrayLists that are iterated in callbacks and timer tasks
	 * running on the UI thread.
	 */
	private final List<IConnectivityListener> connectivityListeners = new ArrayList<>();
	private final List<IRegistrationChangedListener> registrationChangedListeners	 = new ArrayList<>();

	private final Context mServiceContext;

	/**
	 * Holds the app-instance, personal and service credentials; each setter below replaces one
	 * part and then logs in again with all credentials.
	 */
	private UCFSipData sipData;

	/**
	 * Every path sits under the app files directory, the same directory openFileOutput writes to
	 * in copyFromPackage, so the existence checks and the copies refer to the same files.
	 */
	private final String basePath, mLPConfigXsd;
	private final String mLinphoneFactoryConfigFile;
	/**
	 * Package-private; passed to createCore as the writable user config, with the factory config
	 * as the second file.
	 */
	final String mLinphoneConfigFile;
	private final String mLinphoneRootCaFile;
	private final String mRingSoundFile;
	private final String mEmptyFile;
	private final String mRingbackSoundFile;

	private PowerManager mPowerManager;
	private final Resources mR;
	private Core mLc;
	private Timer mTimer;
	
	/**
	 * Network state seen by the previous updateNetworkReachability call; used to spot a move into
	 * CONNECTED.
	 */
	private NetworkInfo.State mOldNetworkState;
	
	/**
	 * Last status per username, kept only for usernames that sipData knows; cleared by
	 * loginWithAccounts so accounts from an earlier login do not count in the global status.
	 */
	private final Map<String, ERegistrationStatus> mLastRegistrationStatus;
	/**
	 * Aggregate of mLastRegistrationStatus computed by extractLastGlobalRegistrationStatus; read
	 * by the delayed listener task when it runs, not when it is scheduled.
	 */
	private ERegistrationStatus mLastGlobalRegistrationStatus;

    /**
     * Debounce timer: each account registration callback cancels it and schedules a new one, so
     * only the last scheduled notification reaches listeners.
     */
    private Timer mRegistrationChangedListenerTimer;
    /**
     * Debounce delay in milliseconds for statuses other than Ok and IncomingDisabled, which are
     * delivered after 1 ms.
     */
    private final int mRegistrationChangedListenerTimerTimeout;

    /**
     * Starts true; the first Ok or IncomingDisabled notification sends the introduction,
     * missed-calls and start requests and then clears it.
     */
    private boolean mIntroductionRequested;
	
	private final Timer mLockTimer;

	/**
	 * Retry count per "type_recipient" key, for example "get_alarms_req_alice"; an entry is
	 * removed on delivery or when retries run out.
	 */
	public final Map<String, Integer> sendMessageRetryCounter;
	/**
	 * Listener per "type_recipient" key; a second send with the same type to the same recipient
	 * replaces the earlier listener.
	 */
	private final Map<String, UCFSendMessageListener> sendMessageListeners;
    /**
     * Messages sent through the UCFMessageBase overload, keyed by id, so that chat-state callbacks
     * can be routed back to the listener of the matching message.
     */
    private final Map<Long, UCFMessageBase> sentMessages;

    /**
     * Only computes paths and fresh state; the core is created afterwards by startLibLinphone.
     * Clearing sExited here lets a new instance be used after a destroy.
     */
    private UCFManager(Context c){
		sExited = false;
		mServiceContext = c;
		sipData = new UCFSipData();
		basePath = c.getFilesDir().getAbsolutePath();
		mLPConfigXsd = basePath + "/lpconfig.xsd";

		mLinphoneFactoryConfigFile = basePath + "/ulinphonerc";
		mLinphoneConfigFile = basePath + "/.ulinphonerc";
		mLinphoneRootCaFile = basePath + "/rootca.pem";
		
		mRingSoundFile = basePath + "/oldphone_mono.wav";
		mEmptyFile = basePath + "/empty.wav";
		mRingbackSoundFile = basePath + "/ringback.wav";
		mPowerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

		mR = c.getResources();
		mOldNetworkState = NetworkInfo.State.DISCONNECTED;
		mLastRegistrationStatus = new HashMap<>();
		mLastGlobalRegistrationStatus = ERegistrationStatus.None;

        mLoginNowTimer = new Timer();
        mRegistrationChangedListenerTimer = new Timer();
		mRegistrationChangedListenerTimerTimeout = 3000;
        mIntroductionRequested = true;

		mLockTimer  = new Timer();
        
        sendMessageRetryCounter = new HashMap<>();
		sendMessageListeners = new HashMap<>();
        sentMessages = new HashMap<>();
	}
	
	/**
	 * Throws if an instance exists. After starting the core it applies NAT settings from
	 * UCFCustoms: with STUN enabled, the SIP server becomes the STUN server and ICE and UPnP are
	 * on; with STUN disabled all three are off. TURN is off in both cases. Returns null when no
	 * core was created, while the instance stays set.
	 */
	static synchronized UCFManager createAndStart(Context c) {
		if (instance != null)
			throw new RuntimeException("Linphone Manager is already initialized");

		instance = new UCFManager(c);
		instance.startLibLinphone(c);

		// Returns null when startLibLinphone caught an exception before mLc was assigned, because
		// it hands back mLc.
		Core core = getLcIfManagerNotDestroyedOrNull();

		if (core == null)
			return null;

		NatPolicy natPolicy = getCore().getNatPolicy();

		if (natPolicy != null) {
			natPolicy.setStunEnabled(UCFCustoms.getStunEnabled(c));
			// With STUN disabled the server is cleared to null rather than left at an older value.
			natPolicy.setStunServer(UCFCustoms.getStunEnabled(c) ? UCFCustoms.getInstance().getSipServer() : null);
			natPolicy.setIceEnabled(UCFCustoms.getStunEnabled(c));
			natPolicy.setTurnEnabled(false);
			natPolicy.setUpnpEnabled(UCFCustoms.getStunEnabled(c));
			// The policy is written back so that the core applies the changed flags.
			getCore().setNatPolicy(natPolicy);

			Log.d("[UCFManager] NatPolicy ice_enabled " + getCore().getNatPolicy().isIceEnabled());
			Log.d("[UCFManager] NatPolicy stun_enabled " + getCore().getNatPolicy().isStunEnabled());
			Log.d("[UCFManager] NatPolicy get_stun_server " + getCore().getNatPolicy().getStunServer());
			Log.d("[UCFManager] NatPolicy turn_enabled " + getCore().getNatPolicy().isTurnEnabled());
			Log.d("[UCFManager] NatPolicy upnp_enabled " + getCore().getNatPolicy().isUpnpEnabled());
		}

		return instance;
	}
	
	/**
	 * Creates the instance on demand with the app service as context; an instance built this way
	 * skips the NAT policy setup that createAndStart performs.
	 */
	public static synchronized UCFManager getInstance(){
		if (instance != null) return instance;

		if (sExited) {
			throw new RuntimeException("Linphone Manager was already destroyed. "
					+ "Better use getLcIfManagerNotDestroyed and check returned value");
		}

		instance = new UCFManager(UCFAppService.getInstance());
		instance.startLibLinphone(UCFAppService.getInstance());
		
		return instance;
	}

    /**
     * Goes through getInstance, so a call with no instance creates one, and a call after destroy
     * throws; getLcIfManagerNotDestroyedOrNull is the variant that returns null instead.
     */
    protected static synchronized Core getCore() {
    	return getInstance().mLc;
    }
    
    public String getRingSoundFile() {
    	return mRingSoundFile;
    }
    
    public String getRingbackSoundFile() {
    	return mRingbackSoundFile;
    }
    
    /**
     * Chooses the first listed device, or, when the front camera is preferred, the first device
     * whose name contains "Front". For example, ["Back", "Front"] gives "Front" with useFrontCam
     * and "Back" without it.
     */
    private void resetCameraFromPreferences() {
		boolean useFrontCam = UCFCustoms.getInstance().useFrontCam();

		String[] devices = getCore().getVideoDevicesList();
		String firstDevice = null;

		for (String d : devices) {
			if (firstDevice == null) 
				firstDevice = d;
			
			if(useFrontCam && d.contains("Front")) {
				Log.i("[Manager] Found front facing camera: " + d);
				firstDevice = d;
				break;
			}
		}

		if (firstDevice != null) {
			getCore().setVideoDevice(firstDevice);
			Log.i("[Manager] resetCameraFromPreferences: set camera ", firstDevice);
		}
		else
			Log.e("[Manager] resetCameraFromPreferences: No camera found!");
	}
	
	/**
	 * Null info means no connectivity and gives false; the "always" preference gives true; the
	 * 3G-only preference gives true only when the active network is not WiFi; every other case
	 * gives false.
	 */
	private boolean isTunnelNeeded(NetworkInfo info) {
		if (info == null) {
			Log.i("No connectivity: tunnel should be disabled");
			return false;
		}

		String pref = UCFCustoms.getInstance().getTunnelMode();

		if (getString(R.string.tunnel_mode_entry_value_always).equals(pref))
			return true;

		if (info.getType() != ConnectivityManager.TYPE_WIFI && getString(R.string.tunnel_mode_entry_value_3G_only).equals(pref)) {
			Log.i("need tunnel: 'no wifi' connection");
			return true;
		}

		return false;
	}

    /**
     * Returns early when there is no core or the core has no tunnel support. When no tunnel is
     * needed it disables the tunnel and then switches it to Auto if the preference is auto, so
     * auto mode ends in Auto and the other modes end in Disable.
     */
    private void manageTunnelServer(NetworkInfo info) {
    	if (mLc == null)
    		return;
    	
    	if (!mLc.tunnelAvailable()) 
    		return;

    	Log.i("Managing tunnel");

    	if (isTunnelNeeded(info)) {
    		Log.i("Tunnel needs to be activated");
    		if (mLc.getTunnel() != null)
    			mLc.getTunnel().setMode(Tunnel.Mode.Enable);
    	} else {
    		Log.i("Tunnel should not be used");
    		String pref = UCFCustoms.getInstance().getTunnelMode();
			
    		if (mLc.getTunnel() != null) {
    			mLc.getTunnel().setMode(Tunnel.Mode.Disable);

    			if (getString(R.string.tunnel_mode_entry_value_auto).equals(pref))
    				mLc.getTunnel().setMode(Tunnel.Mode.Auto);
    		}
    	}
    }

	/**
	 * Opens linphone.db directly and deletes every row of sip_address; the core argument is used
	 * only as a null guard. SQLiteDatabase.openDatabase throws SQLiteException when the file
	 * cannot be opened.
	 */
	public synchronized void clearLinphoneSipAddress(Core core) {
		if (core == null)
			return;

		SQLiteDatabase db = SQLiteDatabase.openDatabase(basePath + "/linphone.db", null, SQLiteDatabase.OPEN_READWRITE);

		if (db != null) {
			db.execSQL("delete from sip_address;");
			db.close();
		}
	}

	/**
	 * Deletes any existing linphone.db so the core starts with a new database; firstLaunch ends
	 * true only when that delete fails, and it only drives the warning. Any exception during setup
	 * is logged and leaves mLc as it was, which callers see as a null core.
	 */
	private synchronized void startLibLinphone(Context c) {
		boolean firstLaunch = false;
		File linphoneDbFile = new File(basePath + "/linphone.db");

		if (linphoneDbFile.exists()) {
			firstLaunch = !linphoneDbFile.delete();

			if (firstLaunch)
				Log.w("[UCFManager] failed to delete linphone.db");
		}

		try {
			copyAssetsFromPackage();
			String lDomain = "CallMe";
			boolean debug = UCFCustoms.getLogEnabled(c);
			int id = UCFCustoms.getAppName(c);
			// The logger domain is "CallMe" unless UCFCustoms returns a positive string resource
			// id for the app name.
			if (id > 0) lDomain = getString(id);
			Factory.instance().setLoggerDomain(lDomain);
			LogCollectionState state = LogCollectionState.Disabled;
			if (debug) {
				state = LogCollectionState.Enabled;
			}
			Factory.instance().enableLogCollection(state);
			Factory.instance().getLoggingService().addListener(new UCFLinphoneLogHandler());
			Factory.instance().getLoggingService().setLogLevel(debug ? LogLevel.Debug : LogLevel.Warning);

			// First argument is the writable user config and second the read-only factory config;
			// the last one is the Android context.
			mLc = Factory.instance().createCore(mLinphoneConfigFile, mLinphoneFactoryConfigFile, c);
			if (mLc != null) {
				mLc.addListener(this);

				org.linphone.mediastream.Factory factory = mLc.getMediastreamerFactory();
				if (factory != null) {
					// Turns off the platform MediaCodec H264 filters and turns on the OpenH264
					// ones, so H264 video is encoded and decoded in software.
					factory.enableFilterFromName("MSMediaCodecH264Dec", false);
					factory.enableFilterFromName("MSMediaCodecH264Enc", false);
					factory.enableFilterFromName("MSOpenH264Dec", true);
					factory.enableFilterFromName("MSOpenH264Enc", true);
				}

				// Once the core reaches GlobalState.On, onGlobalStateChanged calls initLiblinphone
				// to finish configuring it.
				mLc.start();
			}

			// Iterate the core every 20 ms on the UI thread
			TimerTask lTask = new TimerTask() {
				@Override
				public void run() {
					// Hands each tick from the timer thread to the UI thread; mLc is read again on
					// every tick, so ticks that are still queued do nothing after doDestroy sets
					// it to null.
					UIThreadDispatcher.dispatch(() -> {
						if (mLc != null)
							mLc.iterate();
					});
				}
			};

			mTimer = new Timer("Linphone scheduler");
			mTimer.schedule(lTask, 0, 20);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(e, "Cannot start linphone");
		}
	}
	
	/**
	 * Runs on GlobalState.On and re-applies the log settings; a missing app-name resource makes it
	 * return before any further setup. It then migrates stored preferences and configures ports,
	 * DTMF, user agent, ring, root CA, transports, push, camera, file transfer server and DNS, in
	 * that order.
	 */
	private synchronized void initLiblinphone(Core core) throws CoreException {
		mLc = core;
		boolean debug = UCFCustoms.getLogEnabled(mServiceContext);

		try {
			int app_name = UCFCustoms.getAppName(mServiceContext);
			Factory.instance().setLoggerDomain(getString(app_name));
			Factory.instance().getLoggingService().setLogLevel(debug ? LogLevel.Debug : LogLevel.Warning);
			LogCollectionState state = LogCollectionState.Disabled;

			if (debug)
				state = LogCollectionState.Enabled;

			Factory.instance().enableLogCollection(state);
		}catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return;
		}

		PreferencesMigrator prefMigrator = new PreferencesMigrator(mServiceContext);
		prefMigrator.migrateRemoteProvisioningUriIfNeeded();
		prefMigrator.migrateSharingServerUrlIfNeeded();
		if (prefMigrator.isEchoMigratioNeeded()) {
			Log.d("[UCFManager] Echo canceller configuration need to be updated");
			prefMigrator.doEchoMigration();
            UCFCustoms.getInstance().echoConfigurationUpdated();
		}
		
		if (mLc == null) {
			Log.w("[UCFManager] initLiblinphone failed linphone core is null!");
			return;
		}
		
		mLc.setZrtpSecretsFile(basePath + "/zrtp_secrets");
		// Port -1 lets the core pick a random port; otherwise the fixed ports are 7078 for audio
		// and 9078 for video.
		mLc.setAudioPort(UCFCustoms.getRandPortEnabled(mServiceContext)? -1 : 7078);
		mLc.setVideoPort(UCFCustoms.getRandPortEnabled(mServiceContext)? -1 : 9078);
        // DTMF goes out as SIP INFO rather than RFC 2833 RTP events; sendDTMF depends on this.
        mLc.setUseInfoForDtmf(true);
        mLc.setUseRfc2833ForDtmf(false);
		
		try {
			String versionName = mServiceContext.getPackageManager().getPackageInfo(mServiceContext.getPackageName(), 0).versionName;
			// versionName can be null, in which case the numeric versionCode is used as text, for
			// example "42".
			if (versionName == null) 
				versionName = String.valueOf(mServiceContext.getPackageManager().getPackageInfo(mServiceContext.getPackageName(), 0).versionCode);
	
			mLc.setUserAgent("NorberoCallForwarding-Android", versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(e, "cannot get version name");
		}

		// Clears the core's own ring file; the ring and ringback files are exposed through
		// getRingSoundFile and getRingbackSoundFile instead.
		mLc.setRing(null);
		
		mLc.setRootCa(mLinphoneRootCaFile);
		
		int multiTransportStatus = getCore().migrateToMultiTransport();
		Log.d("[UCFManager] Migration to multi transport result = " + multiTransportStatus);
		
		// Gives UCFCustoms a context only if it has none yet; an existing context is kept.
		if (UCFCustoms.getInstance().mContext == null)
			UCFCustoms.getInstance().mContext = mServiceContext;

		initPushNotificationsService();
		
		IntentFilter lFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		lFilter.addAction(Intent.ACTION_SCREEN_OFF);

		resetCameraFromPreferences();
		
		mLc.setFileTransferServer(UCFCustoms.getInstance().getSharingPictureServerUrl());

        // The SIP DNS setting holds two servers joined by "_", such as "a_b", which gives [a, b];
        // the value must contain an underscore because index 1 of the split is read.
        String dns = UCFCustoms.getInstance().getSipDns();

        if (dns != null && !dns.isEmpty()) {
            String[] dnsServers = new String[2];

            dnsServers[0] = dns.split("_")[0];
            dnsServers[1] = dns.split("_")[1];
            mLc.setDnsServers(dnsServers);
        }
	}

	/**
	 * Does nothing when the enable_push_id resource is false. A fresh token wins over the stored
	 * one; when neither exists, the token is revoked 15 seconds later on the main looper.
	 */
	void initPushNotificationsService() {
		Log.d("[Push Notification] Init push notification service");

		if (!mServiceContext.getResources().getBoolean(R.bool.enable_push_id))
			return;

		String regId = UCFFirebaseMessagingService.getRefreshedToken();

		if (regId == null)
			regId = UCFCustoms.getInstance().getPushNotificationRegistrationID();

		if (regId != null) {
			Log.d("[Push Notification] Setting registration ID");
            UCFCustoms.getInstance().setPushNotificationRegistrationID(regId);

			if (UCFCloudManager.isLoggedIn())
                UCFCloudManager.getInstance(mServiceContext).setPushNotificationRegistrationID(null);
		}
		else {
			Log.d("[Push Notification] Unable to set registration ID");

			// Revoke the token after a delay
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					UCFFirebaseMessagingService.revokeToken();
				}
			}, 15000);
		}
	}
	
	/**
	 * The factory config is overwritten on every start so changes to the resource take effect; the
	 * other files are copied only when missing, so edits the core makes to the user config
	 * survive.
	 */
	private void copyAssetsFromPackage() throws IOException {
		copyIfNotExist(UCFCustoms.getRawEmpty(),mEmptyFile);
		copyIfNotExist(UCFCustoms.getRawOldphone(),mRingSoundFile);
		copyIfNotExist(UCFCustoms.getRawRingback(),mRingbackSoundFile);	
		copyIfNotExist(UCFCustoms.getRawRootCA(), mLinphoneRootCaFile);
		copyIfNotExist(R.raw.linphonerc_default, mLinphoneConfigFile);
		copyFromPackage(R.raw.linphonerc_factory, new File(mLinphoneFactoryConfigFile).getName());
		copyIfNotExist(R.raw.lpconfig, mLPConfigXsd);
	}
	
	/**
	 * Only the file name of the target is passed on, because copyFromPackage writes relative to
	 * the files directory, which is basePath.
	 */
	private void copyIfNotExist(int resourceId,String target) throws IOException {
		File lFileToCopy = new File(target);
		if (!lFileToCopy.exists()) {
			copyFromPackage( resourceId, lFileToCopy.getName());
		}
	}
	
	/**
	 * Writes into the app private files directory with MODE_PRIVATE, overwriting any
	 * existing file.
	 */
	private void copyFromPackage(int resourceId, String target) throws IOException {
		FileOutputStream lOutputStream = mServiceContext.openFileOutput (target, Context.MODE_PRIVATE);
		InputStream lInputStream = mR.openRawResource(resourceId);
		int readByte;
		// Copies in chunks; read returns -1 at end of stream, and only the readByte bytes actually
		// read are written.
		byte[] buff = new byte[8048];
		while (( readByte = lInputStream.read(buff)) != -1) {
			lOutputStream.write(buff,0, readByte);
		}
		lOutputStream.flush();
		lOutputStream.close();
		lInputStream.close();
	}
	
	/**
	 * When the active network is CONNECTED and either the global status is not Ok or
	 * IncomingDisabled or the network was not CONNECTED before, it manages the tunnel, resets
	 * reachability and starts a login. Any non-DISCONNECTED state notifies connectivity listeners;
	 * DISCONNECTED marks the core unreachable, and null info only records DISCONNECTED.
	 */
	private void updateNetworkReachability() {
		Log.i("Internet connection: Updating network reachability!");

		ConnectivityManager cm = (ConnectivityManager)mServiceContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null){
			Log.i("Internet connection: NetworkInfo is null");
		}else {
			NetworkInfo.State networkState = info.getState();

			if (info != null && networkState != NetworkInfo.State.DISCONNECTED) {
				if (networkState == NetworkInfo.State.CONNECTED && ((mLastGlobalRegistrationStatus != ERegistrationStatus.Ok
						&& mLastGlobalRegistrationStatus != ERegistrationStatus.IncomingDisabled)
						|| mOldNetworkState != NetworkInfo.State.CONNECTED)) {

					Log.i("Internet connection: Connected!!!");

					manageTunnelServer(info);

					if (mLc != null) {
						// Setting false and then true gives the core a fresh move to reachable,
						// even when it already considered the network reachable.
						mLc.setNetworkReachable(false);
						mLc.setNetworkReachable(true);
					}

					// With a cloud session a delayed SIP login is scheduled; without one, a cloud
					// login starts unless one is already running.
					if (UCFCloudManager.isLoggedIn())
						loginNow();
					else if (!UCFCloudManager.isLoggingIn())
                        UCFAppService.getInstance().performCloudLogin();
				}

				// Runs for every state other than DISCONNECTED, including CONNECTING, and also
				// when no reconnect was needed.
				for (IConnectivityListener l : connectivityListeners)
					l.connectionChanged();

			} else  {
				Log.i("Internet connection: No connectivity, setting network unreachable");

				if (mLc != null)
					mLc.setNetworkReachable(false);
			}
		}
		// Stored for the transition check on the next call.
		mOldNetworkState = info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
	}
	
	/**
	 * Precedence is Failed, then None, then Progress, then Ok; other statuses such as Cleared
	 * change nothing, and an empty map gives Cleared. For example {a: Ok, b: Progress} gives
	 * Progress, and {a: Cleared, b: Ok} gives Ok.
	 */
	ERegistrationStatus extractLastGlobalRegistrationStatus() {
		ERegistrationStatus lastFound = ERegistrationStatus.Cleared;

		Log.d("[UCFManager] Extracting partial registration status...");

		for(String key : mLastRegistrationStatus.keySet())
			Log.d("[UCFManager] Extracting partial registration status ", key.toString() + " " + mLastRegistrationStatus.get(key).toString());

		for (ERegistrationStatus accountStatus : mLastRegistrationStatus.values()) {
			if (accountStatus == ERegistrationStatus.Failed) {
				lastFound = ERegistrationStatus.Failed;
				break;
			}

			if (accountStatus == ERegistrationStatus.None) { 
				if (lastFound != ERegistrationStatus.Failed)
					lastFound = ERegistrationStatus.None;
			}
			else if (accountStatus == ERegistrationStatus.Progress) {
				if (lastFound != ERegistrationStatus.Failed && lastFound != ERegistrationStatus.None)
					lastFound = ERegistrationStatus.Progress;
			}
			else if(accountStatus == ERegistrationStatus.Ok) {
				if (lastFound != ERegistrationStatus.Failed &&
					lastFound != ERegistrationStatus.None &&
					lastFound != ERegistrationStatus.Progress)

					lastFound = ERegistrationStatus.Ok;
			}
		}
		
		// An Ok result becomes IncomingDisabled when incoming calls are disabled in UCFCustoms;
		// the other results are returned unchanged.
		if (lastFound == ERegistrationStatus.Ok && !UCFCustoms.getInstance().isIncomingEnabled())
			return ERegistrationStatus.IncomingDisabled;
		else
			return lastFound;
	}
	
	public void setSipData(UCFSipData sipData) {
		this.sipData = sipData;
	}

	public UCFSipData getSipData(){
		return sipData;
	}
	
	/**
	 * Each credential setter calls loginWithAccounts, which clears the per-account statuses and
	 * logs in again with every credential in sipData.
	 */
	public void setAppInstanceSipCredentials(UCFSipCredentials sipCreds) {
		sipData.setAppInstanceSipCredentials(sipCreds);
		loginWithAccounts();
	}
	
	public UCFSipCredentials getAppInstanceSipCredentials() {
		return sipData.getAppInstanceSipCredentials();
	}
	
	/**
	 * Personal data is ignored when the origin is "CALLME_SET" or "GTWINCONFIGURATOR"; the origin
	 * must not be null, since equals is called on it.
	 */
	public void setPersonalSipData(UCFPersonalSipData personalSipData) {
		String origin = UCFCustoms.getOrigin(mServiceContext);
		
		if (origin.equals("CALLME_SET") || origin.equals("GTWINCONFIGURATOR")) {
			Log.d("[UCFManager] Personal Sip Data shall not be set for configurator app");
			return;
		}
		
		sipData.setPersonalSipData(personalSipData);
		loginWithAccounts();
	}

	public UCFPersonalSipData getPersonalSipData() {
		return sipData.getPersonalSipData();
	}
	
	/**
	 * Returns null when no personal data is set, otherwise that data's current credentials.
	 */
	public UCFSipCredentials getCurrentPersonalSipCredentials() {
		if (sipData.getPersonalSipData() == null)
			return null;
		else
			return sipData.getPersonalSipData().getCurrentSipCredentials();
	}

	public List<UCFSipCredentials> getServiceSipCredentials() {
		return sipData.getServiceSipCredentials();
	}

	public void setServiceSipCredentials(List<UCFSipCredentials> serviceSipCredentials) {
		sipData.setServiceSipCredentials(serviceSipCredentials);
		loginWithAccounts();
	}
	
	/**
	 * Clears listeners, cancels all timers and stops the core; the finally block sets mLc and
	 * instance to null even when a step throws, so a later getInstance sees no instance.
	 */
	private void doDestroy() {
		try {
			registrationChangedListeners.clear();
			connectivityListeners.clear();
			
			if(mLockTimer != null) {
				mLockTimer.cancel();
				mLockTimer.purge();
			}
			
			if (mRegistrationChangedListenerTimer != null) {
				mRegistrationChangedListenerTimer.cancel();
				mRegistrationChangedListenerTimer.purge();
			}
			
			// The iterate timer is cancelled before the core is stopped.
			mTimer.cancel();
			mTimer.purge();

            if (mLc != null) {
				Log.i("Destroying LinphoneCore");
				mLc.setNetworkReachable(false);
				mLc.stop();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mLc = null;
            instance = null;
		}
	}
	
	
	/**
	 * Presence is set to Closed before sExited is set, because getLcIfManagerNotDestroyedOrNull
	 * returns null once sExited is true.
	 */
	static synchronized void destroy() {
		if (instance == null) return;

		getInstance().changeStatusToOffline();
		sExited = true;
		instance.doDestroy();
	}
	
	private String getString(int key) {
    	return mR.getString(key);
    }

	/**
	 * Returns null for an id that was never sent through the UCFMessageBase overload.
	 */
	public UCFMessageBase getSentMessageById(long id) {
		if (sentMessages.containsKey(id))
			return sentMessages.get(id);
		else
			return null;
	}
	
	/**
	 * Stores the message by id, then sends its JSON through a chat room created for the
	 * interpreted address and starts the message's response timer. Returns true only when the room
	 * was created; this overload never retries.
	 */
	public boolean sendMessage(UCFMessageBase message, String username){
		if (!isInstanciated())
			return false;

        sentMessages.put(message.getId(), message);

		Core lc = getLcIfManagerNotDestroyedOrNull();
		if (lc == null)
			return false;

		Log.i("[UCFManager] Sending message to ", username, ", content: ", message.toJson());
		
		Address lAdd = lc.interpretUrl(username);
		if (lAdd == null) {
			Log.e("[UCFManager] sendMessage Invalid sip username: ", username);
			return false;
		}
		
		ChatRoom room = lc.createChatRoom(lAdd);
		ChatMessage chatMessage;
		String messageContent = message.toJson();

		if (room != null) {
			chatMessage = room.createMessageFromUtf8(messageContent);
			chatMessage.addListener(new ChatMessageListener(){
				@Override
				public void onFileTransferRecv(ChatMessage arg0, Content arg1, Buffer arg2) {}

				@Override
				public void onMsgStateChanged(ChatMessage chatMessage, ChatMessage.State state) {
					String content = chatMessage.getUtf8Text();
					String to = LinphoneUtils.getUsernameFromAddress(chatMessage.getToAddress().asString());
					Log.d("[UCFManager] State " + state.toString() + " for message sending to ", to, " content: ", content);

                    // The callback receives only the chat message, so the JSON is parsed again and
                    // its id finds the stored message, whose listener gets the state as an
                    // integer.
                    UCFMessageBase ucfMessage = UCFMessageBase.fromJson(content);
                    if (ucfMessage == null)
                        return;

                    UCFMessageBase storedMessage = getSentMessageById(ucfMessage.getId());

                    if (storedMessage != null) {
                        if (storedMessage.getListener() != null)
                            storedMessage.getListener().onLinphoneChatMessageStateChanged(storedMessage, state.toInt());
                    }
				}

				@Override
				public void onEphemeralMessageDeleted(ChatMessage arg0) {}

				@Override
				public void onEphemeralMessageTimerStarted(ChatMessage arg0) {}

				@Override
				public void onFileTransferProgressIndication(ChatMessage message, Content content, int offset, int total) {}

				@Override
				public Buffer onFileTransferSend(ChatMessage message, Content content, int offset, int size) {
					return null;
				}

				@Override
				public void onFileTransferSendChunk(ChatMessage message, Content content, int offset, int size, Buffer buffer) {

				}

				@Override
				public void onParticipantImdnStateChanged(ChatMessage message, ParticipantImdnState state) {}
			});

			chatMessage.send();
			message.startWaitResponseTimer();
			Log.i("Sent message current status: " + chatMessage.getState());
		}
		
		return room != null;		
		
	}

	/**
	 * Sends without a listener; the retry path below uses it so that the listener registered for
	 * the first send stays under its key.
	 */
	public void sendMessage(String message, String username) {
		sendMessage(message, username, null);
	}

	/**
	 * When a listener is given, it is stored under "type_username" using the type parsed from the
	 * JSON; text that does not parse gets no listener. In the callback the key is rebuilt from the
	 * username of the To address, so it matches only when the caller passed that same plain
	 * username.
	 */
	public void sendMessage(String message, String username, final UCFSendMessageListener listener){
		if (!isInstanciated())
			return;

		Core lc = getLcIfManagerNotDestroyedOrNull();
		if (lc == null) {
			Log.e("[UCFManager] sendMessage Invalid linphone core!");
			return;
		}

		Log.i("[UCFManager] Sending message to ", username, ", content: ", message);
		
		Address lAdd = lc.interpretUrl(username);
		if (lAdd == null) {
			Log.e("[UCFManager] sendMessage Invalid sip username: ", username);
			return;
		}

		if (listener != null) {
			UCFMessageBase sentMessage = UCFMessageBase.fromJson(message);

			if (sentMessage != null) {
				String key = sentMessage.getType() + "_" + username;
				sendMessageListeners.put(key, listener);
			}
		}

		ChatRoom room = lc.createChatRoom(lAdd);
		
		if (room == null) {
			Log.e("[UCFManager] sendMessage failed to create chatroom!");
			return;
		}
		
		final ChatMessage chatMessage = room.createMessageFromUtf8(message);
		chatMessage.addListener(new ChatMessageListener() {
	        @Override
	        public void onMsgStateChanged(ChatMessage message, ChatMessage.State state) {
	        	String content = message.getUtf8Text();
				String to = LinphoneUtils.getUsernameFromAddress(message.getToAddress().asString());

	        	Log.d("[UCFManager] State " + state.toString() + " for message sending to ", to, " content: ", content);
	        	
	        	UCFMessageBase ucfMessage = UCFMessageBase.fromJson(content);
	        	
	        	if (ucfMessage == null)
	        		return;

	        	String key = ucfMessage.getType() + "_" + to;
				UCFSendMessageListener sendListener = null;

				if (sendMessageListeners.containsKey(key))
					sendListener = sendMessageListeners.get(key);

				if (sendListener == null)
					Log.w("[UCFManager] the listener for the message to ", to, " is null! Content: ", content);

				// Delivered notifies and removes the listener and also clears any retry count for
				// the key.
				if (state == ChatMessage.State.Delivered) {
					Log.d("[UCFManager] the message to ", to, " has been delivered! Content: ", content);

					if (sendListener != null) {
						sendListener.onMessageDelivered();
						sendMessageListeners.remove(key);
					}
					sendMessageRetryCounter.remove(key);
				}
				else if (state == ChatMessage.State.NotDelivered &&
						!SEND_MESSAGE_RETRY_TYPES.contains(ucfMessage.getType())) {
					Log.d("[UCFManager] the message to ", to, " was not delivered! Content: ", content);

					if (sendListener != null) {
						sendListener.onMessageNotDelivered();
						sendMessageListeners.remove(key);
					}
				}

				if (state == ChatMessage.State.NotDelivered &&
						SEND_MESSAGE_RETRY_TYPES.contains(ucfMessage.getType())) {
	        		String retryKey = ucfMessage.getType() + "_" + to;
	        		// Example: the first NotDelivered stores 1 and resends; the tenth stores 10
	        		// and resends; the eleventh computes 11, which is above 10, so the counter is
	        		// removed and the listener gets onMessageNotDelivered.
	        		int retryCount = 1;
	        		
	        		if (sendMessageRetryCounter.containsKey(retryKey)) 
	        			retryCount = sendMessageRetryCounter.get(retryKey) + 1;
	        		
	        		if (retryCount <= MAX_SEND_MESSAGE_RETRY_COUNTER) {
	        			Log.w("[UCFManager] Sending message to ", to, " shall be retried (", retryCount, "), content: ", content);
	        			sendMessageRetryCounter.put(retryKey, retryCount);
	        			// The resend uses the username taken from the To address and the same
	        			// JSON, and passes no listener, so the original listener stays registered.
	        			new Handler(Looper.getMainLooper()).postDelayed(() -> sendMessage(content, to), SEND_MESSAGE_RETRY_DELAY);
	        		}
	        		else {
	        			Log.w("[UCFManager] Sending message to ", to, " definitively failed, content: ", content);
						sendMessageRetryCounter.remove(retryKey);

						if (sendListener != null) {
							sendListener.onMessageNotDelivered();
							sendMessageListeners.remove(key);
						}
	        		}
	        	}
	        }

			@Override
			public void onEphemeralMessageDeleted(ChatMessage arg0) {}

			@Override
			public void onEphemeralMessageTimerStarted(ChatMessage arg0) {}

			@Override
			public void onFileTransferProgressIndication(ChatMessage message, Content content, int offset, int total) {}

	        @Override
			public void onFileTransferRecv(ChatMessage message, Content content, Buffer buffer) {}

			@Override
			public Buffer onFileTransferSend(ChatMessage message, Content content, int offset, int size) {
				return null;
			}

			@Override
			public void onFileTransferSendChunk(ChatMessage message, Content content, int offset, int size, Buffer buffer) {

			}

			@Override
			public void onParticipantImdnStateChanged(ChatMessage message, ParticipantImdnState state) {}
		});

        chatMessage.send();
        Log.i("Sent message current status: " + chatMessage.getState());
	}

    /**
     * Setting true makes the next Ok or IncomingDisabled notification send the introduction
     * requests again.
     */
    public void setIntroductionRequested(boolean introductionRequested) {
		mIntroductionRequested = introductionRequested;
	}
	
	/**
	 * Runs on the UI thread and reads the global status when it fires. Failed or None marks the
	 * network unreachable before listeners are told; Ok or IncomingDisabled then sends the three
	 * startup requests, once while mIntroductionRequested is true.
	 */
	private TimerTask createRegistrationTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				UIThreadDispatcher.dispatch(() -> {
					if (!UCFManager.isInstanciated())
						return;

					if ((mLastGlobalRegistrationStatus == ERegistrationStatus.Failed || mLastGlobalRegistrationStatus == ERegistrationStatus.None)
							&& mLc != null)
						mLc.setNetworkReachable(false);

					updateRegistrationChangedListeners(mLastGlobalRegistrationStatus);

					if (mLastGlobalRegistrationStatus == ERegistrationStatus.Ok ||
							mLastGlobalRegistrationStatus == ERegistrationStatus.IncomingDisabled) {
						if (mIntroductionRequested) {
                            UCFMessageManager.getInstance().sendIntroductionRequest();
							UCFMessageManager.getInstance().sendCFWCMissedCallsRequest();
                            UCFMessageManager.getInstance().sendCFWIStartRequests();
							mIntroductionRequested = false;
						}
					}
				});
			}
		};
	}

	/**
	 * Returns null when the app service is not ready or when asking it for the context throws.
	 */
	public Context getContext() {
		try {
			if (UCFAppService.isReady())
				return UCFAppService.getInstance().getApplicationContext();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Unlike getCore, never creates an instance: it returns null before creation and after
	 * destroy.
	 */
	static synchronized Core getLcIfManagerNotDestroyedOrNull(){
		if (sExited || instance == null) {
			Log.w("Trying to get linphone core while UCFManager already destroyed or not created");
			return null;
		}
	
		return getCore();
	}
	
	public static boolean isInstanciated() {
		return instance != null;
	}
	
	/**
	 * Per-account statuses are cleared first, so accounts that are no longer configured cannot
	 * hold the global status at Failed or None.
	 */
	public void loginWithAccounts() {
		mLastRegistrationStatus.clear();
		UCFCustoms.getInstance().loginWithAccounts(sipData.getAllSipCredentials());
	}
	
	/**
	 * Cancels any pending login and schedules a new one for 1000 ms later, so repeated calls
	 * within a second collapse into one login.
	 */
	public static void loginNow() {
		if (mLoginNowTimer != null) {
			mLoginNowTimer.cancel();
			mLoginNowTimer.purge();
		}
		
		mLoginNowTimer = new Timer();
		mLoginNowTimer.schedule(createLoginNowTimerTask(), 1000);	
	}
	
	private static TimerTask createLoginNowTimerTask() {

		return new TimerTask() {
			@Override
			public void run() {
				UIThreadDispatcher.dispatch(() -> {
					if (!UCFManager.isInstanciated())
						return;

					performLoginNow();
				});
			}
		};
	}
	
	/**
	 * Skips when there is no core, no account, or keep-alive is off, and also while a call is
	 * ringing or active, in which case no new attempt is scheduled. With the network reachable it
	 * refreshes registrations; otherwise it runs the network reachability update again.
	 */
	private static void performLoginNow() {
		if (getLcIfManagerNotDestroyedOrNull() == null)
			return;
		
		if (getLcIfManagerNotDestroyedOrNull().getAccountList().length == 0) return;
		if (!getLcIfManagerNotDestroyedOrNull().isKeepAliveEnabled()) return;

		if (!UCFCallManager.getInstance().isCallRinging()
				&& !UCFCallManager.getInstance().isCallActive()) {
			Log.d("Internet connection: performing login now");

			if (getLcIfManagerNotDestroyedOrNull().isNetworkReachable())
				getLcIfManagerNotDestroyedOrNull().refreshRegisters();
			else
				getInstance().connectivityChanged();

			if (mLoginNowTimer != null) {
				mLoginNowTimer.cancel();
				mLoginNowTimer.purge();
			}
		}
	}
	
	/**
	 * Clears user data, pending registration notifications, message state and SIP notifications
	 * even without a core; logging out of the accounts happens only when a core exists.
	 */
	public synchronized void logout() {
		UCFCustoms.getInstance().resetUserData();
		UCFAppService.getInstance().updateNotificationStatus();

		if (mRegistrationChangedListenerTimer != null) {
			mRegistrationChangedListenerTimer.cancel();
			mRegistrationChangedListenerTimer.purge();
		}
		
		UCFMessageManager.getInstance().reset();
		UCFAppService.getInstance().dismissAllSipNotifications();
		if (getLcIfManagerNotDestroyedOrNull() == null)
			return;

		UCFCustoms.getInstance().logoutFromAllAccounts();
	}
	
	/**
	 * Returns None when there is no core or no account; otherwise the cached global status, which
	 * can lag the core by the debounce delay.
	 */
	public ERegistrationStatus getRegistrationStatus() {
		if (getLcIfManagerNotDestroyedOrNull() == null)
			return ERegistrationStatus.None;
		
		if (getLcIfManagerNotDestroyedOrNull().getAccountList().length < 1)
			return ERegistrationStatus.None;

		return mLastGlobalRegistrationStatus;
	}
	
	/**
	 * Connectivity listeners are not checked for duplicates, so one added twice is notified twice.
	 */
	public void addListener(IConnectivityListener listener) {
		connectivityListeners.add(listener);
	}
	
	void connectivityChanged() {
		updateNetworkReachability();
	}

	/**
	 * Registration listeners are added only once; adding one also schedules a login one second
	 * later.
	 */
	public void addListener(IRegistrationChangedListener listener) {
		if (!registrationChangedListeners.contains(listener))
			registrationChangedListeners.add(listener);
		
		loginNow();
	}
	
	private void updateRegistrationChangedListeners(ERegistrationStatus state) {
		for (IRegistrationChangedListener listener : registrationChangedListeners)
			listener.registrationChanged(state);
	}
	
	/**
	 * Removes the listener from whichever lists contain it; List.remove drops only the first
	 * occurrence.
	 */
	public void removeListener(IListenerBase listener) {
		if (registrationChangedListeners.contains(listener))
			registrationChangedListeners.remove(listener);
		
		if (connectivityListeners.contains(listener))
			connectivityListeners.remove(listener);
	}
	
	/**
	 * Null-guarded variant that passes any object to the core as the native video window.
	 */
	void setVideoView(Object view) {
		if (getLcIfManagerNotDestroyedOrNull() == null)
			return;

		getLcIfManagerNotDestroyedOrNull().setNativeVideoWindowId(view);
	}

	/**
	 * A bare null argument resolves to the more specific TextureView overload, so this call goes
	 * through getCore rather than the null-checked Object overload.
	 */
	public void resetVideoView() {
	    setVideoView(null);
    }

    /**
     * Uses getCore, which creates an instance if none exists and throws after destroy.
     */
    public void setVideoView(TextureView captureView) {
        getCore().setNativeVideoWindowId(captureView);
    }

	/**
	 * True only when an instance, a core, a presence model and that model's activity all exist.
	 */
	private boolean isPresenceModelActivitySet() {
		Core core = getLcIfManagerNotDestroyedOrNull();
		
		return isInstanciated() && 
				core != null && 
				core.getPresenceModel() != null && 
				core.getPresenceModel().getActivity() != null;
	}
	
	/**
	 * Sets the presence basic status to Closed; destroy calls this before it marks the manager as
	 * exited.
	 */
	private void changeStatusToOffline() {
		Core core = getLcIfManagerNotDestroyedOrNull();
		if (isInstanciated() 
				&& core != null) {
			core.getPresenceModel().setBasicStatus(PresenceBasicStatus.Closed);
		}
	}

	/**
	 * Reports false when there is no core; otherwise muted means the microphone is disabled.
	 */
	public boolean isMuted() {
		Core lc = getLcIfManagerNotDestroyedOrNull();
		
		if (lc != null)
			return !lc.isMicEnabled();
		
		return false;
	}
	
	public void setMuted(boolean isMuted){
		Log.d("[UCFManager] Set muted ", isMuted);
		
		Core lc = getLcIfManagerNotDestroyedOrNull();
		if (lc == null) return;
		
		lc.setMicEnabled(!isMuted);		
	}
	
	/**
	 * Sends the digit on the core's current call; with SIP INFO enabled in initLiblinphone it goes
	 * out as an INFO request. Logs and returns when there is no core or no call.
	 */
	void sendDTMF(char dtmf){
		Log.d("[UCFManager] sendDTMF ", dtmf);
		if (getLcIfManagerNotDestroyedOrNull() == null) {
			Log.e("[UCFManager] Failed to sendDTMF! The Linphone core is null");
			return;
		}

		Call c = getLcIfManagerNotDestroyedOrNull().getCurrentCall();

		if (c == null) {
			Log.e("[UCFManager] Failed to sendDTMF! The current call is null");
			return;
		}
		
		c.sendDtmf(dtmf);
	}

	/**
	 * True for the large and xlarge screen size classes, whose masked values are at least
	 * SCREENLAYOUT_SIZE_LARGE.
	 */
	public boolean isTablet() {
        return (mServiceContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	/**
	 * Allows one call at a time when permissions are granted and zero otherwise, which blocks
	 * calls.
	 */
	public void permissionsUpdate(boolean granted) {	
		if(getCore() != null)
			getCore().setMaxCalls(granted ? 1 : 0);
   }
   
   /**
    * Dumps logcat, keeps this process's lines, zips them into the external files directory and
    * opens a share chooser for the zip. It returns silently when external storage is unavailable,
    * and any failure is printed rather than thrown.
    */
   public void sendLogEMail(Context context){
	    String appname = context.getString(UCFCustoms.getAppName(context));
		String version;
		
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(e, "cannot get version name");
			// An empty version still lets the file name and subject be built.
			version = "";
		}

		Log.i( "Sending logs via email -> App name: " + appname , " Version: ", version, " Device is MAX: ", Compatibility.isDeviceMax());

		File dir = context.getExternalFilesDir(null);
		if (dir == null) 
			return;
		
		try {
			long time1 = System.currentTimeMillis();
			// No shell runs here, so the app's lines are picked by its pid below instead of by a grep.
			Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
			String pid = String.valueOf(android.os.Process.myPid());
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()),2048);
			String line;
			StringBuilder log=new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {            
	            // The pid match is a substring test, so pid 123 also keeps a line that contains
	            // 41235 anywhere.
	            if (!line.contains(pid))
	            	continue;
	            log.append(line);
	            log.append("\r\n");
	        }
			bufferedReader.close();
			process.destroy();
			
			long time2 = System.currentTimeMillis();
			Log.d("[UCFManager] Logcat time ", (time2 - time1));

			Date date = new Date(System.currentTimeMillis());
			// Gives a 14-digit timestamp down to the second, which keeps file names from repeated
			// exports distinct.
			DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			String dateFormatted = formatter.format(date);

			// Dots and spaces in the name before the .zip extension are replaced with underscores.
			String fileName = (appname + "_" + version + "_logs_" + UCFCustoms.getInstance().getCloudUsername() + "_" + dateFormatted).replace(".", "_").replace(" ", "_") + ".zip";

			String attachFileName = dir.getAbsolutePath() + "/" + fileName ;
			
			if (zipLogs(log, attachFileName)) {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
				Uri uri = Uri.fromFile(new File(attachFileName));

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appname + " " + version + " logs" );
				sendIntent.setType("application/zip");
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

				try {
				    context.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
   
   /**
    * Writes a single entry named logs.txt, using the platform default charset for the bytes;
    * returns false on any exception so that no share is attempted.
    */
   private static boolean zipLogs(StringBuilder log, String attachFileName) {
	   boolean ret = true;
	   
	   try (FileOutputStream fos = new FileOutputStream(attachFileName);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
			zos.putNextEntry(new ZipEntry("logs.txt"));
			zos.write(log.toString().getBytes());
			zos.close();
		} catch (Exception e) {
			Log.e("Exception when trying to zip the logs: " + e.getMessage());
			ret = false;
		}
	   
	   return ret;
   }

	/**
	 * Ignored while the app service is not ready. Detailed listeners hear at once; the aggregated
	 * status is debounced, since each call replaces the timer. Example: Progress at 0 ms schedules
	 * a notification for 3000 ms, Ok at 500 ms cancels it and schedules one for 501 ms, so
	 * listeners see only Ok.
	 */
	@Override
	public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String smessage) {		Log.i("[UCFManager] New registration state [" + state + "] for " + account.getContactAddress().getUsername());

		if (!UCFAppService.isReady()) {
			Log.w("[UCFManager] Registration state callback is called when service is not ready (ex. while closing the app. Ignoring it.");
			return;
		}

		ERegistrationStatus registrationStatus = RegistrationStatus.valueOf(state);

		for (IRegistrationChangedListener l : registrationChangedListeners)
			l.detailedRegistrationChanged(registrationStatus, account.getContactAddress().getUsername(), smessage);

		String username = account.getContactAddress().getUsername();
	    
	    // Usernames that are not in sipData are not recorded, so they cannot change the global
	    // status.
	    if (sipData.containsSipCredentialsUsername(username))
	    	mLastRegistrationStatus.put(username, registrationStatus);

		mLastGlobalRegistrationStatus = extractLastGlobalRegistrationStatus();
		Log.i("Internet connection: Linphone global registration status changed to " + mLastGlobalRegistrationStatus);
		
		if (mRegistrationChangedListenerTimer != null) {
			mRegistrationChangedListenerTimer.cancel();
			mRegistrationChangedListenerTimer.purge();
		}
		
		mRegistrationChangedListenerTimer = new Timer();

		// Ok and IncomingDisabled also mark the username as configured and update the notification
		// before the 1 ms notification.
		if (mLastGlobalRegistrationStatus == ERegistrationStatus.Ok ||
				mLastGlobalRegistrationStatus == ERegistrationStatus.IncomingDisabled) {
			UCFCustoms.getInstance().setCurrentUsernameConfigured();
			UCFAppService.getInstance().updateNotificationStatus();

			mRegistrationChangedListenerTimer.schedule(createRegistrationTimerTask(), 1);
		}
		else
	    	mRegistrationChangedListenerTimer.schedule(createRegistrationTimerTask(), mRegistrationChangedListenerTimerTimeout);
	}

    @Override
    public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {
	    // Guards the division; the percentage uses integer division, so 50 of 200 gives 25.
	    if(total > 0) {
            Log.d("Log upload progress: currently uploaded = " + offset  + " , total = " + total
                    + ", % = " + String.valueOf(offset * 100 / total));
        }

    }


    @Override
	public void onNotifyReceived(Core core, Event linphoneEvent, String notifiedEvent, Content body) {
	    Log.d("Notify received for event " + linphoneEvent.getName()
                + (body == null ? " without content" : "with content " + body.getType() + "/" + body.getSubtype()
                + " data:" + body.getUserData()));
	}

    @Override
    public void onDtmfReceived(Core core, Call call, int dtmf) {
	    Log.d("DTMF received: " + dtmf);
    }

    @Override
    public void onIsComposingReceived(Core core, ChatRoom chatRoom) {
	    Log.d("Composing received for chatroom " + chatRoom.getPeerAddress().asStringUriOnly());
    }

	/**
	 * Only the On state does work: it configures the core given by the callback through
	 * initLiblinphone, and errors are logged.
	 */
	@Override
	public void onGlobalStateChanged(Core core, GlobalState state, String message) {
		Log.i("New global state [", state, "]");
		if (state == GlobalState.On) {
			try {
				Log.e("LinphoneManager", " globalState ON");
				initLiblinphone(core);
			} catch (IllegalArgumentException | CoreException e) {
				Log.e(e);
			}
		}
	}

	/**
	 * The proxy-config callback only logs; onAccountRegistrationStateChanged does the status
	 * tracking.
	 */
	@Override
	public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
    	Log.i("[UCFManager] New registration state [" + state + "] for " + LinphoneUtils.getUsernameFromAddress(config.getContact().asString()));
	}

	@Override
	public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
		Log.d("Log upload state: " + state.toString() + ", info = " + info);
	}

	@Override
	public void onSubscriptionStateChanged(Core core, Event linphoneEvent, SubscriptionState state) {
		Log.d("Subscription state changed to " + state + " event name is " + linphoneEvent.getName());

	}

	/**
	 * The empty callbacks from here on exist to satisfy CoreListener; their events are ignored.
	 */
	@Override
	public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {

	}

	/**
	 * Dropped when incoming is disabled in UCFCustoms. Otherwise the message goes to the message
	 * manager with its Call-ID header, sender username, text and receive time.
	 */
	@Override
	public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {

        if (!UCFCustoms.getInstance().isIncomingEnabled())
            return;

        String callid = message.getCustomHeader("Call-ID");
        String from = LinphoneUtils.getUsernameFromAddress(message.getFromAddress().asString());
        String content = message.getUtf8Text();
        Date received = new Date();
        // Message time is in seconds and Date takes milliseconds, so 1000 s becomes 1,000,000 ms.
        received.setTime(message.getTime() * 1000);

        // Content is logged only when the log encryption flag is on.
        if (Log.isEncryptionEnabled())
	        Log.d("[UCFManager] Message received from ", from, " at ",received , " content ", content);

        UCFMessageManager.getInstance().handleReceivedMessage(callid, from, content, received);
	}

	@Override
	public void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel) {

	}

	@Override
	public void onNewSubscriptionRequested(Core core, Friend linphoneFriend, String url) {

	}

	@Override
	public void onFirstCallStarted(Core core) {

	}

	@Override
	public void onQrcodeFound(Core core, String result) {

	}

	@Override
	public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delay_ms) {

	}

	@Override
	public void onEcCalibrationAudioUninit(Core core) {

	}

	@Override
	public void onEcCalibrationAudioInit(Core core) {

	}

	@Override
	public void onNotifyPresenceReceived(Core core, Friend linphoneFriend) {

	}

	@Override
	public void onConfiguringStatus(Core core, ConfiguringState status, String message) {
		Log.d("Remote provisioning status = " + status.toString() + " (" + (message == null? "null" : message) + ")");
	}

	@Override
	public void onCallCreated(Core core, Call call) {

	}

	@Override
	public void onTransferStateChanged(Core core, Call transfered, Call.State call_state) {

	}

	@Override
	public void onBuddyInfoUpdated(Core core, Friend linphoneFriend) {

	}

	@Override
	public void onCallStateChanged(Core core, Call call, Call.State state, String message) {

	}

	@Override
	public void onCallStatsUpdated(Core core, Call call, CallStats stats) {

	}

	@Override
	public void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {

	}

	@Override
	public void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {

	}

	@Override
	public void onPublishStateChanged(Core core, Event linphoneEvent, PublishState state) {
		Log.d("Publish state changed to " + state + " for event name " + linphoneEvent.getName());
	}

	/**
	 * Only logs the sender and, when there is a body, its MIME type and user data.
	 */
	@Override
	public void onInfoReceived(Core core, Call call, InfoMessage msg) {

        Log.d("Info message received from " + call.getRemoteAddress().asString());

		Content content = msg.getContent();

		if(content != null) {
			Log.d("Info received with body with mime type " + content.getType() + "/" + content.getSubtype()
                    + " and data [" + content.getUserData() + "]");
        }
	}

	@Override
	public void onCallLogUpdated(Core core, CallLog newcl) {

	}

	@Override
	public void onMessageSent(Core core, ChatRoom room, ChatMessage message) {

	}

	@Override
	public void onChatRoomStateChanged(Core core, ChatRoom room, ChatRoom.State state) {

	}

	/**
	 * Reachability is driven from updateNetworkReachability and the registration task, so this
	 * notice is ignored.
	 */
	@Override
	public void onNetworkReachable(Core core, boolean reachable) {

	}

	@Override
	public void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {

	}

	@Override
	public void onFriendListCreated(Core core, FriendList friendList) {

	}

	@Override
	public void onFriendListRemoved(Core core, FriendList friendList) {

	}

	@Override
	public void onReferReceived(Core core, String refer_to) {

	}

	@Override
	public void onSubscribeReceived(Core core, Event linphoneEvent,
									String subscribeEvent, Content body) {
	}

	@Override
	public void onLastCallEnded(Core core) {

	}

	@Override
	public void onImeeUserRegistration(Core core, boolean success, String userId, String info) {
	}

	@Override
	public void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {
	}

	@Override
	public void onChatRoomRead(Core core, ChatRoom chatRoom) {
	}

	@Override
	public void onChatRoomSubjectChanged(Core core, ChatRoom chatRoom) {
	}

	@Override
	public void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom chatRoom) {
	}

	@Override
	public void onConferenceInfoOnSent(Core core, ConferenceInfo conferenceInfo) {
	}

	@Override
	public void onConferenceInfoOnParticipantError(Core core, ConferenceInfo conferenceInfo, Address participantAddress, ConferenceInfoError error) {
	}

	@Override
	public void onConferenceInfoOnParticipantSent(Core core, ConferenceInfo conferenceInfo, Address participantAddress) {
	}

	@Override
	public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
	}

	@Override
	public void onAudioDevicesListUpdated(Core core) {
	}

	@Override
	public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {
	}
}
