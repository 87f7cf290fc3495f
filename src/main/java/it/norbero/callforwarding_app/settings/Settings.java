/*
 * Settings hub that opens each settings area as a child activity and closes itself when a child
 * reports completion. onCreate wires the buttons to onClick, and onResume refreshes which of them
 * can be used. onClick either starts the chosen screen for a result or, for exit, sets
 * Main.isExiting and finishes. onActivityResult turns a child's RESULT_OK or RESULT_FIRST_USER
 * into this screen's own RESULT_OK, so a finish deep in the tree closes every level above it.
 */
package it.norbero.callforwarding_app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfiguration;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.servicemanagement.ServiceManagement;
import it.norbero.callforwarding_app.settings.useraccount.UserAccount;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class Settings extends UCFGenericActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        findViewById(R.id.user_account).setOnClickListener(this);
        // The installation and maintenance entry is made visible and wired only when
        // Compatibility.isDeviceMax() is false; otherwise it keeps its layout visibility and never
        // reaches onClick.
        if(!Compatibility.isDeviceMax())
        {
            findViewById(R.id.installation_maintenance).setVisibility(View.VISIBLE);
            findViewById(R.id.installation_maintenance).setOnClickListener(this);
        }
        findViewById(R.id.service_management).setOnClickListener(this);
        findViewById(R.id.app_configuration).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked again on every resume, not just in onCreate, so coming back from a child picks
        // up a test that was activated or a firmware upgrade that started in the meantime; either
        // one disables service management.
        findViewById(R.id.service_management).setEnabled(!(UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isRunning()));
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent();
        switch (v.getId())
        {
            case R.id.user_account:
                intent.setClass(this, UserAccount.class);
                break;
            case R.id.installation_maintenance:
                intent.setClass(this, InstallationMaintenance.class);
                break;
            case R.id.service_management:
                intent.setClass(this, ServiceManagement.class);
                break;
            case R.id.app_configuration:
                intent.setClass(this, AppConfiguration.class);
                break;
            // Exit returns before the shared startActivityForResult below, so no child is
            // launched.
            case R.id.exit:
                Main.isExiting = true;
                finish();
                return;
        }
        startActivityForResult(intent, 668);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED, such as from the back key, leaves this menu open, and the request code
        // is not checked, so any child's result counts. Example: a child that ends with
        // RESULT_FIRST_USER makes this screen finish with RESULT_OK for its own caller.
        if (resultCode == AppCompatActivity.RESULT_OK || resultCode == AppCompatActivity.RESULT_FIRST_USER)
        {
            setResult(AppCompatActivity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
