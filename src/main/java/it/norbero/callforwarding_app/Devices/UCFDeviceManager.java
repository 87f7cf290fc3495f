/*
 * Builds device objects from scanned QR code JSON, picks the localized setup-step text for a
 * device by its type or exact class, and runs the flow that ends the post-installation test.
 * manageTestCompleteAction stores the device and result listener in the two fields, then asks the
 * device to leave maintenance mode. On success, a UCFDevice1760_15_16_18_19 either syncs its
 * channel flags at once or is first added through device status, master sharing and a services
 * reload; other devices complete directly. Later callbacks read currentDevice and
 * cloudDeviceActionListener, so manageTestCompleteAction must run before
 * addDeviceAndCompleteAction or updateChannelFlags. A shared progress dialog is shown while cloud
 * calls run and dismissed on most outcomes.
 */
package it.norbero.callforwarding_app.Devices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.Devices.ICloudDeviceActionListener;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1723_98;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15_16_18_19;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_31_32_33;
import it.norbero.callforwarding_sdk.Devices.UCFDevice7540X;
import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageLeaveMaintenanceModeResponse;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Date;

public class UCFDeviceManager
{
    /**
     * Starts as an empty device so the field is not null before the first test action.
     * manageTestCompleteAction replaces it every time, even with a null or invalid device that it
     * then rejects.
     */
    protected UCFDevice currentDevice = new UCFDevice();
    /**
     * Receives the final outcome: 0 on completion, 1 for failures detected here, and otherwise the
     * nonzero code returned by the cloud or device call.
     */
    protected ICloudDeviceActionListener cloudDeviceActionListener = null;

    /**
     * Returns null when the QR code is invalid for the given destination, its type is UNDEFINED,
     * or the factory has no device for that type. The raw JSON is kept on the device because
     * getDeviceStatusByQRCode later sends it again.
     */
    public static UCFDevice convertToDevice(String json, UCFQRCode.Destination destination)
    {
        // Logs the literal "null" instead of passing a null value to the logger.
        Log.d("[UCFDeviceManager] Create UCFDevice from json: ", json != null ? json : "null");
        UCFDevice device = null;
        UCFQRCode qrCode = new UCFQRCode(json);
        if (qrCode.isValid(destination)) {
            if (qrCode.getDeviceType() != EDeviceType.UNDEFINED) {
                device = convertToDevice(qrCode.getDeviceType());
                if (device != null) {
                    device.setScannedQRCode(json);
                }
            }
        } else {
            Log.w("[UCFDeviceManager] Create UCFDevice from json: Invalid QR code!");
        }

        return device;
    }

    public static UCFDevice convertToDevice(EDeviceType deviceType)
    {
        // Delegates to the SDK factory, which may return null for a type it does not map.
        return UCFDevice.convertToDevice(deviceType);
    }

    public static String getShareDeviceInstallationInfoMessage(Context context, UCFDevice device)
    {
        // Stays empty when the device is null.
        String message = "";
        if(device != null){
            // CFW_1083_83 gets a fixed product-name string plus a share link appended after a
            // space. Other types put the enum's toString() into the format and get no link.
            if(device.getDeviceType() == EDeviceType.CFW_1083_83) {
                message = String.format(context.getString(R.string.settings_post_installation_test_share_message), context.getString(R.string.cfw_108383), device.getDeviceInstallationName(), device.getDeviceUID());
                message += " " + context.getString(R.string.settings_post_installation_test_share_link);
            } else {
                message = String.format(context.getString(R.string.settings_post_installation_test_share_message_no_download_app), device.getDeviceType().toString(), device.getDeviceInstallationName(), device.getDeviceUID());
            }
        }

        return message;
    }

    public static String getQrCodePageMessage(Context context, UCFDevice device)
    {
        String message = "";
        if(device != null){
            // Only CFW_1723_98 gets its own text. CFW_1760_16 and every other type share
            // cf_content_step2, so the middle branch gives the same result as the else branch.
            if(device.getDeviceType() == EDeviceType.CFW_1723_98)
                message = context.getString(R.string.cf_content_step2_1723b98);
            else if(device.getDeviceType() == EDeviceType.CFW_1760_16)
                message = context.getString(R.string.cf_content_step2);
            else {
                message = context.getString(R.string.cf_content_step2);
            }

        }

        return message;
    }

