/*
 * Events from the SIP server endpoint, registrations, outgoing INVITEs and message deliveries are
 * queued by post() and run by iterate() on its caller's thread, while other changes, such as an
 * account's registration state or a new call's OutgoingInit, are set at once. New calls, incoming
 * or outgoing, are refused once mCalls reaches sip/max_calls, 10 by default.
 */
package org.linphone.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import org.linphone.stub.SipServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

// Stand-in for the SIP engine's core (org.linphone, not served here). Accounts register on the
// stand-in SIP server (org.linphone.stub.SipServer), which also carries its messages and calls;
// what arrives from there is queued and handled, with every registration change, in iterate().
// No sockets, no audio, no video; settings without a runtime effect go to the config.
public class Core {
    private final Config mConfig;
    private final List<CoreListener> mListeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> mEvents = new ConcurrentLinkedQueue<>();
    private final List<Account> mAccounts = new ArrayList<>();
    private final List<AuthInfo> mAuthInfos = new ArrayList<>();
    final List<Call> mCalls = new ArrayList<>();
    private final org.linphone.mediastream.Factory mMediastreamerFactory = new org.linphone.mediastream.Factory();
    private final PresenceModel mPresenceModel = new PresenceModel();
    private final AudioDevice mEarpiece = new AudioDevice(AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay, AudioDevice.Capabilities.CapabilityRecord);
    private final AudioDevice mSpeaker = new AudioDevice(AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay);
    private AudioDevice mOutputDevice = mEarpiece;
    private AudioDevice mInputDevice = mEarpiece;
    private NatPolicy mNatPolicy = new NatPolicy();
    private Account mDefaultAccount;
    private boolean mReachable = true;
    private boolean mKeepAlive = true;
    private boolean mMicEnabled = true;
    private String mUserAgent;
    private Object mVideoWindow;

    final SipServer.Endpoint mEndpoint = new SipServer.Endpoint() {
        @Override
        public void onMessage(String from, String text, String callId) {
            post(() -> {
                Address sender = new Address("sip", from, domain(), null);
                ChatMessage message = new ChatMessage(Core.this, sender, localAddress(), text, callId);
                fire(l -> l.onMessageReceived(Core.this, new ChatRoom(Core.this, sender), message));
            });
        }

        @Override
        public void onIncomingCall(SipServer.Session session) {
            post(() -> incomingCall(session));
        }

        @Override
        public void onCallChanged(SipServer.Session session) {
            post(() -> {
                Call call = callOf(session);
                if (call != null)
                    call.follow();
            });
        }

        @Override
        public void onDtmf(SipServer.Session session, char digit) {
            post(() -> {
                Call call = callOf(session);
                if (call != null)
                    fire(l -> l.onDtmfReceived(Core.this, call, digit));
            });
        }

        @Override
        public String getUserAgent() {
            return mUserAgent;
        }
    };

    Core(Config config) {
        mConfig = config;
    }

    void post(Runnable event) {
        mEvents.add(event);
    }

    void fire(Consumer<CoreListener> callback) {
        for (CoreListener l : mListeners)
            callback.accept(l);
    }

    private String domain() {
        return mDefaultAccount == null ? null : mDefaultAccount.mParams.mIdentity.getDomain();
    }

    Address localAddress() {
        return mDefaultAccount == null ? null : mDefaultAccount.mParams.mIdentity;
    }

    private Call callOf(SipServer.Session session) {
        for (Call c : mCalls)
            if (c.mSession == session)
                return c;
        return null;
    }

    private void incomingCall(SipServer.Session session) {
        if (session.getState() != SipServer.Session.State.RINGING)
            return;
        if (mCalls.size() >= mConfig.getInt("sip", "max_calls", 10)) {
            session.decline();
            return;
        }

        // The log line of a received INVITE, with the offer as SDP.
        CallParams p = session.getParams();
        Factory.instance().getLoggingService().write(LogLevel.Message, "received new bytes from " + session.from
                + ":\nINVITE sip:" + session.to + "@" + domain() + " SIP/2.0\n\nm=audio 7078 RTP/AVP 0\na="
                + p.getAudioDirection().name().toLowerCase()
                + (p.isVideoEnabled() ? "\nm=video 9078 RTP/AVP 96\na=" + p.getVideoDirection().name().toLowerCase() : ""));

        Address remote = new Address("sip", session.from, domain(), null);
        remote.setDisplayName(session.displayName);
        Call call = new Call(this, false, new Address("sip", session.to, domain(), null), remote, p, session);
        mCalls.add(call);
        call.set(Call.State.IncomingReceived, "Incoming call");
    }

    boolean deliver(Address from, Address to, String text) {
        return mReachable && SipServer.message(from == null ? null : from.getUsername(), to.getUsername(), text);
    }

    // ---- lifecycle

    public void addListener(CoreListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        mListeners.remove(listener);
    }

    public void start() {
        fire(l -> l.onGlobalStateChanged(this, GlobalState.On, "Ready"));
    }

