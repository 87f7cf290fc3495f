/*
 * Checks the bands CallQuality.valueOf draws from an engine quality value: at the tested points,
 * -1 gives None, 0 and 1.99 give Low, 2 and 3.99 give Medium, and 4 and 5 give High.
 */
package it.norbero.callforwarding_sdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallQualityTest {

    @Test
    public void engineQualityFallsIntoLowMediumAndHighBands() {
        assertEquals(ECallQuality.None, CallQuality.valueOf(-1f));
        assertEquals(ECallQuality.Low, CallQuality.valueOf(0f));
        assertEquals(ECallQuality.Low, CallQuality.valueOf(1.99f));
        assertEquals(ECallQuality.Medium, CallQuality.valueOf(2f));
        assertEquals(ECallQuality.Medium, CallQuality.valueOf(3.99f));
        assertEquals(ECallQuality.High, CallQuality.valueOf(4f));
        assertEquals(ECallQuality.High, CallQuality.valueOf(5f));
    }
}
