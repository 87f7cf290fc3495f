/*
 * Contacts parsed from the "contacts" key of get_available_devices_resp; getContacts returns null
 * when that key is absent.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import java.util.List;

public class UCFMessageGetAvailableDevicesResponse extends UCFMessageResponse {

    private List<UCFServiceContact> contacts;

    public List<UCFServiceContact> getContacts() {
        return contacts;
    }
}