    // Handles the events queued before this call; those they queue wait for the next one.
    public void iterate() {
        for (int n = mEvents.size(); n > 0; n--)
            mEvents.poll().run();
    }

    public void stop() {
        for (Call c : new ArrayList<>(mCalls))
            c.terminate();
        for (Account a : mAccounts)
            SipServer.unregister(a.mParams.mIdentity.getUsername(), mEndpoint);
        mEvents.clear();
        fire(l -> l.onGlobalStateChanged(this, GlobalState.Off, "Off"));
    }

    public org.linphone.mediastream.Factory getMediastreamerFactory() {
        return mMediastreamerFactory;
    }

    public Config getConfig() {
        return mConfig;
    }

    // ---- settings

    public void setZrtpSecretsFile(String file) {
        mConfig.setString("misc", "zrtp_secrets_file", file);
    }

    public void setAudioPort(int port) {
        mConfig.setString("rtp", "audio_rtp_port", String.valueOf(port));
    }

    public void setVideoPort(int port) {
        mConfig.setString("rtp", "video_rtp_port", String.valueOf(port));
    }

    public void setUseInfoForDtmf(boolean enabled) {
        mConfig.setBool("sip", "use_info", enabled);
    }

    public void setUseRfc2833ForDtmf(boolean enabled) {
        mConfig.setBool("sip", "use_rfc2833", enabled);
    }

    public void setUserAgent(String name, String version) {
        mUserAgent = name + "/" + version;
    }

    public void setRing(String path) {
        mConfig.setString("sound", "local_ring", path);
    }

    public void setRootCa(String path) {
        mConfig.setString("sip", "root_ca", path);
    }

    // Accounts are made with one transport each: nothing to migrate.
    public int migrateToMultiTransport() {
        return 0;
    }

    public void setFileTransferServer(String url) {
        mConfig.setString("misc", "file_transfer_server_url", url);
    }

    public void setDnsServers(String[] servers) {
        mConfig.setString("net", "dns_servers", String.join(",", servers));
    }

    public NatPolicy getNatPolicy() {
        return mNatPolicy;
    }

    public void setNatPolicy(NatPolicy policy) {
        mNatPolicy = policy;
    }

    public String getStunServer() {
        return mNatPolicy.getStunServer();
    }

    public boolean tunnelAvailable() {
        // A fixed false here, where the SIP engine answers true when it was built with tunnel
        // support.
        return false;
    }

    public Tunnel getTunnel() {
        return null;
    }

    public void setMaxCalls(int max) {
        mConfig.setString("sip", "max_calls", String.valueOf(max));
    }

    public boolean isEchoCancellationEnabled() {
        return mConfig.getBool("sound", "echocancellation", true);
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        mConfig.setBool("sound", "echocancellation", enabled);
    }

    // ---- video: the stand-in captures and shows none

    public boolean videoSupported() {
        return false;
    }

    public boolean isVideoEnabled() {
        return mConfig.getBool("video", "capture", true) || mConfig.getBool("video", "display", true);
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        mConfig.setBool("video", "capture", enabled);
    }

    public void setVideoDisplayEnabled(boolean enabled) {
        mConfig.setBool("video", "display", enabled);
    }

    public VideoActivationPolicy getVideoActivationPolicy() {
        return new VideoActivationPolicy(mConfig);
    }

    public String[] getVideoDevicesList() {
        return new String[0];
    }

    public void setVideoDevice(String device) {
        mConfig.setString("video", "device", device);
    }

    public void setNativeVideoWindowId(Object window) {
        // Stored only; unlike the SIP engine, this stub renders no video into the window.
        mVideoWindow = window;
    }

    // ---- network and registration

    public boolean isNetworkReachable() {
        return mReachable;
    }

    public void setNetworkReachable(boolean reachable) {
        if (reachable == mReachable)
            return;

        mReachable = reachable;
        for (Account a : mAccounts) {
            if (reachable)
                register(a);
            else
                unregister(a, RegistrationState.None, "Registration impossible (network down)");
        }
    }

    public boolean isKeepAliveEnabled() {
        return mKeepAlive;
    }

    public void setKeepAliveEnabled(boolean enabled) {
        // Stored only; unlike the SIP engine, this stub sends no keep-alive packets.
        mKeepAlive = enabled;
    }

    public void refreshRegisters() {
        for (Account a : mAccounts)
            register(a);
    }

    // On the next iterate(): Ok only when the SIP server knows the user on that domain with the
    // password of the matching auth info.
    private void register(Account account) {
        post(() -> {
            if (!mReachable || !account.mParams.mRegisterEnabled || !mAccounts.contains(account))
                return;

            Address identity = account.mParams.mIdentity;
            account.mContact = new Address("sip", identity.getUsername(), identity.getDomain(), account.mParams.mContactUriParameters);
            setRegistration(account, RegistrationState.Progress, "Registration in progress").run();

            AuthInfo auth = findAuthInfo(null, identity.getUsername(), identity.getDomain());
            boolean ok = auth != null && SipServer.register(identity.getDomain(), identity.getUsername(), auth.mPassword, mEndpoint);
            setRegistration(account, ok ? RegistrationState.Ok : RegistrationState.Failed, ok ? "Registration successful" : "Unauthorized").run();
        });
    }

