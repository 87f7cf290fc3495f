/*
 * Installer menu that launches the device configuration wizard, device replacement,
 * post-installation test and firmware upgrade screens. It also holds the device chosen in the
 * wizard in static fields, so every wizard activity reads the same one. onResume gates each entry
 * on the test and firmware-upgrade managers, and onClick starts the chosen screen for a result.
 * onActivityResult closes this menu whenever a child returns RESULT_OK or RESULT_FIRST_USER.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1;
import it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement.DeviceReplacement;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgrade;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class InstallationMaintenance extends UCFGenericActivity implements View.OnClickListener
{
    /**
     * Stays at CFW_XXXX_58 until the first setDevice call; after that it mirrors the stored
     * device's type, or UNDEFINED when the device is null.
     */
    public static EDeviceType deviceType = EDeviceType.CFW_XXXX_58;
    private static UCFDevice device = null;
    private static UCFSipCredentials sipCredentials = null;
    /**
     * Set by CFWizardStep1.onCreate to its own class name with Step1 replaced by Step.
     */
    public static String CF_ACTIVTY_PREFIX;

    /**
     * Guards the writes to device and deviceType so the pair is updated together; getDevice reads
     * without it.
     */
    static final Object lockDevice = new Object();

    public InstallationMaintenance()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installation_maintenance);
        findViewById(R.id.device_configuration).setOnClickListener(this);
        findViewById(R.id.device_replacement).setOnClickListener(this);
        findViewById(R.id.post_installation_test).setOnClickListener(this);
        findViewById(R.id.firmware_upgrade).setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Configuration and replacement need both managers idle. Post-installation test and
        // firmware upgrade each block only on the other activity, so a running test or upgrade can
        // still be reopened.
        findViewById(R.id.device_configuration).setEnabled(!(UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isRunning()));
        findViewById(R.id.device_replacement).setEnabled(!(UCFDeviceTestManager.getInstance().isActivated() || UCFDeviceFwUpgradeManager.getInstance().isRunning()));
        findViewById(R.id.post_installation_test).setEnabled(!UCFDeviceFwUpgradeManager.getInstance().isRunning());
        findViewById(R.id.firmware_upgrade).setEnabled(!UCFDeviceTestManager.getInstance().isActivated());

        // An upgrade manager that is still activated but no longer running is reset when this menu
        // comes back to the front.
        if (UCFDeviceFwUpgradeManager.getInstance().isActivated() && !(UCFDeviceFwUpgradeManager.getInstance().isRunning()))
        {
            UCFDeviceFwUpgradeManager.getInstance().reset();
        }
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent();
        switch (v.getId())
        {
            case R.id.device_configuration:
                intent.setClass(this, CFWizardStep1.class);
                break;
            case R.id.device_replacement:
                intent.setClass(this, DeviceReplacement.class);
                break;
            case R.id.post_installation_test:
                // The test screen needs a configured device; otherwise a warning dialog is shown
                // and nothing is launched.
                if (!UCFDeviceTestManager.getInstance().isDeviceConfigured())
                {
                    displayMessage(R.string.warning, R.string.settings_post_installation_test_not_available);
                    return;
                }
                intent.setClass(this, PostInstallationTest.class);
                break;
            case R.id.firmware_upgrade:
                intent.setClass(this, FirmwareUpgrade.class);
                break;
        }
        startActivityForResult(intent, 668);
    }

    private void displayMessage(int title, int message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(getString(title))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Same cascade as the settings menu: OK or FIRST_USER from any child, whatever the request
        // code, finishes this screen with RESULT_OK.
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

    public static void setDevice(UCFDevice newUCFDevice)
    {

        // Example: passing null stores null and sets deviceType to UNDEFINED.
        synchronized (lockDevice)
        {
            device = newUCFDevice;
            deviceType = (device != null) ? device.getDeviceType() : EDeviceType.UNDEFINED;
        }
    }

    public static UCFDevice setDevice(EDeviceType type)
    {

        // The nested setDevice call takes lockDevice again, which Java monitors allow. Returning
        // device inside the lock hands back exactly the converted device, or null if
        // convertToDevice gives none.
        synchronized (lockDevice)
        {
            setDevice(UCFDevice.convertToDevice(type));
            return device;
        }
    }

    public static UCFDevice getDevice()
    {
        return device;
    }

}
