/*
 * Checks that UCFUtils.getIntFieldName returns "READY" for value 1 in Codes, which also holds a
 * final instance int field with value 2.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UCFUtilsTest {

    static class Codes {
        static final int READY = 1;
        final int count = 2;
    }

    @Test
    public void aConstantIsNamedPastAFinalInstanceField() {
        assertEquals("READY", UCFUtils.getIntFieldName(Codes.class, 1));
    }
}
