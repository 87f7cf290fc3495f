/*
 * Parses QR codes in two forms: JSON objects with short keys, and the older "#MAC#" label. For
 * each, it checks device type, UID, MAC, validity for each destination and expiry. In the JSON
 * codes, d values 3, 2 and 1 appear with the cloud activation, installation and sharing checks
 * respectively.
 */
package it.norbero.callforwarding_sdk.models;

import static it.norbero.callforwarding_sdk.models.UCFQRCode.Destination.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.gatewaystub.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UCFQRCodeTest {

    /**
     * A base code with d 3 on channel 1; extra is placed before the closing brace, so
     * activation(par(600)) appends a par value and activation("") leaves it out.
     */
    private static UCFQRCode activation(String extra) {
        return new UCFQRCode("{\"d\":3,\"m\":\"1083/83\",\"u\":\"GLM0001\",\"M\":\"001EE0010203\",\"ch\":1,\"n\":\"Gate\"" + extra + "}");
    }

    private static String par(long secondsFromNow) {
        // Gateway.par encodes an epoch time in seconds, offset from now by secondsFromNow, so a
        // negative value lies in the past.
        return ",\"par\":" + Gateway.par(System.currentTimeMillis() / 1000 + secondsFromNow);
    }

    @Test
    public void validityAndExpiryFollowTheDestinationAndTheDecodedPar() {
        // A launcher activity and the app service are created first, as at a normal app start,
        // before any code is parsed.
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();

        // cloud activation: expiry from "par", five minutes of grace, missing "par" = expired and invalid
        assertTrue(activation(par(600)).isValid(QRCODE_CLOUD_ACTIVATION));
        assertFalse(activation(par(600)).isExpired());
        // 120 s past the par time is still inside the five minutes of grace, while 600 s past is
        // beyond it.
        assertFalse(activation(par(-120)).isExpired());
        assertTrue(activation(par(-600)).isExpired());
        assertTrue(activation("").isExpired());
        assertFalse(activation("").isValid(QRCODE_CLOUD_ACTIVATION));
        // A d 2 code has no par, yet it is not expired.
        assertFalse("expiry counts for cloud activation only",
                new UCFQRCode("{\"d\":2,\"m\":\"1083/83\",\"u\":\"GLM0001\",\"M\":\"001EE0010203\"}").isExpired());

        // installation: this flavour types GLM devices as 1083/83 (12050250 as 1760/16), drops other UIDs
        UCFQRCode install = new UCFQRCode("{\"d\":2,\"m\":\"1083/83\",\"u\":\"GLM0001\",\"M\":\"001EE0010203\"}");
        // The model "x" is overridden because the UID starts with GLM, so the device type is
        // 1083/83.
        assertEquals(EDeviceType.CFW_1083_83, new UCFQRCode("{\"d\":2,\"m\":\"x\",\"u\":\"GLM1\"}").getDeviceType());
        assertTrue(install.isValid(QRCODE_INSTALLATION));
        assertTrue("1083/83 installation codes serve remote configuration", install.isValid(QRCODE_REMOTE_CONFIGURATION));
        assertFalse(install.isValid(QRCODE_CLOUD_ACTIVATION));
        // A GLM UID with model 12050250 becomes 1760/16.
        assertEquals(EDeviceType.CFW_1760_16, new UCFQRCode("{\"d\":2,\"m\":\"12050250\",\"u\":\"GLM1\"}").getDeviceType());
        // A UID outside the GLM prefix is dropped, so the UID is null and installation is not
        // valid.
        UCFQRCode foreign = new UCFQRCode("{\"d\":2,\"m\":\"1083/83\",\"u\":\"URM0001\",\"M\":\"001EE0010203\"}");
        assertNull(foreign.getDeviceUID());
        assertFalse(foreign.isValid(QRCODE_INSTALLATION));

        // sharing needs token and sender
        assertTrue(new UCFQRCode("{\"d\":1,\"m\":\"1083/83\",\"token\":\"t\",\"from\":\"Ann\",\"role\":\"user\"}").isValid(QRCODE_SHARING));
        // Without a token, sharing is not valid.
        assertFalse(new UCFQRCode("{\"d\":1,\"m\":\"1083/83\",\"from\":\"Ann\"}").isValid(QRCODE_SHARING));

        // the old label: MAC between '#', the prefix gives the model
        UCFQRCode old = new UCFQRCode("#001EE0A1B2C3#");
        assertEquals(EDeviceType.CFW_1XXX_58A, old.getDeviceType());
        // Colons are inserted every two digits; the value is upper-cased because its case is not
        // what is being checked.
        assertEquals("00:1E:E0:A1:B2:C3", old.getDeviceMACAddress().toUpperCase());
        assertTrue(old.isValid(QRCODE_INSTALLATION));
        assertFalse("an old label is no admin's", old.isFromIPerComAdmin());
        // A different prefix gives 7540X.
        assertEquals(EDeviceType.CFW_7540X, new UCFQRCode("#28B77CA1B2C3#").getDeviceType());
        // An unknown prefix, plain text and JSON without d all give no device type and are not
        // valid.
        for (String unknown : new String[]{"#AABBCCA1B2C3#", "hello", "{\"m\":\"1083/83\"}"}) {
            assertNull(unknown, new UCFQRCode(unknown).getDeviceType());
            assertFalse(unknown, new UCFQRCode(unknown).isValid());
        }
    }
}
