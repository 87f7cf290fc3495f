/*
 * Abstract base for the SDK's activities that makes sure UCFAppService is ready before any screen
 * is used, and otherwise finishes and opens the launcher activity supplied by UCFCustoms. While
 * one of these activities is created or resumed, incoming call notifications and incoming call
 * management are switched off, and notifications are switched back on in onPause. On resume it
 * also locks the orientation and colours the status bar to match the firmware upgrade or test
 * state. The static auto-rotation flag is shared by every subclass instance.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.R;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public abstract class UCFBaseActivity extends Activity {

	/**
	 * Static and false by default, so orientation is locked for every activity until
	 * setAutoRotationEnabled(true) is called.
	 */
	static boolean mAutoRotationEnabled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!UCFAppService.isReady()) {
			Log.d("[UCFBaseActivity] Tried to open an activity with not yet ready UCFAppService. Starting Launcher....");
			// The activity finishes before the launcher starts, and the return skips the call
			// handling below while the service is unusable.
			finish();
			startLauncherActivity();
			return;
		}		
		
		// These calls run only when UCFManager exists, because UCFAppService's call management
		// depends on it.
		if (UCFManager.isInstanciated()) {
			UCFAppService.getInstance().enableIncomingCallNotifications(false);
			UCFAppService.getInstance().stopIncomingCallManagement();
		}			
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!UCFAppService.isReady()) {
			Log.d("[UCFBaseActivity] Tried to open an activity with not yet ready UCFAppService. Starting Launcher....");
			finish();
			startLauncherActivity();
			return;
		}		
		
	    // Tablets are locked to sensor landscape and phones to sensor portrait; with auto-rotation
	    // enabled the requested orientation is left untouched.
	    if(!mAutoRotationEnabled) {
	    	if (UCFManager.isInstanciated()) {
				if (UCFManager.getInstance().isTablet())
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else 
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    	}
		}	    
		
		if (UCFManager.isInstanciated()) {
			UCFAppService.getInstance().enableIncomingCallNotifications(false);
			UCFAppService.getInstance().stopIncomingCallManagement();
		}
		
		updateStatusBar();
	}

	void startLauncherActivity() {
		// CLEAR_TOP removes any activities above an existing launcher instance, so the user
		// returns to it.
		Intent i = new Intent(this, UCFCustoms.getLauncherActivity(this));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	static void setAutoRotationEnabled(boolean enabled) {
		mAutoRotationEnabled = enabled;
	}
	
	static boolean isAutoRotationEnabled() {
		return mAutoRotationEnabled;
	}
	
	
	/**
	 * Firmware upgrade wins over test mode, and black is used when neither is running.
	 */
	public void updateStatusBar() {
		if (UCFDeviceFwUpgradeManager.getInstance().isRunning()) {
			UCFUtils.setNotificationBarColor(this, R.color.fw_upgrade_mode);
		}
		else if (UCFDeviceTestManager.getInstance().isActivated()) {
			UCFUtils.setNotificationBarColor(this, R.color.post_installation_test_mode);				
		}
		else {
			UCFUtils.setNotificationBarColor(this, R.color.black);				
		}
	}
	
	protected void onPause() {

		// Re-enabled here so the app can notify of incoming calls while none of these activities
		// is in front.
		if (UCFManager.isInstanciated())
			UCFAppService.getInstance().enableIncomingCallNotifications(true);
		
		Log.refresh();

		super.onPause();
	}

}
