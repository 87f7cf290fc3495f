package org.linphone.mediastream.video.capture.hwconf;

// Stand-in for the SIP engine's device quirks (org.linphone, not served here); this stand-in has
// no media, so no device needs them.
public class Hacks {
    public static boolean needSoftvolume() {
        return false;
    }

    public static boolean needGalaxySAudioHack() {
        return false;
    }
}
