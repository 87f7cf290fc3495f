/*
 * Lists up to four call-forwarding services on fixed text views, opens a tapped one in Service,
 * and adds services by scanning a device QR code. A valid scan stores its UCFDevice in
 * InstallationMaintenance; once the user confirms, activateService answers through
 * onActionRequested, which leads to getDeviceChannels. That reloads services from the cloud,
 * redraws them with updateServices and, when the QR code carries a device UID and a channel, runs
 * getChannelFlags to align the channel's low-power bit with the code. onClick indexes the services
 * field, so taps follow the sorted order that was last drawn.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15_16_18_19;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.activities.UCFQRCodeScanActivity;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Services extends UCFQRCodeScanActivity implements View.OnClickListener {

    /**
     * Services last drawn, sorted by name; index N-1 belongs to view tv_channelN. It is empty
     * until updateServices first runs.
     */
    List<UCFService> services;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services);

        services = new ArrayList<>();

        findViewById(R.id.tv_channel1).setOnClickListener(this);
        findViewById(R.id.tv_channel2).setOnClickListener(this);
        findViewById(R.id.tv_channel3).setOnClickListener(this);
        findViewById(R.id.tv_channel4).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener((v) -> {
            // The limit is checked before scanning, so a full account never reaches the QR step.
            if ( UCFServiceManager.getInstance().isMaxActivatedServicesReached() ) {
                displayError(R.string.dg_error_max_linked_device_channel_reached);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // This dialog cannot be cancelled and has only an OK button, so once it is shown
                // the scanner always starts.
                builder.setMessage(R.string.settings_services_add_alert).setCancelable(false)
                        .setTitle(R.string.cf_info)
                        .setPositiveButton(R.string.button_ok, (dialog, id) ->
                            scanQRCode()
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to the main looper runs the refresh in a later message rather than inside
        // onResume. The list is rebuilt from UCFServiceManager each time the screen returns, for
        // example after Service renamed or removed a service.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            updateServices();
        }, 1);
    }

    @Override
    public void registrationChanged(ERegistrationStatus status) {
        // Only a switch to Ok refreshes the list; other registration states leave it as drawn.
        if( status == ERegistrationStatus.Ok ) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                updateServices();
            }, 1);
        }
    }

    @Override
    public void onClick(View v) {
        Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.tv_channel1:
                // Relies on the order set by updateServices: tv_channel1 shows services.get(0),
                // and a view is visible only when its index was filled.
                b.putString("service_id", services.get(0).getId());
                break;
            case R.id.tv_channel2:
                b.putString("service_id", services.get(1).getId());
                break;
            case R.id.tv_channel3:
                b.putString("service_id", services.get(2).getId());
                break;
            case R.id.tv_channel4:
                b.putString("service_id", services.get(3).getId());
                break;
        }
        Intent intent = new Intent();
        intent.setClass(this, Service.class);
        intent.putExtras(b);
        // Service reads the id under this same "service_id" key.
        startActivityForResult(intent, 668);

    }

    @Override
    protected void onQRCodeScanned() {
        super.onQRCodeScanned();
        Log.d("[Services] Scanned QR code ", scannedQRCode);
        UCFDevice device = UCFDevice.convertToDevice(scannedQRCode);
        // Checks run in order: device parsing and validity, then QR code validity, then expiry.
        // The first failing check shows its message and stops before anything is stored.
        if( device == null || device.isValid() == false ) {
            displayError(R.string.wizard_error_qrcode_not_valid);
            return;
        }
        if( !(device.getUCFQRCode().isValid()) ) {
            displayError(R.string.wizard_error_qrcode_not_valid);
            return;
        }
        if( device.isQrCodeExpired() ) {
            displayError(R.string.wizard_error_qrcode_expired);
            return;
        }
        // Stored in shared state so the dialog button and the activation callbacks can read the
        // device later; each of them checks it for null again.
        InstallationMaintenance.setDevice(device);

        String msg = "";
        boolean askForCreatingService = false;
        boolean cancelable = false;
        int positiveButtonText = R.string.button_ok;
        // Creation/activation, installation/activation and admin codes either require closing the
        // code on the device first, with an OK-only dialog that cannot be cancelled, or ask
        // Yes/No. Any other code gets the settings_services_add_from_master message with getFrom()
        // filled in, plus a Yes/No choice.
        if( device.getUCFQRCode().isForServiceCreationAndActivation() || device.getUCFQRCode().isForServiceInstallationOrActivation() || device.getUCFQRCode().isFromAdmin() ) {
            if( device.closeQrCodeBeforeContinue() ) {
                msg = getString(R.string.settings_services_close_qrcode_and_wait);
                cancelable = false;
            } else {
                msg = getString(R.string.settings_services_add_from_admin);
                cancelable = true;
                positiveButtonText = R.string.button_yes;
                askForCreatingService = true;
            }
        } else {
            msg = String.format(getString(R.string.settings_services_add_from_master), device.getUCFQRCode().getFrom());
            cancelable = true;
            positiveButtonText = R.string.button_yes;
            askForCreatingService = true;
        }

        // Recorded on the cloud manager singleton as soon as the dialog is built, whichever button
        // the user presses later.
        UCFCloudManager.getInstance(this).setDeviceMacAddress(device.getMacAddress());
        UCFCloudManager.getInstance(this).setDeviceUid(device.getDeviceUID());

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setTitle(R.string.cf_info)
                .setPositiveButton(positiveButtonText, (dialog, id) -> {
                    // Returns without activating if the shared device was cleared after the scan.
                    if( InstallationMaintenance.getDevice() == null)
                        return;

                    UCFProgressDialog.getInstance().show(this);

                    // Passes whether the scanned code is flagged for service activation; results
                    // arrive through the three listener methods below.
                    InstallationMaintenance.getDevice().activateService(this, device.getUCFQRCode().isForServiceActivation(),new ICloudDeviceActionListener(){
                        @Override
                        public void onActionComplete(int action) {
                        }

                        @Override
                        public void onActionFailed(int action) {
                            // Each branch dismisses the progress dialog before showing its
                            // message. Action 31 is shown as a warning, 25 and 1014 share the
                            // invalid QR code error, and unlisted codes fall back to server
                            // unreachable.
                            switch( action ) {
                                case 31:
                                    UCFProgressDialog.getInstance().dismiss();
                                    displayWarning(R.string.wizard_error_service_already_activated);
                                    break;
                                case 1016:
                                    UCFProgressDialog.getInstance().dismiss();
                                    displayError(R.string.dg_error_max_linked_device_channel_reached);
                                    break;
                                case 1015:
                                    UCFProgressDialog.getInstance().dismiss();
                                    displayError(R.string.wizard_error_qrcode_expired);
                                    break;
                                case 25:
                                case 1014:
                                    UCFProgressDialog.getInstance().dismiss();
                                    displayError(R.string.wizard_error_qrcode_not_valid);
                                    break;
                                default:
                                    UCFProgressDialog.getInstance().dismiss();
                                    displayError(R.string.wizard_error_server_not_reachable);
                                    break;
                            }
                        }

                        @Override
                        public void onActionRequested(Bundle bundle) {
                            // Only bundles with an "ACTION" key are handled; other callbacks are
                            // ignored.
                            if( bundle != null && bundle.containsKey("ACTION") ) {
                                if (bundle.getString("ACTION").equals("SERVICE_CREATED_AND_ACTIVATED")) {
                                    UCFDevice device = InstallationMaintenance.getDevice();
                                    if( device != null ) {
                                        // This is an exact class comparison: a subclass of
                                        // UCFDevice1760_15_16_18_19 takes the confirmation dialog
                                        // path instead of the flag update.
                                        if( device.getClass() == UCFDevice1760_15_16_18_19.class )
                                            updateChannelFlags(device);
                                        else
                                            showCheckServiceActivationMsg();

                                    }
                                } else if (bundle.getString("ACTION").equals("SERVICE_ACTIVATED")) {
                                    UCFDevice device = InstallationMaintenance.getDevice();
                                    if( device != null &&  device.getUCFQRCode() != null ) {
                                        // One kind of admin code gets an info dialog and reloads
                                        // only when OK is pressed; the others show a toast and
                                        // reload at once.
                                        if( device.getUCFQRCode().isFromIPerComAdmin() ) {
                                            displayInfo(R.string.settings_service_activate_ipercom_success, (dialog1, id1) -> {
                                                getDeviceChannels();
                                            });
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.to_service_activated), Toast.LENGTH_LONG).show();
                                            getDeviceChannels();
                                        }
                                    }
                                }
                            }
                        }
                    });
                });

        if( askForCreatingService == true ) {
            builder.setNegativeButton(R.string.button_no, (dialog, id) -> {
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void showCheckServiceActivationMsg()
    {
        // The notification switch and the reload run only after the user presses OK.
        displayInfo(R.string.settings_service_create_and_activate_success, (dialog1, id1) -> {
            UCFAppService.getInstance().setUnreachableDevicesNotificationEnabled(true);
            getDeviceChannels();
        });
    }

    protected void updateChannelFlags( UCFDevice device )
    {
        // Without a QR code, device UID or channel number there is nothing to align, so no flags
        // are read and the progress dialog is left as it is.
        if( device.getUCFQRCode() == null
            || device.getUCFQRCode().getDeviceUID() == null
            ||  device.getUCFQRCode().getChannelNumber() == null ) {
            Log.d("[Services] updateChannelFlags failed: invalid QRCode!");
            return;
        }
        // Captured because inside the anonymous listeners this refers to the listener, while the
        // cloud manager needs the activity.
        Activity ctx = this;
        device.getChannelFlags(this, new ICloudDeviceActionListener() {
            @Override
            public void onActionComplete(int result) {
                Log.d("[UCFDevice1760_16:manageTestComleteAction] get chanel flag result ", result);
                // A non-zero result stops after dismissing the progress dialog, so the services
                // list is not reloaded.
                if( result != 0 ) {
                    Log.d("[Services] updateChannelFlags failed: get channels flag failed!");
                    UCFProgressDialog.getInstance().dismiss();
                    return;
                }
                // flag 1: low power mode of the channel
                if( device.getUCFQRCode().getLowPowerEnabled() )
                    device.addChannelFlag(1);
                else
                    device.removeChannelFlag(1);

                // Sends the device's whole flag set after the low-power change.
                UCFCloudManager.getInstance(ctx).setChannelFlags(device.getDeviceUID(), device.getChannel(), device.getChannelFlags(), new ICloudManagerListener() {
                    @Override
                    public void onSetChannelFlagsResult(int wsErrorCode, String deviceUid, int channel, int flags) {
                        UCFProgressDialog.getInstance().dismiss();

                        // Runs whatever wsErrorCode the cloud returns. The exact 1760 class
                        // enables unreachable-device notifications and reloads directly; other
                        // classes go through the confirmation dialog first.
                        if( device.getClass() == UCFDevice1760_15_16_18_19.class ) {
                            UCFAppService.getInstance().setUnreachableDevicesNotificationEnabled(true);
                            getDeviceChannels();
                        } else
                            showCheckServiceActivationMsg();
                    }
                });
            }

            @Override
            public void onActionFailed(int result) {
                UCFProgressDialog.getInstance().dismiss();
                Log.d("[Services] updateChannelFlags failed: get channels flag failed!");
            }
        });
    }

    /**
     * Writes the flags for one channel. On success the cached SER_CFWC service for that device and
     * channel takes the new value; on failure nothing changes locally and no message is shown.
     */
    void setChannelsFlag( String deviceUID, int channel, int flags ) {
        UCFCloudManager.getInstance(this).setChannelFlags(deviceUID, channel,flags,new ICloudManagerListener() {
            @Override
            public void onSetChannelFlagsResult(int wsErrorCode, String deviceUID, int channelNumber, int flags) {
                if( wsErrorCode == 0 ) {
                    UCFService service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_CFWC, deviceUID, channelNumber);
                    if( service != null )
                        service.setChannelFlags(flags);
                }
            }
        });
    }

    void getChannelFlags() {
        UCFProgressDialog.getInstance().show(this);
        // Queries with the raw scanned QR string, so it depends on scannedQRCode still holding the
        // last scan.
        UCFCloudManager.getInstance(this).getChannelFlags(scannedQRCode,new ICloudManagerListener() {
            @Override
            public void onGetChannelFlagsResult(int wsErrorCode, String deviceUID, int channelNumber, int flags) {
                Log.d("[Services] Activate service result ", wsErrorCode);
                if (wsErrorCode == 0) {
                    UCFQRCode ucfQRCode = new UCFQRCode(scannedQRCode);
                    UCFService service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_CFWC, deviceUID, channelNumber);
                    // Writes back only when the cached service exists and bit 1 disagrees with the
                    // QR code. For example, flags 6 with low power enabled becomes 6 | 1 = 7, and
                    // flags 7 with low power disabled becomes 7 & ~1 = 6.
                    if( service != null && ucfQRCode.getLowPowerEnabled() != UCFService.hasChannelFlag(flags, 1)) {
                        if (ucfQRCode.getLowPowerEnabled()) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        // Uses the UID and channel from the QR code, not the ones the callback
                        // returned.
                        setChannelsFlag(ucfQRCode.getDeviceUID(), ucfQRCode.getChannelNumber(), flags);
                    }
                } else {
                    // Codes 25 and 1014 map to the invalid QR code message, as in the activation
                    // failure handler.
                    if (wsErrorCode == 25 || wsErrorCode == 1014) {
                        displayError(R.string.wizard_error_qrcode_not_valid);
                    } else {
                        if( wsErrorCode == 1016 ) {
                            displayError(R.string.dg_error_max_linked_device_channel_reached);
                        }
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
                UCFProgressDialog.getInstance().dismiss();
            }
        });
    }

    private void getDeviceChannels() {
        // The progress dialog covers the cloud call and is dismissed first thing in the callback,
        // before any follow-up call shows its own.
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).getServices(new ICloudManagerListener() {
            @Override
            public void onGetServicesResult(int wsErrorCode) {
                Log.d("[Device channels] Get services result ", wsErrorCode);
                UCFProgressDialog.getInstance().dismiss();

                if ( wsErrorCode == 0) {
                    updateServices();
                    // Flag sync needs the shared device, its QR code, a device UID and a channel
                    // number; if any of them is missing, the sync is skipped.
                    if( InstallationMaintenance.getDevice() != null && InstallationMaintenance.getDevice().getUCFQRCode() != null
                            && InstallationMaintenance.getDevice().getUCFQRCode().getDeviceUID() != null
                            &&  InstallationMaintenance.getDevice().getUCFQRCode().getChannelNumber() != null )
                        getChannelFlags();
                } else if (wsErrorCode != 1001) {
                    // Reached for every failure except 1001, which produces no dialog.
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    private void updateServices(){

        // Both SER_CFWC and SER_CFWI services are listed and sorted by name, and the sorted list
        // replaces the field that onClick indexes.
        services = UCFServiceManager.getInstance().getServicesByTypes(Arrays.asList(UCFService.Type.SER_CFWC, UCFService.Type.SER_CFWI));
        Collections.sort(services, (o1, o2) -> o1.getName().compareTo(o2.getName()));
        int tvIndex = 1;
        for (UCFService service:services){
            // Only the first four names get a view; with six services the last two alphabetically
            // are not shown, and tvIndex stops at 5.
            if( tvIndex <= 4 ) {
                @SuppressLint("DiscouragedApi") TextView tv = findViewById(getResources().getIdentifier("tv_channel" + (tvIndex), "id", getPackageName()));
                tv.setText(service.getName());
                tv.setVisibility(View.VISIBLE);
                tvIndex++;
            }
        }
        // Hides views left over from an earlier, longer list; with two services tvIndex is 3, so
        // tv_channel3 and tv_channel4 become GONE.
        for(int i =tvIndex ; i<=4 ; i++) {
            @SuppressLint("DiscouragedApi") TextView tv = findViewById(getResources().getIdentifier("tv_channel" + (i), "id", getPackageName()));
            tv.setVisibility(View.GONE);
        }

    }

    /**
     * The listener runs on OK, which lets callers chain a reload after the user acknowledges.
     */
    private void displayInfo(int strId, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(this)
                .setMessage(strId)
                .setTitle(getString(R.string.cf_info))
                .setPositiveButton(R.string.button_ok,  listener)
                .create()
                .show();
    }

    /**
     * Same as displayError but titled as a warning; used for an already activated service.
     */
    private void displayWarning(int strId){
        new AlertDialog.Builder(this)
                .setMessage(strId)
                .setTitle(getString(R.string.warning))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    /**
     * Error dialog whose OK button only dismisses it; messages come from string resources.
     */
    private void displayError(int strId){
        new AlertDialog.Builder(this)
                .setMessage(strId)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

}
