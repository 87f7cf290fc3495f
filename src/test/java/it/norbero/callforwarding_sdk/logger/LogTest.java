/*
 * Logs one line, flushes it and reads the log file under the app's files directory. It then asks
 * Log for a zip through a callback and checks the shared uri's authority and name. Finally it
 * unpacks the single entry, confirms the plain text is not in it, and confirms that Crypt.decrypt
 * restores exactly the text that was in the file.
 */
package it.norbero.callforwarding_sdk.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import it.norbero.callforwarding_sdk.Crypt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void tearDown() {
        // Log is finished after each test so the logger state does not carry over.
        Log.finish();
    }

    @Test
    public void loggedTextIsWrittenToTheFileAndSharedEncryptedInTheZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // logging as the application's onCreate started it
        Log.i("[UCFManager] Sending message to ", "gw_out", ", id ", 42L, ", ok ", true);
        // Refresh before reading so the line has reached the file.
        Log.refresh();

        File logFile = new File(context.getFilesDir(), "logs/log.txt");
        String text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        // The file line carries an " I/" level tag before the text and ends with a newline.
        assertTrue(text, text.contains(" I/") && text.contains(": [UCFManager] Sending message to gw_out, id 42, ok true\n"));

        // A one-element array lets the lambda store the uri.
        Uri[] shared = new Uri[1];
        Log.getLogZipFile(fileUri -> shared[0] = fileUri);
        // Idles the paused main looper every 20 ms until the callback has given a uri or 5 s have
        // passed.
        for (long end = System.currentTimeMillis() + 5000; shared[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The authority is the package name plus ".provider".
        assertEquals(context.getPackageName() + ".provider", shared[0].getAuthority());
        assertEquals("logs.zip", shared[0].getLastPathSegment());

        File entry = new File(context.getCacheDir(), "entry");
        // Reads the zip from the cache directory, the file that the shared uri names.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(context.getCacheDir(), "logs.zip")))) {
            assertEquals("log.txt", zip.getNextEntry().getName());
            Files.copy(zip, entry.toPath());
        }
        // The plain text must not appear in the zipped bytes.
        assertFalse(new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8).contains("Sending message"));
        File decrypted = new File(context.getCacheDir(), "decrypted");
        assertTrue(Crypt.decrypt(entry, decrypted));
        // Decryption must give back the file's text byte for byte.
        assertEquals(text, new String(Files.readAllBytes(decrypted.toPath()), StandardCharsets.UTF_8));
    }
}
