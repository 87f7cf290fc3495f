/*
 * Checks that getUsernameFromAddress returns the user part of both a bare sip URI and a quoted,
 * bracketed sips address carrying parameters.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinphoneUtilsTest {

    @Test
    public void usernameIsTheUserPartOfTheAddress() {
        assertEquals("gw_out", LinphoneUtils.getUsernameFromAddress("sip:gw_out@sip.example.com"));
        assertEquals("cfwunique123", LinphoneUtils.getUsernameFromAddress("\"Front door\" <sips:cfwunique123@sip.example.com;transport=tls>"));
    }
}
