/*
 * Screen for an ongoing call that is driven by UCFCallManager across the resume/pause cycle. Each
 * onResume reports the resume to the manager, then checks whether a call is requested or active,
 * and only then registers this activity as three kinds of listener. onPause reports the pause and
 * removes the activity from both managers, so each resume's registration is undone by the next
 * pause. All the listener callbacks are empty.
 */
package it.norbero.callforwarding_sdk.activities;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.interfaces.IAudioDeviceCommandListener;
import it.norbero.callforwarding_sdk.interfaces.IAudioOutputChangedListener;
import it.norbero.callforwarding_sdk.interfaces.ICallChangedListener;
import it.norbero.callforwarding_sdk.logger.Log;

/*
    UCFInCallActivity is the activity shown during a call.
    It closes itself and returns to the launcher when no call is requested or active.
 */

public class UCFInCallActivity extends UCFBaseActivity implements
		ICallChangedListener, IAudioOutputChangedListener, IAudioDeviceCommandListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (UCFManager.isInstanciated()) {
			// The manager is told about the resume before the call state is checked, so it learns
			// of the resume even when the activity then closes.
			UCFCallManager.getInstance().updateOnActivityResume(this);
		
			if (!UCFCallManager.getInstance().isCallRequested() && !UCFCallManager.getInstance().isCallActive() ) {
				// UCFCallManager isn't in a call state that requires to show InCallActivity
				Log.d("[UCFInCallActivity] Call is not active");
				finish();
				startLauncherActivity();
				return;
			}
		
			// The casts pick the addListener overload for each interface, since this class
			// implements all three.
			UCFCallManager.getInstance().addListener((ICallChangedListener)this);
			UCFCallManager.getInstance().addListener((IAudioOutputChangedListener)this);
			UCFCallManager.getInstance().addListener((IAudioDeviceCommandListener)this);
		}
		

    }

	public void onPause() {

		if (UCFManager.isInstanciated()) {
			// The manager is notified before listener removal and before super.onPause re-enables
			// incoming call notifications in the base class.
			UCFCallManager.getInstance().updateOnActivityPaused(this);
			
			UCFManager.getInstance().removeListener(this);
			UCFCallManager.getInstance().removeListener(this);
		}

		super.onPause();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The callbacks are empty, so registering only keeps the manager aware of this activity.
     */
    @Override
	public void onAudioDeviceCommandChanged(EAudioDeviceCommand audioDeviceCommand) {

	}

    @Override
	public void onAudioOutputChanged(EAudioOutput audioOutput) {

	}	


    @Override
    public void onCallTerminated() {

    }

    @Override
    public void onCallRequestAccepted() {

    }
}
