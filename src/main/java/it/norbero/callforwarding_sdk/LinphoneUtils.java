/*
 * Static helpers for the linphone core: one takes the user part out of a SIP address string, one
 * filters the core's current calls by state, and one judges whether the active network is fast
 * enough. They share no state.
 */
package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

final class LinphoneUtils {

    /**
     * The user part of a SIP address such as "sip:user@host" or "\"Name\" <sips:user@host>".
     */
    static String getUsernameFromAddress(String address) {
        // Example: "\"Name\" <sips:bob@host>" becomes "sips:bob@host>" once everything up to "<"
        // is removed, then "bob@host>" once the scheme is removed, then "bob" when cut at "@". If
        // there is no "@", the whole remainder is returned.
        String user = address.replaceFirst("^[^<]*<", "").replaceFirst("^sips?:", "");
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    /**
     * Returns a new list in the order the core gives; the list is empty when no call is in one of
     * the given states.
     */
    static List<Call> getCallsInState(Core lc, Collection<Call.State> states) {
        List<Call> calls = new ArrayList<>();
        for (Call call : lc.getCalls()) {
            if (states.contains(call.getState())) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * Any connected network but a 2G mobile one counts as high bandwidth.
     */
    static boolean isHighBandwidthConnection(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the check below treats
        // that as low bandwidth.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only the listed 2G subtypes return false. Any other subtype, unknown ones included,
        // falls to default and counts as high bandwidth.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return false;
            default:
                return true;
        }
    }
}
