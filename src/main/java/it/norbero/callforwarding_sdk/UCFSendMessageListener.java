package it.norbero.callforwarding_sdk;

/**
 * Told the final outcome of a text message sent through UCFManager.sendMessage, after any resends.
 */
public interface UCFSendMessageListener {
    void onMessageDelivered();

    void onMessageNotDelivered();
}
