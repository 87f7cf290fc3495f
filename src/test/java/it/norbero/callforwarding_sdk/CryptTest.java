/*
 * Checks Crypt's three forms. Strings round-trip, including non-ASCII text, and null maps to null.
 * Byte frames are the UTF-8 data plus 32 bytes, and a frame truncated to 20 bytes fails to
 * decrypt. Files round-trip at lengths 0, 499584 and twice 499584.
 */
package it.norbero.callforwarding_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

    @Test
    public void encryptedStringsDecryptToTheOriginal() {
        // The "ä" makes the text multibyte in UTF-8, so the round trip must keep character
        // encoding as well as bytes.
        String secret = "installer@example.com:pässword";
        String stored = Crypt.encryptString(secret);
        // The stored form must differ from the secret, and decryptString must still recover it
        // exactly.
        assertNotEquals(secret, stored);
        assertEquals(secret, Crypt.decryptString(stored));
        assertNull(Crypt.encryptString(null));
        assertNull(Crypt.decryptString(null));
    }

    @Test
    public void framedBytesCarryTheMaskedKeyAfterTheData() {
        String json = "{\"device_type\":\"1083/83\",\"sip_server\":\"sip.example.com\"}";
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        byte[] framed = Crypt.encrypt(json);
        // The frame is exactly 32 bytes longer than the UTF-8 bytes of the JSON, whatever the
        // JSON's length.
        assertEquals(plain.length + 32, framed.length);

        StringBuilder sb = new StringBuilder();
        // decrypt reports success as a boolean and writes the recovered text into the builder.
        assertTrue(Crypt.decrypt(framed, sb));
        assertEquals(json, sb.toString());

        // a frame cut inside its key can't be read
        byte[] cut = java.util.Arrays.copyOf(framed, 20);
        // A 20-byte prefix is shorter than the 32 bytes the frame adds, so decryption must return
        // false.
        assertFalse(Crypt.decrypt(cut, new StringBuilder()));
    }

    @Test
    public void anEmptyInputOrOneOfWholeBuffersDecryptsAgain() throws Exception {
        // The empty string must survive encryption and decryption and come back as "", not null.
        assertEquals("", Crypt.decryptString(Crypt.encryptString("")));

        // a log file of no or whole buffers' length, as the log zip encrypts it
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The same three cache files are rewritten for each length, so each round reads only what
        // it wrote.
        File plain = new File(dir, "log.txt"), encrypted = new File(dir, "log.enc"), decrypted = new File(dir, "log.dec");
        for (int length : new int[] {0, 499584, 2 * 499584}) {
            byte[] data = new byte[length];
            java.util.Arrays.fill(data, (byte) 'x');
            Files.write(plain.toPath(), data);
            assertTrue(Crypt.encrypt(plain, encrypted));
            assertTrue("length " + length, Crypt.decrypt(encrypted, decrypted));
            // The decrypted file must match the written bytes exactly, with no padding left over.
            assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
        }
    }
}
