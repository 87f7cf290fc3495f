/*
 * Optional callbacks for device data: a service's contacts, new missed calls and alarms, one
 * missed call's image by service id and timestamp, and a call request's result.
 */
package it.norbero.callforwarding_sdk.interfaces;

import java.util.List;

import it.norbero.callforwarding_sdk.models.UCFServiceContact;

public interface ISipMessageReceivedListener {

    default void onAvailableServiceContactsReceived(String serviceId, List<UCFServiceContact> contacts) {
    }

    default void onMissedCallsReceived() {
    }

    default void onMissedCallImageReceived(String serviceId, Long missedCallTs, String image) {
    }

    default void onAlarmsReceived() {
    }

    default void onCallRequestResult(boolean success) {
    }
}
