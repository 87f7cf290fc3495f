/*
 * Drives SIP calls on a Linphone Core for call forwarding. It places outgoing calls to services
 * and contacts, reacts to the call state changes the Core reports, plays the ringtone and
 * ringback, and routes call audio between speaker, earpiece, wired headset and Bluetooth. A Core
 * listener passes each state change to onCallStateChanged, which decides whether to auto-answer,
 * ring, decline, take audio focus, or clean up and notify ICallChangedListener subscribers. For
 * intercom services (SER_CFWI), a request is sent as a message instead of a SIP invite;
 * mCallRequested and mLastCalledContact then let a matching incoming call be answered
 * automatically. Phone call events update mPhoneCallActive and end or decline SIP calls, and
 * one-shot timers end outgoing calls whose streams are not running in time.
 */
package it.norbero.callforwarding_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.core.CallQuality;
import it.norbero.callforwarding_sdk.core.CallStatus;
import it.norbero.callforwarding_sdk.core.ECallQuality;
import it.norbero.callforwarding_sdk.core.ECallStatus;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.interfaces.IListenerBase;
import it.norbero.callforwarding_sdk.interfaces.IPhoneCallChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Conference;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.CoreListener;
import org.linphone.core.MediaDirection;
import org.linphone.core.Reason;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Singleton that is also a listener: onCallRequestResult receives the outcome of request messages,
 * and the onPhone* callbacks receive cellular call events. The constructor registers this object
 * with both the message and phone call managers.
 */
public final class UCFCallManager implements ISipMessageReceivedListener, IPhoneCallChangedListener {

    /**
     * Stream used for the ringback player and for adjustVolume, so volume keys and ringback share
     * the call volume instead of the ring volume.
     */
    private static final int LINPHONE_VOLUME_STREAM = AudioManager.STREAM_VOICE_CALL;
    private final AudioManager mAudioManager;
    private final Vibrator mVibrator;

    /**
     * Non-null only between startRinging and stopRinging; startRinging builds a new player only
     * when this is null, so a second call to it does not start a second ringtone.
     */
    private MediaPlayer mRingerPlayer;
    /**
     * Set by startRinging even when the player could not be set up, and read by onCallStateChanged
     * to stop ringing once the tracked ringing call moves to another state.
     */
    private boolean isRinging;
    /**
     * Ringback player for outgoing requests; null when no ringback is playing, which is also what
     * the delayed restart in startRingingBack checks.
     */
    private MediaPlayer mRingerBackPlayer;
    /**
     * True only after a focus request was granted; cleared when the last call is released, so a
     * denied request is retried on the next attempt.
     */
    private boolean mAudioFocused;
    /**
     * Seeded from the phone call manager's last state in the constructor, then kept current by the
     * onPhone* callbacks; an incoming SIP call is declined while it is true.
     */
    private boolean mPhoneCallActive;

    private final MediaSession mMediaSession;
    
    /**
     * Deferred "open audio" request: set by openAutoinsertionAudio when streams are not yet
     * running and consumed at StreamsRunning; most call entry points clear it so it cannot carry
     * over to a later call.
     */
    private boolean mOpenAudioRequested;
    private boolean mOpenAudioActive;
    /**
     * True from the moment a request message is sent to a SER_CFWI service until a full
     * resetCallData; while set, an incoming call that passes isCallRequestedValid is answered
     * without ringing.
     */
    private boolean mCallRequested;
    
    /**
     * Set by nextAutoinsertion while the current call is being ended; manageCallReleasedOrError
     * turns it into mNextAutoinsertionActive and then calls mNextCalledContact.
     */
    private boolean mNextAutoinsertionRequested;
    /**
     * While true, answerRingingCall does not decline the call placed to the next camera, and a
     * failed request result skips to the following camera instead of terminating.
     */
    private boolean mNextAutoinsertionActive;

    /**
     * The contact requested by the last callContact
     */
    private UCFServiceContact mLastCalledContact = null;
    /**
     * Camera chosen by nextAutoinsertion; answerRingingCall declines any ringing call while this
     * is set and the next autoinsertion is not yet active.
     */
    private UCFServiceContact mNextCalledContact = null;

    /**
     * A java.util.Timer cannot schedule again once cancelled, so each place that arms it cancels
     * the old Timer and creates a new one.
     */
    private Timer outgoingCallTimer = new Timer();
    // Intercom calls to a CFWI service use the longer timeout.
    private static final int OUTGOING_CALL_TIMER_AUTOINSERTION = 10000;
    /**
     * (120 + 10) * 1000 = 130000 ms.
     */
    private static final int OUTGOING_CALL_TIMER_INTERCOM = (120 + 10) * 1000;   // Timer in milliseconds.
    /**
     * Chosen by callContact; callCCTV arms the timer with whatever value was last stored here,
     * which starts at 10000 ms.
     */
    private int outgoingCallTimerTimeout = OUTGOING_CALL_TIMER_AUTOINSERTION;

    private List<ICallChangedListener> mCallChangedListeners = new ArrayList<>();

    /**
     * Cleared by destroy, so the next getInstance call builds a new manager and registers its
     * listeners again.
     */
    private static UCFCallManager instance;

    /**
     * Set by mantainAudioOutput and consumed once by autoRouteAudio(Activity), which then restores
     * the previous output instead of choosing one.
     */
    private boolean mAudioOutputMantained;

    /**
     * Registers this object as a message and phone call listener, obtains the audio and vibrator
     * services, and activates the media session. The Core listener is attached only if a Core
     * exists at this point; otherwise the Core reports no call state changes to this instance.
     */
    private UCFCallManager() {

        // The assignment inside the log call is what seeds mPhoneCallActive, so a phone call
        // already in progress when the manager starts is taken into account.
        Log.d("Service started with phone call state active? ", mPhoneCallActive = UCFPhoneCallManager.getInstance().isLastStateNotIdle());

        UCFMessageManager.getInstance().addListener(this);
        UCFPhoneCallManager.getInstance().setListener(this);
        mOpenAudioRequested = false;
        mOpenAudioActive = false;
        mCallRequested = false;
        mNextAutoinsertionRequested = false;
        mNextAutoinsertionActive = false;
        mCallChangedListeners = new ArrayList<>();
        mAudioManager = (AudioManager) UCFManager.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) UCFManager.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
        mAudioOutputMantained = false;
        mMediaSession = new MediaSession(UCFManager.getInstance().getContext(), "UCFCallManager");
        setupMediaSession();

        mIncomingCallVideoFound = false;