    public static String getCheckDeviceConfigurationStatusMessage(Context context, UCFDevice device)
    {
        String message = "";
        if(device != null) {
            // Only CFW_7540X differs from the generic step-4 text.
            if (device.getDeviceType() == EDeviceType.CFW_7540X)
                message = context.getString(R.string.cf_content_step4_cfw_7540X_1720b1);
            else {
                message = context.getString(R.string.cf_content_step4);
            }
        }

        return message;
    }

    public static String getConnectToDeviceHotspotMessage(Context context, UCFDevice device)
    {
        String message = "";
        if(device != null){
            // For CFW_1760_31 the placeholder is filled with the last three MAC octets joined
            // together. For example, "AA:BB:CC:DD:EE:FF" splits into six parts and gives "DDEEFF".
            // A missing MAC, or one that does not split into exactly six parts, gives "XXXXXX".
            if (device.getDeviceType() == EDeviceType.CFW_1760_31){
                String[] mac = new String[0];
                if(device.getMacAddress() != null)
                    mac = device.getMacAddress().split(":");
                message = mac.length == 6 ? String.format(context.getString(R.string.cf_content_step5_cfw_1760_31), mac[3] + mac[4] + mac[5]) : String.format(context.getString(R.string.cf_content_step5_cfw_1760_31), "XXXXXX");
            }else if(device.getDeviceType() == EDeviceType.CFW_7540X) {
                message = context.getString(R.string.cf_content_step5_cfw_7540X_1720b1);
            }else {
                message = context.getString(R.string.cf_content_step5_cfwb);
            }
        }
        return message;
    }

    public static String getStoreConfigurationMessage(Context context, UCFDevice device)
    {
        String message = "";
        if(device != null) {
            // Matching is by exact runtime class, not by the type enum. A subclass of one of these
            // classes therefore falls through to the generic step-13 text.
            if (UCFDevice7540X.class.equals(device.getClass())) {
                message = context.getString(R.string.cf_content_step13_7540X_1720b1);
            }else if (UCFDevice1760_15_16_18_19.class.equals(device.getClass()) ||
                    UCFDevice1760_31_32_33.class.equals(device.getClass())){
                message = context.getString(R.string.cf_content_step13_1760_16_31);
            }
            else if(UCFDevice1723_98.class.equals(device.getClass())) {
                message = context.getString(R.string.cf_content_step13_1723b98);
            }
            else
                message = context.getString(R.string.cf_content_step13);
        }
        return message;
    }

