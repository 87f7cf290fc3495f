/*
 * Wizard screen that asks the user to join the device hotspot, then starts a configuration
 * exchange whose outcome arrives in OnConfigurationSent. That callback first rejects a failed
 * connection or an invalid received configuration. For CFW 1760 devices it also checks that the
 * device's MAC, apartment number and address match the received configuration, and it records the
 * firmware version. It may also restore a pending configuration kept for that MAC. Finally it may
 * copy the installation name into the configuration and opens either the send step or the device's
 * next step. An OK result from later steps is propagated back.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.Devices.UCFDeviceManager;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.configuration.IConfigurationSentListener;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

public class CFWizardStep5 extends CDeviceConfigurationWizardBase implements IConfigurationSentListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cf_wizard_step5);
		setPageInfo(EDviceConfigurationStep.connect_to_device_hotspot,getClass().getName());
		init();
		// Without a current device, the content text keeps its layout value.
		if (InstallationMaintenance.getDevice() != null) {
			((TextView)findViewById(R.id.content)).setText(Html.fromHtml(UCFDeviceManager.getConnectToDeviceHotspotMessage(this, InstallationMaintenance.getDevice())));
		}
	}

	private void init() {
		// This activity is passed as the listener, so the result of the exchange comes back
		// through OnConfigurationSent.
		findViewById(R.id.next_button).setOnClickListener(v -> UCFConfigurationManager.getInstance().start(InstallationMaintenance.deviceType, CFWizardStep5.this));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void OnConfigurationSent(UCFConfigurationManager configurationManager) {
		// A failed connection and an invalid received configuration show the same toast; the user
		// can tap next again to retry.
		if (!configurationManager.connectionSucceeded()) {
			Toast.makeText(getApplicationContext(), R.string.cf_wizard_error_not_connected_to_device, Toast.LENGTH_LONG).show();
		} 
		else {
			if (configurationManager.getReceivedConfiguration() == null || !configurationManager.getReceivedConfiguration().isValidOnReceive()) {
				Toast.makeText(getApplicationContext(), R.string.cf_wizard_error_not_connected_to_device, Toast.LENGTH_LONG).show();
			}
			else {
				// Set only when a pending configuration is restored; it redirects navigation
				// straight to the send step.
				boolean send = false;
				
				//for CFW1760 we want to check if we are configuring the right device
				UCFDevice config_device = InstallationMaintenance.getDevice();
				// The checks below run only for the two 1760 types; other devices go straight to
				// navigation.
				if(config_device != null && (config_device.getDeviceType() == EDeviceType.CFW_1760_16  || config_device.getDeviceType() == EDeviceType.CFW_1760_31)) {
					if(config_device.getMacAddress() == null) {
						Log.w("[CFWizardStep5] Device MAC Address is null.");
					}

					// The MAC check runs only when both the configuration hwid and the device MAC
					// are present; if either is null, it is skipped. The comparison goes through
					// UCFUtils rather than plain string equality.
					if(UCFConfigurationManager.getInstance().getConfiguration().getHwid() != null &&
						(config_device.getMacAddress() != null && !UCFUtils.areMACAddressesEqual(UCFConfigurationManager.getInstance().getConfiguration().getHwid(), config_device.getMacAddress()))
					) {
						// Both addresses are reformatted with colons for the log and the warning
						// text.
						String scanned_mac = UCFUtils.extractMacAddressWithColon(config_device.getMacAddress());
						String configuration_mac = UCFUtils.extractMacAddressWithColon(UCFConfigurationManager.getInstance().getConfiguration().getHwid());
						Log.w("[CFWizardStep5] Configuring wrong device: [Scanned MAC address] ", scanned_mac, " [Configuration MAC address] ", configuration_mac);
						String message = String.format(getString(R.string.cf_wizard_error_configuring_wrong_mac_address), scanned_mac, configuration_mac);
						showWarningDialog(message);
						// Returning leaves the user on this screen, with the warning shown and
						// nothing sent.
						return;
					}
					
					// The firmware version is recorded before the apartment and address checks, so
					// it is kept even if they reject the device.
					UCFDeviceFwUpgradeManager.getInstance().setDeviceFwVersion(UCFConfigurationManager.getInstance().getConfiguration().getVersion());
					
					// Apartment and address data read from the device configuration
					Integer configuration_apartment = null;
					Integer configuration_address = null;
					// With no extras both values stay null, which disables the apartment and
					// address comparison below.
					if(UCFConfigurationManager.getInstance().getConfiguration().getExtras() != null){
						configuration_apartment = UCFConfigurationManager.getInstance().getConfiguration().getExtras().getApartmentNumber();
						configuration_address = UCFConfigurationManager.getInstance().getConfiguration().getExtras().getInternalNumber();
					}
					
					Log.w("[CFWizardStep5] Got apartment and address data from QR Code");
					
					// Check if Config device has data for apartment number and address
					Integer desired_apartment = config_device.getApartmentNumber();
					Integer desired_address = config_device.getDeviceAddress();
					// If either value is missing on the device, both are replaced from
					// installer-tools data, even the one that was present.
					if((desired_apartment==null || desired_address ==null) && UCFInstallerToolsDataManager.getInstance().hasValidData()){
						Log.w("[CFWizardStep5] Got apartment and address data from 2vit");
						desired_apartment = UCFInstallerToolsDataManager.getInstance().getData().getApartmentInfo().getAddressApartmentNumber();
						desired_address = UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo().getAddress();
					}
					
					// The comparison happens only when all four values are known; any null skips
					// it and lets the wizard continue.
					if(desired_apartment != null && desired_address != null && configuration_apartment != null && configuration_address !=null) {
						
						// equals compares Integer values, not boxed references, so a desired value
						// of 12 matches a configuration value of 12.
						if(!desired_apartment.equals(configuration_apartment)){
							String message = String.format(getString(R.string.cf_wizard_error_configuring_wrong_apartment_number), desired_apartment, configuration_apartment);
							Log.w("[CFWizardStep5] Configuring wrong apartment number: [desired] ", desired_apartment, " [configuration] ", configuration_apartment);
							showWarningDialog(message);
							return;
						}
						
						if(!desired_address.equals(configuration_address)){
							String message = String.format(getString(R.string.cf_wizard_error_configuring_wrong_device_address), desired_address, configuration_address);
							Log.w("[CFWizardStep5] Configuring wrong device address: [desired] ", desired_address, " [configuration] ", configuration_address);
							showWarningDialog(message);
							return;
						}
					}
					
					if(config_device.getMacAddress() != null) {
						//read from UCF App if we have a pending configuration
						if(UCFConfigurationManager.getInstance().hasValidPendingConfiguration(config_device.getMacAddress())) {
							UCFConfigurationManager.getInstance().restorePendingConfiguration();
							UCFConfigurationManager.getInstance().resetPendingConfiguration();
							send = true;
						}
					} else {
						//devices without an associated mac address: reset the pending configuration
						UCFConfigurationManager.getInstance().resetPendingConfiguration();
					}
				}

				Intent intent = new Intent();
				try {
					// The installation name becomes the configuration name, unless the next step
					// is the device-name screen, which sets the name itself.
					if (InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null) !=  EDviceConfigurationStep.enter_device_name) {
						UCFConfigurationManager.getInstance().getConfiguration().setName(UCFDeviceTestManager.getInstance().getDeviceInstallationName());
					}
					if(send) {
						// A restored pending configuration skips the normal next step and goes
						// directly to sending.
						intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(EDviceConfigurationStep.send_config_to_device)));
					} else {
						intent.setClass(getApplicationContext(), Class.forName(getClassNameByStep(InstallationMaintenance.getDevice().getnextWizardStep(wizard_page, null))));
					}
					// onActivityResult ignores the request code and reacts only to the result.
					startActivityForResult(intent, 670);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void showWarningDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage(msg);
		builder.setTitle(R.string.warning);
		builder.setPositiveButton(R.string.button_ok, null);
		// Unlike the error dialog in CFWizardStep3, this warning can be dismissed with back.
		builder.setCancelable( true );
		builder.create().show();
    }
	
}
