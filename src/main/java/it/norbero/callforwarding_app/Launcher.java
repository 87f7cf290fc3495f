/*
 * Launch screen that passes the app's strings, icons, sounds, certificate resource and activity
 * classes to the SDK through UCFCustoms.customize, locks the orientation by screen size, and only
 * then runs the SDK launcher's onCreate. The SDK reports back through onSucceeded, which logs, or
 * onError, which logs the error name and closes the screen. Login.shallConsiderMaxDisclaimer is
 * set before customization starts.
 */
package it.norbero.callforwarding_app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.ECustomizationError;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFLauncherActivity;

public class Launcher extends UCFLauncherActivity{

    /**
     * The masked size class is compared as an ordered constant, so both large and extra-large
     * screens count as tablets.
     */
    boolean isTablet() {
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_launcher);

        Login.shallConsiderMaxDisclaimer = true;

        // Customizes the SDK with this app's resources and activities
        UCFCustoms.customize(this,
                R.string.app_name,
                R.string.origin, R.string.cf_incomingcall_received, R.drawable.ic_smallnotificationicon,
                R.string.cf_alarm_received, R.drawable.alarm_icon,
                R.string.cf_missedcall_received, R.drawable.missedcall_icon,
                R.drawable.ic_launcher, R.drawable.status_level,
                R.string.notification_started, R.string.notification_logged_in, R.string.notification_not_logged_in, R.string.notification_incoming_disabled,
                Launcher.class, IncomingCall.class, Main.class,
                Alarms.class, MissedCalls.class,
                R.raw.empty, R.raw.oldphone_mono, R.raw.ringback, R.raw.rootca,
                R.string.cf_loading, R.string.cf_wait,
                R.string.push_sender_id,
                this);

        // Sets the orientation of this Activity (depending on the screen size)
        if(isTablet()){
            // Sensor landscape allows either landscape direction, and sensor portrait below does
            // the same for portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The superclass onCreate runs last, after the layout, customization and orientation are
        // all in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSucceeded() {

        Log.d(getString(R.string.app_name), "Customization completed");
    }

    @Override
    public void onError(ECustomizationError error) {

        Log.e(getString(R.string.app_name), "Customization error: " + error.name());
        // On a customization error the launcher closes instead of continuing.
        finish();
    }
}
