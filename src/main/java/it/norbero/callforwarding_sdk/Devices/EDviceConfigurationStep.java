/*
 * Lists the steps of the device setup wizard. The device classes map one step to the next, and
 * `unknown` is returned when no further step follows.
 */
package it.norbero.callforwarding_sdk.Devices;

public enum EDviceConfigurationStep {
    unknown,
    choice_of_device,
    info_sub1,
    info_sub2,
    info_sub3,
    scan_qr_code,
    enter_device_installation_name,
    check_device_configuration_status,
    enter_sip_id,
    connect_to_device_hotspot,
    enter_device_name,
    choose_connection_type,
    switch_off_wifi_connection_interval,
    ip_routing_options,
    select_video_quality,
    alarm_trigger_message,
    other_config,
    send_config_to_device,
    configuration_successful
}
