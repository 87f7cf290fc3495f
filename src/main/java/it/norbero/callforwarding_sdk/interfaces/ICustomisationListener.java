/*
 * Outcome callback: onSucceeded, or onError with an ECustomizationError; not an IListenerBase.
 */
package it.norbero.callforwarding_sdk.interfaces;

import it.norbero.callforwarding_sdk.ECustomizationError;

public interface ICustomisationListener {

    void onSucceeded();

    void onError(ECustomizationError error);
}
