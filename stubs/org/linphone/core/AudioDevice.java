package org.linphone.core;

// Stand-in for the SIP engine's audio device (org.linphone, not served here); no audio flows
// through it.
public class AudioDevice {
    private final Type mType;
    private final int mCapabilities;

    AudioDevice(Type type, Capabilities... capabilities) {
        mType = type;
        int bits = 0;
        for (Capabilities c : capabilities)
            bits |= 1 << c.ordinal();
        mCapabilities = bits;
    }

    public String getDriverName() {
        // Fixed AAudio here, unlike Linphone, which reports each device's own driver.
        return "AAudio";
    }

    public String getDeviceName() {
        return mType.name();
    }

    public Type getType() {
        return mType;
    }

    public boolean hasCapability(Capabilities capability) {
        return (mCapabilities & 1 << capability.ordinal()) != 0;
    }

    public int getCapabilities() {
        return mCapabilities;
    }

    public enum Type {
        Earpiece, Speaker, Bluetooth
    }

    public enum Capabilities {
        CapabilityRecord, CapabilityPlay
    }
}
