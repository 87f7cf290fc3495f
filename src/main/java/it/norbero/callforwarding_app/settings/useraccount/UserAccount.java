/*
 * Fills two text views with the current cloud user's username and full name, then lets the button
 * log out. The tap shows the shared progress dialog and starts the cloud logout. The callback
 * hides the dialog and closes the screen with RESULT_OK; the int result is not read.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.models.UCFCloudUser;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Shows who is logged in and logs out. The session ends whatever the server answers; the caller
 * then finds no login and goes to Login.
 */
public class UserAccount extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);

        // getCurrentUser must not return null here, or the two setText calls throw, so this screen
        // may only be opened while a user is logged in.
        UCFCloudUser user = UCFCloudManager.getInstance(this).getCurrentUser();
        ((TextView) findViewById(R.id.username)).setText(user.getUsername());
        ((TextView) findViewById(R.id.full_name)).setText(user.getFullName());

        findViewById(R.id.logout_button).setOnClickListener(v -> {
            UCFProgressDialog.getInstance().show(this);
            UCFCloudManager.getInstance(this).logout(new ICloudManagerListener() {
                @Override
                public void onLogoutResult(int result) {
                    UCFProgressDialog.getInstance().dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        });
    }
}
