/*
 * Maps device model strings to enum constants, and collapses the 1760 sub-models onto one
 * representative constant per group when parsing.
 */
package it.norbero.callforwarding_sdk.service;

public enum EDeviceType {
    UNDEFINED(""),
    CFW_XXXX_58("XXXX/58"),
    CFW_1XXX_58A("1XXX/58A"),
    CFW_1083_83("1083/83"),
    CFW_7540X("7540X"),
    CFW_1723_98("1723/98"),
    CFW_1060("1060"),
    CFW_1760_15("1760/15"),
    CFW_1760_16("1760/16"),
    CFW_1760_18("1760/18"),
    CFW_1760_19("1760/19"),
    CFW_1760_31("1760/31"),
    CFW_1760_32("1760/32"),
    CFW_1760_33("1760/33"),
    CFW_12050250("12050250");

    private final String value;

    EDeviceType(String value)
    {

        this.value = value;
    }

    /**
     * Only CFW_1083_83 returns true; every other constant, including UNDEFINED, returns false.
     */
    public boolean deviceStatusOnCloud()
    {
        return this == CFW_1083_83;
    }

    /**
     * Compares against the model string passed to the constructor, not the Java constant name.
     */
    public boolean equalsName(String otherName)
    {
        return value.equals(otherName);
    }

    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Scans the constants linearly, comparing each model string with text. A match in the 1X group
     * returns CFW_1760_16 and a match in the 3X group returns CFW_1760_31; for example, "1760/19"
     * yields CFW_1760_16. Any other match returns itself. A null or unmatched text falls through
     * to UNDEFINED.
     */
    public static EDeviceType fromString(String text) {
        for (EDeviceType type: EDeviceType.values())
        {
            if (type.toString().equals(text))
            {
                if(type.is1760_1X())
                    return CFW_1760_16;
                else if(type.is1760_3X())
                    return CFW_1760_31;
                return type;
            }
                
        }
        return UNDEFINED;
    }

    public boolean is1760_1X() {
        return this == CFW_1760_15 || this == CFW_1760_16 || this == CFW_1760_18 || this == CFW_1760_19;
    }

    public boolean is1760_3X() {
        return this == CFW_1760_31 || this == CFW_1760_32 || this == CFW_1760_33;
    }
}