    public void manageTestCompleteAction(Activity ctx, UCFDevice device, ICloudDeviceActionListener listener)
    {
        currentDevice = device;
        cloudDeviceActionListener = listener;

        // A null or invalid device fails at once with code 1 and sends no message.
        if (device == null || !device.isValid()) {
            UCFProgressDialog.getInstance().dismiss();
            if (cloudDeviceActionListener != null)
                cloudDeviceActionListener.onActionFailed(1);
            return;
        }

        // The QR code is read before the asynchronous request because the success branch needs its
        // UID and channel for the association check.
        UCFQRCode qrCode = currentDevice.getUCFQRCode();
        UCFProgressDialog.getInstance().show(ctx);

        // The device's reply is handled in onReceivedResponse. The delivery outcome of the request
        // is handled separately in onResult.
        currentDevice.leaveMaintenanceMode(new UCFMessageBase.UCFMessageBaseListener() {
            @Override
            public void onReceivedResponse(UCFMessageBase sentMessage, String fullSource, String sourceUsername, String message, Date date) {
                // The leave-maintenance reply is parsed from the message text, not from
                // sentMessage; a null parse and an unsuccessful result both take the failure
                // path.
                UCFMessageLeaveMaintenanceModeResponse response = (UCFMessageLeaveMaintenanceModeResponse) UCFMessageBase.fromJson(message);

                if (response == null || !response.isResultSuccess()) {
                    // The alert is built through runOnUiThread. It cannot be cancelled, so the
                    // user must press OK, and OK still goes on to sync the channel flags instead
                    // of reporting failure.
                    ctx.runOnUiThread(() -> {
                        UCFProgressDialog.getInstance().dismiss();
                        new AlertDialog.Builder(ctx)
                                .setMessage(R.string.settings_maintenance_mode_cannot_contact_remote_device)
                                .setCancelable(false)
                                .setTitle(R.string.settings_post_installation_test_mode)
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> updateChannelFlagsOnDialog(ctx, dialog, which))
                                .create().show();
                    });
                } else {
                    // Only the exact class UCFDevice1760_15_16_18_19 goes on to flag syncing. If
                    // the service limit is reached, or this UID and channel are already
                    // associated, adding is skipped and only the flags are synced. Otherwise the
                    // device is added first.
                    if (device.getClass() == UCFDevice1760_15_16_18_19.class) {
                        if (UCFServiceManager.getInstance().isMaxActivatedServicesReached() || UCFServiceManager.getInstance().alreadyAssociated(qrCode.getDeviceUID(), qrCode.getChannelNumber()))
                            updateChannelFlagsOnDialog(ctx, null, 0);
                        else
                            addDeviceAndCompleteAction(ctx);
                    } else {
                        // Other device classes complete with 0 as soon as they leave maintenance
                        // mode.
                        UCFProgressDialog.getInstance().dismiss();
                        if (cloudDeviceActionListener != null)
                            cloudDeviceActionListener.onActionComplete(0);
                    }
                }
            }

            @Override
            public void onResult(UCFMessageBase internalMessage, UCFMessageBase.UCFMessageBaseListener.ResultType result, Bundle resultErrorDetails) {
                // A timeout is treated like a failed reply: the same alert appears, then the flags
                // are synced. UNMANAGED counts as success and ERROR fails with 1. Any other result
                // type is ignored here, and the progress dialog stays shown.
                if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.TIMEOUT) {
                    ctx.runOnUiThread(() -> {
                        UCFProgressDialog.getInstance().dismiss();
                        new AlertDialog.Builder(ctx)
                                .setMessage(R.string.settings_maintenance_mode_cannot_contact_remote_device)
                                .setCancelable(false)
                                .setTitle(R.string.settings_post_installation_test_mode)
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> updateChannelFlagsOnDialog(ctx, dialog, which))
                                .create().show();
                    });
                } else if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED) {
                    UCFProgressDialog.getInstance().dismiss();
                    if (cloudDeviceActionListener != null)
                        cloudDeviceActionListener.onActionComplete(0);
                } else if (result == UCFMessageBase.UCFMessageBaseListener.ResultType.ERROR) {
                    UCFProgressDialog.getInstance().dismiss();
                    if (cloudDeviceActionListener != null)
                        cloudDeviceActionListener.onActionFailed(1);
                }
            }

            @Override
            public void onLinphoneChatMessageStateChanged(UCFMessageBase internalMessage, int state) {

            }
        });
    }

    /**
     * Needs a QR code with a device UID and a channel number. Without them it fails with 1 and
     * does not dismiss the progress dialog. It fetches the device's channel flags and compares
     * flag 1 with the QR code's low-power setting. The flags are written to the cloud only when
     * the two differ.
     */
    protected void updateChannelFlags(Activity ctx) {
        if (currentDevice.getUCFQRCode() == null || currentDevice.getUCFQRCode().getDeviceUID() == null || currentDevice.getUCFQRCode().getChannelNumber() == null) {
            if (cloudDeviceActionListener != null)
                cloudDeviceActionListener.onActionFailed(1);
            return;
        }

        currentDevice.getChannelFlags(ctx, new ICloudDeviceActionListener() {
            @Override
            public void onActionComplete(int result) {
                Log.d("[UCFDevice1760_16:manageTestCompleteAction] get channel flag result ", result);
                if (result == 0) {
                    // The matching SER_CFWC service is looked up before any flag changes. If none
                    // is found, only the device and the cloud are updated.
                    UCFService service = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_CFWC, currentDevice.getDeviceUID(), currentDevice.getChannel().intValue());
                    // flag 1: low power mode
                    if (currentDevice.getUCFQRCode().getLowPowerEnabled() != currentDevice.hasChannelFlag(1)) {
                        if (currentDevice.getUCFQRCode().getLowPowerEnabled()) {
                            currentDevice.addChannelFlag(1);
                        } else {
                            currentDevice.removeChannelFlag(1);
                        }

                        // On a nonzero result the listener gets the cloud code and the local
                        // service is left unchanged. On success the service stores the flags
                        // returned by the cloud, not the locally computed value.
                        UCFCloudManager.getInstance(ctx).setChannelFlags(currentDevice.getDeviceUID(), currentDevice.getChannel(), currentDevice.getChannelFlags(), new ICloudManagerListener() {
                            @Override
                            public void onSetChannelFlagsResult(int result, String confirmationLink, int resultErrorCode, int channelFlags) {
                                UCFProgressDialog.getInstance().dismiss();
                                if (result != 0) {
                                    cloudDeviceActionListener.onActionFailed(result);
                                    return;
                                }
                                if (service != null)
                                    service.setChannelFlags(channelFlags);

                                cloudDeviceActionListener.onActionComplete(0);
                            }
                        });
                    } else {
                        // Nothing needed changing, so the flags just read from the device are
                        // copied into the local service.
                        if (service != null)
                            service.setChannelFlags(currentDevice.getChannelFlags());

                        UCFProgressDialog.getInstance().dismiss();
                        cloudDeviceActionListener.onActionComplete(0);
                    }
                } else {
                    // A nonzero read result is forwarded to the listener as the failure code.
                    UCFProgressDialog.getInstance().dismiss();
                    cloudDeviceActionListener.onActionFailed(result);
                }
            }

            @Override
            public void onActionFailed(int result) {
                UCFProgressDialog.getInstance().dismiss();
                cloudDeviceActionListener.onActionFailed(result);
            }
        });
    }

    /**
     * Adds the device: the user becomes its master, the services are reloaded, then its channel
     * flags are synced.
     */
    public void addDeviceAndCompleteAction(Activity activity){
        // The dialog and button arguments are unused here, so null and 0 are passed.
        getDeviceStatusAndSetMasterSharing(activity, null, 0);
    }

    /**
     * Calls run in this order: device status by the scanned QR code, master sharing with the
     * returned masterAuthToken, enabling unreachable-device notifications, reloading the services,
     * and finally updateChannelFlags. With no QR code it returns without showing progress or
     * notifying the listener.
     */
    private void getDeviceStatusAndSetMasterSharing(Activity activity, DialogInterface dialog, int which){
        if (currentDevice.getUCFQRCode() == null)
            return;

        UCFProgressDialog.getInstance().show(activity);
        UCFCloudManager.getInstance(activity).getDeviceStatusByQRCode(currentDevice.getDeviceType(), currentDevice.getScannedQRCode(), UCFQRCode.Destination.QRCODE_INSTALLATION, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult(int result, EDeviceStatus status, String masterAuthToken, boolean isBypassed) {
                // Only a failed status lookup ends the chain here, with the cloud's code.
                if (result == 0) {
                    UCFCloudManager.getInstance(activity).setMasterSharing(currentDevice.getUCFQRCode().getDeviceUID(), currentDevice.getUCFQRCode().getChannelNumber(), masterAuthToken, new ICloudManagerListener() {
                        @Override
                        public void onSetMasterSharingResult(int result) {
                            Log.d("[UCFDevice1760_16:manageTestCompleteAction] set master sharing service result ", result);
                            // The master-sharing result is only logged. Notifications are enabled
                            // and the services are reloaded whatever value it returns.
                            UCFAppService.getInstance().setUnreachableDevicesNotificationEnabled(true);

                            UCFCloudManager.getInstance(activity).getServices(new ICloudManagerListener() {

                                @Override
                                public void onGetServicesResult(int result) {
                                    Log.d("[UCFDevice1760_16:manageTestCompleteAction] Get services result ", result);
                                    // Services are reloaded before the flags are synced, so the
                                    // SER_CFWC lookup in updateChannelFlags can find the newly
                                    // added service.
                                    if (result == 0) {
                                        updateChannelFlags(activity);
                                    } else {
                                        UCFProgressDialog.getInstance().dismiss();
                                        cloudDeviceActionListener.onActionFailed(result);
                                    }
                                }
                            });
                        }

                    });
                } else {
                    UCFProgressDialog.getInstance().dismiss();
                    cloudDeviceActionListener.onActionFailed(result);
                }
            }
        });
    }

    /**
     * Matches the dialog button callback's parameters so it can serve as the OK handler. The
     * dialog and button values are ignored, and direct callers pass null and 0.
     */
    private void updateChannelFlagsOnDialog(Activity activity, DialogInterface dialog, int which){
        updateChannelFlags(activity);
    }
}
