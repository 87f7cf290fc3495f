/*
 * Levels CallQuality.valueOf returns; None means a negative score.
 */
package it.norbero.callforwarding_sdk.core;

public enum ECallQuality {
    None,
    Low,
    Medium,
    High
}
