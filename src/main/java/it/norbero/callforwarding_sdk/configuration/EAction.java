package it.norbero.callforwarding_sdk.configuration;

/**
 * What a configuration exchange asks of the device; travels as its number in the device JSON key "action".
 */
public enum EAction {
    READ(0),
    WRITE(1);

    private final int value;

    EAction(int value)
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
    public static EAction findByAbbr(int value)
    {
        for (EAction a : EAction.values())
        {
            if (a.value == value)
                return a;
        }
        return null;
    }
}
