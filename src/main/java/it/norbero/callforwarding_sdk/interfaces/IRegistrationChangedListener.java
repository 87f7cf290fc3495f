/*
 * Registration listener: implementers must handle registrationChanged, while
 * detailedRegistrationChanged, which adds username and message, does nothing by default.
 */
package it.norbero.callforwarding_sdk.interfaces;

import it.norbero.callforwarding_sdk.core.ERegistrationStatus;

public interface IRegistrationChangedListener extends IListenerBase {

    void registrationChanged(ERegistrationStatus status);

    default void detailedRegistrationChanged(ERegistrationStatus status, String username, String message) {
    }
}
