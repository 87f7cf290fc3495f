/*
 * Listener for phone calls: incoming received, answered, missed or ended, and outgoing started or
 * ended. Each callback gets a Context, the other party's number and the start Date; the two end
 * callbacks also get the end Date.
 */
package it.norbero.callforwarding_sdk.interfaces;

import android.content.Context;

import java.util.Date;

public interface IPhoneCallChangedListener {

    void onPhoneIncomingCallReceived(Context context, String incomingNumber, Date start);

    void onPhoneIncomingCallAnswered(Context context, String incomingNumber, Date start);

    void onPhoneIncomingCallEnded(Context context, String incomingNumber, Date start, Date end);

    void onPhoneOutgoingCallStarted(Context context, String outgoingNumber, Date start);

    void onPhoneOutgoingCallEnded(Context context, String outgoingNumber, Date start, Date end);

    void onPhoneMissedCall(Context context, String incomingNumber, Date start);
}
