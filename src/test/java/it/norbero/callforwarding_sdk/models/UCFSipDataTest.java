/*
 * Tests that UCFSipData, given one personal SIP credential, matches a username against the part of
 * the credential's username before the @ and rejects any other.
 */
package it.norbero.callforwarding_sdk.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UCFSipDataTest {

    @Test
    public void accountsAreKnownByTheirUserPart() {
        UCFSipData data = new UCFSipData();
        data.setPersonalSipData(new UCFPersonalSipData(new UCFSipCredentials("TYPE_CFW", "sip.example.com", "alice@sip.example.com", "p")));

        assertTrue(data.containsSipCredentialsUsername("alice"));
        assertFalse(data.containsSipCredentialsUsername("bob"));
    }
}
