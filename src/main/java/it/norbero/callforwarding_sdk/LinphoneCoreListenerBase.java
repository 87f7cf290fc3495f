package it.norbero.callforwarding_sdk;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceInfo;
import org.linphone.core.ConferenceInfoError;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VersionUpdateCheckResult;

/**
 * A CoreListener that ignores every callback; subclasses override only the ones they need.
 */
public class LinphoneCoreListenerBase implements CoreListener {
    @Override
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String smessage) {}
    @Override
    public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {}
    @Override
    public void onNotifyReceived(Core core, Event linphoneEvent, String notifiedEvent, Content body) {}
    @Override
    public void onDtmfReceived(Core core, Call call, int dtmf) {}
    @Override
    public void onIsComposingReceived(Core core, ChatRoom chatRoom) {}
    @Override
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {}
    @Override
    public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {}
    @Override
    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {}
    @Override
    public void onSubscriptionStateChanged(Core core, Event linphoneEvent, SubscriptionState state) {}
    @Override
    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {}
    @Override
    public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {}
    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel) {}
    @Override
    public void onNewSubscriptionRequested(Core core, Friend linphoneFriend, String url) {}
    @Override
    public void onFirstCallStarted(Core core) {}
    @Override
    public void onQrcodeFound(Core core, String result) {}
    @Override
    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delay_ms) {}
    @Override
    public void onEcCalibrationAudioUninit(Core core) {}
    @Override
    public void onEcCalibrationAudioInit(Core core) {}
    @Override
    public void onNotifyPresenceReceived(Core core, Friend linphoneFriend) {}
    @Override
    public void onConfiguringStatus(Core core, ConfiguringState status, String message) {}
    @Override
    public void onCallCreated(Core core, Call call) {}
    @Override
    public void onTransferStateChanged(Core core, Call transfered, Call.State call_state) {}
    @Override
    public void onBuddyInfoUpdated(Core core, Friend linphoneFriend) {}
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    @Override
    public void onCallStatsUpdated(Core core, Call call, CallStats stats) {}
    @Override
    public void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {}
    @Override
    public void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {}
    @Override
    public void onPublishStateChanged(Core core, Event linphoneEvent, PublishState state) {}
    @Override
    public void onInfoReceived(Core core, Call call, InfoMessage msg) {}
    @Override
    public void onCallLogUpdated(Core core, CallLog newcl) {}
    @Override
    public void onMessageSent(Core core, ChatRoom room, ChatMessage message) {}
    @Override
    public void onChatRoomStateChanged(Core core, ChatRoom room, ChatRoom.State state) {}
    @Override
    public void onNetworkReachable(Core core, boolean reachable) {}
    @Override
    public void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {}
    @Override
    public void onFriendListCreated(Core core, FriendList friendList) {}
    @Override
    public void onFriendListRemoved(Core core, FriendList friendList) {}
    @Override
    public void onReferReceived(Core core, String refer_to) {}
    @Override
    public void onSubscribeReceived(Core core, Event linphoneEvent, String subscribeEvent, Content body) {}
    @Override
    public void onLastCallEnded(Core core) {}
    @Override
    public void onImeeUserRegistration(Core core, boolean success, String userId, String info) {}
    @Override
    public void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {}
    @Override
    public void onChatRoomRead(Core core, ChatRoom chatRoom) {}
    @Override
    public void onChatRoomSubjectChanged(Core core, ChatRoom chatRoom) {}
    @Override
    public void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom chatRoom) {}
    @Override
    public void onConferenceInfoOnSent(Core core, ConferenceInfo conferenceInfo) {}
    @Override
    public void onConferenceInfoOnParticipantError(Core core, ConferenceInfo conferenceInfo, Address participantAddress, ConferenceInfoError error) {}
    @Override
    public void onConferenceInfoOnParticipantSent(Core core, ConferenceInfo conferenceInfo, Address participantAddress) {}
    @Override
    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {}
    @Override
    public void onAudioDevicesListUpdated(Core core) {}
    @Override
    public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {}
}
