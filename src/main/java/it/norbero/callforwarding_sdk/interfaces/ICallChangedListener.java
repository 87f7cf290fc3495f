/*
 * Call lifecycle listener: only onCallTerminated must be implemented; the other four callbacks do
 * nothing by default.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface ICallChangedListener extends IListenerBase {

    void onCallTerminated();

    default void onCallRequestAccepted() {
    }

    default void onCallRequested() {
    }

    default void onCallStreamsRunning() {
    }

    default void onIncomingCall() {
    }
}
