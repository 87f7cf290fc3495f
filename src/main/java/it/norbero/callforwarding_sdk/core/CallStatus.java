/*
 * Translates a Linphone Call.State into the SDK's own ECallStatus with one chain of identity
 * comparisons, one branch per state, and returns the matching constant; it keeps no state and
 * valueOf is its only member.
 */
package it.norbero.callforwarding_sdk.core;

import org.linphone.core.Call;

public class CallStatus{

    /**
     * Enum values are compared with ==, so a null argument matches no branch and falls through to
     * the final else, which returns Idle; the same happens for any Call.State not listed here.
     */
    public static ECallStatus valueOf(Call.State callState){

        //Idle
        if(callState == Call.State.Idle){
            return ECallStatus.Idle;
        }

        //IncomingReceived
        else if(callState == Call.State.IncomingReceived){
            return ECallStatus.IncomingReceived;
        }

        //OutGoingInit
        else if(callState == Call.State.OutgoingInit){
            return ECallStatus.OutgoingInit;
        }

        //OutgoingProgress
        else if(callState == Call.State.OutgoingProgress){
            return ECallStatus.OutgoingProgress;
        }

        //OutgoingRinging
        else if(callState == Call.State.OutgoingRinging){
            return ECallStatus.OutgoingRinging;
        }

        //OutgoingEarlyMedia
        else if(callState == Call.State.OutgoingEarlyMedia){
            return ECallStatus.OutgoingEarlyMedia;
        }

        //Connected
        else if(callState == Call.State.Connected){
            return ECallStatus.Connected;
        }

        //StreamsRunning
        else if(callState == Call.State.StreamsRunning){
            return ECallStatus.StreamsRunning;
        }

        //Pausing
        else if(callState == Call.State.Pausing){
            return ECallStatus.Pausing;
        }

        //Paused
        else if(callState == Call.State.Paused){
            return ECallStatus.Paused;
        }

        //Resuming
        else if(callState == Call.State.Resuming){
            return ECallStatus.Resuming;
        }

        //Referred
        else if(callState == Call.State.Referred){
            return ECallStatus.Refered;
        }

        //Error
        else if(callState == Call.State.Error){
            return ECallStatus.Error;
        }

        //End
        else if(callState == Call.State.End){
            // End maps to CallEnd, and Referred above maps to Refered; these are the only two
            // states whose ECallStatus constant does not share the Linphone name.
            return ECallStatus.CallEnd;
        }

        //PausedByRemote
        else if(callState == Call.State.PausedByRemote){
            return ECallStatus.PausedByRemote;
        }

        //UpdatedByRemote
        else if(callState == Call.State.UpdatedByRemote){
            return ECallStatus.UpdatedByRemote;
        }

        //IncomingEarlyMedia
        else if(callState == Call.State.IncomingEarlyMedia){
            return ECallStatus.IncomingEarlyMedia;
        }

        //Updating
        else if(callState == Call.State.Updating){
            return ECallStatus.Updating;
        }

        //Released
        else if(callState == Call.State.Released){
            return ECallStatus.Released;
        }

        //Default
        else{
            // Because Idle is also the fallback, a caller cannot tell a real Idle state from a
            // null or unmapped one by the result alone.
            return ECallStatus.Idle;
        }
    }
}
