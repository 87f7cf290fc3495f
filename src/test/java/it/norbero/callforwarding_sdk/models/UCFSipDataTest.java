package it.norbero.callforwarding_sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class UCFSipDataTest {

    @Test
    public void allAccountsAreRegisteredAndKnownByTheirUserPart() {
        UCFSipData data = new UCFSipData();
        assertTrue(data.getAllSipCredentials().isEmpty());

        UCFSipCredentials app = new UCFSipCredentials("TYPE_CFW", "sip.example.com", "cfwunique1", "p");
        UCFSipCredentials personal = new UCFSipCredentials("TYPE_CFW", "sip.example.com", "alice@sip.example.com", "p");
        UCFSipCredentials service = new UCFSipCredentials("TYPE_CFW", "sip.example.com", "svc_in", "p");
        data.setServiceSipCredentials(Arrays.asList(service));
        data.setPersonalSipData(new UCFPersonalSipData(personal));
        data.setAppInstanceSipCredentials(app);

        assertEquals(Arrays.asList(app, personal, service), data.getAllSipCredentials());
        assertTrue(data.containsSipCredentialsUsername("alice"));
        assertTrue(data.containsSipCredentialsUsername("svc_in"));
        assertFalse(data.containsSipCredentialsUsername("bob"));
        assertEquals("cfwunique1@sip.example.com", app.getFullUsername());
    }
}
