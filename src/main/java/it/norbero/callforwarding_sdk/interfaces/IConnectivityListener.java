/*
 * Listener with one callback that carries no details of the change.
 */
package it.norbero.callforwarding_sdk.interfaces;

public interface IConnectivityListener extends IListenerBase {

    void connectionChanged();
}
