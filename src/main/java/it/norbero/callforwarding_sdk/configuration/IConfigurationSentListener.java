/*
 * Callback with one method, handed the UCFConfigurationManager instance that sent a configuration.
 */
package it.norbero.callforwarding_sdk.configuration;

public interface IConfigurationSentListener {

    void OnConfigurationSent(UCFConfigurationManager caller);
}
