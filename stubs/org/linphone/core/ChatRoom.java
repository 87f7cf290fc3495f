package org.linphone.core;

// Stand-in for the SIP engine's basic chat room (org.linphone, not served here).
public class ChatRoom {
    private final Core mCore;
    private final Address mPeer;

    ChatRoom(Core core, Address peer) {
        mCore = core;
        mPeer = peer;
    }

    public Address getPeerAddress() {
        return mPeer;
    }

    public ChatMessage createMessageFromUtf8(String text) {
        return new ChatMessage(mCore, mCore.localAddress(), mPeer, text, null);
    }

    public enum State {
    }
}
