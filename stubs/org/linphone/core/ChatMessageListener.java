package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here); the stand-in carries no files, so
// only onMsgStateChanged is ever called.
public interface ChatMessageListener {
    void onMsgStateChanged(ChatMessage message, ChatMessage.State state);

    void onFileTransferRecv(ChatMessage message, Content content, Buffer buffer);

    Buffer onFileTransferSend(ChatMessage message, Content content, int offset, int size);

    void onFileTransferSendChunk(ChatMessage message, Content content, int offset, int size, Buffer buffer);

    void onFileTransferProgressIndication(ChatMessage message, Content content, int offset, int total);

    void onParticipantImdnStateChanged(ChatMessage message, ParticipantImdnState state);

    void onEphemeralMessageTimerStarted(ChatMessage message);

    void onEphemeralMessageDeleted(ChatMessage message);
}
