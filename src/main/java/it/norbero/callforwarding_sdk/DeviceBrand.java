package it.norbero.callforwarding_sdk;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

final class DeviceBrand {
    /**
     * Makers whose systems stop background apps on their own, beyond Android's doze.
     */
    private static final List<String> BATTERY_OPTIMIZING_BRANDS = Arrays.asList(
            "huawei", "honor", "xiaomi", "oppo", "vivo", "oneplus", "realme", "meizu", "asus", "samsung", "nokia", "letv", "lenovo");

    static boolean performsBatteryOptimization() {
        return BATTERY_OPTIMIZING_BRANDS.contains(Build.MANUFACTURER.toLowerCase());
    }
}
