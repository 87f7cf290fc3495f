/*
 * Fills the version field by formatting the about_version string with the build's version name;
 * the screen has no other state or behaviour.
 */
package it.norbero.callforwarding_app;

import android.os.Bundle;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

/**
 * Shows the app's name and version.
 */
public class About extends UCFGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.version)).setText(String.format(getString(R.string.about_version), BuildConfig.VERSION_NAME));
    }
}
