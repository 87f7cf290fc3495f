/*
 * Checks that EDeviceType.fromString maps model labels such as "1083/83" to constants and folds
 * "1760/19" into CFW_1760_16 and "1760/33" into CFW_1760_31. It returns UNDEFINED for an enum
 * constant name and for null. equalsName matches the label "7540X" and returns false on null.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EDeviceTypeTest {

    @Test
    public void labelsMapToTheirModelAndEach1760FamilyCollapses() {
        assertEquals(EDeviceType.CFW_1083_83, EDeviceType.fromString("1083/83"));
        assertEquals(EDeviceType.CFW_1760_16, EDeviceType.fromString("1760/19"));
        assertEquals(EDeviceType.CFW_1760_31, EDeviceType.fromString("1760/33"));
        assertEquals(EDeviceType.UNDEFINED, EDeviceType.fromString("CFW_1083_83"));
        assertEquals(EDeviceType.UNDEFINED, EDeviceType.fromString(null));
        assertTrue(EDeviceType.CFW_7540X.equalsName("7540X"));
        assertFalse(EDeviceType.CFW_7540X.equalsName(null));
    }
}
