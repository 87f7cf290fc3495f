/*
 * States change through set(), which tells every core listener: start() (queued by Core) invites
 * through the SIP server and ends at OutgoingRinging or Error, follow() turns the session's first
 * ACTIVE into Connected then StreamsRunning and ENDED into End, and end() closes with Released,
 * ignoring a call already finished.
 */
package org.linphone.core;

import org.linphone.stub.SipServer;

// Stand-in for the SIP engine's call (org.linphone, not served here): a session on the stand-in
// SIP server; its states follow the session in Core.iterate(). No media flows.
public class Call {
    private final Core mCore;
    private final boolean mOutgoing;
    private final Address mTo;
    private final Address mRemote;
    private final CallParams mParams;
    SipServer.Session mSession;
    private State mState = State.Idle;
    private boolean mConnected;
    private AudioDevice mOutputDevice;
    private AudioDevice mInputDevice;

    Call(Core core, boolean outgoing, Address to, Address remote, CallParams params, SipServer.Session session) {
        mCore = core;
        mOutgoing = outgoing;
        mTo = to;
        mRemote = remote;
        mParams = params;
        mSession = session;
    }

    void start(String from) {
        if (mState != State.OutgoingInit)
            return;

        mSession = SipServer.invite(mCore.mEndpoint, from, null, mTo.getUsername(), mParams);
        if (mSession == null) {
            end(State.Error, "Not found");
            return;
        }
        set(State.OutgoingProgress, "Outgoing call in progress");
        set(State.OutgoingRinging, "Remote ringing");
    }

    // Brings the call to its session's state.
    void follow() {
        SipServer.Session.State s = mSession.getState();
        if (s == SipServer.Session.State.ACTIVE && !mConnected) {
            mConnected = true;
            set(State.Connected, "Connected");
            set(State.StreamsRunning, "Streams running");
        } else if (s == SipServer.Session.State.ENDED) {
            end(State.End, "Call ended");
        }
    }

    void terminate() {
        if (mSession != null)
            mSession.terminate();
        else
            end(State.End, "Call terminated");
    }

    // The call leaves the core's list before End or Error is told.
    void end(State state, String message) {
        if (mState == State.End || mState == State.Error || mState == State.Released)
            return;

        mCore.mCalls.remove(this);
        set(state, message);
        set(State.Released, "Call released");
    }

    void set(State state, String message) {
        mState = state;
        mCore.fire(l -> l.onCallStateChanged(mCore, this, state, message));
    }

    private boolean isRinging() {
        return mState == State.IncomingReceived || mState == State.IncomingEarlyMedia;
    }

    public State getState() {
        return mState;
    }

    public CallParams getCurrentParams() {
        return (mSession == null ? mParams : mSession.getParams()).copy();
    }

    public CallParams getRemoteParams() {
        // This stub returns the call's own current parameters, unlike the SIP engine, where these
        // are the parameters the remote side offered.
        return getCurrentParams();
    }

    public int update(CallParams params) {
        if (mState != State.StreamsRunning)
            return -1;

        set(State.Updating, "Updating call");
        if (params != null)
            mSession.update(params);
        mCore.post(() -> {
            if (mState == State.Updating)
                set(State.StreamsRunning, "Streams running");
        });
        return 0;
    }

    // The stand-in SIP server carries no transfers and no re-INVITEs from the other side.
    public Call getReplacedCall() {
        return null;
    }

    public int deferUpdate() {
        return mState == State.UpdatedByRemote ? 0 : -1;
    }

    // With no media there is nothing to measure: the best quality the engine reports.
    public float getCurrentQuality() {
        return 5;
    }

    public float getAverageQuality() {
        return 5;
    }

    public int acceptEarlyMedia() {
        if (mState != State.IncomingReceived)
            return -1;

        set(State.IncomingEarlyMedia, "Incoming call early media");
        return 0;
    }

    public int acceptWithParams(CallParams params) {
        if (!isRinging())
            return -1;

        mSession.accept(params);
        return 0;
    }

    public int accept() {
        return acceptWithParams(null);
    }

    public int decline(Reason reason) {
        if (!isRinging())
            return -1;

        mSession.decline();
        return 0;
    }

    public Address getToAddress() {
        return mTo;
    }

    public Address getRemoteAddress() {
        return mRemote;
    }

    public String getRemoteUserAgent() {
        return mSession == null ? null : (mOutgoing ? mSession.callee : mSession.caller).getUserAgent();
    }

    public int sendDtmf(char dtmf) {
        if (mState != State.StreamsRunning)
            return -1;

        mSession.sendDtmf(mCore.mEndpoint, dtmf);
        return 0;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        mOutputDevice = device;
    }

    public void setInputAudioDevice(AudioDevice device) {
        mInputDevice = device;
    }

    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End, PausedByRemote, UpdatedByRemote,
        IncomingEarlyMedia, Updating, Released
    }
}
