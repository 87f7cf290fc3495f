/*
 * Wizard screen for the device name stored in the current configuration. The field is prefilled
 * from that configuration. On next, the name must be non-empty and pass
 * UCFConfiguration.isDeviceNameValid. It is then written back and the device's next step is
 * opened. A toast also warns when a STUN server is set and differs from the SIP server. An OK
 * result from later steps is passed back.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.logger.Log;

public class CFWizardStep6 extends CDeviceConfigurationWizardBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step6);
		setPageInfo(EDviceConfigurationStep.enter_device_name,getClass().getName());
		init();
		((EditText)findViewById(R.id.devicename_edit)).setText(UCFConfigurationManager.getInstance().getConfiguration().getName());
		
		// An empty STUN server skips the warning; the warning itself does not block the wizard.
		if (!UCFCustoms.getInstance().getStunServer().isEmpty() && !UCFCustoms.getInstance().getStunServer().equals(UCFCustoms.getInstance().getSipServer())) {
			Log.d("[CFWizardStep6] Linphone STUN server is not equal to sip server");
			Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_stun), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void init() {
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Not trimmed, unlike the installation name, so spaces alone pass the empty check
				// and are left to the validity check.
				final String deviceName = ((EditText)findViewById(R.id.devicename_edit)).getText().toString();
				if (deviceName.equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.cf_missing_devicename), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!UCFConfiguration.isDeviceNameValid(deviceName)) {
					Toast.makeText(getApplicationContext(), getString(R.string.cf_invalid_devicename), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The name is written before navigation, so it is kept even if the next activity
				// class cannot be found.
				UCFConfigurationManager.getInstance().getConfiguration().setName(deviceName);
				Intent intent = new Intent();
				try {
					intent.setClass(CFWizardStep6.this.getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
					startActivityForResult(intent,677);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishing on OK lets the wizard unwind through each earlier step.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
