/*
 * Each callback here has an empty default body, so an implementer overrides only the callbacks it
 * needs. In the SDK's own interface these methods are abstract, and CoreListenerStub supplies the
 * empty bodies.
 */
package org.linphone.core;

// Stand-in for the SIP engine's core listener (org.linphone, not served here): the callbacks the
// SDK overrides. The stand-in fires global state, account registration, call state, DTMF and
// received message callbacks.
public interface CoreListener {
    default void onGlobalStateChanged(Core core, GlobalState state, String message) {}

    default void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}

    default void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {}

    default void onCallStateChanged(Core core, Call call, Call.State state, String message) {}

    default void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {}

    default void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {}

    default void onDtmfReceived(Core core, Call call, int dtmf) {}

    default void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {}

    default void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {}

    default void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body) {}

    default void onIsComposingReceived(Core core, ChatRoom room) {}

    default void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {}

    default void onPublishStateChanged(Core core, Event event, PublishState state) {}

    default void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body) {}

    default void onConfiguringStatus(Core core, ConfiguringState status, String message) {}

    default void onInfoReceived(Core core, Call call, InfoMessage message) {}

    default void onNotifyPresenceReceivedForUriOrTel(Core core, Friend friend, String uriOrTel, PresenceModel presenceModel) {}

    default void onNotifyPresenceReceived(Core core, Friend friend) {}

    default void onNewSubscriptionRequested(Core core, Friend friend, String url) {}

    default void onBuddyInfoUpdated(Core core, Friend friend) {}

    default void onFriendListCreated(Core core, FriendList friendList) {}

    default void onFriendListRemoved(Core core, FriendList friendList) {}

    default void onFirstCallStarted(Core core) {}

    default void onLastCallEnded(Core core) {}

    default void onQrcodeFound(Core core, String result) {}

    default void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {}

    default void onEcCalibrationAudioInit(Core core) {}

    default void onEcCalibrationAudioUninit(Core core) {}

    default void onCallCreated(Core core, Call call) {}

    default void onTransferStateChanged(Core core, Call transfered, Call.State state) {}

    default void onCallStatsUpdated(Core core, Call call, CallStats stats) {}

    default void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {}

    default void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {}

    default void onCallLogUpdated(Core core, CallLog callLog) {}

    default void onMessageSent(Core core, ChatRoom room, ChatMessage message) {}

    default void onChatRoomStateChanged(Core core, ChatRoom room, ChatRoom.State state) {}

    default void onChatRoomRead(Core core, ChatRoom room) {}

    default void onChatRoomSubjectChanged(Core core, ChatRoom room) {}

    default void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom room) {}

    default void onNetworkReachable(Core core, boolean reachable) {}

    default void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {}

    default void onReferReceived(Core core, String referTo) {}

    default void onImeeUserRegistration(Core core, boolean success, String userId, String info) {}

    default void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {}

    default void onConferenceInfoOnSent(Core core, ConferenceInfo conferenceInfo) {}

    default void onConferenceInfoOnParticipantError(Core core, ConferenceInfo conferenceInfo, Address participantAddress, ConferenceInfoError error) {}

    default void onConferenceInfoOnParticipantSent(Core core, ConferenceInfo conferenceInfo, Address participantAddress) {}

    default void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {}

    default void onAudioDevicesListUpdated(Core core) {}

    default void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {}
}