        // Video capture is disabled and display enabled, so calls made through this Core can show
        // remote video but send none.
        Core lc = UCFManager.getCore();
        if (lc != null) {
            lc.setVideoCaptureEnabled(false);
            lc.setVideoDisplayEnabled(true);
            lc.addListener(lcListener);
        }
    }

    /**
     * Lazily creates the single instance; synchronized so that two threads calling it at the same
     * time cannot each build a manager and register duplicate listeners.
     */
    public static synchronized UCFCallManager getInstance() {
        if (instance == null) {
            instance = new UCFCallManager();
        }
        return instance;
    }

    /**
     * A listener already in the list is not added again, so it receives each event once.
     */
    public void addListener(ICallChangedListener listener) {
        if (!mCallChangedListeners.contains(listener)) {
            mCallChangedListeners.add(listener);
        }
    }

    /**
     * Takes the common base type so one call removes the object from whichever of the three
     * listener lists it is in.
     */
    public void removeListener(IListenerBase listener) {
        if (mCallChangedListeners.contains(listener)) {
            mCallChangedListeners.remove(listener);
        }
        if (audioOutputChangedListeners.contains(listener)) {
            audioOutputChangedListeners.remove(listener);
        }
        if (audioDeviceCommandListeners.contains(listener)) {
            audioDeviceCommandListeners.remove(listener);
        }
    }

    //----------------------------------------------------------------------------------------------
    // AUDIO OUTPUT
    //----------------------------------------------------------------------------------------------

    private IAudioOutputChangedListener.EAudioOutput mCurrentAudioOutput;
    private final List<IAudioOutputChangedListener> audioOutputChangedListeners = new ArrayList<>();

    /**
     * A new listener is told the current output immediately if one has been set, so a screen that
     * subscribes late still shows the right route.
     */
    public void addListener(IAudioOutputChangedListener listener) {
        if (!audioOutputChangedListeners.contains(listener)) {
            audioOutputChangedListeners.add(listener);
            if (mCurrentAudioOutput != null) {
                listener.onAudioOutputChanged(mCurrentAudioOutput);
            }
        }
    }

    /**
     * The value is stored before listeners run, so a listener that calls getCurrentAudioOutput
     * during the callback sees the new output.
     */
    private void updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput output) {
        mCurrentAudioOutput = output;
        for (IAudioOutputChangedListener listener : audioOutputChangedListeners) {
            listener.onAudioOutputChanged(output);
        }
    }

    /**
     * Records the last state passed to updateBluetoothAudioState.
     */
    private UCFBluetoothManager.EBluetoothAudioState mCurrentBluetoothAudioState;
    private final List<IAudioDeviceCommandListener> audioDeviceCommandListeners = new ArrayList<>();

    /**
     * Unlike audio output listeners, command listeners get no initial callback; commands are only
     * sent when a media button or Bluetooth event arrives.
     */
    public void addListener(IAudioDeviceCommandListener listener) {
        if (!audioDeviceCommandListeners.contains(listener)) {
            audioDeviceCommandListeners.add(listener);
        }
    }

    private void updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand command) {
        for (IAudioDeviceCommandListener listener : audioDeviceCommandListeners) {
            listener.onAudioDeviceCommandChanged(command);
        }
    }



    /**
     * Only onMediaButtonEvent acts; the transport callbacks just log. The session is made active
     * at the end so headset button presses are delivered here.
     */
    void setupMediaSession() {
        MediaSession.Callback callback = new MediaSession.Callback() {
            @Override
            public void onPlay() {
                Log.d("[UCFManager] MediaButton onPlay");
            }

            @Override
            public void onPause() {
                Log.d("[UCFManager] MediaButton onPause");
            }

            @Override
            public void onSkipToNext() {
                Log.d("[UCFManager] MediaButton onSkipToNext");
            }

            @Override
            public void onSkipToPrevious() {
                Log.d("[UCFManager] MediaButton onSkipToPrevious");
            }

            @Override
            public void onStop() {
                Log.d("[UCFManager] MediaButton onStop");
            }

            @Override
            public void onSeekTo(long pos) {
                Log.d("[UCFManager] MediaButton onSeekTo");
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                Log.d("[UCFManager] MediaButton event!");
                // Returning false reports the event as not handled, so intents other than media
                // button presses are left alone.
                if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) return false;

                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) return false;

                // Only key-down acts, so one press, which also sends a key-up, yields a single
                // command.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                Log.i("[UCFManager] MediaButton pressed!");

                // A ringing call turns the press into ACCEPT_CALL; with nothing ringing,
                // TERMINATE_CALL is sent in both branches and only the log line differs.
                if (UCFCallManager.getInstance().isCallRinging()) {
                    updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.ACCEPT_CALL);
                    Log.i("[UCFManager] Accepting call on media button press event!");
                } else {
                    if (UCFCallManager.getInstance().isCallRequested() || UCFCallManager.getInstance().isCallActive()){
                        updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL);
                        Log.i("[UCFManager] Terminating call on media button press event!");
                    } else {
                        updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.TERMINATE_CALL);
                    }
                }
                return true;
            }
        };

        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(callback);
        mMediaSession.setActive(true);
    }

    /**
     * Short accessor used wherever profile bandwidth settings are applied to call params.
     */
    private BandwidthManager bm() {
        return BandwidthManager.getInstance();
    }

    /**
     * Passing null headers makes the four-argument overload send the call with video disabled and
     * the video direction set to RecvOnly.
     */
    private void inviteAddress(Address lAddress, boolean videoEnabled, boolean low_bandwidth) throws CoreException {
        inviteAddress(lAddress, videoEnabled, low_bandwidth, null);
    }

    /**
     * Set from outside this class; isEarlyMediaAllowed reports false while it is false.
     */
    private boolean mIncomingCallVideoFound;

    public void setIncomingCallVideoFound(boolean incomingCallVideoFound) {
        mIncomingCallVideoFound = incomingCallVideoFound;
    }

    /**
     * Params of the last outgoing invite, kept after the call is placed;
     * isRequestedOrActiveCallIntercom and isRequestedOrActiveCallAutoinsertion read its video flag
     * and custom headers.
     */
    CallParams outgoingParams;
    /**
     * Builds params from the Core's defaults, applies the bandwidth profile, then chooses video
     * from the headers argument. For example, callCCTV to a SER_CFWB service passes a map with a
     * mac header, so video is enabled; callIntercom passes null, so video stays disabled with
     * direction RecvOnly.
     */
    private void inviteAddress(Address lAddress, boolean videoEnabled, boolean low_bandwidth, Map<String, String> headers) throws CoreException {
        mOpenAudioRequested = false;
        Core lc = UCFManager.getCore();

        CallParams params = lc.createCallParams(null);
        bm().updateWithProfileSettings(lc, params);

        // Video starts disabled and is turned on only in the headers branch below.
        params.setVideoEnabled(false);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                params.addCustomHeader(entry.getKey(), entry.getValue());
            }
            params.setVideoEnabled(true);
        } else {
            params.setVideoDirection(MediaDirection.RecvOnly);
        }
        if (low_bandwidth) {
            params.setLowBandwidthEnabled(true);
            Log.d("Low bandwidth enabled in call params");
        }

        // Stored before the invite so later checks can inspect the headers and video flag this
        // call was placed with.
        outgoingParams = params;

        lc.inviteAddressWithParams(lAddress, params);
    }

    /**
     * Used to open audio on an autoinsertion that answerRingingCall accepted with RecvOnly audio:
     * the current params are changed to SendRecv and sent with update. Returns false without
     * changing the call when there is no current call.
     */
    public boolean reinviteWithAudio() {
        mOpenAudioRequested = false;
        mOpenAudioActive = true;
        Call call = UCFManager.getCore().getCurrentCall();

        if (call == null) {
            Log.e("Trying to reinviteWithVideo while not in call: doing nothing");
            return false;
        }
        
        CallParams params = call.getCurrentParams();
        // Enable also the audio stream
        params.setAudioDirection(MediaDirection.SendRecv);
        call.update(params);
        
        return true;
    }

    /**
     * Sends an update only when video is currently off and the bandwidth profile turns it on; in
     * every other case it returns false and leaves the call unchanged.
     */
    private boolean reinviteWithVideo() {
        mOpenAudioRequested = false;
        Core lc = UCFManager.getCore();
        Call call = lc.getCurrentCall();

        if (call == null) {
            Log.e("Trying to reinviteWithVideo while not in call: doing nothing");
            return false;
        }

        CallParams params = call.getCurrentParams();
        if (params.isVideoEnabled()) {
            return false;
        }
        bm().updateWithProfileSettings(lc, params);
        if (!params.isVideoEnabled()) {
            return false;
        }

        call.update(params);
        return true;
    }

    /**
     * Reapplies the bandwidth profile to the current call's params and sends them as an update;
     * does nothing without a current call.
     */
    private void reinvite() {
        mOpenAudioRequested = false;
        Core lc = UCFManager.getCore();
        Call call = lc.getCurrentCall();
        
        if (call == null) {
            Log.e("Trying to reinvite while not in call: doing nothing");
            return;
        }
        
        CallParams params = call.getCurrentParams();
        bm().updateWithProfileSettings(lc, params);
        call.update(params);
    }

    public void updateCall() {
        Core lc = UCFManager.getCore();
        Call call = lc.getCurrentCall();
        
        // With no current call the method only logs and returns.
        if (call == null) {
            Log.e("Trying to updateCall while not in call: doing nothing");
            return;
        }

        CallParams params = call.getCurrentParams();
        bm().updateWithProfileSettings(lc, params);
        call.update(null);
    }

    /**
     * Returns Idle when there is no Core or no current call, otherwise the Core state mapped
     * through CallStatus; the outgoing call timer and openAutoinsertionAudio compare this with
     * StreamsRunning.
     */
    public synchronized ECallStatus getActiveCallStatus() {
        Core lc = UCFManager.getCore();
        if (lc == null) {
            return ECallStatus.Idle;
        }
        Call call = lc.getCurrentCall();
        if (call == null) {
            return ECallStatus.Idle;
        } else {
            return CallStatus.valueOf(call.getState());
        }
    }

    Call ringingCall; //Set when an incoming call starts ringing
    private Call getRingingCall() {
        return ringingCall;
    }
    /**
     * Asks the Core for calls in IncomingReceived or IncomingEarlyMedia and does not look at the
     * ringingCall field, so the two can disagree if ringingCall is stale.
     */
    public boolean isCallRinging(){
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return false;
        Collection<Call.State> states = new ArrayList<Call.State>();
        states.add(Call.State.IncomingReceived);
        states.add(Call.State.IncomingEarlyMedia);
        return LinphoneUtils.getCallsInState(UCFManager.getLcIfManagerNotDestroyedOrNull(), states).size() > 0;
    }
    /**
     * Falls back from the display name to the remote username and finally to an empty string, so
     * callers always get a non-null value.
     */
    public String getRingingCallerName() {
        String caller = UCFCallManager.getInstance().getRingingCallDisplayName();
        if (caller == null) caller = UCFCallManager.getInstance().getRingingCallAddressName();
        if (caller == null) caller = "";
        return caller;
    }
    /**
     * Looks up a service by the To username. With a service, its name is used, and for SER_CFWI
     * the remote display name is put in front: for example, remote "Front door" and service "Home"
     * give "Front door (Home)". Without a service, the remote display name alone is returned.
     */
    private String getRingingCallDisplayName(){
        if (!isCallRinging()) return null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return null;
        if (getRingingCall() == null) return null;
        String display_name = null;

        String username = getRingingCall().getToAddress().getUsername(); //"Username" of the To is the destination username of the sip address
        UCFService service = null;
        if (username != null) {
            service = UCFServiceManager.getInstance().getServiceBySipUsername(username);
        }
        if (service != null) {
            display_name = service.getName();
            if (service.getType() == UCFService.Type.SER_CFWI) {
                // For intercoms, keep the personalized label as well
                String intercomName = getRingingCall().getRemoteAddress().getDisplayName();
                if (intercomName != null) {
                    display_name = intercomName + " (" + display_name + ")";
                }
            }
        } else {
            display_name = getRingingCall().getRemoteAddress().getDisplayName();
        }

        return display_name;
    }
    /**
     * Returns the remote username of the tracked ringing call, or null when nothing rings or no
     * call is tracked.
     */
    private String getRingingCallAddressName(){
        if (!isCallRinging()) return null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return null;
        if (getRingingCall() == null) return null;

        return getRingingCall().getRemoteAddress().getUsername() ;
    }
    /**
     * Reports Released when no call rings; otherwise it reports the state of the tracked
     * ringingCall.
     */
    public ECallStatus getRingingCallStatus() {
        if (!isCallRinging()){
            return ECallStatus.Released;
        } else {
            return CallStatus.valueOf(getRingingCall().getState());
        }
    }
    public boolean isCallRequested(){ return mCallRequested; }
    /**
     * A requested call is valid when a request is pending, the requested contact's service still
     * exists, and the incoming To username (or the remote username when To has none) is null or
     * equals this app instance's SIP username. It reads ringingCall, which onCallStateChanged sets
     * just before calling this.
     */
    public boolean isCallRequestedValid() {
        if (!mCallRequested) return false;
        if (mLastCalledContact == null) return false;
        String requestedServiceId = mLastCalledContact.getServiceId();
        String asked_username = ringingCall.getToAddress().getUsername();
        if (asked_username == null) asked_username = ringingCall.getRemoteAddress().getUsername();
        if ((UCFServiceManager.getInstance().getServiceById(requestedServiceId) != null) &&
                (asked_username == null || asked_username.equals(UCFManager.getInstance().getAppInstanceSipCredentials().getUsername()))){
            // Request coming from us: service exists and sip address is either null
            // or equal to the one of the current session
            return true;
        } else {
            Log.d("[UCFCallManager] Call requested is not valid: ", asked_username, " is not equal to ", UCFManager.getInstance().getAppInstanceSipCredentials().getUsername());
            return false;
        }
    }

    /**
     * Looks only at the first call in the Core's list; any state other than the two incoming
     * ringing states counts as active, so outgoing calls in progress are active too.
     */
    public boolean isCallActive() {
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return false;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull().getCallsNb() < 1) return false;
        Call[] calls = UCFManager.getLcIfManagerNotDestroyedOrNull().getCalls();
        if (calls.length < 1) return false;
        Call activeCall = calls[0];
        return ((activeCall != null) && (activeCall.getState() != Call.State.IncomingReceived) && (activeCall.getState() != Call.State.IncomingEarlyMedia));
    }


    
    /**
     * Falls back from display name to remote username, then to the name of the last called
     * contact, then to an empty string.
     */
    public String getActiveCallerName() {
        String caller = UCFCallManager.getInstance().getActiveCallDisplayName();
        if (caller == null) caller = UCFCallManager.getInstance().getActiveCallAddressName();
        if (caller == null && mLastCalledContact != null) caller = mLastCalledContact.getName();
        if (caller == null) caller = "";
        return caller;
    }
    public String getActiveCalleeDeviceName() {
        if (mLastCalledContact == null) return "";
        return mLastCalledContact.getName();
    }
    /**
     * Same lookup as the ringing variant, but on the first call of the Core; when the To username
     * is null, the remote username is used to find the service.
     */
    private String getActiveCallDisplayName(){
        if (!isCallActive()) return null;
        
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull().getCallsNb() < 1) return null;
        Call[] calls = UCFManager.getLcIfManagerNotDestroyedOrNull().getCalls();
        if (calls.length < 1) return null;
        Call activeCall = calls[0];

        String display_name = null;
        UCFService service;

        String username = activeCall.getToAddress().getUsername(); //"Username" of the To is the destination username of the sip address
        if (username != null) {
            service = UCFServiceManager.getInstance().getServiceBySipUsername(username);
        } else {
            service = UCFServiceManager.getInstance().getServiceBySipUsername(activeCall.getRemoteAddress().getUsername()); //"Username" of the From is the personal username of the sip address of the called service
        }
        if (service != null) {
            display_name = service.getName();
            if (service.getType() == UCFService.Type.SER_CFWI) {
                // For intercoms, keep the personalized label as well
                String intercomName = activeCall.getRemoteAddress().getDisplayName();
                if (intercomName != null) {
                    display_name = intercomName + " (" + display_name + ")";
                }
            }
        } else {
            display_name = activeCall.getRemoteAddress().getDisplayName();
        }

        return display_name;
    }
    private String getActiveCallAddressName(){
        if (!isCallActive()) return null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull().getCallsNb() < 1) return null;
        Call[] calls = UCFManager.getLcIfManagerNotDestroyedOrNull().getCalls();
        if (calls.length < 1) return null;
        Call activeCall = calls[0];

        return activeCall.getRemoteAddress().getUsername() ;
    }
    /**
     * None when no call is active; Medium when a call is active but the Core reports no current
     * call to read quality from.
     */
    public ECallQuality getActiveCallCurrentQuality() {
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null || !isCallActive()) {
            return ECallQuality.None;
        }
        Call curCall = UCFManager.getLcIfManagerNotDestroyedOrNull().getCurrentCall();
        return (curCall != null) ? CallQuality.valueOf(curCall.getCurrentQuality()) : ECallQuality.Medium;
    }
    ECallQuality getActiveCallAverageQuality() {
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null || !isCallActive()) {
            return ECallQuality.None;
        }
        Call curCall = UCFManager.getLcIfManagerNotDestroyedOrNull().getCurrentCall();
        return (curCall != null) ? CallQuality.valueOf(curCall.getAverageQuality()) : ECallQuality.Medium;
    }
    
    //----------------------------------------------------------------------------------------------
    // LISTENER HANDLING
    //----------------------------------------------------------------------------------------------

    private final CoreListener lcListener = new LinphoneCoreListenerBase(){
        @Override
        public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
            // Delegates to the outer method so all state handling lives in one place that can also
            // be called directly.
            UCFCallManager.this.onCallStateChanged(lc, call, state, message);
        }
    };

    /**
     * Runs on each Core call state change. Steps run in order and several return early, so where a
     * new branch is added matters. It handles ringing and auto-answer first, then audio setup on
     * Connected, cleanup on Released, Error and End, deferred audio and output routing on
     * StreamsRunning, and finally incoming-call notification.
     */
    public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {

        Log.d("[UCFCallManager] Call state ", state, " with video direction " + call.getCurrentParams().getVideoDirection());
        // A state change arriving before the app service is ready is dropped, not replayed later.
        if (!UCFAppService.isReady()) {
            Log.i("[UCFCallManager] Service not ready, discarding call state change to ", ((state != null) ? state.toString() : "null"));
            return;
        }

        Core core = UCFManager.getCore();
        if (core == null) {
            Log.i("[UCFCallManager] Core is null");
            return;
        }


        // With incoming calls disabled, only the outgoing states and Released, Error and End go
        // on; every other state, including Connected and StreamsRunning, takes this return, where
        // declineCall acts only if a call is ringing.
        if (((state != Call.State.OutgoingInit) && (state != Call.State.OutgoingProgress) && (state != Call.State.OutgoingRinging) && (state != Call.State.Released) && (state != Call.State.Error) && (state != Call.State.End)) && !UCFCustoms.getInstance().isIncomingEnabled() ) {
            UCFCallManager.getInstance().declineCall();
            return;
        }

        Log.i("[UCFCallManager] New call state [", state, "]");

        // An incoming call that is not the current call and replaces another call is ignored
        // entirely, so it neither rings nor triggers any later step.
        if (state == Call.State.IncomingReceived &&
                !call.equals(lc.getCurrentCall())) {
            if (call.getReplacedCall()!=null) {

                return;
            }
        }

        // Ringing logic runs only when this is the only call, so a second incoming call during an
        // existing call does not ring here.
        if (state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia) {
            if (core.getCallsNb() == 1) {
                if (UCFCallManager.getInstance().isPhoneCallActive()) {
                    Log.d("[UCFCallManager] Incoming call when a phone call is active");
                    UCFCallManager.getInstance().declineCall();
                    return;
                } else {
                    // Stored before isCallRequestedValid runs, because that check reads the To
                    // address of ringingCall.
                    UCFCallManager.getInstance().ringingCall = call;
                    if (state == Call.State.IncomingReceived) {
                        // A call answering our own pending request stops the ringback and is
                        // answered at once; the return also skips the later steps, including the
                        // onIncomingCall notification.
                        if (UCFCallManager.getInstance().isCallRequested() && UCFCallManager.getInstance().isCallRequestedValid() ){
                            Log.d("[UCFCallManager] Call coming from a request");
                            stopRingingBack();
                            UCFCallManager.getInstance().answerRingingCall();
                            return;
                        } else {
                            Log.d("[UCFCallManager] Call is not coming from a request");
                            // Clears any pending request first. If no request is pending and
                            // calls[0] is addressed to a username beginning with "cfwunique",
                            // terminateActiveCall's fallback branch ends all calls, including this
                            // one.
                            UCFCallManager.getInstance().terminateActiveCall(true);
                            UCFAppService.getInstance().startIncomingCallManagement();
                            startRinging();
                        }
                    } else {
                        //Early media
                        startRinging();
                    }
                }
            }
        } else if ((call == UCFCallManager.getInstance().ringingCall && isRinging) || UCFCallManager.getInstance().isCallRequested()) {
            stopRinging();
        }

        // Incoming call handling in the app service runs only while the state is IncomingReceived
        // and is stopped on any other state.
        if (state != Call.State.IncomingReceived) UCFAppService.getInstance().stopIncomingCallManagement();

        // Audio focus and in-call mode are set only for the first connected call; a second call
        // finds them already set.
        if (state == Call.State.Connected) {
            if (core.getCallsNb() == 1) {
                requestAudioFocus();
                Compatibility.setAudioManagerInCallMode(mAudioManager);
            }
            if (Hacks.needSoftvolume()) {
                Log.w("[UCFCallManager] Using soft volume audio hack");
                // The argument 0 is not negative, so adjustVolume raises the stream by one step.
                adjustVolume(0);
            }
        }

        if (state == Call.State.OutgoingEarlyMedia) {
            Compatibility.setAudioManagerInCallMode(mAudioManager);
        }

        // With no calls left, the Core is unmuted, focus is abandoned and the audio mode is reset
        // to normal, but only if no cellular call is in progress, so a phone call's audio mode is
        // left untouched. manageCallReleasedOrError runs whether or not other calls remain.
        if (state == Call.State.Released || state == Call.State.Error) {
            Log.d("[UCFCallManager] Sip call released or error!");

            UCFProximitySensorHandler.deactivate();

            if (core.getCallsNb() == 0) {
                UCFManager.getInstance().setMuted(false);
                if (mAudioFocused) {
                    int res = mAudioManager.abandonAudioFocus(null);
                    Log.d("[UCFCallManager] Audio focus released a bit later: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
                    mAudioFocused = false;
                }

                Context lContext = UCFManager.getInstance().getContext();
                if (lContext != null) {
                    TelephonyManager tm = (TelephonyManager) lContext.getSystemService(Context.TELEPHONY_SERVICE);
                    boolean isInCall = (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE);

                    if (!isInCall) {
                        Log.d("[UCFCallManager] ---AudioManager: back to MODE_NORMAL");
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        Log.d("[UCFCallManager] All call terminated, routing back to earpiece");
                    }
                }
            }
            
            manageCallReleasedOrError();
        }

        // The SCO link is turned off if Bluetooth was the chosen output or SCO is on, so audio
        // does not stay on the headset after the call.
        if (state == Call.State.End) {
            if (UCFCallManager.getInstance().getCurrentAudioOutput() == IAudioOutputChangedListener.EAudioOutput.Bluetooth
                    || mAudioManager.isBluetoothScoOn()) {
                //  If BT headset is used, SCO needs to be disabled
                UCFBluetoothManager.getInstance().disableBluetoothSCO();
            }
            UCFProximitySensorHandler.deactivate();
        }
        
        // A deferred open-audio request runs before listeners are told streams are running. For
        // requested calls the output is reapplied: Bluetooth stays Bluetooth, earpiece or wired
        // headset maps to Earpiece, and Speaker or no recorded output maps to Speaker.
        if (state == Call.State.StreamsRunning) {
            if (mOpenAudioRequested) {
                executeOpenAutoinsertionAudio();
                mOpenAudioRequested = false;
            }
            for (ICallChangedListener listener : mCallChangedListeners) {
                listener.onCallStreamsRunning();
            }

            if (isCallRequested()) {
                if (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Bluetooth) {
                    routeAudioOutput(AudioDevice.Type.Bluetooth);
                } else if ((mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.EarSpeaker) || (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Headset)) {
                    routeAudioOutput(AudioDevice.Type.Earpiece);
                } else {
                    routeAudioOutput(AudioDevice.Type.Speaker);
                }
            }
        }

        // When the remote adds video that is not active locally, automatic video acceptance is off
        // and no conference is running, the update is deferred so the Core does not answer it by
        // itself; deferUpdate returns 0 on success.
        if (state == Call.State.UpdatedByRemote) {
            //If we asked for a voice call and received an interrogation from the remote
            boolean remoteVideo = call.getRemoteParams().isVideoEnabled();
            boolean localVideo = call.getCurrentParams().isVideoEnabled();
            boolean acceptVideoCallEnabled = UCFCustoms.getInstance().shouldAutomaticallyAcceptVideoRequests();

            if (remoteVideo && !localVideo && !acceptVideoCallEnabled && !UCFManager.getCore().isInConference()) {
                if (call.deferUpdate() == 0) {
                    Log.d("Call defer update success!");
                } else {
                    Log.d("Call defer update failed!");
                }
            }
        }

        // Listeners get onIncomingCall on each state change during which an unrequested call is in
        // IncomingReceived and no phone call is active, so they may be notified more than once for
        // the same call.
        if (isIncomingCallActive()) {
            for (ICallChangedListener listener : mCallChangedListeners) {
                listener.onIncomingCall();
            }
        }
    }

    /**
     * Called on Released or Error, by terminateActiveCall for a request that never became a call,
     * and by nextAutoinsertion when nothing is active. A pending next autoinsertion places the
     * next call here; otherwise, once no call is active, call data is fully reset and listeners
     * get onCallTerminated.
     */
    private void manageCallReleasedOrError() {
        
            if (mNextAutoinsertionRequested) {
                Log.d("[UCFCallManager] Next autoinsertion requested!");
                
                // The active flag is set before callContact so answerRingingCall accepts the call
                // to the next camera instead of declining it.
                mNextAutoinsertionActive = true;
                mNextAutoinsertionRequested = false;
                
                // Relies on nextAutoinsertion having set mNextCalledContact before raising the
                // requested flag; callContact then replaces mLastCalledContact and may set
                // mCallRequested again.
                callContact(mNextCalledContact.getId());
                
                // Cleared after the call is placed so answerRingingCall's pending-next-contact
                // guard no longer declines calls.
                mNextCalledContact = null;
            } else {
                Log.d("[UCFCallManager] Notifying closed sip call!");
                if (!isCallActive()) {
                    resetCallData(true);
                    for (ICallChangedListener listener : mCallChangedListeners) {
                        listener.onCallTerminated();
                    }
                }
            }
    }

    /**
     * Requests transient focus on the voice call stream with no change listener.
     */
    private void requestAudioFocus() {

        if (!mAudioFocused) {
            int lRequestAudioFocusResult = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.d("[UCFManager] Audio focus requested: " + (lRequestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED?"Granted":"Denied"));
            if (lRequestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mAudioFocused=true;
        }
    }

    /**
     * Vibrates unless the ringer is silent. The pattern {0, 1000, 1000} with repeat index 1 starts
     * at once, then alternates 1000 ms on and 1000 ms off until stopRinging cancels it.
     */
    synchronized void startRinging() {
        if (Hacks.needGalaxySAudioHack())
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
        try {
            // Vibrate unless the ringer is silent
            if (mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE || mAudioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
                if (mVibrator!=null) {
                    mVibrator.vibrate(new long[] {0, 1000, 1000}, 1);
                }
            }

            if (mRingerPlayer == null) {
                requestAudioFocus();
                mRingerPlayer = new MediaPlayer();
                mRingerPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                String ringtone = UCFCustoms.getInstance().getRingtone();
                try {
                    if (ringtone.startsWith("content://")) {
                        mRingerPlayer.setDataSource(UCFManager.getInstance().getContext(), Uri.parse(ringtone));
                    } else {
                        try (FileInputStream fis = new FileInputStream(ringtone)) {
                            mRingerPlayer.setDataSource(fis.getFD());
                        }
                    }
                } catch (Exception e) {
                    Log.e(e, "Cannot set ringtone");
                    try (FileInputStream fis = new FileInputStream(UCFManager.getInstance().getRingSoundFile())) {
                        mRingerPlayer.setDataSource(fis.getFD());
                    }
                }
                mRingerPlayer.prepare();
                mRingerPlayer.setLooping(true);
                mRingerPlayer.start();
            } else {
                Log.w("already ringing");
            }
        } catch (Exception e) {
            Log.e(e, "cannot handle incoming call");
        }
        isRinging = true;
    }

    /**
     * Each step checks for null, so calling it when nothing rings just cancels vibration, resets
     * the audio mode for the Galaxy S hack and clears the flag.
     */
    synchronized void stopRinging() {
        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer.release();
            mRingerPlayer = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        if (Hacks.needGalaxySAudioHack())
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        isRinging = false;
    }

    /**
     * Plays the ringback file on the voice call stream. On completion the player pauses and is
     * restarted 1000 ms later on the UI thread; the restart checks for null, so a stopRingingBack
     * in that gap ends the loop.
     */
    void startRingingBack() {
        try {
            if (mRingerBackPlayer == null) {
                requestAudioFocus();
                mRingerBackPlayer = new MediaPlayer();
                mRingerBackPlayer.setAudioStreamType(LINPHONE_VOLUME_STREAM);
                try (FileInputStream fis = new FileInputStream(UCFManager.getInstance().getRingbackSoundFile())) {
                    mRingerBackPlayer.setDataSource(fis.getFD());
                }
                mRingerBackPlayer.prepare();
                mRingerBackPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        if (mRingerBackPlayer!=null) {
                            mRingerBackPlayer.pause();
                            // Restart the ring back after a one second pause
                            final Runnable restart = new Runnable(){
                                @Override
                                public void run() {
                                    if (mRingerBackPlayer != null) {
                                        mRingerBackPlayer.start();
                                    }
                                }
                            };
                            UIThreadDispatcher.dispatchDelayed(restart, 1000);
                        }
                    }
                });
                mRingerBackPlayer.start();
            } else {
                Log.w("already ringing back");
            }
        } catch (Exception e) {
            Log.e(e, "cannot reproduce ring back");
        }
    }
    /**
     * Releases the player and sets it to null, which also cancels any pending restart from the
     * completion listener.
     */
    void stopRingingBack() {
        if (mRingerBackPlayer != null) {
            mRingerBackPlayer.stop();
            mRingerBackPlayer.release();
            mRingerBackPlayer = null;
        }
    }

    /**
     * Only the sign matters: a negative value lowers the call volume by one step, and zero or
     * positive raises it; the system volume UI is shown.
     */
    public void adjustVolume(int i) {
        int direction = (i<0) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE;
        mAudioManager.adjustStreamVolume(LINPHONE_VOLUME_STREAM, direction, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * When the output is kept, the last recorded output is restored once: Bluetooth or Speaker as
     * recorded, and anything else, including none, to the receiver. Otherwise the priority is
     * Bluetooth headset, then wired headset on the receiver route, then speaker.
     */
    public synchronized void autoRouteAudio(Activity context) {
        if (mAudioOutputMantained){
            // Keep last output audio mode enabled
            if (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Bluetooth)
                routeAudioToBluetooth(context);
            else if (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Speaker)
                routeAudioToSpeaker(context);
            else
                routeAudioToReceiver(context);

            mAudioOutputMantained = false;
        } else {
            if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                routeAudioToBluetooth(context);
            } else if (UCFHeadsetPlugManager.getInstance().isHeadsetPlugged()) {
                routeAudioToReceiver(context);
            } else {
                routeAudioToSpeaker(context);
            }
        }
    }
    /**
     * Same priority as the Activity variant but with no proximity sensor handling and no
     * kept-output check.
     */
    synchronized void autoRouteAudio() {
        Log.d("[UCFCallManager] Auto audio routing...");
        if (UCFBluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            routeAudioToBluetooth();
        } else if (UCFHeadsetPlugManager.getInstance().isHeadsetPlugged()) {
            routeAudioToReceiver();
        } else {
            routeAudioToSpeaker();
        }
    }
    /**
     * The proximity sensor is enabled only when the earpiece is used without a wired headset, so
     * the screen turns off near the face but not while a headset is in use.
     */
    public synchronized void routeAudioToReceiver(Activity context) {
        if (!UCFHeadsetPlugManager.getInstance().isHeadsetPlugged()) {
            // enable proximity sensor
            UCFProximitySensorHandler.getInstance(context).activate();
        } else {
            // if headset plugged, headset shall be use to speak
            UCFProximitySensorHandler.getInstance(context);
            UCFProximitySensorHandler.deactivate();
        }
        routeAudioToReceiver();
    }
    synchronized void routeAudioToReceiver() {
        Log.d("[UCFCallManager] Routing audio to receiver...");
        routeAudioToSpeakerHelper(false);
    }
    public void routeAudioToSpeaker(Activity context) {
        UCFProximitySensorHandler.getInstance(context);
        UCFProximitySensorHandler.deactivate();
        routeAudioToSpeaker();
    }
    synchronized void routeAudioToSpeaker() {
        Log.d("[UCFCallManager] routeAudioToSpeaker called...");
        routeAudioToSpeakerHelper(true);
    }
    /**
     * SCO is turned off first so Bluetooth does not keep the audio. The non-speaker route is
     * reported as Headset when a wired headset is plugged and as EarSpeaker otherwise, though the
     * device type routed is Earpiece in both cases.
     */
    private synchronized void routeAudioToSpeakerHelper(boolean speakerOn) {
        Log.d("[UCFCallManager] routeAudioToSpeakerHelper called (speakerOn:"+speakerOn+")...");
        UCFBluetoothManager.getInstance().disableBluetoothSCO();
        UCFCallManager.getInstance().routeAudioOutput(speakerOn ? AudioDevice.Type.Speaker : AudioDevice.Type.Earpiece);
        if (speakerOn) {
            updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.Speaker);
        } else {
            if (UCFHeadsetPlugManager.getInstance().isHeadsetPlugged()) {
                updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.Headset);
            } else {
                updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.EarSpeaker);
            }
        }
    }
    public synchronized void routeAudioToBluetooth(Activity context) {
        Log.d("[UCFCallManager] routeAudioToBluetooth(ctx) called...");
        UCFProximitySensorHandler.getInstance(context);
        UCFProximitySensorHandler.deactivate();
        routeAudioToBluetooth();

    }
    /**
     * Routes output to the Bluetooth device type and reports Bluetooth to listeners; SCO is not
     * enabled here.
     */
    synchronized void routeAudioToBluetooth() {
        Log.d("[UCFCallManager] routeAudioToBluetooth called...");
        UCFCallManager.getInstance().routeAudioOutput(AudioDevice.Type.Bluetooth);
        updateAudioOutputChangedListeners(IAudioOutputChangedListener.EAudioOutput.Bluetooth);
    }
    /**
     * The condition reduces to state == CONNECTED, because its first part is false only for
     * DISCONNECTED. A headset connecting while a call rings makes listeners accept the call; the
     * state is recorded in every case.
     */
    void updateBluetoothAudioState(UCFBluetoothManager.EBluetoothAudioState state) {
        Log.d("[UCFCallManager] updateBluetoothAudioState called...");
        if (!((mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.Bluetooth) && (state == UCFBluetoothManager.EBluetoothAudioState.DISCONNECTED)) && state == UCFBluetoothManager.EBluetoothAudioState.CONNECTED) {
            Log.i("[UCFCallManager] Bluetooth connected during incoming call: accept call!");
            if (UCFCallManager.getInstance().isCallRinging()) {
                updateAudioDeviceCommandListeners(IAudioDeviceCommandListener.EAudioDeviceCommand.ACCEPT_CALL);
            }
        }
        mCurrentBluetoothAudioState = state;
    }

    /**
     * Wraps the single type in a list and selects an output, not an input, device.
     */
    public void routeAudioOutput(AudioDevice.Type outputAudioDeviceType) {
        routeAudio(Collections.singletonList(outputAudioDeviceType), true);
    }
    /**
     * Looks for a device of the given types with play or record capability, first with the driver
     * of the Core's current default device, then with any driver. The device is applied to a
     * running conference, else to the current call, else as the Core default. The last branch is
     * reached only when a device was found, which needs a non-null Core, since the device list is
     * otherwise empty.
     */
    public void routeAudio(List<AudioDevice.Type> supportedDeviceTypes, boolean isForOutput) {
        AudioDevice defaultSelectedDevice = null;
        Call currentCall = null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() != null) currentCall = UCFManager.getLcIfManagerNotDestroyedOrNull().getCurrentCall();
        Conference conference = null;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() != null) conference = UCFManager.getLcIfManagerNotDestroyedOrNull().getConference();
        AudioDevice.Capabilities capability = isForOutput ? AudioDevice.Capabilities.CapabilityPlay : AudioDevice.Capabilities.CapabilityRecord;
        String driverName = "";
        if (isForOutput) {
            if (UCFManager.getLcIfManagerNotDestroyedOrNull() != null) driverName = UCFManager.getLcIfManagerNotDestroyedOrNull().getDefaultOutputAudioDevice().getDriverName();
        } else {
            if (UCFManager.getLcIfManagerNotDestroyedOrNull() != null) driverName = UCFManager.getLcIfManagerNotDestroyedOrNull().getDefaultInputAudioDevice().getDriverName();
        }

        AudioDevice[] extendedAudioDevices;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() != null) {
            extendedAudioDevices = UCFManager.getLcIfManagerNotDestroyedOrNull().getExtendedAudioDevices();
        } else {
            extendedAudioDevices = new AudioDevice[0];
        }
        Log.i("[UCFCallManager] Looking for an " + (isForOutput ? "output" : "input") + " audio device with capability " + capability + ", driver name " + driverName + " and type " + supportedDeviceTypes + " in extended audio devices list (size " + extendedAudioDevices.length + ")");

        // The loop does not break, so when several devices match, the last one in the list wins.
        for (AudioDevice audioDevice : extendedAudioDevices) {
            if (audioDevice.getDriverName().equals(driverName) && supportedDeviceTypes.contains(audioDevice.getType()) && audioDevice.hasCapability(capability)) {
                defaultSelectedDevice = audioDevice;
            }
        }
        if (defaultSelectedDevice == null) {
            Log.w("[UCFCallManager] Failed to find an audio device with capability " + capability + ", driver name " + driverName + " and type " + supportedDeviceTypes);
            for (AudioDevice audioDevice : extendedAudioDevices) {
                if (supportedDeviceTypes.contains(audioDevice.getType()) && audioDevice.hasCapability(capability)) {
                    defaultSelectedDevice = audioDevice;
                }
            }
        }

        if (defaultSelectedDevice != null) {
            if (conference != null && conference.isIn()) {
                Log.i("[UCFCallManager] Found " + defaultSelectedDevice.getType() + " " + (isForOutput ? "playback" : "recorder") + " audio device [" + defaultSelectedDevice.getDeviceName() + " (" + defaultSelectedDevice.getDriverName() + ")], routing conference audio to it");
                if (isForOutput) {
                    conference.setOutputAudioDevice(defaultSelectedDevice);
                } else {
                    conference.setInputAudioDevice(defaultSelectedDevice);
                }
            } else if (currentCall != null) {
                Log.i("[UCFCallManager] Found " + defaultSelectedDevice.getType() + " " + (isForOutput ? "playback" : "recorder") + " audio device [" + defaultSelectedDevice.getDeviceName() + " (" + defaultSelectedDevice.getDriverName() + ")], routing call audio to it");
                if (isForOutput) {
                    currentCall.setOutputAudioDevice(defaultSelectedDevice);
                } else {
                    currentCall.setInputAudioDevice(defaultSelectedDevice);
                }
            } else {
                Log.i("[UCFCallManager] Found " + defaultSelectedDevice.getType() + " " + (isForOutput ? "playback" : "recorder") + " audio device [" + defaultSelectedDevice.getDeviceName() + " (" + defaultSelectedDevice.getDriverName() + ")], changing core default audio device");
                if (isForOutput) {
                    UCFManager.getLcIfManagerNotDestroyedOrNull().setOutputAudioDevice(defaultSelectedDevice);
                } else {
                    UCFManager.getLcIfManagerNotDestroyedOrNull().setInputAudioDevice(defaultSelectedDevice);
                }
            }
        } else {
            Log.e("[UCFCallManager] Couldn't find audio device with capability " + capability + " and type " + supportedDeviceTypes);
            for (AudioDevice audioDevice : extendedAudioDevices) {
                Log.i("[UCFCallManager] Extended audio device: [" + audioDevice.getDeviceName() + " (" + audioDevice.getDriverName() + ") " + audioDevice.getType() + " / " + audioDevice.getCapabilities() + "]");
            }
        }
    }

    /**
     * The proximity sensor is enabled on resume only when the earpiece is the current output.
     */
    public void updateOnActivityResume(Activity activity) {
        if (mCurrentAudioOutput == IAudioOutputChangedListener.EAudioOutput.EarSpeaker) {
            UCFProximitySensorHandler.getInstance(activity).activate();
        } else {
            UCFProximitySensorHandler.getInstance(activity).deactivate();
        }
    }
    public void updateOnActivityPaused(Activity activity) {
        UCFProximitySensorHandler.getInstance(activity).deactivate();
    }

    IAudioOutputChangedListener.EAudioOutput getCurrentAudioOutput() {
        return mCurrentAudioOutput;
    }

    /**
     * Makes the next autoRouteAudio(Activity) call keep the current output; the flag is cleared
     * there after one use.
     */
    public void mantainAudioOutput() {mAudioOutputMantained = true;}

    //----------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    //----------------------------------------------------------------------------------------------

    
    public boolean isEarlyMediaAllowed(){
        // Allowed only while a call rings, the ringing call has params, and video was reported via
        // setIncomingCallVideoFound; the params' own video settings are only logged.
        if (!getInstance().isCallRinging()) return false;
        final CallParams currentcallParam = getInstance().getRingingCall().getCurrentParams();
        if (null != currentcallParam) {
            Log.d("[UCFCallManager] Incoming call video ", currentcallParam.isVideoEnabled(), " ", currentcallParam.getVideoDirection());
            if (!mIncomingCallVideoFound)
                return false;
        } else {
            return false;
        }
        return true;
    }
    /**
     * Early media is accepted only when the ringing call's video direction is RecvOnly or
     * SendRecv, so audio-only offers ring without early media.
     */
    public void acceptEarlyMediaOnRingingCall() {
        mOpenAudioRequested = false;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return;
        if (!getInstance().isCallRinging()) return;
        
        final CallParams currentcallParam = getInstance().getRingingCall().getCurrentParams();
        if (null != currentcallParam) {
            Log.d("[UCFCallManager] Incoming call video (accepting early media)", currentcallParam.isVideoEnabled(), " ", currentcallParam.getVideoDirection());
            if (currentcallParam.getVideoDirection() != MediaDirection.RecvOnly
                    && currentcallParam.getVideoDirection() != MediaDirection.SendRecv) {
                return;
            }
        } else {
            return;
        }

        Call call = getInstance().getRingingCall();
        if (call != null) {
            call.acceptEarlyMedia();
        }
    }

    /**
     * Listeners get onCallRequestAccepted before any check, even if answering then fails. A call
     * that arrives while a next camera is pending but not yet active is declined. For a requested
     * autoinsertion, copied params set audio and video to RecvOnly so only the camera image plays
     * until openAutoinsertionAudio opens audio; other calls are accepted as offered.
     */
    public boolean answerRingingCall() {
        if (mCallRequested) {
            for (ICallChangedListener listener : mCallChangedListeners) {
                listener.onCallRequestAccepted();
            }
        }
        
        if (mNextCalledContact != null && !mNextAutoinsertionActive){
            declineCall();
            return false;
        }

        mOpenAudioRequested = false;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return false;
        if (!isCallRinging()) return false;
        Call call = getRingingCall();

        if (call != null) {
            if (mCallRequested && mLastCalledContact != null && mLastCalledContact.isCallTypeCallingStationOrEmergencyAutoInsertion()) {
                final CallParams params = call.getCurrentParams().copy();

                params.setAudioDirection(MediaDirection.RecvOnly);

                params.setVideoEnabled(true);
                params.setVideoDirection(MediaDirection.RecvOnly);
                call.acceptWithParams(params);


            } else {
                call.accept();
            }
        }
        // The ringer stops even when no ringing call was tracked, and true is returned in that
        // case too.
        stopRinging();
        return true;
    }

    /**
     * Calls the personal SIP username with itself as the account, which performCall uses to pick
     * the default account.
     */
    public boolean callIntercom() {
        final String personal_username = UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername();
        return performCall(personal_username, personal_username, null);
    }
    public boolean callIntercom(UCFService intercom) {
        return performCall(intercom.getInSipCredentials().getUsername(), intercom.getInSipCredentials().getUsername(), null);
    }
    /**
     * Arms the outgoing call timer with the last chosen timeout before calling. The account comes
     * from the device's inbound credentials when present, else the personal ones. The headers map
     * is never null, so inviteAddress enables video; for SER_CFWB the outbound username with "_"
     * replaced by ":" is sent as the mac header, e.g. "aa_bb" becomes "aa:bb".
     */
    public boolean callCCTV(UCFService device) {
        mOpenAudioRequested = false;
        if (device == null) return false;

        if (outgoingCallTimer != null) {
            outgoingCallTimer.cancel();
            outgoingCallTimer.purge();
        }
        outgoingCallTimer = new Timer();
        outgoingCallTimer.schedule(outgoingCallTimerTask(), outgoingCallTimerTimeout);

        final String from = device.areInSipCredentialsAvailable() ? device.getInSipCredentials().getUsername() : UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername();
        final String to = device.getOutSipCredentials().getUsername();
        final Map<String, String> headers = new HashMap<>();
        if (device.getType() == UCFService.Type.SER_CFWB) {
            headers.put("mac", device.getOutSipCredentials().getUsername().replace("_", ":"));
        }
        return performCall(from, to, headers);
    }
    /**
     * Resolves the contact and its service, arms the timer where needed, then chooses a path by
     * call type. Smartphone contacts get a direct SIP call. Intercom, emergency and
     * calling-station contacts on SER_CFWI get a request message and wait for the device's
     * incoming call. Calling-station contacts on other services get a direct call with marker
     * headers.
     */
    public boolean callContact(String serviceContactId) {
        Log.d("[UCFCallManager] Calling contact with serviceContactId=" + serviceContactId);

        mOpenAudioRequested = false;
        UCFServiceContact contact;
        UCFService service;
        contact = UCFServiceManager.getInstance().getContactById(serviceContactId);
        if (contact == null) {
            Log.d("[UCFCallManager] Contact is null");
            return false;
        }

        service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
        if (service == null) {
            Log.d("[UCFCallManager] Service is null");
            return false;
        }

        // The timer is armed only for SER_CFWI services or autoinsertion contacts: an
        // autoinsertion gets 10000 ms, and an intercom contact on a SER_CFWI service gets 130000
        // ms.
        if ((service.getType() == UCFService.Type.SER_CFWI) || contact.isCallTypeCallingStationOrEmergencyAutoInsertion()) {
            outgoingCallTimerTimeout = contact.isCallTypeCallingStationOrEmergencyAutoInsertion() ? OUTGOING_CALL_TIMER_AUTOINSERTION : OUTGOING_CALL_TIMER_INTERCOM;

            if (outgoingCallTimer != null) {
                outgoingCallTimer.cancel();
                outgoingCallTimer.purge();
            }

            outgoingCallTimer = new Timer();
            outgoingCallTimer.schedule(outgoingCallTimerTask(), outgoingCallTimerTimeout);
        }

        // The contact is recorded and the request flag cleared before branching, so a direct call
        // never inherits the request state of an earlier one.
        mLastCalledContact = contact;
        mCallRequested = false;
        if (contact.isCallTypeSmartphone()) {
            Log.d("[UCFCallManager] Calling contact: is call type smartphone");
            // The service with id "sipid" and undefined type stands for the app instance account;
            // SER_CFWC and SER_CFWI use their inbound username, and any other service type falls
            // through to false.
            if (service.getType() == UCFService.Type.SER_UNDEFINED && service.getId().equals("sipid")) { // App instance sip account
                final String personal_username = UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername();
                return performCall(personal_username, personal_username, null);
            } else if (service.getType() == UCFService.Type.SER_CFWC || service.getType() == UCFService.Type.SER_CFWI) {
                return performCall(service.getInSipCredentials().getUsername(), service.getInSipCredentials().getUsername(), null);
            }
        } else if (contact.isCallTypeIntercom() || contact.isCallTypeEmergencyCall()) {
            Log.d("[UCFCallManager] Calling contact: is intercom or emergency call");
            // Ringback plays while waiting for the device to call back, which it stops via
            // stopRingingBack on auto-answer or resetCallData.
            if (service.getType() == UCFService.Type.SER_CFWI) {
                mCallRequested = true;
                startRingingBack();
                UCFMessageManager.getInstance().sendCFWICallDevice(serviceContactId);
                for (ICallChangedListener listener : mCallChangedListeners) {
                    listener.onCallRequested();
                }
                return true;
            } else {
                Log.w("[UCFCallManager] Calling contact: Ignoring, servive type <> SER_CFWI");
                return false;
            }
        } else if (contact.isCallTypeCallingStationOrEmergencyAutoInsertion()) {
            Log.d("[UCFCallManager] Calling contact: is Calling station or emergency autoinsertion");
            // Unlike intercom requests, autoinsertion requests play no ringback.
            if (service.getType() == UCFService.Type.SER_CFWI) {
                Log.d("[UCFCallManager] Calling contact: service type = SER_CFWI");
                mCallRequested = true;
                for (ICallChangedListener listener : mCallChangedListeners) {
                    listener.onCallRequested();
                }

                UCFMessageManager.getInstance().sendCFWICallDevice(serviceContactId);


                return true;
            } else {
                final String from = service.areInSipCredentialsAvailable() ? service.getInSipCredentials().getUsername() : UCFManager.getInstance().getCurrentPersonalSipCredentials().getUsername();
                final String to = service.getOutSipCredentials().getUsername();
                final Map<String, String> headers = new HashMap<>();

                if (service.getType() ==UCFService.Type.SER_CFWB) {
                    // notare l'uso dell'underscore come separatore: così può essere inserito in un indirizzo SIP, ma
                    // comunque può essere visualizzato correttamente nella stringa dell'indirizzo Sip!!!
                    headers.put("mac", service.getOutSipCredentials().getUsername().replace("_", ":"));
                } else {
                    // Services other than SER_CFWB are marked with an auto_insertion header, which
                    // isRequestedOrActiveCallAutoinsertion later reads from outgoingParams.
                    headers.put("auto_insertion", "true");
                }
                return performCall(from, to, headers);
            }
        }
        // Reached when the contact matched no handled call type, or for a smartphone contact on an
        // unsupported service type.
        return false;
    }
    /**
     * With a pending request, picks the next autoinsertion camera of the same service, then ends
     * the current call so manageCallReleasedOrError can place the new one. Without a request, the
     * remote is asked to switch camera by DTMF.
     */
    public void nextAutoinsertion() {
        UCFService service;
        if (mCallRequested && (mLastCalledContact != null)) {
            service = UCFServiceManager.getInstance().getServiceById(mLastCalledContact.getServiceId());
            if (service != null) {
                List<UCFServiceContact> callingStationContacts = service.getCameraCycleContacts();
                // With a single contact or none there is nowhere to move, so nothing is requested.
                if (callingStationContacts.size() <= 1) {
                    return;
                }
                // If the current contact is not in the list, the search starts as if it were at
                // index 0.
                int currIndex = 0;
                for (int i = 0; i < callingStationContacts.size(); i++) {
                    if (callingStationContacts.get(i).getId().equals(mLastCalledContact.getId())) {
                        currIndex = i;
                    }
                }
                // Moves one step with wrap-around, then skips contacts that are not autoinsertion.
                // With [A auto, B intercom, C auto] and A current: next is 1, B is skipped, C is
                // chosen; with C current, index 2 wraps to 0 and A is chosen.
                int nextIndex = (currIndex < callingStationContacts.size() - 1 ? currIndex + 1 : 0);
                while ((nextIndex < callingStationContacts.size()) && !callingStationContacts.get(nextIndex).isCallTypeCallingStationOrEmergencyAutoInsertion()) {
                    nextIndex++;
                    if (nextIndex == callingStationContacts.size()) {
                        nextIndex = 0;
                    }
                }
                mNextCalledContact = callingStationContacts.get(nextIndex);
            } else {
                return;
            }

            Log.d("[UCFCallManager] Sending request for next camera...");
            // Set before ending the call so the Released handling places the next call instead of
            // reporting termination.
            mNextAutoinsertionRequested = true;

            if (isCallActive()) {
                // A partial termination keeps mCallRequested and the next-contact fields, which
                // resetCallData clears only on a full reset.
                terminateActiveCall(false);
            } else {
                manageCallReleasedOrError();
            }

        } else {
            Log.d("[UCFCallManager] Sending DTMF for next camera...");
            UCFManager.getInstance().sendDTMF(NEXT_CAM_DTMF);
        }
    }
    
    /**
     * Opens audio at once when streams run; otherwise it is deferred until onCallStateChanged sees
     * StreamsRunning.
     */
    public void openAutoinsertionAudio() {
        if (getActiveCallStatus() == ECallStatus.StreamsRunning) {
            executeOpenAutoinsertionAudio();
        } else {
            mOpenAudioRequested = true;
        }
    }
    /**
     * For a requested call the audio direction is renegotiated; for a direct call the remote is
     * asked by DTMF instead.
     */
    private void executeOpenAutoinsertionAudio() {
        mOpenAudioActive = true;
        mOpenAudioRequested = false;
        if (mCallRequested) {
            reinviteWithAudio();
        } else {
            UCFManager.getInstance().sendDTMF(OPEN_AUDIO_DTMF);
        }
    }

    
    //----------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    //----------------------------------------------------------------------------------------------

    private boolean performCall(String from, String to, Map<String, String> headers) {
        // Sets the default account from the from username, builds the address from to, forces the
        // domain to the configured SIP server and clears the display name. Low bandwidth mode is
        // used when the connection is not high bandwidth. Returns true once the invite has been
        // issued, not when the call connects.
        Core lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            Log.w("[UCFCallManager] no performCall: Linphone core is null");
            return false;
        }

        if (!lc.isNetworkReachable()) {
            Log.w("[UCFCallManager] no performCall: Network is not reachable");
            return false;
        }

        Log.d("[UCFCallManager] Performing call from ", from, " to ", to);
        // The account is selected before the invite so the call leaves from the identity tied to
        // from.
        lc.setDefaultAccount(UCFCustoms.getInstance().getAccount(from));
        Address lAddress = lc.interpretUrl(to);
        if (lAddress != null) {
            lAddress.setDomain(UCFCustoms.getInstance().getSipServer());
            lAddress.setDisplayName(null);
            boolean low_bandwidth = LinphoneUtils.isHighBandwidthConnection(UCFAppService.getInstance().getApplicationContext()) ? false : true;

            if (lc.isNetworkReachable()) {
                try {
                    if (Version.isVideoCapable()) {
                        boolean isVideoEnabled = UCFCustoms.getInstance().isVideoEnabled();
                        boolean initiateVideoCall = UCFCustoms.getInstance().shouldInitiateVideoCall();
                        getInstance().inviteAddress(lAddress, isVideoEnabled && initiateVideoCall, low_bandwidth, headers);
                    } else {
                        getInstance().inviteAddress(lAddress, false, low_bandwidth, headers);
                    }

                    return true;
                } catch (CoreException e) {
                    // An invite failure is reported only as false to the caller; no call state or
                    // flag set earlier is rolled back.
                    e.printStackTrace();
                    return false;
                }
            } else {
                Log.e("Error: Network is unreachable");
                return false;
            }
        } else {
            Log.e("performCall Error: invalid url format - ", to);
            return false;
        }
    }

    /**
     * Full termination: the request and next-autoinsertion state are cleared too.
     */
    public synchronized void terminateActiveCall() {
        terminateActiveCall(true);
    }

    /**
     * With a pending request but no call, a cancel message goes to the device and termination is
     * reported through manageCallReleasedOrError. With an active call, call data is reset and all
     * calls are ended, and cleanup follows on Released. With neither, only a stray call to a
     * "cfwunique" username is ended.
     */
    public synchronized void terminateActiveCall(boolean resetAll) {
        Log.d("[UCFCallManager] Terminating active call...");
        Core lc = UCFManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            return;
        }
        boolean releasingRequested = false;
        if (mCallRequested || isCallActive()) {
            if (mCallRequested && !isCallActive()) {
                // The cancel message uses mLastCalledContact, so it must go out before
                // resetCallData sets that field to null.
                UCFMessageManager.getInstance().sendCFWICancelCall(mLastCalledContact.getId());
            }

            // Computed before resetCallData because a full reset clears mCallRequested, which this
            // test needs.
            releasingRequested = mCallRequested && !isCallActive();
            
            resetCallData(resetAll);

            // Checked again after the reset; resetCallData does not touch the Core's calls, so
            // this sees the same calls.
            if (isCallActive()) {
                lc.terminateAllCalls();
            } else if (releasingRequested) {
                manageCallReleasedOrError();
            }
        } else {
            // Reached when nothing is requested or active, for example while a call still rings.
            Call[] calls = lc.getCalls();
            if (calls.length < 1) {
                Log.w("[UCFCallManager] No call to terminate...");

            } else {
                Call activeCall = calls[0];
                if ((activeCall.getToAddress().getUsername() != null) && activeCall.getToAddress().getUsername().startsWith("cfwunique")) {
                    Log.w("[UCFCallManager] There is an unwanted call to app instance sip account");
                    lc.terminateAllCalls();

                } else {
                    Log.w("[UCFCallManager] No call requested or active to terminate...");
                }
            }

        }
    }

    /**
     * Always stops ringback, cancels the outgoing timer and forgets the last contact. A full reset
     * also clears the request flag and the next-autoinsertion state; nextAutoinsertion uses a
     * partial reset to keep them.
     */
    void resetCallData(boolean fullReset) {
        stopRingingBack();

        mOpenAudioRequested = false;
        mOpenAudioActive = true;

        // After cancel the Timer cannot schedule again, so callContact and callCCTV create a new
        // one.
        if (outgoingCallTimer != null) {
            outgoingCallTimer.cancel();
            outgoingCallTimer.purge();
        }
        
        mLastCalledContact = null;

        if (fullReset) {
            mCallRequested = false;

            mNextCalledContact = null;
            mNextAutoinsertionRequested = false;
            mNextAutoinsertionActive = false;
        }
    }
    
    /**
     * Acts only while a call rings, and stops the ringer before declining the ringing call as
     * Busy.
     */
    public void declineCall() {
        Log.d("[UCFCallManager] Declining call...");
        mOpenAudioRequested = false;
        Core lc = UCFManager.getLcIfManagerNotDestroyedOrNull();

        if (lc == null) return;
        if (!getInstance().isCallRinging()){ return; }

        stopRinging();

        // Declines every call in a ringing state, not only the tracked ringingCall.
        for (Call call : LinphoneUtils.getCallsInState(lc, Arrays.asList(Call.State.IncomingReceived, Call.State.IncomingEarlyMedia))) {
            call.decline(Reason.Busy);
        }
    }

    /**
     * Same as declineCall but with the NotAcceptable reason, and it does not stop the ringer
     * itself.
     */
    void declineCallWithNotAcceptable() {
        Log.d("[UCFCallManager] Declining call with not acceptable...");

        mOpenAudioRequested = false;
        Core lc = UCFManager.getLcIfManagerNotDestroyedOrNull();

        if (lc == null) return;
        if (!getInstance().isCallRinging()){ return; }

        for (Call call : LinphoneUtils.getCallsInState(lc, Arrays.asList(Call.State.IncomingReceived, Call.State.IncomingEarlyMedia))) {
            call.decline(Reason.NotAcceptable);
        }
    }

    /**
     * Returns true when a request is pending for an intercom or emergency contact. Otherwise, with
     * a call present, it returns true only when the last outgoing params had video off, the remote
     * has no display name, and the user agent does not contain "switchboard" in any case; openDoor
     * and openGate return early when this is true.
     */
    public boolean isRequestedOrActiveCallIntercom() {
        if (mCallRequested && (mLastCalledContact != null) && (mLastCalledContact.isCallTypeIntercom() || mLastCalledContact.isCallTypeEmergencyCall())) {
            return true;
        }
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return false;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull().getCallsNb() < 1) return false;
        Call[] calls = UCFManager.getLcIfManagerNotDestroyedOrNull().getCalls();
        if (calls.length < 1) return false;
        Call activeCall = calls[0];
        boolean isIntercom = false;
        String userAgent = activeCall.getRemoteUserAgent();
        isIntercom = ((outgoingParams != null) && outgoingParams.isVideoEnabled()) ||
                (activeCall.getRemoteAddress().getDisplayName() != null) ||
                ((userAgent != null) && userAgent.matches("(?i:.*switchboard.*)"));
        return !isIntercom;
    }

    /**
     * Returns true only when the ringing call has no resolved display name and its user agent does
     * not contain "switchboard" in any case.
     */
    public boolean isRingingCallIntercom(){
        if (getRingingCall() == null) return false;
        boolean isIntercom = false;
        String userAgent = getRingingCall().getRemoteUserAgent();
        isIntercom = (getRingingCallDisplayName() != null) ||
                ((userAgent != null) && userAgent.matches("(?i:.*switchboard.*)"));
        return !isIntercom;
    }

    /**
     * True for a pending autoinsertion request. Otherwise the last outgoing params must carry a
     * mac or auto_insertion header, and the first call must have no remote display name and no
     * "switchboard" user agent.
     */
    public boolean isRequestedOrActiveCallAutoinsertion() {
        if (mCallRequested && (mLastCalledContact != null) && mLastCalledContact.isCallTypeCallingStationOrEmergencyAutoInsertion()) {
            return true;
        }
        if (outgoingParams == null) return false;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull() == null) return false;
        if (UCFManager.getLcIfManagerNotDestroyedOrNull().getCallsNb() < 1) return false;
        Call[] calls = UCFManager.getLcIfManagerNotDestroyedOrNull().getCalls();
        if (calls.length < 1) return false;
        Call activeCall = calls[0];
        boolean isAutoinsertion = false;
        String userAgent = activeCall.getRemoteUserAgent();
        isAutoinsertion = (outgoingParams.getCustomHeader("mac") != null) || (outgoingParams.getCustomHeader("auto_insertion") != null);
        isAutoinsertion &= !((activeCall.getRemoteAddress().getDisplayName() != null) ||
                ((userAgent != null) && userAgent.matches("(?i:.*switchboard.*)")));
        return isAutoinsertion;
    }

    /**
     * Sends DOOR_DTMF only when isRequestedOrActiveCallIntercom is false.
     */
    public void openDoor() {
        if (isRequestedOrActiveCallIntercom()) return;
        UCFManager.getInstance().sendDTMF(DOOR_DTMF);
    }

    /**
     * Sends GATE_DTMF under the same rule as openDoor.
     */
    public void openGate() {
        if (isRequestedOrActiveCallIntercom()) return;
        UCFManager.getInstance().sendDTMF(GATE_DTMF);
    }

    //----------------------------------------------------------------------------------------------
    // INCOMING CALL HANDLING
    //----------------------------------------------------------------------------------------------

    public boolean isIncomingCallActive() {
        // True only for an unrequested call in IncomingReceived while no phone call is active; a
        // requested call in the same state only logs.
        if ((getInstance().getRingingCallStatus() == ECallStatus.IncomingReceived) && isCallRinging() && !isPhoneCallActive()) {
            if (!mCallRequested) {
                Log.d("[UCFCallManager] There is an incoming call NOT from a request.");
                return true;
            } else {
                Log.d("[UCFCallManager] There is an incoming call from a request.");
            }
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // MESSAGE LISTENERS
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCallRequestResult(boolean result) {
        // A successful result is ignored, since the device's incoming call drives the rest. A
        // failure while a next camera was being called moves on to the following camera; any other
        // failure ends the request.
        if (!result && mCallRequested) {
            if (mNextAutoinsertionActive) {
                Log.d("[UCFCallManager] Request call for next camera failed. Skipping...");
                nextAutoinsertion();
            } else {
                Log.d("[UCFCallManager] Request call to device failed. Terminating...");
                terminateActiveCall();
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    // PHONE CALL LISTENERS
    //----------------------------------------------------------------------------------------------

    @Override
    public void onPhoneIncomingCallReceived(Context context, String incomingNumber, Date start) {
        // Only records the phone call; the ringing SIP call is left alone until the phone call is
        // answered.
        mPhoneCallActive = true;
        Log.d("Phone call received during forwarded active call...");
    }

    @Override
    public void onPhoneIncomingCallAnswered(Context context, String incomingNumber, Date start) {
        mPhoneCallActive = true;
        Log.d("Phone call answered during forwarded active call...");
        // With nothing requested or active, any ringing SIP call is declined; otherwise the
        // requested or active SIP call is terminated.
        if (!getInstance().isCallRequested() && !getInstance().isCallActive()) {
            getInstance().declineCall();
        } else {
            getInstance().terminateActiveCall();
        }
    }

    @Override
    public void onPhoneIncomingCallEnded(Context context, String incomingNumber, Date start, Date end) {
        mPhoneCallActive = false;
    }

    @Override
    public void onPhoneOutgoingCallStarted(Context context, String outgoingNumber, Date start) {
        mPhoneCallActive = true;
        Log.d("Outgoing phone call started...");
        // A phone call being dialed ends any requested or active SIP call.
        getInstance().terminateActiveCall();
    }

    @Override
    public void onPhoneOutgoingCallEnded(Context context, String outgoingNumber, Date start, Date end) {
        mPhoneCallActive = false;
    }

    @Override
    public void onPhoneMissedCall(Context context, String incomingNumber, Date start) {
        // A missed phone call ends the phone call state just like a finished call.
        mPhoneCallActive = false;
    }

    public synchronized boolean isPhoneCallActive() { return mPhoneCallActive; }

    enum ECallTarget {none, cctv, extcall1, extcall2}

    /**
     * DTMF characters sent by openDoor, openGate, nextAutoinsertion and
     * executeOpenAutoinsertionAudio.
     */
    private static final char DOOR_DTMF = 0x31;
    private static final char GATE_DTMF = 0x32;
    private static final char NEXT_CAM_DTMF = 0x33;
    private static final char OPEN_AUDIO_DTMF = 0x34;

    //----------------------------------------------------------------------------------------------
    // LINPHONE TIMER TASK
    //----------------------------------------------------------------------------------------------


    private TimerTask outgoingCallTimerTask() {
        // The task runs on the Timer's own thread and dispatches its work to the UI thread, so the
        // status check and termination run where the other call handling runs. If streams are not
        // running at expiry, the call is ended in full, e.g. 130000 ms after an intercom request
        // to a SER_CFWI service.
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    Log.d("[UCFCallManager] Checking outgoing call status");
                    if (getActiveCallStatus() != ECallStatus.StreamsRunning) {
                        Log.d("[UCFCallManager] Outgoing call cannot be performed (may be the camera is in another call), so the call will be terminated");
                        terminateActiveCall();
                    }
                });
            }
        };
    }


    //----------------------------------------------------------------------------------------------
    // TERMINATION
    //----------------------------------------------------------------------------------------------

    synchronized void destroy() {
        // Listener lists are cleared before the instance check, so they are emptied even when no
        // instance is registered. Then the Core listener is removed, the media session released
        // and the outgoing timer stopped, and instance is set to null so getInstance builds a
        // fresh manager.
        UCFMessageManager.getInstance().removeListener(this);
        mCallChangedListeners.clear();
        audioOutputChangedListeners.clear();
        audioDeviceCommandListeners.clear();

        if (instance == null) {
            return;
        }

        Core lc = UCFManager.getCore();
        if (lc != null) {
            lc.removeListener(lcListener);
        }
        mMediaSession.release();
        // Its check would otherwise still run against the destroyed manager.
        outgoingCallTimer.cancel();

        instance = null;
    }
}
