/*
 * Turns the system's phone-state and new-outgoing-call broadcasts into call events for a single
 * IPhoneCallChangedListener. onReceive maps the state extra to a TelephonyManager constant.
 * onCallStateChanged then compares that constant with the last state to decide whether the change
 * is an incoming ring, an answer, an outgoing start, a missed call or a call end. The outgoing
 * number arrives in a separate broadcast and is held in savedNumber until the off-hook transition
 * uses it. init must run before events arrive, and destroy unregisters the receiver and drops the
 * singleton.
 */
package it.norbero.callforwarding_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import it.norbero.callforwarding_sdk.interfaces.IPhoneCallChangedListener;

import java.util.Date;

import org.linphone.mediastream.MediastreamerAndroidContext;

public class UCFPhoneCallManager extends BroadcastReceiver {
    // Call state is kept in static fields so it is shared between instances
    static private IPhoneCallChangedListener phoneCallChangedListener;
    static private String savedNumber;  //because the passed incoming is only valid in ringing
    static private int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on ringing and on each off-hook transition, so the end and missed callbacks report the
     * time of whichever of these happened last.
     */
    static private Date callStartTime = null;
    /**
     * Remembers whether the current call began by ringing, since the idle transition alone cannot
     * tell an incoming end from an outgoing end.
     */
    static private boolean isIncoming = false;

    static private UCFPhoneCallManager instance;
    private Context mContext;
    private TelephonyManager mTelephonyManager;

    private UCFPhoneCallManager() {
    }

    public static UCFPhoneCallManager getInstance() {
        if (instance == null) {
            instance = new UCFPhoneCallManager();
        }
        return instance;
    }

    public void init() {
        if (mContext == null) {
            if (UCFAppService.isReady()) {
                mContext =
                        UCFAppService
                                .getInstance()
                                .getApplicationContext();
            } else {
                mContext = MediastreamerAndroidContext.getContext();
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(android.content.Intent.ACTION_NEW_OUTGOING_CALL);
        mContext.registerReceiver(instance, filter);

        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Resetting to idle makes the next non-idle broadcast count as a change; the
        // onCallStateChanged call that follows returns at its equality check and fires nothing.
        lastState = TelephonyManager.CALL_STATE_IDLE;
        onCallStateChanged(mContext, TelephonyManager.CALL_STATE_IDLE,"");
    }

    public boolean isLastStateNotIdle() {
        return lastState != TelephonyManager.CALL_STATE_IDLE;
    }

    public static void setListener(IPhoneCallChangedListener listener)
    {
        phoneCallChangedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent ) {

        // A new outgoing call only stores the dialled number; the listener hears of the call
        // later, when the state broadcast reaches off-hook.
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        }
        else
        {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // Read on every state broadcast; on the ringing path this value replaces savedNumber.
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // An unknown state string leaves CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, number);
        }
    }

    public void onCallStateChanged(Context context, int state, String number) {
        if(lastState == state){
            //No change, debounce extras
            return;
        }

        // Returning here also skips the lastState update at the end, so without a listener no
        // state changes are tracked.
        if (phoneCallChangedListener == null) {
            return; // no listener set
        }

        // Example: idle, ringing, off-hook, idle fires received, answered, incoming ended; idle,
        // ringing, idle fires received then missed; idle, off-hook, idle fires outgoing started
        // then outgoing ended, using the number from the outgoing-call broadcast.
        switch (state) {
            // A ring that arrives while another call is off-hook also lands here, which marks the
            // call incoming and resets its start time.
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                phoneCallChangedListener.onPhoneIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call, otherwise an outgoing call started
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();

                    phoneCallChangedListener.onPhoneOutgoingCallStarted(
                            context, savedNumber, callStartTime);

                } else
                {
                    isIncoming = true;
                    callStartTime = new Date();

                    phoneCallChangedListener.onPhoneIncomingCallAnswered(
                            context, savedNumber, callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    phoneCallChangedListener.onPhoneMissedCall(
                            context, savedNumber, callStartTime);
                }
                else if(isIncoming){

                    phoneCallChangedListener.onPhoneIncomingCallEnded(
                            context, savedNumber, callStartTime, new Date());
                }
                else
                {

                    phoneCallChangedListener.onPhoneOutgoingCallEnded(
                            context, savedNumber, callStartTime, new Date());
                }

                break;
        }

        // Stored after the callbacks, so each branch above still sees the previous state.
        lastState = state;
    }

    public void destroy() {
        try {
            // Throws if mContext is null or the receiver is not registered; the exception is
            // printed and the singleton is cleared in every case.
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instance = null;
        }
    }
}
