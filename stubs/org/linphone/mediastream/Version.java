package org.linphone.mediastream;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

// Stand-in for the SIP engine's media library (org.linphone, not served here).
public class Version {
    public static boolean sdkAboveOrEqual(int value) {
        return Build.VERSION.SDK_INT >= value;
    }

    public static boolean sdkStrictlyBelow(int value) {
        return Build.VERSION.SDK_INT < value;
    }

    public static List<String> getCpuAbis() {
        return Arrays.asList(Build.SUPPORTED_ABIS);
    }

    // The stand-in engine captures and renders no video.
    public static boolean isVideoCapable() {
        return false;
    }
}
