/*
 * Screen for a ringing inbound call. Listeners are registered once in onCreate, and only if
 * UCFCallManager reports ringing; they are removed in onDestroy, so the registration lasts for the
 * whole life of the activity. onResume repeats the ringing check, so the screen closes if the call
 * stopped ringing while it was in the background.
 */
package it.norbero.callforwarding_sdk.activities;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

/*
	UCFIncomingCallActivity is the activity showed during an inbound call.
	It closes itself and returns to the launcher when the call is no longer ringing.
 */

public class UCFIncomingCallActivity extends UCFBaseActivity implements
		ICallChangedListener, IAudioDeviceCommandListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		if (UCFManager.isInstanciated()) {
			if (UCFCallManager.getInstance().isCallRinging()) {
				// Unlike the in-call screen, registration happens here and not on every resume.
				UCFCallManager.getInstance().addListener((ICallChangedListener)this);		
				UCFCallManager.getInstance().addListener((IAudioDeviceCommandListener)this);
			} else {
				Log.d("[UCFIncomingCallActivity]: Call is not ringing");
				finish();
				startLauncherActivity();
			}
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (UCFManager.isInstanciated()) {
			if (!UCFCallManager.getInstance().isCallRinging()) {
				Log.d("[UCFIncomingCallActivity]: Call is not ringing");
				// No return is needed because nothing follows in onResume.
				finish();
				startLauncherActivity();
			}
		}			
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
		if (UCFManager.isInstanciated()) {
	        UCFManager.getInstance().removeListener(this);
	        UCFCallManager.getInstance().removeListener(this);
		}
    }



	/**
	 * Empty callbacks; the registrations have no visible effect yet.
	 */
	@Override
	public void onAudioDeviceCommandChanged(EAudioDeviceCommand audioDeviceCommand) {

	}

	@Override
	public void onCallTerminated() {

	}
}
