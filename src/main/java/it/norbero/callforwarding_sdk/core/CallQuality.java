package it.norbero.callforwarding_sdk.core;

/**
 * Translates the engine's call quality (0 worst .. 5 best, negative while not measured yet) into ECallQuality.
 */
public class CallQuality{

    public static ECallQuality valueOf(float linphoneQuality){
        if(linphoneQuality < 0){
            return ECallQuality.None;
        }
        else if(linphoneQuality < 2){
            return ECallQuality.Low;
        }
        else if(linphoneQuality < 4){
            return ECallQuality.Medium;
        }
        return ECallQuality.High;
    }
}
