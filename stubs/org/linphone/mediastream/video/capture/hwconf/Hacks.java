package org.linphone.mediastream.video.capture.hwconf;

import android.os.Build;

import java.util.Arrays;

// Stand-in for the SIP engine's device quirks (org.linphone, not served here): Galaxy S class
// devices need the soft volume and ringtone-mode audio hacks.
public class Hacks {
    private static boolean isGalaxyS() {
        return Arrays.asList("GT-I9000", "GT-I9003", "GT-I9008", "GT-P1000", "SGH-I897", "SGH-T959", "SCH-I500", "SPH-D700")
                .contains(Build.DEVICE);
    }

    public static boolean needSoftvolume() {
        return isGalaxyS();
    }

    public static boolean needGalaxySAudioHack() {
        return isGalaxyS();
    }
}