    private void unregister(Account account, RegistrationState state, String message) {
        if (account.mState == RegistrationState.None || account.mState == RegistrationState.Cleared)
            return;

        SipServer.unregister(account.mParams.mIdentity.getUsername(), mEndpoint);
        post(setRegistration(account, state, message));
    }

    // Sets the state at once; the returned event tells the listeners.
    private Runnable setRegistration(Account account, RegistrationState state, String message) {
        account.mState = state;
        return () -> fire(l -> l.onAccountRegistrationStateChanged(this, account, state, message));
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(params);
    }

    public void addAccount(Account account) {
        mAccounts.add(account);
        register(account);
    }

    public void removeAccount(Account account) {
        mAccounts.remove(account);
        if (mDefaultAccount == account)
            mDefaultAccount = null;
        unregister(account, RegistrationState.Cleared, "Registration cleared");
    }

    public void clearAccounts() {
        for (Account a : mAccounts)
            unregister(a, RegistrationState.Cleared, "Registration cleared");
        mAccounts.clear();
        mDefaultAccount = null;
    }

    public Account[] getAccountList() {
        return mAccounts.toArray(new Account[0]);
    }

    public Account getDefaultAccount() {
        return mDefaultAccount;
    }

    public void setDefaultAccount(Account account) {
        mDefaultAccount = account;
    }

    public void addAuthInfo(AuthInfo info) {
        mAuthInfos.add(info);
    }

    public void removeAuthInfo(AuthInfo info) {
        mAuthInfos.remove(info);
    }

    public void clearAllAuthInfo() {
        mAuthInfos.clear();
    }

    // The auth infos made here have no realm, so the realm takes no part.
    public AuthInfo findAuthInfo(String realm, String username, String domain) {
        for (AuthInfo a : mAuthInfos)
            if (a.mUsername.equals(username) && (domain == null || domain.equals(a.mDomain)))
                return a;
        return null;
    }

    // A bare username is taken in the default account's domain.
    public Address interpretUrl(String url) {
        return Address.parse(url, domain());
    }

    // ---- presence, microphone, audio devices

    public PresenceModel getPresenceModel() {
        return mPresenceModel;
    }

    public boolean isMicEnabled() {
        return mMicEnabled;
    }

    public void setMicEnabled(boolean enabled) {
        // Stored only; this stub captures no audio, so nothing is muted.
        mMicEnabled = enabled;
    }

    // Earpiece and speaker, and a Bluetooth device while Android has a headset connected.
    public AudioDevice[] getExtendedAudioDevices() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt != null && bt.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
            return new AudioDevice[] {mEarpiece, mSpeaker, new AudioDevice(AudioDevice.Type.Bluetooth, AudioDevice.Capabilities.CapabilityPlay, AudioDevice.Capabilities.CapabilityRecord)};
        return new AudioDevice[] {mEarpiece, mSpeaker};
    }

    public AudioDevice getDefaultOutputAudioDevice() {
        return mOutputDevice;
    }

    public AudioDevice getDefaultInputAudioDevice() {
        return mInputDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        mOutputDevice = device;
    }

    public void setInputAudioDevice(AudioDevice device) {
        mInputDevice = device;
    }

    // ---- calls and chat

    public CallParams createCallParams(Call call) {
        return call == null ? new CallParams() : call.getCurrentParams();
    }

    // From the default account; the INVITE goes out on the next iterate().
    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (!mReachable || mCalls.size() >= mConfig.getInt("sip", "max_calls", 10))
            return null;

        Address from = localAddress();
        Call call = new Call(this, true, address, address, params.copy(), null);
        mCalls.add(call);
        call.set(Call.State.OutgoingInit, "Starting outgoing call");
        post(() -> call.start(from == null ? null : from.getUsername()));
        return call;
    }

    public Call getCurrentCall() {
        // The first call in the list, whatever its state, unlike the SIP engine, which gives the
        // call that is currently running.
        return mCalls.isEmpty() ? null : mCalls.get(0);
    }

    public int getCallsNb() {
        return mCalls.size();
    }

    public Call[] getCalls() {
        return mCalls.toArray(new Call[0]);
    }

    public int terminateAllCalls() {
        for (Call c : new ArrayList<>(mCalls))
            c.terminate();
        return 0;
    }

    // The stand-in holds no conferences.
    public boolean isInConference() {
        return false;
    }

    public Conference getConference() {
        return null;
    }

    public ChatRoom createChatRoom(Address peer) {
        return new ChatRoom(this, peer);
    }

    public enum LogCollectionUploadState {
    }
}
