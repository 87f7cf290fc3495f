/*
 * Empty request: it adds no field, constructor or method to UCFMessageBase.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageIntroductionRequest extends UCFMessageBase {
}
