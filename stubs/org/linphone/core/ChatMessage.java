package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the SIP engine's text message (org.linphone, not served here): send() hands the
// text to the stand-in SIP server on the next Core.iterate(), which sets Delivered or NotDelivered.
public class ChatMessage {
    private final Core mCore;
    private final Address mFrom;
    private final Address mTo;
    private final String mText;
    private final String mCallId;
    private final long mTime = System.currentTimeMillis() / 1000;
    private final List<ChatMessageListener> mListeners = new ArrayList<>();
    private State mState = State.Idle;

    ChatMessage(Core core, Address from, Address to, String text, String callId) {
        mCore = core;
        mFrom = from;
        mTo = to;
        mText = text;
        mCallId = callId;
    }

    public void addListener(ChatMessageListener listener) {
        mListeners.add(listener);
    }

    public void send() {
        setState(State.InProgress);
        mCore.post(() -> setState(mCore.deliver(mFrom, mTo, mText) ? State.Delivered : State.NotDelivered));
    }

    private void setState(State state) {
        mState = state;
        for (ChatMessageListener l : mListeners)
            l.onMsgStateChanged(this, state);
    }

    public State getState() {
        return mState;
    }

    public String getUtf8Text() {
        return mText;
    }

    public Address getFromAddress() {
        return mFrom;
    }

    public Address getToAddress() {
        return mTo;
    }

    // Received messages carry the Call-ID the SIP server gave them.
    public String getCustomHeader(String name) {
        return "Call-ID".equalsIgnoreCase(name) ? mCallId : null;
    }

    public long getTime() {
        return mTime;
    }

    public enum State {
        Idle, InProgress, Delivered, NotDelivered;

        public int toInt() {
            return ordinal();
        }
    }
}
