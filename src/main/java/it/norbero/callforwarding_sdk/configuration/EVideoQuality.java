package it.norbero.callforwarding_sdk.configuration;

/**
 * Video profile chosen for the device; travels as its number in the device JSON key "videoquality".
 */
public enum EVideoQuality {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    private final int value;

    EVideoQuality(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Unknown numbers give null.
     */
    public static EVideoQuality findByAbbr(int value)
    {
        for (EVideoQuality q : EVideoQuality.values())
        {
            if (q.value == value)
                return q;
        }
        return null;
    }
}
