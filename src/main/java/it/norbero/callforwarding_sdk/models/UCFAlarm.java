/*
 * Models one alarm record. Fields annotated for Gson map the JSON keys type, state, vds_types,
 * sender, call_type, topological_code and ts, while time, serviceId, serviceName and the two
 * emergency flags carry no annotations and are set by the constructor or setters. getType turns
 * the raw type string into the Type enum on demand, and the id and display strings are built from
 * the same fields. Every date getter passes time with the day-first DATE_FORMAT pattern to
 * UCFUtils.
 */
package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.UCFUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class UCFAlarm implements Serializable{

    /**
     * Each constant carries an int equal to its declaration position, from 0 for ALARM_UNKNOWN to
     * 15 for ALARM_GENERIC; getType is the only code here that produces these constants.
     */
    public enum Type {

        ALARM_UNKNOWN(0),
        ALARM_ALL(1),
        ALARM_PANIC(2),
        ALARM_FIRE(3),
        ALARM_GAS(4),
        ALARM_FLOODING(5),
        ALARM_INTRUSION(6),
        ALARM_COERCION(7),
        ALARM_TAMPER(8),
        ALARM_HELP(9),
        ALARM_SYSTEM_FAILURE(10),
        ALARM_DOOR_FORCED(11),
        ALARM_DOOR_LEFT_OPEN(12),
        ALARM_BURGLAR(13),
        ALARM_LOW_BATTERY(14),
        ALARM_GENERIC(15);

        private final int value;

        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * String values meant for the state field; setState stores whatever it is given without
     * checking it against them.
     */
    public static class StateType{

        public static final String ACTIVE = "active";
        public static final String RESET = "reset";
    }

    // Format
    public static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";
    public static final String ALARM_PREFIX = "ALRM_";
    
    // Type
    @SerializedName("type")
    @Expose
    private String typeString;

    // Time
    private String time;

    // State
    @SerializedName("state")
    @Expose
    private String state;

    /**
     * Filled from the JSON key vds_types and exposed unchanged through getUptkTypes and
     * setUptkTypes.
     */
    @SerializedName("vds_types")
    @Expose
    private String uptkTypes;


    // Service ID
    String serviceId;

    // Service Name
    String serviceName;

    // Sender
    @SerializedName("sender")
    @Expose
    String sender;

    // Call Type
    @SerializedName("call_type")
    @Expose
    String callType;

    // Topological code
    @SerializedName("topological_code")
    @Expose
    String topologicalCode;

    /**
     * A Long, so it stays null when never set; unlike UCFMissedCall, nothing here derives time
     * from it.
     */
    @SerializedName("ts")
    @Expose
    private Long ts;

    /**
     * Neither emergency flag has a Gson annotation; both start false in the constructor and change
     * only through their setters.
     */
    private boolean emergencyCallEnabled;

    private boolean emergencyAutoInsertionEnabled;

    // Constructor

    public UCFAlarm(String alarmTime){

        // Save parameters
        this.time = alarmTime;
        this.emergencyCallEnabled = false;
        this.emergencyAutoInsertionEnabled = false;
    }

    // Get ID

    public String getId() {

        // getSpecificSender joins the non-null serviceId, typeString, sender and topologicalCode
        // with no separator, so serviceId "S1", type "gas_alarm" and nothing else give
        // "S1gas_alarm", followed here by the time string.
        String specificSender = getSpecificSender();
        return specificSender != null ? specificSender + time : time;
    }

    // Get type

    public Type getType(){

        //Default
        Type alarmType = Type.ALARM_UNKNOWN;

        // Init values
        if(typeString != null) {

            //UNKNOWN
            if(typeString.equals("unknown_alarm")){
                // Matching is exact and case-sensitive via equals; unknown_alarm, a null type and
                // any unmatched text all leave the default ALARM_UNKNOWN.
                alarmType = Type.ALARM_UNKNOWN;
            }

            //ALL
            else if(typeString.equals("all_alarm")){
                alarmType = Type.ALARM_ALL;
            }

            //PANIC
            else if(typeString.equals("panic_alarm")){
                alarmType = Type.ALARM_PANIC;
            }

            //FIRE
            else if(typeString.equals("fire_alarm")){
                alarmType = Type.ALARM_FIRE;
            }

            //GAS
            else if(typeString.equals("gas_alarm")){
                alarmType = Type.ALARM_GAS;
            }

            //FLOODING
            else if(typeString.equals("flooding")){
                // From here the expected strings drop the _alarm suffix that the first five use,
                // until generic_alarm, which has it again.
                alarmType = Type.ALARM_FLOODING;
            }

            //INTRUSION
            else if(typeString.equals("intrusion")){
                alarmType = Type.ALARM_INTRUSION;
            }

            //COERCION
            else if(typeString.equals("coercion")){
                alarmType = Type.ALARM_COERCION;
            }

            //TAMPER
            else if(typeString.equals("tamper")){
                alarmType = Type.ALARM_TAMPER;
            }

            //HELP
            else if(typeString.equals("help")){
                alarmType = Type.ALARM_HELP;
            }

            //SYSTEM FAILURE
            else if(typeString.equals("system_failure")){
                alarmType = Type.ALARM_SYSTEM_FAILURE;
            }

            //DOOR FORCED
            else if(typeString.equals("door_forced")){
                alarmType = Type.ALARM_DOOR_FORCED;
            }

            //DOOR LEFT OPEN
            else if(typeString.equals("door_left_open")){
                alarmType = Type.ALARM_DOOR_LEFT_OPEN;
            }

            //BURGLAR
            else if(typeString.equals("burglar")){
                alarmType = Type.ALARM_BURGLAR;
            }

            //LOW BATTERY
            else if(typeString.equals("low_battery")){
                alarmType = Type.ALARM_LOW_BATTERY;
            }

            //GENERIC
            else if(typeString.equals("generic_alarm")){
                alarmType = Type.ALARM_GENERIC;
            }
        }

        // Return type
        return alarmType;
    }

    // Get service ID

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    // Get service name

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    // Get sender

    public String getSender() {
        return sender;
    }

    // Get shown sender

    public String getShownSender() {

        // With a non-empty sender the result is the sender followed by the service name in
        // parentheses, so sender "Gate" and serviceName "Home" give "Gate (Home)"; otherwise it is
        // serviceName alone, which may be null. A null serviceName next to a sender is printed as
        // the text null by string concatenation.
        return (sender != null && !sender.isEmpty() ) ? sender + " (" + serviceName + ")" : serviceName;
    }

    // Get specific sender
    public String getSpecificSender() {
        // Each null part counts as an empty string, so the result is never null, and a record with
        // all four null gives an empty string.
        return  (serviceId == null ? "" : serviceId) +
                (typeString == null ? "" : typeString) +
                (sender == null ? "" : sender) +
                (topologicalCode == null ? "" : topologicalCode);
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    // Getter //

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Date getDateTime() {
        // Parses time with the day-first pattern dd-MM-yyyy HH:mm:ss, which differs from the
        // year-first pattern UCFMissedCall uses.
        return UCFUtils.getDateTime(time,DATE_FORMAT);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * This and the five getters below all read time with DATE_FORMAT and reformat it, differing
     * only in the DateFormat style and, for the date variants, the shorten flag passed to
     * UCFUtils.
     */
    public String getShortLocalDateTimeString(){
        return UCFUtils.getLocalDateTimeString(time, DATE_FORMAT, DateFormat.SHORT);
    }

    public String getMediumLocalDateTimeString(){
        return UCFUtils.getLocalDateTimeString(time, DATE_FORMAT, DateFormat.MEDIUM);
    }

    public String getShortLocalDateString(boolean shorten){
        return UCFUtils.getLocalDateString(time, DATE_FORMAT, DateFormat.SHORT, shorten);
    }

    public String getMediumLocalDateString(boolean shorten){
        return UCFUtils.getLocalDateString(time, DATE_FORMAT, DateFormat.MEDIUM, shorten);
    }

    public String getShortLocalTimeString(){
        return UCFUtils.getLocalTimeString(time, DATE_FORMAT, DateFormat.SHORT);
    }

    public String getMediumLocalTimeString(){
        return UCFUtils.getLocalTimeString(time, DATE_FORMAT, DateFormat.MEDIUM);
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

    public String getUptkTypes() {
        return uptkTypes;
    }

    public void setUptkTypes(String uptkTypes) {
        this.uptkTypes = uptkTypes;
    }

    public boolean isEmergencyCallEnabled() {
        return emergencyCallEnabled;
    }

    public void setEmergencyCallEnabled(boolean emergencyCallEnabled) {
        this.emergencyCallEnabled = emergencyCallEnabled;
    }

    public boolean isEmergencyAutoInsertionEnabled() {
        return emergencyAutoInsertionEnabled;
    }

    public void setEmergencyAutoInsertionEnabled(boolean emergencyAutoInsertionEnabled) {
        this.emergencyAutoInsertionEnabled = emergencyAutoInsertionEnabled;
    }
}
