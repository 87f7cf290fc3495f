/*
 * Models one missed call, with Gson mapping time, caller, call_type, ts and skip_snapshot while
 * the service and snapshot fields are set through setters. getTime is the hub: when no time string
 * is present it builds one from ts and stores it. The id, the date parsing, the comparison and
 * every local-format getter go through getTime, so they also work for records that carry only ts.
 */
package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.UCFUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UCFMissedCall implements Serializable {

    /**
     * Neither snapshot field is annotated for Gson; both are set only through their setters.
     */
    private String base64Snapshot;
    private boolean snapshotAvailable;

    // Service ID
    String serviceId;
    // Service Name
    String serviceName;
    // Time
    @SerializedName("time")
    @Expose
    private String time;
    // Caller
    @SerializedName("caller")
    @Expose
    String caller;
    // Call type
    @SerializedName("call_type")
    @Expose
    String callType;
    // Timestamp
    @SerializedName("ts")
    @Expose
    private Long ts;
    // Skip snapshot
    @SerializedName("skip_snapshot")
    @Expose
    private Long skip_snapshot;
    // Format
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // -----------------------------------------------------------------------
    // Getter & Setter
    // -----------------------------------------------------------------------

    // Get ID

    public String getId() {
        // Calls getTime rather than reading the field, so the id of a ts-only record already
        // contains the formatted time, and the call fills the time field as a side effect.
        return serviceId != null ? serviceId + getTime() : getTime();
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

    public String getCallType() {

        // A null call type is replaced by an empty string and written back, so the field is no
        // longer null after the first call.
        if(callType == null){
            callType = "";
        }

        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public String getTime() {

        // Only an absent or empty time is rebuilt. ts is taken as seconds, so ts 90 becomes 90000
        // ms, a minute and a half after the epoch, formatted in the default time zone. The result
        // is cached in time, so a later setTs does not change it.
        if((time == null || time.equals("")) && ts != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(UCFMissedCall.DATE_FORMAT);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ts * 1000L);
            time = formatter.format(cal.getTime());
        }

        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Date getDateTime() {
        return UCFUtils.getDateTime(getTime(),DATE_FORMAT);
    }

    public int compareDateTime(Date date2) {

        Date date = UCFUtils.getDateTime(getTime(),DATE_FORMAT);

        // Returns 0 when both dates are null, 1 when only this record's date is null and -1 when
        // only date2 is null, so in ascending order records without a date sort after dated ones.
        if(date == null && date2 == null){
            return 0;
        }
        if(date == null && date2 != null){
            return 1;
        }
        if(date != null && date2 == null){
            return -1;
        }
        return date.compareTo(date2);
    }

    public String getShortLocalDateTimeString(){
        return UCFUtils.getLocalDateTimeString(getTime(), DATE_FORMAT, DateFormat.SHORT);
    }

    public String getMediumLocalDateTimeString(){
        return UCFUtils.getLocalDateTimeString(getTime(), DATE_FORMAT, DateFormat.MEDIUM);
    }

    public String getShortLocalDateString(boolean shorten){
        return UCFUtils.getLocalDateString(getTime(), DATE_FORMAT, DateFormat.SHORT, shorten);
    }

    public String getMediumLocalDateString(boolean shorten){
        return UCFUtils.getLocalDateString(getTime(), DATE_FORMAT, DateFormat.MEDIUM, shorten);
    }

    public String getShortLocalTimeString(){
        return UCFUtils.getLocalTimeString(getTime(), DATE_FORMAT, DateFormat.SHORT);
    }

    public String getMediumLocalTimeString(){
        return UCFUtils.getLocalTimeString(getTime(), DATE_FORMAT, DateFormat.MEDIUM);
    }

    public boolean isSnapshotAvailable() {
        // The Long is unboxed for the comparison with 1, so only a skip_snapshot of exactly 1
        // forces false; null, 0 or any other value returns the stored snapshotAvailable flag.
        return skip_snapshot == null || skip_snapshot != 1 ? snapshotAvailable : false;
    }

    public void setSnapshotAvailable(boolean snapshotAvailable) {
        this.snapshotAvailable = snapshotAvailable;
    }

    public String getBase64Snapshot() {
        return base64Snapshot;
    }

    public void setBase64Snapshot(String base64Snapshot) {
        this.base64Snapshot = base64Snapshot;
    }

    public Long getSkipSnapshot() {
        return skip_snapshot;
    }

    public void setSkipSnapshot(Long skip_snapshot) {
        this.skip_snapshot = skip_snapshot;
    }
}
