/*
 * Holds the settings exchanged with a call-forwarding device, with Gson @SerializedName keys on a
 * few fields. Before sending, fillConfigurationForSending overwrites credentials, action, video
 * profiles, server addresses and timezone; isValidOnSend runs it first and then checks the result.
 * isValidOnReceive instead checks a configuration read back from the device, and both validators
 * share areNoWifiIntervalsValid for the paired begin/end time lists. The address setters normalize
 * dotted quads, and equals compares only a subset of fields, logging the first one that differs.
 */
package it.norbero.callforwarding_sdk.configuration;

import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class UCFConfiguration implements Serializable{

    //region CONSTANTS
    public static final String IP_REG_EXP = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    /**
     * Three numeric groups and a word suffix, as in "1.2.3-beta"; isVersionValid matches the whole
     * string.
     */
    public static final String VERSION_REG_EXP = "(\\d+)\\.(\\d+)\\.(\\d+)\\-(\\w+)";
    /**
     * Optional hours and minutes before seconds: "23:59:59", "5:07" and "42" all match, while
     * "24:00:00" fails because hours stop at 23.
     */
    public static final String TIME_REG_EXP = "^(?:(?:([01]?\\d|2[0-3]):)?([0-5]?\\d):)?([0-5]?\\d)$";
    /**
     * Any text, including empty, that has none of the characters < > \ ; " , or @.
     */
    private static final String DEVICENAME_PATTERN = "^[^<>\\\\;\",@]*$";
    /**
     * One or more word characters, hyphens or whitespace; an empty name fails.
     */
    private static final String ALARMNAME_PATTERN = "^[\\w\\-\\s]+$";
    //endregion

    //region FIELDS
    private EAction action;
    /**
     * Compared against ModelType codes.
     */
    private String model;
    /**
     * Login, password and the other "" defaults keep isEmpty, equals and the validators from
     * calling methods on null.
     */
    private String login = "";
    private String password = "";
    private String version;
    private String timezone;
    private String cloudserver;
    private String sipserver;
    private String uid = "";
    private String stunserver = "";
    private String name = "";
    /**
     * Null means no alarm is configured; isAlarmDetectionAvailable also treats the bare UCFAlarm
     * prefix as none.
     */
    private String alarm = null;
    private boolean dhcp;
    private boolean eth;
    private String ip = "";
    private String gateway = "";
    private String mask = "";
    private String dns = "";
    private String wifissid = "";
    private String wifipassword = "";
    private String wifikey = "";
    /**
     * The SSID, quality and key lists are parallel per network; isValidOnReceive requires equal
     * sizes.
     */
    private List<String> wifissidlist;
    private List<String> wifiqualitylist;
    private List<String> wifikeylist;
    /**
     * The no-Wi-Fi lists are parallel: entry i of the begin list pairs with entry i of the end
     * list, each in TIME_REG_EXP form.
     */
    private List<String> nowifibeginlist;
    private List<String> nowifiendlist;
    private EVideoQuality videoquality;
    private String profileLowResolution;
    private float profileLowFrameRate;
    private int profileLowKbps;
    private String profileMediumResolution;
    private float profileMediumFrameRate;
    private int profileMediumKbps;
    private String profileHighResolution;
    private float profileHighFrameRate;
    private int profileHighKbps;
    /**
     * Backs the gate relay accessors, and chimeRelayTiming backs the gate relay timing accessors.
     */
    private boolean chimeRelay;
    private int chimeRelayTiming;
    private boolean dda;
    private boolean cipSound;
    private boolean wirelessDoorOpen;
    private int doorRelayTiming;
    /**
     * Backs getLanguage and setLanguage.
     */
    private int ddaLanguage;
    private int lspVolume;
    private static final int DEFAULT_LSP_VOLUME = 4;

    private String tagName;
    @SerializedName("extras") private UCFConfigurationExtras extras;
    /**
     * This class has no setter for it, so it is only filled through the "hwid" JSON key.
     */
    @SerializedName("hwid") private String hwid;

    @SerializedName("tvit_config") private String tvitConfig;
    //endregion

    public UCFConfiguration() {
        // The lists start empty rather than null because equals and the validators read their
        // sizes directly.
        lspVolume = DEFAULT_LSP_VOLUME;
        videoquality = EVideoQuality.LOW;
        wifissidlist = new ArrayList<>();
        wifiqualitylist = new ArrayList<>();
        wifikeylist = new ArrayList<>();
        nowifibeginlist = new ArrayList<>();
        nowifiendlist = new ArrayList<>();
    }

    public boolean isEmpty(){
        // Only login decides emptiness; a null login set through setLogin makes this throw.
        return login.isEmpty();
    }

    //region GETTERS & SETTERS
    public String getLogin () {
        return login;
    }

    public void setLogin (String login) {
        this.login = login;
    }

    public EAction getAction () {
        return action;
    }

    public void setAction (EAction action) {
        this.action = action;
    }

    public String getUid () {
        return uid;
    }

    public void setUid (String uid) {
        this.uid = uid;
    }

    public String getModel () {
        return model;
    }

    public void setModel (String model) {
        this.model = model;
    }

    private void setCloudserver (String cloudserver) {
        this.cloudserver = cloudserver;
    }

    private void setSipserver (String sipserver) {
        this.sipserver = sipserver;
    }

    public String getPassword () {
        return password;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public String getName () {
        return name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public String getAlarm () {
        return alarm;
    }

    public void setAlarm (String alarm) {
        this.alarm = alarm;
    }

    public String getIp () {
        return ip;
    }

    public void setIp (String ip) {
        String[] substrings = ip.split("\\.");
        if (substrings.length != 4) {
            this.ip = ip;
            return;
        }
        String aux = "";
        for (int i = 0; i < substrings.length; i++) {
            substrings[i] = Integer.valueOf(substrings[i]).toString();
            aux = aux.concat(substrings[i]).concat(".");
        }
        // Drops the trailing dot added after the last part.
        this.ip = aux.substring(0, aux.length() - 1);
    }

    public String getGateway () {
        return gateway;
    }

    public void setGateway (String gateway) {
        // Same normalization as setIp.
        String[] substrings = gateway.split("\\.");
        if (substrings.length != 4) {
            this.gateway = gateway;
            return;
        }
        String aux = "";
        for (int i = 0; i < substrings.length; i++) {
            substrings[i] = Integer.valueOf(substrings[i]).toString();
            aux = aux.concat(substrings[i]).concat(".");
        }
        this.gateway = aux.substring(0, aux.length() - 1);
    }

    public String getMask () {
        return mask;
    }

    public void setMask (String mask) {
        // Same normalization as setIp.
        String[] substrings = mask.split("\\.");
        if (substrings.length != 4) {
            this.mask = mask;
            return;
        }
        String aux = "";
        for (int i = 0; i < substrings.length; i++) {
            substrings[i] = Integer.valueOf(substrings[i]).toString();
            aux = aux.concat(substrings[i]).concat(".");
        }
        this.mask = aux.substring(0, aux.length() - 1);
    }

    public String getDns () {
        return dns;
    }

    public void setDns (String dns) {
        // Same normalization as setIp.
        String[] substrings = dns.split("\\.");
        if (substrings.length != 4) {
            this.dns = dns;
            return;
        }
        String aux = "";
        for (int i = 0; i < substrings.length; i++) {
            substrings[i] = Integer.valueOf(substrings[i]).toString();
            aux = aux.concat(substrings[i]).concat(".");
        }
        this.dns = aux.substring(0, aux.length() - 1);
    }

    public String getWifissid () {
        return wifissid;
    }

    public void setWifissid (String wifissid) {
        this.wifissid = wifissid;
    }

    public String getWifipassword () {
        return wifipassword;
    }

    public void setWifipassword (String wifipassword) {
        this.wifipassword = wifipassword;
    }

    public String getWifikey () {
        return wifikey;
    }

    public void setWifikey (String wifikey) {
        this.wifikey = wifikey;
    }

    private void setTimezone (String timezone) {
        this.timezone = timezone;
    }

    private void setStunserver (String stunserver) {
        // A null from the customs source keeps the previous value, "" by default.
        if (stunserver != null)
            this.stunserver = stunserver;
    }

    public EVideoQuality getVideoquality () {
        return videoquality;
    }

    public void setVideoquality (EVideoQuality videoquality) {
        this.videoquality = videoquality;
    }

    public boolean isDhcp () {
        return dhcp;
    }

    public void setDhcp (boolean dhcp) {
        this.dhcp = dhcp;
    }

    public boolean isEth () {
        return eth;
    }

    public void setEth (boolean eth) {
        this.eth = eth;
    }

    public List<String> getWifissidlist () {
        return wifissidlist;
    }

    /**
     * Package-private; fillConfigurationForSending passes null here, so the getter can return null
     * afterwards.
     */
    void setWifissidlist (List<String> tempWifissidlist) {
        wifissidlist = tempWifissidlist;
    }

    public List<String> getWifiqualitylist () {
        return wifiqualitylist;
    }

    void setWifiqualitylist (List<String> tempWifiqualitylist) {
        wifiqualitylist = tempWifiqualitylist;
    }

    public List<String> getWifikeylist () {
        return wifikeylist;
    }

    void setWifikeylist (List<String> tempWifikeylist) {
        wifikeylist = tempWifikeylist;
    }

    public List<String> getNowifibeginlist() {
        return nowifibeginlist;
    }

    public List<String> getNowifiendlist() {
        return nowifiendlist;
    }

    private void setProfileLowResolution (String profileLowResolution) {
        this.profileLowResolution = profileLowResolution;
    }

    private void setProfileLowFrameRate (float profileLowFrameRate) {
        this.profileLowFrameRate = profileLowFrameRate;
    }

    private void setProfileLowKbps(int profileLowKbps){
        this.profileLowKbps = profileLowKbps;
    }

    private void setProfileMediumResolution (String profileMediumResolution) {
        this.profileMediumResolution = profileMediumResolution;
    }

    private void setProfileMediumFrameRate (float profileMediumFrameRate) {
        this.profileMediumFrameRate = profileMediumFrameRate;
    }

    private void setProfileMediumKbps(int profileMediumKbps){
        this.profileMediumKbps = profileMediumKbps;
    }

    private void setProfileHighResolution (String profileHighResolution) {
        this.profileHighResolution = profileHighResolution;
    }

    private void setProfileHighFrameRate (float profileHighFrameRate) {
        this.profileHighFrameRate = profileHighFrameRate;
    }

    private void setProfileHighKbps(int profileHighKbps){
        this.profileHighKbps = profileHighKbps;
    }

    public int getDoorRelayTiming() {
        return doorRelayTiming;
    }

    public void setDoorRelayTiming(int doorRelayTiming) {
        this.doorRelayTiming = doorRelayTiming;
    }

    public int getGateRelayTiming() {
        return chimeRelayTiming;
    }

    public void setGateRelayTiming(int gateRelayTiming) {
        this.chimeRelayTiming = gateRelayTiming;
    }

    public boolean isGateRelayEnabled() {
        return chimeRelay;
    }

    public void setGateRelayEnabled(boolean gateRelayEnabled) {
        this.chimeRelay = gateRelayEnabled;
    }

    public boolean isDdaFunctionEnabled() {
        return dda;
    }

    public void setDdaFunctionEnabled(boolean ddaFunctionEnabled) {
        this.dda = ddaFunctionEnabled;
    }

    public boolean isCipSoundFunctionEnabled() {
        return cipSound;
    }

    public void setCipSoundFunctionEnabled(boolean cipSoundFunctionEnabled) {
        this.cipSound = cipSoundFunctionEnabled;
    }

    public boolean isWirelessDoorOpenEnabled() {
        return wirelessDoorOpen;
    }

    public void setWirelessDoorOpenEnabled(boolean wirelessDoorOpenEnabled) {
        this.wirelessDoorOpen = wirelessDoorOpenEnabled;
    }

    public int getLanguage() {
        return ddaLanguage;
    }

    public void setLanguage(int language) {
        this.ddaLanguage = language;
    }

    public int getLspVolume() {
        // An empty configuration (no login) always reports the default volume of 4, whatever value
        // was set.
        return isEmpty() ? DEFAULT_LSP_VOLUME : lspVolume;
    }

    public void setLspVolume(int lspVolume) {
        this.lspVolume = lspVolume;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public UCFConfigurationExtras getExtras() {
        return extras;
    }

    public void setExtras(UCFConfigurationExtras extras) {
        this.extras = extras;
    }

    //endregion

    public static boolean isDeviceNameValid(String name) { return Pattern.matches(DEVICENAME_PATTERN,name); }

    public static boolean isVersionValid(String version){
        return Pattern.matches(VERSION_REG_EXP,version);
    }

    /**
     * True only when an alarm name is set and is more than the bare prefix.
     */
    public boolean isAlarmDetectionAvailable() { return alarm != null && !alarm.equals(UCFAlarm.ALARM_PREFIX); }

    public static boolean isAlarmNameValid(String alarmName) {
        // The bare prefix is rejected before the pattern check; a null name throws.
        return !alarmName.equals(UCFAlarm.ALARM_PREFIX) && Pattern.matches(ALARMNAME_PATTERN,alarmName);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHwid() {
        return hwid;
    }

    public String getTvitConfig() {
        return tvitConfig;
    }

    public void setTvitConfig(String tvitConfig) {
        this.tvitConfig = tvitConfig;
    }

    @Override
    public boolean equals(Object obj) {
        // Exact class match, so subclasses never compare equal.
        if (obj == null || obj.getClass() != UCFConfiguration.class) {
            return false;
        }
        UCFConfiguration otherObj = (UCFConfiguration) obj;

        // Checks run in a fixed order and stop at the first difference, logging which field
        // failed. Action, model, version, uid, video profiles, relay and sound settings, volume,
        // extras and the Wi-Fi scan lists are not compared.
        if (videoquality != otherObj.videoquality) {
            Log.e("videoqualities do not match");
            return false;
        }

        if (dhcp != otherObj.dhcp) {
            Log.e("dhcps do not match");
            return false;
        }

        if (eth != otherObj.eth) {
            Log.e("eths do not match");
            return false;
        }

        if (!login.equals(otherObj.login)) {
            Log.e("logins do not match");
            return false;
        }

        if (!password.equals(otherObj.password)) {
            Log.e("passwords do not match");
            return false;
        }

        if (!name.equals(otherObj.name)) {
            Log.e("names do not match");
            return false;
        }

        // Alarm and timezone may be null, so they use Objects.equals; the other strings default to
        // "".
        if (!Objects.equals(alarm, otherObj.alarm)) {
            Log.e("alarms do not match");
            return false;
        }

        if (!ip.equals(otherObj.ip)) {
            Log.e("ips do not match");
            return false;
        }

        if (!gateway.equals(otherObj.gateway)) {
            Log.e("gateways do not match");
            return false;
        }

        if (!mask.equals(otherObj.mask)) {
            Log.e("masks do not match");
            return false;
        }

        if (!dns.equals(otherObj.dns)) {
            Log.e("dnses do not match");
            return false;
        }

        if (!wifissid.equals(otherObj.wifissid)) {
            Log.e("wifissids do not match");
            return false;
        }

        if(!wifikey.equals(otherObj.wifikey)) {
            Log.e("wifikeys do not match");
            return false;
        }

        // Both sizes are checked before the element loops so that get(i) on the other list stays
        // in range.
        if (nowifibeginlist.size() != otherObj.nowifibeginlist.size()) {
            Log.e("wifibeginlists sizes do not match");
            return false;
        }

        if (nowifiendlist.size() != otherObj.nowifiendlist.size()) {
            Log.e("wifiendlists sizes do not match");
            return false;
        }

        for (int i = 0; i < nowifibeginlist.size(); i++) {
            if (!nowifibeginlist.get(i).equals(otherObj.nowifibeginlist.get(i))) {
                Log.e("wifibeginlists do not match");
                return false;
            }
        }

        for (int i = 0; i < nowifiendlist.size(); i++) {
            if (!nowifiendlist.get(i).equals(otherObj.nowifiendlist.get(i))) {
                Log.e("wifiendlists do not match");
                return false;
            }
        }

        if (!wifipassword.equals(otherObj.wifipassword)) {
            Log.e("wifi passwords do not match");
            return false;
        }

        if (!Objects.equals(timezone, otherObj.timezone)) {
            Log.e("timezones do not match");
            return false;
        }

        return true;
    }

    public boolean isValidOnSend(EDeviceType deviceType) {
        // Mutates this object before checking, so validation always sees the values about to be
        // sent, including replaced credentials and the current timezone.
        fillConfigurationForSending(deviceType);

        //region Wi-Fi
        if (!areNoWifiIntervalsValid()){
            Log.d("No Wi-Fi intervals are not valid!");
            return false;
        }
        //endregion

        if(login == null || password == null) {
            Log.e("missing SIP identity");
            return false;
        }

        // sipserver is set by the fill step just above, so it is non-null here.
        if (sipserver.length() == 0 || name.length() == 0) {
            Log.e("SIP info empty");
            return false;
        }

        // Without Ethernet the device needs a Wi-Fi network.
        if (!eth && wifissid.length() == 0) {
            Log.e("missing wifi ssid");
            return false;
        }

        // Static addressing needs valid IP, gateway and mask; DNS is not checked.
        if (!dhcp && (!ip.matches(IP_REG_EXP) || !gateway.matches(IP_REG_EXP) || !mask.matches(IP_REG_EXP))) {
            Log.e("invalid IP addressing");
            return false;
        }

        // Accepts region-style IDs such as "America/New_York"; an ID like "UTC" fails.
        if (!timezone.contains("/")) {
            Log.e("timezone error");
            return false;
        }

        return true;
    }

    public boolean isValidOnReceive() {
        // All three scan lists must have the same length, since each index describes one network.
        if (wifikeylist.size() != wifissidlist.size() || wifissidlist.size() != wifiqualitylist.size()){
            Log.e("wifilists sizes do not match");
            return false;
        }

        if (!areNoWifiIntervalsValid()){
            Log.d("No Wi-Fi intervals are not valid!");
            return false;
        }

        Log.d("Configuration is valid!");
        return true;
    }

    boolean areNoWifiIntervalsValid() {
        // An empty pair of lists passes, because the loop body never runs.
        if (nowifibeginlist.size() != nowifiendlist.size()) {
            Log.e("time lapses sizes do not match");
            return false;
        }
        for (int i = 0; i < nowifibeginlist.size(); i++) {
            if (!nowifibeginlist.get(i).matches(TIME_REG_EXP) || !nowifiendlist.get(i).matches(TIME_REG_EXP)) {
                Log.e("invalid time lapses");
                return false;
            }
        }
        Log.d("No Wi-Fi intervals are valid!");
        return true;
    }

    /**
     * Fills this configuration with the SIP credentials (or '-' placeholders when missing) and the fixed
     * values that must be set before sending it to the device.
     */
    void fillConfigurationForSending(EDeviceType deviceType) {
        // Personal SIP credentials from the manager win over any stored login and password.
        UCFSipCredentials ucfSipCredentials = UCFManager.getInstance().getCurrentPersonalSipCredentials();
        if (ucfSipCredentials != null) {
            Log.d("[UCFConfiguration] Setting sip credentials with username ", ucfSipCredentials.getUsername());
            setLogin(ucfSipCredentials.getUsername());
            setPassword(ucfSipCredentials.getPassword());
        } else {
            // Without them, a null login or password becomes "-"; for the CFW_1083_83 type an
            // empty one does too, while other types keep "".
            if (login == null
                    || password == null
                    || (deviceType == EDeviceType.CFW_1083_83
                    && (login.isEmpty() || password.isEmpty()))) {
                Log.d("[UCFConfiguration] Setting login and password to '-'");
                setLogin("-");
                setPassword("-");
            } else {
                Log.d("[UCFConfiguration] Login and password will remain unchanged for login ", this.login);
            }
        }

        setAction(EAction.WRITE);

        // Fixed video profiles: low is qqvga at 12 fps and 128 kbps, medium qvga at 12 fps and 300
        // kbps, high qvga at 30 fps and 1024 kbps.
        setProfileLowResolution("qqvga");
        setProfileLowFrameRate(12);
        setProfileLowKbps(128);
        setProfileMediumResolution("qvga");
        setProfileMediumFrameRate(12);
        setProfileMediumKbps(300);
        setProfileHighResolution("qvga");
        setProfileHighFrameRate(30);
        setProfileHighKbps(1024);

        setCloudserver(UCFCustoms.getInstance().getCloudServer().replace("https://","").replace("/",""));
        // Produces "host:port" from the customs SIP server and SIP_PORT.
        setSipserver(String.format("%s:%s", UCFCustoms.getInstance().getSipServer(), UCFCustoms.SIP_PORT));
        setStunserver(UCFCustoms.getInstance().getStunServer());
        // Takes the timezone ID of the JVM running this code, not the device's.
        setTimezone(TimeZone.getDefault().getID());

        // Clears the received scan lists; after this their getters return null.
        setWifissidlist(null);
        setWifikeylist(null);
        setWifiqualitylist(null);
    }
    /**
     * Model code strings for the two device variants; an inner class is allowed these because they
     * are compile-time constants.
     */
    public class ModelType{
        public static final String VIDOORA_75401 = "75401";
        public static final String VIDOORA_75402 = "75402";
    }

}
