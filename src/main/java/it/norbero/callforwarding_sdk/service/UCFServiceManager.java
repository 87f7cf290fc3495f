/*
 * Keeps one in-memory list of UCFService objects that callers fill and query, plus listeners told
 * about contacts, alarms and missed calls. Each add, and each removal that actually removes
 * something, calls servicesChanged, which posts at most one pending task to the UI thread; that
 * task collects the distinct "in" accounts that have a password and passes them to UCFManager when
 * their usernames differ from the registered ones. Registered with UCFMessageManager in the
 * constructor, it relays that manager's updates to its listeners and stores received missed-call
 * snapshots. Lookups scan the list in insertion order and return the first match.
 */
package it.norbero.callforwarding_sdk.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFMessageManager;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.interfaces.ISipMessageReceivedListener;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;

/**
 * The services the app knows: cloud channels (filled by UCFCloudManager), the maintenance channel
 * of a device under test or upgrade, and local devices known from their messages (filled by
 * UCFMessageManager). The SIP accounts of the services (their "in" accounts) are kept registered.
 */
public class UCFServiceManager implements ISipMessageReceivedListener {

    /**
     * Outcome of requestMissedCallSnapshot: sent to the device, already held, impossible, or
     * withheld because call forwarding is off.
     */
    public enum RequestMissedCallResp {REQUESTED, ALREADY_AVAILABLE, NOT_AVAILABLE, NO_REMOTE_MODE}

    /**
     * Service state reported by a device whose call forwarding (remote mode) is on.
     */
    private static final int SERVICE_STATE_ON = 1;

    /**
     * The cloud channel types, used both for the activation limit and for detecting an already
     * associated device channel.
     */
    private static final List<UCFService.Type> CLOUD_TYPES = Arrays.asList(UCFService.Type.SER_CFWC, UCFService.Type.SER_CFWI);

    private static UCFServiceManager instance;

    private final List<UCFService> services = new ArrayList<>();
    private final List<IServiceListener> listeners = new ArrayList<>();
    /**
     * True while a registration sync is queued on the UI thread, so a burst of changes triggers
     * only one sync.
     */
    private boolean sipSyncPosted;

    /**
     * Synchronized lazy creation; the first call also subscribes the new instance to
     * UCFMessageManager.
     */
    public static synchronized UCFServiceManager getInstance() {
        if (instance == null)
            instance = new UCFServiceManager();
        return instance;
    }

    private UCFServiceManager() {
        UCFMessageManager.getInstance().addListener(this);
    }

    /**
     * Unsubscribes only while UCFMessageManager is instantiated; clearing instance lets the next
     * getInstance build a fresh manager with an empty service list.
     */
    public void destroy() {
        if (UCFMessageManager.isInstantiated())
            UCFMessageManager.getInstance().removeListener(this);
        listeners.clear();
        instance = null;
    }

