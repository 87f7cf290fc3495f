/*
 * Short-lived activity that wakes the device. A launch from the recent-tasks list is redirected to
 * the notification-tap activity from UCFCustoms, and this activity finishes at once. Any other
 * launch shows it over the lock screen, turns the screen on, asks for keyguard dismissal, keeps
 * the screen on, and schedules a Timer that finishes the activity after 5000 ms. The timer task
 * runs on the Timer's own thread, so finish is dispatched to the UI thread through
 * UIThreadDispatcher. onDestroy cancels the timer so that no finish call is left pending.
 */
package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

public class UCFTransparentActivity extends Activity {

    Timer finishTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks if the activity was launched from the recent tasks list.
		boolean restartedFromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		// The redirect means a relaunch from recents does not repeat the screen wake-up, and
		// CLEAR_TOP reuses an existing instance of the target.
		if (restartedFromHistory) {
            Log.d("[UCFTransparentActivity] Activity launched from history");
			Intent i = new Intent(this, UCFCustoms.getActivityToLaunchOnNotificationTapped(this));
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        else {

            // Building options to keep activity on foreground
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
				setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // A null callback means the result of the dismissal request is not observed.
                keyguardManager.requestDismissKeyguard(this, null);
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            }
            if(finishTimer != null) {
                finishTimer.cancel();
                finishTimer.purge();
            }
            finishTimer = new Timer();
            // The activity closes itself 5000 ms after creation unless it is destroyed first.
            finishTimer.schedule(createTimerTask(), 5000);
        }
    }

    private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// TimerTask.run executes on the Timer's background thread, and finish must be
				// called on the UI thread.
				UIThreadDispatcher.dispatch(new Runnable() {
					public void run() {
                        finish();
					}
				});
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending finish on a destroyed activity, and purge drops the cancelled
        // task from the timer's queue.
        if(finishTimer != null) {
            finishTimer.cancel();
            finishTimer.purge();
        }
    }
}
