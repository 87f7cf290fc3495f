/*
 * Static helpers for the SDK. They store objects as Gson JSON in the default SharedPreferences,
 * either as plain text or passed through Crypt, look up constant names by reflection, colour the
 * status bar and hash text to SHA-1 hex. They also parse and reformat dates, produce random
 * integers, convert between dp and pixels, and check and format MAC addresses. The methods share
 * no state; the only internal links are calculateSHA1 calling convertToHex and
 * extractMacAddressWithColon calling isMacAddressValid.
 */
package it.norbero.callforwarding_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;

import it.norbero.callforwarding_sdk.logger.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UCFUtils {
    public static <T> void setObjectIntoPreferences(Context context, String key, T value) {
        String json = new Gson().toJson(value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this call sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, json).apply();
    }

    public static <T> T getObjectFromPreferences(
            Context context, Class<T> classType, String key, T defaultValue) {
        String json =
                PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        // A missing or empty stored value returns the supplied defaultValue; otherwise the JSON is
        // parsed by Gson.
        return json.isEmpty() ? defaultValue : new Gson().fromJson(json, classType);
    }

    public static <T> void setObjectIntoEncryptedPreferences(
            Context context, String key, T value) {
        String json = new Gson().toJson(value);
        // The JSON is stored only in its Crypt-encrypted form, so reading it back needs
        // getObjectFromEncryptedPreferences rather than the plain getter.
        String enc = Crypt.encryptString(json);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, enc).apply();
    }

    public static <T> T getObjectFromEncryptedPreferences(
            Context context, Class<T> classType, String key, T defaultValue) {
        String json =
                PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        // An absent key returns the default before any decryption is attempted.
        if (json.isEmpty()) {
            return defaultValue;
        } else {
            json = Crypt.decryptString(json);
            return new Gson().fromJson(json, classType);
        }
    }

    /**
     * Builds a value-to-name map from every static final int field of the type and its
     * superclasses, then looks up the value; the result is null if no such constant has that
     * value.
     */
    public static String getIntFieldName(Class type, int value) {
        Map<Integer, String> intFieldToString = new HashMap<Integer, String>();
        List<Field> fields = new ArrayList<Field>();
        for (Field f : getAllFields(fields, type)) {
            // Fields that lack either modifier, or that are not of primitive int type, are
            // skipped.
            if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != (Modifier.STATIC | Modifier.FINAL)
                    || int.class != f.getType()) continue;
            try {
                // Keys are the constants' values, so when two fields share a value the one added
                // later wins, and superclass fields are appended after the subclass's fields. A
                // field whose read throws IllegalAccessException is left out.
                intFieldToString.put(f.getInt(null), f.getName());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return intFieldToString.get(value);
    }

    /**
     * Appends the type's declared fields, then recurses up the superclass chain until Object,
     * whose superclass is null; it returns the same list it was given.
     */
    public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        if (type.getSuperclass() != null) {
            getAllFields(fields, type.getSuperclass());
        }
        return fields;
    }

    @SuppressLint("NewApi")
    public static void setNotificationBarColor(Activity activity, int statusBarResourceId) {
        // A translucent status bar would keep the colour from showing, and the
        // system-bar-backgrounds flag must be set for setStatusBarColor to take effect; the NewApi
        // suppression covers that call, which exists from API 21.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(statusBarResourceId));
    }

    private static String convertToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The byte is widened to int with sign extension, so the mask is what keeps only the
            // high four bits; the loop emits that nibble first, then the low one.
            int nibble = (b >>> 4) & 0x0f;
            int counter = 0;
            do {
                int hexChar;
                // Nibbles 0 to 9 map to the characters '0' to '9', and 10 to 15 map to lowercase
                // 'a' to 'f'; for example, byte 0xA5 becomes "a5".
                if (nibble >= 0 && nibble <= 9) {
                    hexChar = 0x30 + nibble;
                } else {
                    hexChar = 0x61 + nibble - 10;
                }
                sb.append((char) hexChar);
                nibble = b & 0x0f;
                counter++;
            }
            while (counter < 2);
        }
        return sb.toString();
    }

    public static String calculateSHA1(String str) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {

        // SHA-1 yields 20 bytes, which convertToHex turns into a 40-character lowercase hex
        // string.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        digest.update(bytes, 0, bytes.length);
        byte[] sha1hash = digest.digest();
        return UCFUtils.convertToHex(sha1hash);
    }

    /**
     * The pattern is applied with the device's default locale; the method returns null when the
     * text does not match it.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date getDateTime(String stringDate, String formatDate) {
        try {
            return new SimpleDateFormat(formatDate).parse(stringDate);
        } catch (ParseException e) {
            Log.d("Exception" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Parses with inputFormat and reformats both date and time in the given DateFormat style for
     * the default locale; if parsing fails, the current time is formatted instead.
     */
    public static String getLocalDateTimeString(String dateTime, String inputFormat, int style) {
        Date newTime = new Date();
        SimpleDateFormat df = null;
        try {
            df = new SimpleDateFormat(inputFormat);
            newTime = df.parse(dateTime);

        } catch (ParseException e) {
            Log.d("Exception" + e.getLocalizedMessage());
        }

        DateFormat dateformat = DateFormat.getDateTimeInstance(style, style, Locale.getDefault());
        return dateformat.format(newTime);
    }

    /**
     * Uses the same parsing, with the same fallback to the current time; isFullFormat selects the
     * locale's full date pattern, and otherwise that pattern with its year part removed.
     */
    public static String getLocalDateString(
            String dateTime, String inputFormat, int style, boolean isFullFormat) {
        Date newTime = new Date();
        SimpleDateFormat df = null;
        try {
            df = new SimpleDateFormat(inputFormat);
            newTime = df.parse(dateTime);

        } catch (ParseException e) {
            Log.d("Exception" + e.getLocalizedMessage());
        }

        if (isFullFormat) {
            DateFormat dateformat = DateFormat.getDateInstance(style, Locale.getDefault());
            return dateformat.format(newTime);
        } else {
            DateFormat dateformat = DateFormat.getDateInstance(style);
            // The regex drops a year field together with at most one adjacent non-word character
            // on each side, and then any comma is removed; for instance "MMM d, y" becomes "MMM
            // d," and then "MMM d".
            String pattern =
                    ((SimpleDateFormat) dateformat)
                            .toPattern()
                            .replaceAll("\\W?[Yy]+\\W?", "")
                            .replace(",", "");
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            return sdf.format(newTime);
        }
    }

    /**
     * Time-only counterpart of getLocalDateTimeString, with the same fallback to the current time
     * when parsing fails.
     */
    public static String getLocalTimeString(String dateTime, String inputFormat, int style) {
        Date newTime = new Date();
        SimpleDateFormat df = null;
        try {
            df = new SimpleDateFormat(inputFormat);
            newTime = df.parse(dateTime);

        } catch (ParseException e) {
            Log.d("Exception" + e.getLocalizedMessage());
        }

        DateFormat dateformat = DateFormat.getTimeInstance(style, Locale.getDefault());
        return dateformat.format(newTime);
    }

    public static int getRandomNumber(int min, int max) {
        // Math.random stays below 1, so for min 5 and max 10 the product lies in [5, 10) and the
        // cast drops the fraction, giving 5 to 9.
        return (int) (Math.random() * (max - min) + min);
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // DENSITY_DEFAULT is 160 dpi, so 10 dp on a 480 dpi screen gives 10 * 3 = 30 px; the float
        // division keeps fractional ratios such as 1.5 at 240 dpi.
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }

    public static boolean areMACAddressesEqual(String MACa, String MACb) {
        if((MACa != null) && (MACb != null)){
            // Colons are removed and case is ignored, so "aa:bb:cc:dd:ee:ff" equals
            // "AABBCCDDEEFF".
            String mac1Stripped = MACa.replace(":", "");
            String mac2Stripped = MACb.replace(":", "");

            return mac1Stripped.equalsIgnoreCase(mac2Stripped);
        } else {
            Log.d("[UCFDevice] Cannot compare MAC addresses, because at least one of them is null");
            return false;
        }
    }

    public static String extractMacAddressWithColon(String macAddress) {

        if (!isMacAddressValid(macAddress)) {
            return null;
        }

        // AA:BB:CC:DD:EE:FF -> AABBCCDDEEFF -> groups of 2 joined by colons
        String macNoColon = macAddress.replace(":", "");
        int macGroupingLength = 2;
        StringBuilder macWithColon = new StringBuilder();

        // Input that passes validation always strips to 12 characters, which gives six
        // two-character groups.
        for (int i = 0; i < macNoColon.length() / macGroupingLength; i++) {
            if (i != 0) {
                macWithColon.append(":");
            }
            macWithColon.append(
                    macNoColon.substring(
                            i * macGroupingLength, i * macGroupingLength + macGroupingLength));
        }

        return macWithColon.toString();
    }

    public static String getLastFourMacDigits(String macAddress) {
        // The length test runs before trimming and colon removal; after stripping, substring(8)
        // keeps the characters from index 8 on, which for a 12-digit address are the last four, so
        // "AA:BB:CC:DD:EE:FF" gives "EEFF".
        if (macAddress != null && macAddress.length() >= 12) {
            macAddress = macAddress.trim();

            //Strip the colons
            macAddress = macAddress.replace(":", "");

            //Take the last four characters
            return macAddress.substring(8);
        } else
            return null;
    }

    //mac address like AA:BB:CC:DD:EE:FF or AABBCCDDEEFF
    public static boolean isMacAddressValid(String macAddress) {
        if (macAddress != null) {
            // matches requires the whole string to fit, so only six colon-separated hex pairs or
            // twelve hex digits with no separators pass; a null address is rejected before
            // matching.
            String pattern = "^([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})|([0-9a-fA-F]{12})$";

            return macAddress.matches(pattern);
        } else {
            return false;
        }
    }
}
