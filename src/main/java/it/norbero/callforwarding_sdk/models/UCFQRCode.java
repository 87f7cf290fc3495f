/*
 * Parses a scanned QR code string into a device descriptor and checks whether it carries the data
 * each intended use needs. The constructor accepts two formats: a fixed-length '#'-delimited
 * string holding a MAC address, or a JSON object whose keys fill the fields below, and each parse
 * failure returns early and leaves fields unset. The destinations read from key "d" drive both the
 * isFor queries and isValid, which checks that the fields each destination requires are present.
 * isExpired applies only to cloud-activation codes and compares the expiration decoded from "par"
 * with the current time. createServiceSharingQRCode builds the JSON form that the constructor
 * reads back as a sharing code.
 */
package it.norbero.callforwarding_sdk.models;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import it.norbero.callforwarding_sdk.urmetcloud.webcloudclient.WebCloudClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UCFQRCode {

    private final static String QRC_OLD_START_END = "#";
    /**
     * Full length of an old code: one '#', the twelve characters passed on as the MAC address,
     * then one more '#'.
     */
    private final static int QRC_OLD_LENGTH = 14;
    /**
     * Compared against the start of the whole old code, '#' included, so the six characters after
     * '#' select the device type.
     */
    private final static String QRC_1XXX_58A_PREFIX = "#001EE0";
    private final static String QRC_7540X_PREFIX = "#28B77C";
    /**
     * Grace period in seconds (300) that isExpired subtracts from the current time.
     */
    private final static int QRC_EXPIRATION_TIME = 5*60;
    /**
     * Exact starts of two known codes written with typographic quotes; only codes beginning with
     * one of these get their quotes replaced, and any other code keeps its quotes.
     */
    private final static String WRONG_108383_QRCODE_START = "{“d”:0,“m”:“1083/83”,“M”:“001EE0";
    private final static String WRONG_12078360_QRCODE_START = "{“d”:2,“m”:“12078360”,“M”:“001EE0";

    /**
     * Destinations the code is meant for; stays empty when the old-format prefix or the JSON
     * destination is rejected, which makes isValid return false.
     */
    private List<Destination> types = new ArrayList<>();
    private EDeviceType deviceType;
    private String deviceUID;
    private String deviceMACAddress; //key "M"

    private String from; //displayName (value: "from")
    private Boolean fromAdmin; //role=admin
    private String serviceName; //value (key "n")
    private Integer channelNumber; //key (value "ch")
    private String token; //accessControlToken (key "token")
    private Date expirationDate; //key "par" encoded

    private Long par; //original par value
    private Boolean cfwAllowed; //key "cfw"
    private Boolean lowPowerEnabled; //key "lpe"

    private Integer apartmentNumber; //key "apt"
    private Integer deviceAddress; //key "int"

    /**
     * On each early return either deviceType stays null or types stays empty, and isValid reports
     * both cases as false.
     */
    public UCFQRCode(String qrCode) {
        Log.d("[UCFQRCode] Creating QR Code object from the following string:", qrCode);

        // Replace typographic quotes with plain ones in known malformed QR codes
        if(qrCode.startsWith(WRONG_108383_QRCODE_START) || qrCode.startsWith(WRONG_12078360_QRCODE_START)){
            qrCode = qrCode.replace("“", "\"").replace("”", "\"");
        }

        // Old QRCode string
        if(isValidOldCode(qrCode)){
            if(qrCode.startsWith(QRC_1XXX_58A_PREFIX)){
                deviceType = EDeviceType.CFW_1XXX_58A;
            }else if(qrCode.startsWith(QRC_7540X_PREFIX)){
                deviceType = EDeviceType.CFW_7540X;
            }else{
                Log.d("[UCFQRCode] Unable to create UCFQRCode object, because first part is not valid");
                return;
            }
            types.add(Destination.QRCODE_INSTALLATION);
            // Takes the characters between the two '#' marks, e.g. "#001EE0A1B2C3#" gives
            // "001EE0A1B2C3".
            String macAddress = qrCode.substring(1, 13);
            deviceMACAddress = UCFUtils.extractMacAddressWithColon(macAddress);
            Log.d("[UCFQRCode] Device MAC Address is", deviceMACAddress);
        }else{
            // QRCode string JSON
            JSONObject json = WebCloudClient.createJSONObject(qrCode);
            if (json == null) {
                Log.d("[UCFQRCode] Unable to create UCFQRCode object, because QR Code is not a json");
                return;
            }
            // Replaces the default empty list; a missing or unrecognised "d" gives an empty one.
            types = getDestinationTypes(json);
            if(types.size() == 0){
                Log.d("[UCFQRCode] Unable to create UCFQRCode object, because destination is not valid");
                return;
            }

            // An old installation QR code is also treated as an installation one
            if(types.contains(Destination.QRCODE_OLD_INSTALLATION)){
                types.add(Destination.QRCODE_INSTALLATION);
            }

            expirationDate = null;
            // Decoded only for cloud-activation codes; for other destinations expirationDate stays
            // null even when "par" is present, while the par field below still keeps the raw
            // value.
            if(types.contains(Destination.QRCODE_CLOUD_ACTIVATION) && json.containsKey("par")) {
                // json-simple parses JSON integers as Long, so this cast and those for "ch", "apt"
                // and "int" assume integer values; any other type throws ClassCastException out of
                // the constructor.
                Long parValue = (Long)json.get("par");
                expirationDate = calculateExpirationDate(parValue);
            }

            // Find device type, try with "m" key.
            deviceType = EDeviceType.fromString((String) json.get("m"));
            // If device type is undefined, try with "s" key
            if(deviceType == null || deviceType == EDeviceType.UNDEFINED){
                deviceType = EDeviceType.fromString((String) json.get("s"));
            }

            // Runs before the origin-specific remapping below, so a type remapped to 1083/83 there
            // does not gain the remote-configuration destination.
            if(deviceType == EDeviceType.CFW_1083_83 && types.contains(Destination.QRCODE_INSTALLATION)){
                types.add(Destination.QRCODE_REMOTE_CONFIGURATION);
            }

            // Never null on the JSON path, because a missing "role" yields false.
            fromAdmin = json.containsKey("role") && json.get("role").equals("admin");
            deviceUID = json.containsKey("u") ? (String) json.get("u") : null;
            deviceMACAddress = json.containsKey("M") ? (String) json.get("M") : null;
            from = json.containsKey("from") ? (String) json.get("from") : null;
            serviceName = json.containsKey("n") ? (String) json.get("n") : null;
            channelNumber = json.containsKey("ch") ? ((Long) json.get("ch")).intValue() : null;
            token = json.containsKey("token") ? (String) json.get("token") : null;
            par = json.containsKey("par") ? (Long) json.get("par") : null;
            cfwAllowed = json.containsKey("cfw") ? (Boolean) json.get("cfw") : true; //default true;
            lowPowerEnabled = json.containsKey("lpe") ? (Boolean) json.get("lpe") : false;    //default false
            apartmentNumber = json.containsKey("apt") ? ((Long) json.get("apt")).intValue() : null;
            deviceAddress = json.containsKey("int") ? ((Long) json.get("int")).intValue() : null;


            // Custom for GTWinCongfigurator
            if(UCFCustoms.getOrigin(UCFManager.getInstance().getContext()).equals("GTWINCONFIGURATOR")){
                if(deviceUID != null && !deviceUID.startsWith("GLM")){
                    Log.d("[UCFQRCode] QR Code with invalid device UID prefix");
                    deviceUID = null;
                }else if(deviceType == EDeviceType.CFW_12050250) {
                    Log.d("[UCFQRCode] Recognized 12050250 device. Convert it to 1760/16 device");
                    deviceType = EDeviceType.CFW_1760_16;
                }else{
                    Log.d("[UCFQRCode] Recognized GCALL-MU/GTWIN device. Convert it to 1083/83 device");
                    deviceType = EDeviceType.CFW_1083_83;
                }

            }
            //Custom for CallMe
            else if(UCFCustoms.getOrigin(UCFManager.getInstance().getContext()).equals("CALLME")) {
                if (deviceUID != null && !deviceUID.startsWith("URM")) {
                    Log.d("[UCFQRCode] QR Code with invalid device UID prefix");
                    deviceUID = null;
                }
            }
        }
    }

    /**
     * Maps "d" through Destination.findByAbbr; an absent "d" returns an empty list, and an array
     * such as [2, 4, 9] gives QRCODE_INSTALLATION and QRCODE_REMOTE_CONFIGURATION, dropping 9.
     */
    private List<Destination> getDestinationTypes(JSONObject json) {
        List<Destination> typesList = new ArrayList<>();

        Object destinationObj = json.get("d");
        // "d" may hold a single number or an array of numbers. Null entries and numbers of no known
        // destination are skipped in both forms.
        if (destinationObj instanceof JSONArray) {
            JSONArray destinations = (JSONArray) destinationObj;
            for (int i = 0; i < destinations.size(); i++) {
                Long abbr = (Long) destinations.get(i);
                if (abbr != null){
                    Destination destination = Destination.findByAbbr(abbr);
                    if (destination != null)
                        typesList.add(destination);
                }
            }
        } else {
            Long abbr = (Long) json.get("d");
            if (abbr != null){
                Destination destination = Destination.findByAbbr(abbr);
                if (destination != null)
                    typesList.add(destination);
            }
        }

        return typesList;
    }

    /**
     * True only for exactly 14 characters with '#' at both ends; the caller checks the device
     * prefix afterwards.
     */
    private boolean isValidOldCode(String qrCode) {
        return (qrCode.length() == QRC_OLD_LENGTH && (qrCode.startsWith(QRC_OLD_START_END) && qrCode.endsWith(QRC_OLD_START_END)));
    }

    public boolean isValid() {
        return isValid(null);
    }

    /**
     * With a null argument every destination in types is checked; with one destination, only that
     * destination must be present and complete. For example a 1083/83 installation code (types
     * QRCODE_INSTALLATION and QRCODE_REMOTE_CONFIGURATION) with a UID but no MAC passes
     * isValid(QRCODE_INSTALLATION) yet fails isValid().
     */
    public boolean isValid(Destination destinationType) {
        boolean typeCheck;
        boolean destinationTypeCheck = true;
        boolean destinationInstallTypeCheck = true;
        boolean destinationActivationTypeCheck = true;
        boolean destinationSharingTypeCheck = true;
        boolean destinationRemoteTypeCheck = true;

        if((typeCheck = (destinationType == null || types.contains(destinationType))) == false){
            Log.d("[UCFQRCode] QR Code does not contain required destination");
            return false;
        }

        if (types.size() == 0 || deviceType == null) {
            return false;
        } else {
            if (destinationType == null || destinationType == Destination.QRCODE_INSTALLATION){
                if(types.contains(Destination.QRCODE_INSTALLATION)){
                    if(deviceType == EDeviceType.CFW_1XXX_58A || deviceType == EDeviceType.CFW_7540X){
                        destinationInstallTypeCheck = deviceMACAddress != null;
                    } else {
                        destinationInstallTypeCheck = deviceUID != null;
                    }
                }
            }
            if (destinationType == null || destinationType == Destination.QRCODE_CLOUD_ACTIVATION){
                if(types.contains(Destination.QRCODE_CLOUD_ACTIVATION)){
                    // These three models need UID, channel and MAC; the other models need UID,
                    // service name, channel and a decoded expiration, which exists only when "par"
                    // was present.
                    if(deviceType == EDeviceType.CFW_1760_16 || deviceType == EDeviceType.CFW_12050250 || deviceType == EDeviceType.CFW_1760_31){
                        destinationActivationTypeCheck = deviceUID != null && channelNumber != null && deviceMACAddress != null;
                    } else {
                        destinationActivationTypeCheck = deviceUID != null && serviceName != null && channelNumber != null && expirationDate != null;
                    }
                }
            }
            if (destinationType == null || destinationType == Destination.QRCODE_SHARING){
                if(types.contains(Destination.QRCODE_SHARING)){
                    destinationSharingTypeCheck = token != null && from != null && fromAdmin != null;
                }
            }
            if (destinationType == null || destinationType == Destination.QRCODE_REMOTE_CONFIGURATION){
                if(types.contains(Destination.QRCODE_REMOTE_CONFIGURATION)){
                    destinationRemoteTypeCheck = deviceUID != null && deviceMACAddress != null;
                }
            }
            // Checks for destinations that were not examined keep their initial true.
            destinationTypeCheck = destinationInstallTypeCheck && destinationActivationTypeCheck && destinationSharingTypeCheck && destinationRemoteTypeCheck;
        }
        return typeCheck && destinationTypeCheck;
    }

    /**
     * Codes without cloud activation never expire, while a cloud-activation code without a decoded
     * date counts as expired.
     */
    public boolean isExpired() {
        if(!types.contains(Destination.QRCODE_CLOUD_ACTIVATION)){
            return false;
        }

        if(expirationDate == null){
            Log.d("[UCFQRCode] expirationDate is not set.");
            return true;
        }

        // Moving now back by five minutes keeps a code usable up to five minutes past its
        // expiration: with expiration 12:00:00, at 12:04:59 the shifted time 11:59:59 is not after
        // it, while at 12:05:01 it is.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, -QRC_EXPIRATION_TIME);
        Date actualDateTime = calendar.getTime();

        boolean isExpired = actualDateTime.after(expirationDate);
        if(isExpired){
            Log.d("[UCFQRCode] QR Code is expired. Expiration date: ", expirationDate,  " Current date minus 5 minutes: ", actualDateTime);
        } else {
            Log.d("[UCFQRCode] QR Code is not expired yet. Expiration date: ", expirationDate,  " Current date minus 5 minutes: ", actualDateTime);
        }

        return isExpired;
    }

    /**
     * True only for destination 0; codes with destination 2 alone and old '#' codes return false.
     */
    public boolean isForInstallation() {
        return types.contains(Destination.QRCODE_OLD_INSTALLATION);
    }

    /**
     * Tests for the sharing destination, number 1.
     */
    public boolean isForServiceActivation() { return types.contains(Destination.QRCODE_SHARING); }
    public boolean isForServiceCreationAndActivation() { return types.contains(Destination.QRCODE_CLOUD_ACTIVATION); }
    /**
     * Also true for old '#' codes and for destination 0, since both add QRCODE_INSTALLATION.
     */
    public boolean isForServiceInstallationOrActivation() {
        return types.contains(Destination.QRCODE_INSTALLATION) || types.contains(Destination.QRCODE_CLOUD_ACTIVATION);
    }
    public boolean isForRemoteConfiguration() {
        return types.contains(Destination.QRCODE_REMOTE_CONFIGURATION);
    }

    public EDeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public String getDeviceMACAddress() {
        return deviceMACAddress;
    }

    public String getFrom(){
        return from;
    }

    public Boolean isFromAdmin() {
        return fromAdmin;
    }

    public Boolean isFromIPerComAdmin() {
        // True only for an admin code of the 1060 model. An old '#' code never sets fromAdmin.
        return Boolean.TRUE.equals(fromAdmin) && deviceType == EDeviceType.CFW_1060;
    }

    public String getServiceName(){
        return serviceName;
    }

    public Integer getChannelNumber(){
        return channelNumber;
    }

    public String getToken(){
        return token;
    }

    public Long getPar(){ return par; }

    /**
     * The defaults (false for lpe, true for cfw) apply only on the JSON path; old '#' codes leave
     * both null.
     */
    public Boolean getLowPowerEnabled() { return lowPowerEnabled; }
    public Boolean getCfwAllowed() { return cfwAllowed; }


    public Integer getApartmentNumber(){
        return apartmentNumber;
    }
    public Integer getDeviceAddress(){
        return deviceAddress;
    }


    //private methods

    private Date calculateExpirationDate(Long par) {

        //mask value
        long magic = Long.parseLong("c0affcfd", 16);    //skrambling constant
        long mask = Long.parseLong("6b88c4f1", 16);    //skrambling mask
        //2^32
        long multiply32BitValue = Double.valueOf(Math.pow(2, 8 * 4)).longValue();

        // Unscrambles par with the two constants and keeps the result in 0 to 2^32−1 seconds;
        // Java's % keeps the sign of a negative product, hence the correction below. For example,
        // par equal to the mask gives 0, the Unix epoch.
        Long expirationrDateUts = ((par ^ mask) * magic) % multiply32BitValue;
        if(expirationrDateUts < 0) {
            expirationrDateUts += multiply32BitValue;
        }

        // The value is in Unix seconds, while Date takes milliseconds.
        return new Date(expirationrDateUts * 1000);
    }

    /**
     * Reading the output back through the constructor gives types [QRCODE_SHARING] and fromAdmin
     * false, so isValid(QRCODE_SHARING) holds when the token and the user's name are non-null and
     * a device type is recognised from "m".
     */
    public static String createServiceSharingQRCode(EDeviceType deviceType, String accessControlToken) {
        JSONObject json = new JSONObject();
        json.put("d", Destination.QRCODE_SHARING.getValue());
        //Check origin for gcall
        if(UCFCustoms.getOrigin(UCFManager.getInstance().getContext()).equals("GCALL")) {
            json.put("m", "12078360");
        } else {
            json.put("m", deviceType.toString());
        }
        json.put("token", accessControlToken);
        json.put("from", UCFCloudManager.getInstance(UCFManager.getInstance().getContext()).getCurrentUser().getFullName());
        json.put("role", "user");

        return json.toJSONString();
    }

    /**
     * Each constant's value is the number used in the "d" key.
     */
    public enum Destination {
        QRCODE_OLD_INSTALLATION (0),
        QRCODE_SHARING (1),
        QRCODE_INSTALLATION (2),
        QRCODE_CLOUD_ACTIVATION (3),
        QRCODE_REMOTE_CONFIGURATION (4);

        private long value;

        Destination(long value) {
            this.value = value;
        }

        public long getValue() {
            return this.value;
        }

        /**
         * Linear scan that returns null for a number with no constant, which getDestinationTypes
         * then skips.
         */
        public static Destination findByAbbr(long abbr){
            for(Destination v : values()){
                if( v.getValue() == abbr){
                    return v;
                }
            }
            return null;
        }
    }

}
