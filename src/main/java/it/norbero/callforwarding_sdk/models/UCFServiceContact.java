package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.SerializedName;

/**
 * Something a service can call or be called from: the outdoor unit itself ("smartphone"), an
 * intercom, a calling station (camera) or an emergency contact of an alarm.
 */
public class UCFServiceContact {

    private static final String CALL_TYPE_SMARTPHONE = "smartphone";
    private static final String CALL_TYPE_INTERCOM = "intercom";
    private static final String CALL_TYPE_CALLING_STATION = "calling_station";
    private static final String CALL_TYPE_EMERGENCY_CALL = "emergency_call";
    private static final String CALL_TYPE_EMERGENCY_AUTO_INSERTION = "emergency_auto_insertion";

    // Service ID
    String serviceId;

    @SerializedName("name")
    String name;

    @SerializedName("call_type")
    String callType;

    @SerializedName("topological_code")
    String topologicalCode;

    @SerializedName("vds_types")
    String uptkTypes;

    /**
     * Unique over all services: service id, call type and the topological code (the name when
     * there is none), e.g. "svc1/intercom/0102".
     */
    public String getId() {
        return serviceId + "/" + callType + "/" + (topologicalCode != null ? topologicalCode : name);
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getTopologicalCode() {
        return topologicalCode;
    }

    public void setTopologicalCode(String topologicalCode) {
        this.topologicalCode = topologicalCode;
    }

    public void setUptkTypes(String uptkTypes) {
        this.uptkTypes = uptkTypes;
    }

    public boolean isCallTypeSmartphone() {
        return CALL_TYPE_SMARTPHONE.equals(callType);
    }

    public boolean isCallTypeIntercom() {
        return CALL_TYPE_INTERCOM.equals(callType);
    }

    public boolean isCallTypeEmergencyCall() {
        return CALL_TYPE_EMERGENCY_CALL.equals(callType);
    }

    public boolean isCallTypeCallingStationOrEmergencyAutoInsertion() {
        return CALL_TYPE_CALLING_STATION.equals(callType) || CALL_TYPE_EMERGENCY_AUTO_INSERTION.equals(callType);
    }
}
