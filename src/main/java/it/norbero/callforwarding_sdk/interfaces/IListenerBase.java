package it.norbero.callforwarding_sdk.interfaces;

/**
 * Common type of the SDK listeners, so one removeListener call drops an object from every list it is in.
 */
public interface IListenerBase {
}
