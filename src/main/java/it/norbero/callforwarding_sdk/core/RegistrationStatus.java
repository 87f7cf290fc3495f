/*
 * Maps a Linphone RegistrationState onto ERegistrationStatus through chained == checks; four
 * states get a named constant and everything else, null included, becomes None.
 */
package it.norbero.callforwarding_sdk.core;

import org.linphone.core.RegistrationState;

public class RegistrationStatus{

    public static ERegistrationStatus valueOf(RegistrationState state){

        //Cleared
        if(state == RegistrationState.Cleared){
            return ERegistrationStatus.Cleared;
        }

        //Failed
        else if(state == RegistrationState.Failed){
            return ERegistrationStatus.Failed;
        }

        //Progress
        else if(state == RegistrationState.Progress){
            return ERegistrationStatus.Progress;
        }

        //OK
        else if(state == RegistrationState.Ok){
            return ERegistrationStatus.Ok;
        }

        //Default
        else{
            // Reached for null and for any state other than Cleared, Failed, Progress or Ok.
            return ERegistrationStatus.None;
        }
    }
}