    public void addListener(IServiceListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(IServiceListener listener) {
        listeners.remove(listener);
    }

    // -----------------------------------------------------------------------
    // Services
    // -----------------------------------------------------------------------

    public void addService(UCFService service) {
        // Ids are not checked here, so two services with the same id can coexist and
        // getServiceById returns the earlier one; addOrReplaceService keeps ids unique.
        services.add(service);
        servicesChanged();
    }

    /**
     * Replaces the service with the same id, or adds it.
     */
    public void addOrReplaceService(UCFService service) {
        // Matching uses Objects.equals, so a null id also replaces other null-id services; the new
        // service always ends up last in the list.
        services.removeIf(s -> Objects.equals(s.getId(), service.getId()));
        addService(service);
    }

    public void removeService(String id) {
        // Listeners and the SIP sync are triggered only when something was actually removed.
        if (services.removeIf(s -> Objects.equals(s.getId(), id)))
            servicesChanged();
    }

    /**
     * Removes the services of a device channel; a null channel means every channel of the device.
     */
    public void removeService(String deviceUID, Integer channel) {
        // With a channel given, each service of that UID must have a device whose channel is read;
        // for example, channel 2 removes only that UID's channel-2 services.
        if (services.removeIf(s -> Objects.equals(s.getDeviceUID(), deviceUID) && (channel == null || channel.equals(s.getDevice().getChannel()))))
            servicesChanged();
    }

    /**
     * Removes the local devices known from their messages.
     */
    public void clearCFWABServices() {
        // SER_UNDEFINED services are treated as local devices too and removed together with
        // SER_CFWB.
        if (services.removeIf(s -> s.getType() == UCFService.Type.SER_CFWB || s.getType() == UCFService.Type.SER_UNDEFINED))
            servicesChanged();
    }

    public void clearMaintenanceServices() {
        if (services.removeIf(s -> s.getType() == UCFService.Type.SER_MAINTENANCE))
            servicesChanged();
    }

    public UCFService getServiceById(String id) {
        for (UCFService service : services) {
            if (Objects.equals(service.getId(), id))
                return service;
        }
        return null;
    }

    /**
     * The service with an in, out or control account of that username (the part before '@').
     */
    public UCFService getServiceBySipUsername(String username) {
        // Checks the in, then the out, then the control account of each service; the first service
        // in list order with any match wins.
        for (UCFService service : services) {
            if (isUsername(service.getInSipCredentials(), username) || isUsername(service.getOutSipCredentials(), username)
                    || isUsername(service.getControlSipCredentials(), username))
                return service;
        }
        return null;
    }

    private static boolean isUsername(UCFSipCredentials credentials, String username) {
        // Both sides are cut at the first '@', so "u1@r1" matches "u1" and the reverse; a null on
        // either side never matches.
        return credentials != null && credentials.getUsername() != null && username != null
                && credentials.getUsername().split("@")[0].equals(username.split("@")[0]);
    }

    /**
     * uidOrMac is the device UID or its MAC address (with ':' or '_').
     */
    public UCFService getServiceByChannelNumber(UCFService.Type type, String uidOrMac, int channel) {
        for (UCFService service : services) {
            UCFDevice device = service.getDevice();
            // Each service of the given type must have a device, since its channel is read; the
            // UID is tried first, then the MAC.
            if (service.getType() == type && device.getChannel() == channel
                    && (Objects.equals(service.getDeviceUID(), uidOrMac) || sameMac(device.getMacAddress(), uidOrMac)))
                return service;
        }
        return null;
    }

    private static boolean sameMac(String mac1, String mac2) {
        // Replaces ':' with '_' and ignores case, so "AA:BB" equals "aa_bb".
        return mac1 != null && mac2 != null && mac1.replace(':', '_').equalsIgnoreCase(mac2.replace(':', '_'));
    }

    public List<UCFService> getServicesByType(UCFService.Type type) {
        List<UCFService> result = new ArrayList<>();
        for (UCFService service : services) {
            if (service.getType() == type)
                result.add(service);
        }
        return result;
    }

    public List<UCFService> getServicesByTypes(List<UCFService.Type> types) {
        List<UCFService> result = new ArrayList<>();
        for (UCFService service : services) {
            if (types.contains(service.getType()))
                result.add(service);
        }
        return result;
    }

    public UCFService getFirstServiceByType(UCFService.Type type) {
        List<UCFService> result = getServicesByType(type);
        // Returns null rather than throwing when no service has the type.
        return result.isEmpty() ? null : result.get(0);
    }

    public List<UCFService> getServicesByDeviceCapability(int capability) {
        List<UCFService> result = new ArrayList<>();
        for (UCFService service : services) {
            if (service.getDevice().hasCapability(capability))
                result.add(service);
        }
        return result;
    }

    public List<UCFService> getServicesByAlarmManagementMode(UCFDevice.EAlarmManagementMode mode) {
        List<UCFService> result = new ArrayList<>();
        for (UCFService service : services) {
            if (service.getDevice().getAlarmManagementMode() == mode)
                result.add(service);
        }
        return result;
    }

    /**
     * Services with calling stations to watch: not in low power (channel flag 1), which has no
     * video.
     */
    public List<UCFService> getServicesForAutoinsertion() {
        List<UCFService> result = new ArrayList<>();
        for (UCFService service : services) {
            if (!service.getCameraCycleContacts().isEmpty() && !service.hasChannelFlag(1))
                result.add(service);
        }
        return result;
    }

    public EDeviceType getServiceDeviceTypeByMacAddress(String macAddress) {
        for (UCFService service : services) {
            if (sameMac(service.getDevice().getMacAddress(), macAddress))
                return service.getDevice().getDeviceType();
        }
        // UNDEFINED when no service's device MAC matches, including when the argument is null.
        return EDeviceType.UNDEFINED;
    }

    /**
     * The service state of the contact's device (1: call forwarding on), 0 for an unknown contact.
     */
    public int getServiceStatus(String contactId) {
        UCFServiceContact contact = getContactById(contactId);
        UCFService service = contact != null ? getServiceById(contact.getServiceId()) : null;
        // 0 covers both an unknown contact and a contact whose service id matches no service.
        return service != null ? service.getDevice().getServiceState() : 0;
    }

    /**
     * Cloud channels (CFWC and CFWI) count towards UCFCustoms.MAX_ACTIVATED_SERVICES.
     */
    public boolean isMaxActivatedServicesReached() {
        // With as many cloud channels as the limit, the limit counts as reached; maintenance and
        // local services never count.
        return getServicesByTypes(CLOUD_TYPES).size() >= UCFCustoms.MAX_ACTIVATED_SERVICES;
    }

    public boolean alreadyAssociated(String deviceUID, Integer channel) {
        // A null channel is never considered associated.
        if (channel == null)
            return false;
        for (UCFService.Type type : CLOUD_TYPES) {
            // deviceUID may also be a MAC, since getServiceByChannelNumber matches either.
            if (getServiceByChannelNumber(type, deviceUID, channel) != null)
                return true;
        }
        return false;
    }

    /**
     * Registers the "in" accounts of all services once after a change, when they differ from those
     * registered.
     */
    private void servicesChanged() {
        if (sipSyncPosted)
            return;
        sipSyncPosted = true;
        // Runs later on the UI thread, so it reads the list as it stands after every change made
        // before it runs.
        UIThreadDispatcher.dispatch(() -> {
            // Cleared first so that changes made during or after this run queue a new sync.
            sipSyncPosted = false;
            // While UCFManager is not instantiated nothing is registered, and the skipped sync is
            // not retried until the next change.
            if (!UCFManager.isInstanciated())
                return;
            List<UCFSipCredentials> accounts = new ArrayList<>();
            List<String> usernames = new ArrayList<>();
            for (UCFService service : services) {
                UCFSipCredentials in = service.getInSipCredentials();
                // Accounts with a null or empty password are left out, and only the first account
                // of each username is kept.
                if (in != null && in.getPassword() != null && !in.getPassword().isEmpty() && !usernames.contains(in.getUsername())) {
                    accounts.add(in);
                    usernames.add(in.getUsername());
                }
            }
            List<String> registered = new ArrayList<>();
            for (UCFSipCredentials credentials : UCFManager.getInstance().getServiceSipCredentials())
                registered.add(credentials.getUsername());
            // The comparison uses username order as well as content, so the same accounts in a
            // different order cause a new registration, while a change of password alone does not.
            if (!registered.equals(usernames))
                UCFManager.getInstance().setServiceSipCredentials(accounts);
        });
    }

    // -----------------------------------------------------------------------
    // Contacts, alarms and missed calls of all services
    // -----------------------------------------------------------------------

    /**
     * With autoinsertionOnly, only the contacts of getServicesForAutoinsertion().
     */
    public List<UCFServiceContact> getAllContacts(List<String> callTypes, boolean autoinsertionOnly) {
        return getAllContacts(callTypes, null, autoinsertionOnly);
    }

    /**
     * searchedText, when not empty, keeps the contacts whose name contains it (any case).
     */
    public List<UCFServiceContact> getAllContacts(List<String> callTypes, String searchedText, boolean autoinsertionOnly) {
        // In autoinsertion mode only services with camera-cycle contacts and without the low-power
        // flag are used.
        List<UCFService> sources = autoinsertionOnly ? getServicesForAutoinsertion() : services;
        List<UCFServiceContact> result = new ArrayList<>();
        for (UCFService service : sources) {
            for (UCFServiceContact contact : service.getContacts()) {
                // callTypes must be non-null; contacts without a name drop out only when a search
                // text is given.
                if (callTypes.contains(contact.getCallType()) && (searchedText == null || searchedText.isEmpty()
                        || (contact.getName() != null && contact.getName().toLowerCase().contains(searchedText.toLowerCase()))))
                    result.add(contact);
            }
        }
        return result;
    }

    public UCFServiceContact getContactById(String contactId) {
        for (UCFService service : services) {
            for (UCFServiceContact contact : service.getContacts()) {
                // getId is called on each contact, so each must have an id; the first match in
                // service order wins.
                if (contact.getId().equals(contactId))
                    return contact;
            }
        }
        return null;
    }

    public List<UCFAlarm> getAllAlarms() {
        List<UCFAlarm> result = new ArrayList<>();
        for (UCFService service : services)
            result.addAll(service.getAlarms());
        return result;
    }

    public UCFAlarm getAlarmById(String alarmId) {
        for (UCFAlarm alarm : getAllAlarms()) {
            if (Objects.equals(alarm.getId(), alarmId))
                return alarm;
        }
        return null;
    }

    public List<UCFMissedCall> getAllMissedCalls() {
        List<UCFMissedCall> result = new ArrayList<>();
        for (UCFService service : services)
            result.addAll(service.getMissedCalls());
        return result;
    }

    public UCFMissedCall getMissedCall(String missedCallId) {
        for (UCFMissedCall missedCall : getAllMissedCalls()) {
            if (Objects.equals(missedCall.getId(), missedCallId))
                return missedCall;
        }
        return null;
    }

    /**
     * Asks the device for the snapshot of a missed call; listeners get onMissedCallsUpdated when
     * it is there. Unless forced, a device whose call forwarding is off is not asked
     * (NO_REMOTE_MODE).
     */
    public RequestMissedCallResp requestMissedCallSnapshot(String missedCallId, boolean force) {
        UCFMissedCall missedCall = getMissedCall(missedCallId);
        UCFService service = missedCall != null ? getServiceById(missedCall.getServiceId()) : null;
        // NOT_AVAILABLE covers an unknown missed call, a missing service and a call without a
        // snapshot.
        if (service == null || !missedCall.isSnapshotAvailable())
            return RequestMissedCallResp.NOT_AVAILABLE;
        if (missedCall.getBase64Snapshot() != null) {
            // Listeners are notified later on the UI thread even though nothing was fetched, so
            // they can redraw with the snapshot already held.
            UIThreadDispatcher.dispatch(this::onMissedCallsReceived);
            return RequestMissedCallResp.ALREADY_AVAILABLE;
        }
        // For example, with service state 0 and no force this returns NO_REMOTE_MODE; with force
        // the request is sent anyway.
        if (!force && service.getDevice().getServiceState() != SERVICE_STATE_ON)
            return RequestMissedCallResp.NO_REMOTE_MODE;
        // The reply arrives through onMissedCallImageReceived with the same service id and
        // timestamp.
        UCFMessageManager.getInstance().sendCFWIMissedCallImageRequest(service.getId(), missedCall.getTs());
        return RequestMissedCallResp.REQUESTED;
    }

    // -----------------------------------------------------------------------
    // Updates from UCFMessageManager
    // -----------------------------------------------------------------------

    @Override
    public void onAvailableServiceContactsReceived(String serviceId, List<UCFServiceContact> contacts) {
        // Iterates over a copy so that a listener may add or remove listeners from inside its
        // callback.
        for (IServiceListener listener : new ArrayList<>(listeners))
            listener.onContactsUpdated();
    }

    @Override
    public void onMissedCallsReceived() {
        for (IServiceListener listener : new ArrayList<>(listeners))
            listener.onMissedCallsUpdated();
    }

    @Override
    public void onMissedCallImageReceived(String serviceId, Long missedCallTs, String image) {
        UCFService service = getServiceById(serviceId);
        // Images for an unknown service are dropped without notifying listeners.
        if (service == null)
            return;
        // Each missed call with that timestamp gets the image and has it persisted by id;
        // listeners are notified even when none matched.
        for (UCFMissedCall missedCall : service.getMissedCalls()) {
            if (Objects.equals(missedCall.getTs(), missedCallTs)) {
                missedCall.setBase64Snapshot(image);
                UCFCustoms.getInstance().setMissedCallSnapshot(missedCall.getId(), image);
            }
        }
        onMissedCallsReceived();
    }

    @Override
    public void onAlarmsReceived() {
        for (IServiceListener listener : new ArrayList<>(listeners))
            listener.onAlarmsUpdated();
    }
}
