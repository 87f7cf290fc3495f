/*
 * Nineteen call states as bare constants; their declaration order fixes ordinal(), so reordering
 * changes anything mapped by ordinal.
 */
package it.norbero.callforwarding_sdk.core;

public enum ECallStatus {
    Idle,
    IncomingReceived,
    OutgoingInit,
    OutgoingProgress,
    OutgoingRinging,
    OutgoingEarlyMedia,
    Connected,
    StreamsRunning,
    Pausing,
    Paused,
    Resuming,
    Refered,
    Error,
    CallEnd,
    PausedByRemote,
    UpdatedByRemote,
    IncomingEarlyMedia,
    Updating,
    Released
}
