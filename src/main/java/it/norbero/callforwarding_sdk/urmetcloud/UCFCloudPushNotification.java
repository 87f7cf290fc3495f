/*
 * Turns the data map of a cloud push into a value that has getters only. createFromMap reads the
 * five keys once; text() turns missing keys into "".
 */
package it.norbero.callforwarding_sdk.urmetcloud;

import java.util.Map;

/**
 * Content of a cloud push (FCM data keys "action", "relation_name", "sharing_sender",
 * "sharing_receiver", "shareable"). Missing texts read as "".
 */
public class UCFCloudPushNotification {
    private String action;
    private String deviceChannelRelationName;
    private String sharingSender;
    private String sharingReceiver;
    private boolean deviceChannelShareable;

    public static UCFCloudPushNotification createFromMap(Map<String, String> data) {
        UCFCloudPushNotification notification = new UCFCloudPushNotification();
        notification.action = text(data, "action");
        notification.deviceChannelRelationName = text(data, "relation_name");
        notification.sharingSender = text(data, "sharing_sender");
        notification.sharingReceiver = text(data, "sharing_receiver");
        // parseBoolean gives true only for "true" in any letter case; a missing key or any other
        // value gives false.
        notification.deviceChannelShareable = Boolean.parseBoolean(data.get("shareable"));
        return notification;
    }

    private static String text(Map<String, String> data, String key) {
        String value = data.get(key);
        return value != null ? value : "";
    }

    public String getAction() {
        return action;
    }

    public String getDeviceChannelRelationName() {
        return deviceChannelRelationName;
    }

    public String getSharingSender() {
        return sharingSender;
    }

    public String getSharingReceiver() {
        return sharingReceiver;
    }

    public boolean isDeviceChannelShareable() {
        return deviceChannelShareable;
    }
}
