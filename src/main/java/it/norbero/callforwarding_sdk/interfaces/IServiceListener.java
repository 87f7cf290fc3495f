/*
 * Three optional update callbacks, for alarms, missed calls and contacts.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IServiceListener {

    default void onAlarmsUpdated() {
    }

    default void onMissedCallsUpdated() {
    }

    default void onContactsUpdated() {
    }
}
