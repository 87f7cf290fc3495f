/*
 * Wizard screen that collects a device installation name and sends it to the cloud for the device
 * UID held by UCFDeviceTestManager. When installer-tools data is valid, the name comes from that
 * data, the field is locked and input checks are skipped. Otherwise the name comes from the
 * launching intent's extras and must pass validation. On success the name is stored locally and
 * the next wizard step is opened. On failure the screen either closes (installer-tools case) or
 * shows an error so the user can retry. An OK result from the following step is passed back down
 * the chain.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class CFWizardStep3 extends CDeviceConfigurationWizardBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step3);
		setPageInfo(EDviceConfigurationStep.enter_device_installation_name,getClass().getName());
		Bundle extras = getIntent().getExtras();
		
		// Stays empty when there are no extras, so the field is then cleared.
		String deviceInstallationName = "";
		
		if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
			findViewById(R.id.deviceinstallationname_edit).setEnabled(false);
			deviceInstallationName = UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo().getName();
		}
		else {
			if (extras != null) {
				deviceInstallationName = extras.getString("device_installation_name");
			}
		}
		
		// getString yields null when the extra is missing; in that case the field keeps whatever
		// text the layout gave it.
		if (deviceInstallationName != null) {
			((EditText)findViewById(R.id.deviceinstallationname_edit)).setText(deviceInstallationName);
		}

		init();
	}

	private void init() {
		findViewById(R.id.next_button).setOnClickListener(v -> {
            // Trimmed, so a name made only of spaces counts as empty below.
            final String deviceInstallationName = ((EditText)findViewById(R.id.deviceinstallationname_edit)).getText().toString().trim();

            // With installer-tools data the name was preset and the field disabled, so it is sent
            // without the empty and validity checks.
            if (!(UCFInstallerToolsDataManager.getInstance().hasValidData())) {
                if (deviceInstallationName.equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_devicename), Toast.LENGTH_LONG).show();
                    return;
                } else if (!UCFConfiguration.isDeviceNameValid(deviceInstallationName)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_devicename), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            setDeviceInstallationName(deviceInstallationName);
        });
	}
	
	private void setDeviceInstallationName(final String deviceInstallationName) {
		// The dialog stays up until the asynchronous callback dismisses it, whatever the result.
		UCFProgressDialog.getInstance().show(CFWizardStep3.this);
	
		UCFCloudManager.getInstance(getApplicationContext()).setDeviceInstallationName(UCFDeviceTestManager.getInstance().getDeviceUID(), deviceInstallationName, new ICloudManagerListener() {
			
			@Override
			public void onSetDeviceInstallationNameResult(int result) {
				Log.d("[CFWizardStep3] Set device installation name result ", result);
				UCFProgressDialog.getInstance().dismiss();
				
				// Zero is the only result treated as success; any other value goes to the error
				// branches.
				if (result == 0) {
					onDeviceInstallationNameSet(deviceInstallationName);
				}
				else {
					// The name cannot be edited in this mode, so a retry would resend the same
					// value; the screen closes instead.
					if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
						Toast.makeText(getApplicationContext(), getString(R.string.wizard_error_server_not_reachable), Toast.LENGTH_SHORT).show();
						finish();
					}
					else {
						displayError(R.string.wizard_error_server_not_reachable);
					}
				}
			}
		});
	}
	
	private void onDeviceInstallationNameSet(final String deviceInstallationName) {
		// The name is stored in the test manager, and on the current device when there is one,
		// before the next step is resolved.
		UCFDeviceTestManager.getInstance().setDeviceInstallationName(deviceInstallationName);
		if (InstallationMaintenance.getDevice() != null) {
			InstallationMaintenance.getDevice().setDeviceInstallationName(deviceInstallationName);
		}
		
		Intent intent = new Intent();
		try {
			// The next step is derived from the device and this page, then mapped to an activity
			// class. If the class cannot be found, the trace is printed and the user stays on this
			// screen.
			intent.setClass(CFWizardStep3.this.getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
			startActivityForResult(intent,677);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void displayError(int string_id) {
		displayMessage(R.string.error, string_id);
	}
	
	/**
	 * Same dialog as below, with the app name as its title.
	 */
	private void displayMessage(int string_id) {
		displayMessage(R.string.app_name, string_id);
	}
    	
	/**
	 * The dialog cannot be dismissed by back or outside taps; only OK, whose null listener just
	 * closes it.
	 */
	private void displayMessage(int title_id, int string_id) {
		new AlertDialog.Builder(this)
		.setMessage(string_id)
		.setTitle(getString(title_id))
		.setCancelable(false)
		.setPositiveButton(R.string.button_ok, null)
		.create()
		.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// OK from any later step finishes this screen too, so the whole wizard unwinds; other
		// results leave the user here.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
