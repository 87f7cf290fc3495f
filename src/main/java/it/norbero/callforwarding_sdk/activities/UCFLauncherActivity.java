/*
 * Entry activity that gets the app service and cloud login ready before opening the main screen.
 * onCreate first reads any launch extras as UCFInstallerToolsData: valid data, or data whose
 * environment check fails, is stored in UCFInstallerToolsDataManager, and valid data also seeds
 * the cloud credentials when no account is stored yet. If UCFAppService is not ready or a cloud
 * login is in progress, it starts the service and a ServiceWaitThread that polls checkDone;
 * otherwise it calls onServiceReady at once. onServiceReady opens the notification-tap activity in
 * a fresh task and finishes this activity. A static timestamp keeps repeated launches within 5 s
 * from opening it twice.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsData;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.interfaces.ICustomisationListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public abstract class UCFLauncherActivity extends Activity implements ICustomisationListener {


	/**
	 * Created in onCreate on the main thread, so runnables posted from the wait thread run on the
	 * UI thread.
	 */
	private Handler mHandler;
	private ServiceWaitThread mThread;
	/**
	 * Milliseconds already spent waiting in this instance; the wait thread reads and updates it,
	 * and resets it to 0 when waiting ends.
	 */
	private int waitingForReadyTime = 0;
	/**
	 * Static, so the 5 s debounce in onServiceReady applies across launcher instances, not just
	 * within one.
	 */
	private static long activityStartedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

        // Checks if starting app has apps data set
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Log.d("[UCFLauncherActivity] App has been launched from another one");
			// Yes, it has data set
			UCFInstallerToolsData data = new UCFInstallerToolsData(extras);
			if (data.isValid()) {
				Log.d("[UCFLauncherActivity] Data valid: app has been launched by Installer Tools");
				UCFInstallerToolsDataManager.getInstance().setData(data);
                // Check if user hasn't already stored cloud credentials
                if (!UCFCustoms.getInstance().isCloudAccountStored()){
					// Cloud credentials not yet stored, requesting to store account
					// using received cloud credentials
					Log.d("[UCFInstallerToolsData] Account not yet stored, using the cloud credentials coming from Installer Tools");
					UCFCustoms.setRememberMe(this, true);
					UCFCustoms.getInstance().setCloudUsername(data.getCloudUsername());
					UCFCustoms.getInstance().setCloudPassword(data.getCloudPassword());
				}
                else {
                    Log.d("[UCFInstallerToolsData] Using already stored account");
                }
			}
			else {
				// Data that is invalid only because of its environment is still stored; data that
				// fails otherwise is ignored.
				if (!data.isEnvironmentValid()){
					Log.d("[UCFLauncherActivity] Data not valid: app has been launched by 2VIT but with another environment");
					UCFInstallerToolsDataManager.getInstance().setData(data);
				}
				else {
					Log.d("[UCFLauncherActivity] Data not valid: app has been launched by another unknown app");
				}
			}
		}
		else {
			Log.d("[UCFLauncherActivity] App has been launched in standalone mode");
		}

		// A login in progress also forces the wait path even when the service is ready, so the
		// next screen does not open mid-login.
		if (!UCFAppService.isReady() || UCFCloudManager.isLoggingIn()) {
			UCFAppService.setLaunchedFromApp();

	    	Log.i("[UCFLauncherActivity onCreate] Service is not active! Starting it...");
	    	Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, UCFAppService.class);
			// From API 26 the service is started with startForegroundService, which requires the
			// service to call startForeground shortly after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				this.startForegroundService(intent);
			else
				startService(intent);

	    	mThread = new ServiceWaitThread();
	    	mThread.start();
			
		} else {
			Log.d("[UCFLauncherActivity] onCreate", "Service is active");
			onServiceReady();
		}		
	}
	
    protected void onServiceReady() {
    	
    	long currentTime = System.currentTimeMillis();
    	
    	Log.d("[UCFLauncherActivity] Current activity started time ", currentTime, ", activity started time ", activityStartedTime);
    	// For example, on the first call activityStartedTime is 0, so any current time passes; a
    	// second call 3000 ms after the first fails the check and only finishes this activity.
    	if (currentTime > activityStartedTime + 5000) {
    		Log.d("[UCFLauncherActivity] ", "Starting activity to launch on notification tapped");
	    	activityStartedTime = currentTime;

			Intent intent = new Intent();
			intent.setClass(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
			// NEW_TASK with CLEAR_TASK makes the target the root of a fresh task, and the launch
			// intent's data URI is passed on to it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setData(getIntent().getData());
			startActivity(intent);
			finish();
    	}
    	else {
    		Log.d("[UCFLauncherActivity] ", "Cannot starting activity to launch on notification tapped again in 2s");
			finish();
    	}

    }
    
	/**
	 * Returns true once the service is ready and, if a cloud account is stored, the cloud login
	 * has completed; with no stored account, login is not required.
	 */
	private boolean checkDone() {

		if (!UCFAppService.isReady()) {
			Log.d("[UCFLauncherActivity] ", "Check for service ready NOK");
			return false;
		} else {
			Log.d("[UCFLauncherActivity] ", "Check for service ready OK");
		}
		
		if (UCFCustoms.getInstance().isCloudAccountStored()) {

			if (!UCFCloudManager.isLoggedIn()) {
				Log.d("[UCFLauncherActivity] ", "Check for login NOK");
				return false;
			} else {
				Log.d("[UCFLauncherActivity] ", "Check for login OK");
			}						
		}
		else {
			Log.d("[UCFLauncherActivity] ", "Cloud account not stored");
		}

		return true;
	}
	
	private class ServiceWaitThread extends Thread {
		public void run() {
			UCFLauncherActivity baseActivity = UCFLauncherActivity.this;
			
			// The first pass sleeps 3000 ms, then 1000 ms per pass: 3000, 4000 and so on up to
			// 10000 ms, which is 8 sleeps at most. When the limit is reached, onServiceReady runs
			// even if checkDone is still false.
			while (!(checkDone()) && baseActivity.waitingForReadyTime < 10000) {
				try {
					if (baseActivity.waitingForReadyTime > 0) {
						baseActivity.waitingForReadyTime += 1000;
						sleep(1000);
					}
					else {
						baseActivity.waitingForReadyTime += 3000;
						sleep(3000);
					}
					Log.d("[UCFLauncherActivity] ", "Check done (elapsed time: ", baseActivity.waitingForReadyTime, " ms)");
				} catch (InterruptedException e) {
					// An interrupted sleep ends the wait thread with an unchecked exception, so
					// onServiceReady is never posted.
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			baseActivity.waitingForReadyTime = 0;
			
			// onServiceReady starts an activity and calls finish, so it is posted to the UI thread
			// instead of being called from this worker.
			mHandler.post(new Runnable() {
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}

}
