/*
 * Encrypts and decrypts files, strings and byte arrays by XOR-ing every data byte with a fresh
 * 32-byte random key that repeats every 32 bytes. Each output stores that key, masked with the
 * static key array, either right after the first KEY_POS data bytes or, for shorter input, at the
 * end. The decrypt methods rely on this layout: they read up to KEY_POS data bytes, then the 32
 * masked key bytes, unmask them, and XOR everything else with the recovered key. encryptString and
 * decryptString wrap the byte-array pair in Base64 text. Results are reported through a boolean or
 * a null return rather than an exception.
 */
package it.norbero.callforwarding_sdk;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;

public class Crypt {
    /**
     * Being a multiple of KEY_SIZE (15612 × 32) lets each chunk restart the key index at 0 and
     * stay aligned with the byte position in the whole stream.
     */
    private static final int BUFFER_SIZE = 499584; // a multiple of the key size
    private static final int KEY_SIZE = 32;
    /**
     * Encrypt writes the key only when its running total equals this value exactly, which only
     * happens after three full buffers. This value is also a multiple of KEY_SIZE, so decrypt's
     * first block, which ends here, starts its own key index at 0.
     */
    private static final int KEY_POS = 1498752; // BUFFER_SIZE * 3
    private static final boolean DEBUG_ENABLED = false;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Shared by every method: the random key is XOR-ed with it before it is stored and again after
     * it is read. Changing it makes earlier output unreadable.
     */
    static int[] key = {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * All debug output goes through these helpers and is printed only when DEBUG_ENABLED is true.
     */
    private static void customPrint(Object o) {
        if (DEBUG_ENABLED) {
            System.out.print(o);
        }

    }

    private static void customPrintln(Object o) {
        if (DEBUG_ENABLED) {
            System.out.println(o);
        }
    }

    private static void customPrint() {
        customPrint("");
    }

    private static void customPrintln() {
        customPrintln("");
    }

    /**
     * Returns true once file_in has been fully written to file_out in the layout described above.
     * Any I/O error returns false and may leave a partial output file.
     */
    public static boolean encrypt(File file_in, File file_out) {
        try (FileInputStream in = new FileInputStream(file_in); FileOutputStream out = new FileOutputStream(file_out)) {
            file_out.createNewFile();
            // A new key is drawn on each call, so the same input encrypts differently each time.
            int[] randomKey = new int[KEY_SIZE];
            for (int i = 0; i < KEY_SIZE; i++) {
                randomKey[i] = RANDOM.nextInt(256);
            }
            int[] maskedKey = new int[KEY_SIZE];
            for (int i = 0; i < KEY_SIZE; i++) {
                maskedKey[i] = (randomKey[i] ^ key[i]) & 0xff;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0, totalBytesRead = 0;
            long totalWritten = 0L;
            // Each pass fills up to one buffer. An EOF inside the inner loop leaves bytesRead at
            // -1, and the next outer read also returns -1, which ends the loop.
            while ((bytesRead = in.read(buffer)) >= 0) {
                totalBytesRead = bytesRead;
                // we want to fill the buffer if possible
                while (totalBytesRead < BUFFER_SIZE && bytesRead >= 0) {
                    bytesRead = in.read(buffer, totalBytesRead, BUFFER_SIZE - totalBytesRead);
                    if (bytesRead > 0) {
                        totalBytesRead += bytesRead;
                    }
                }

                //encryption
                for (int i = 0, j = 0; i < totalBytesRead; i++) {
                    // The key index restarts at 0 for each buffer. This matches a continuous key
                    // stream only because buffer lengths are multiples of KEY_SIZE.
                    buffer[i] = (byte) ((buffer[i] & 0xff ^ randomKey[j]) & 0xff);
                    j++;
                    if (j >= KEY_SIZE) {
                        j = 0;
                    }
                }

                out.write(buffer, 0, totalBytesRead);

                totalWritten += totalBytesRead;
                // the masked key is stored after KEY_POS bytes (a shorter input has it after its data, below)
                if (totalWritten == KEY_POS) {
                    customPrintln("Adding the key");
                    for (int i = 0; i < KEY_SIZE; i++) {
                        out.write(maskedKey[i]);
                        customPrint(String.format("%02X ", randomKey[i] & 0xff));
                    }
                    customPrintln();
                }
                customPrint("*");
            }
            // an input shorter than KEY_POS, empty or of whole buffers included, ends with the key
            if (totalWritten < KEY_POS) {
                // Example: a 100-byte input is written as 100 XOR-ed bytes followed by the 32
                // masked key bytes, 132 bytes in total.
                for (int i = 0; i < KEY_SIZE; i++) {
                    out.write(maskedKey[i]);
                }
            }
            customPrintln();
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            customPrintln("" + e);
            return false;
        }
    }

    /**
     * Prints the first pos bytes of a file through the debug helpers, one read call per byte.
     */
    private static void print(File file_in, int pos) {
        try {
            FileInputStream in = new FileInputStream(file_in);
            for (int i = 0; i < pos; i++) {
                customPrint(in.read() + " ");
                // A line break follows indices 0, 8, 16, and so on, so the first line holds one
                // value and later lines hold eight.
                if (i % 8 == 0) {
                    customPrintln();
                }
            }
            in.close();
        } catch (Exception e) {
            customPrintln("" + e);
        }
    }

    /**
     * Reverses encrypt(File, File). Returns false if the input ends before the 32 key bytes or if
     * any exception occurs.
     */
    public static boolean decrypt(File file_in, File file_out) {
        // Tries to decrypt the file and returns if the operation was successful
        try (FileInputStream in = new FileInputStream(file_in); FileOutputStream out = new FileOutputStream(file_out)) {
            long inputLength = file_in.length();

            // Example: a 132-byte input gives size 100, meaning 100 data bytes come before the
            // key. An input of at least KEY_POS + 32 bytes gives KEY_POS. An input shorter than 32
            // bytes gives a negative size, so the read below throws and the catch returns false.
            final int size = (inputLength < KEY_POS + KEY_SIZE) ? ((int) (inputLength - KEY_SIZE)) : KEY_POS;
            byte[] buffer = new byte[KEY_POS];
            int begin = 0;
            int bytesRead = 0;
            // Stops once begin reaches size, because a zero-length read returns 0, or at EOF,
            // which returns -1.
            while ((bytesRead = in.read(buffer, begin, size - begin)) > 0) {
                begin += bytesRead;
            }
            customPrintln("Reading the key, starting from location " + begin);
            int[] randomKey = new int[KEY_SIZE];
            for (int i = 0; i < KEY_SIZE; i++) {
                // Reading one byte at a time yields -1 at EOF, which is how a truncated key is
                // detected.
                randomKey[i] = in.read();
                if (randomKey[i] == -1) {
                    customPrintln("End of file reached");
                    in.close();
                    out.close();
                    return false;
                }
                randomKey[i] = (randomKey[i] ^ key[i]) & 0xff;
                customPrint(String.format("%02X ", (randomKey[i] & 0xff)));
            }
            customPrintln();
            // The first block always starts at key index 0, matching how encrypt started the
            // stream.
            for (int i = 0, j = 0; i < size; i++) {
                buffer[i] = (byte) ((buffer[i] & 0xff ^ randomKey[j]) & 0xff);
                j++;
                if (j >= KEY_SIZE) {
                    j = 0;
                }
            }
            out.write(buffer, 0, size);

            buffer = new byte[BUFFER_SIZE];
            bytesRead = 0;
            int totalBytesRead = 0;
            // Everything after the key is data past KEY_POS. It is decrypted in buffer-sized
            // chunks with the same aligned key restart used by encrypt.
            while ((bytesRead = in.read(buffer)) >= 0) {
                totalBytesRead = bytesRead;
                // we want to fill the buffer if possible
                while (totalBytesRead < BUFFER_SIZE && bytesRead >= 0) {
                    bytesRead = in.read(buffer, totalBytesRead, BUFFER_SIZE - totalBytesRead);
                    if (bytesRead > 0) {
                        totalBytesRead += bytesRead;
                    }
                }

                for (int i = 0, j = 0; i < totalBytesRead; i++) {
                    buffer[i] = (byte) ((buffer[i] & 0xff ^ randomKey[j]) & 0xff);
                    j++;
                    if (j >= KEY_SIZE) {
                        j = 0;
                    }
                }
                out.write(buffer, 0, totalBytesRead);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            // Unlike the debug helpers, this error is always printed to standard error.
            System.err.println(e.toString());
            return false;
        }
    }

    /**
     * Same algorithm and layout as the file version, done in memory. Returns null on any
     * exception.
     */
    public static byte[] encrypt(String plain) {
        try {

            // Uses the platform default charset. decrypt(byte[], StringBuilder) decodes with the
            // same default through ByteArrayOutputStream.toString.
            InputStream in = new ByteArrayInputStream(plain.getBytes());
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int[] randomKey = new int[KEY_SIZE];
            for (int i = 0; i < KEY_SIZE; i++) {
                randomKey[i] = RANDOM.nextInt(256);
            }
            int[] maskedKey = new int[KEY_SIZE];
            for (int i = 0; i < KEY_SIZE; i++) {
                maskedKey[i] = (randomKey[i] ^ key[i]) & 0xff;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0, totalBytesRead = 0;
            long totalWritten = 0L;
            while ((bytesRead = in.read(buffer)) >= 0) {
                totalBytesRead = bytesRead;
                // we want to fill the buffer if possible
                while (totalBytesRead < BUFFER_SIZE && bytesRead >= 0) {
                    bytesRead = in.read(buffer, totalBytesRead, BUFFER_SIZE - totalBytesRead);
                    if (bytesRead > 0) {
                        totalBytesRead += bytesRead;
                    }
                }

                //encryption
                for (int i = 0, j = 0; i < totalBytesRead; i++) {
                    int temp = buffer[i] & 0xff;
                    int encrypted = (randomKey[j] ^ temp) & 0xff;
                    buffer[i] = ((byte) temp);
                    buffer[i] = (byte) encrypted;
                    j++;
                    if (j >= KEY_SIZE) {
                        j = 0;
                    }
                }

                out.write(buffer, 0, totalBytesRead);

                totalWritten += totalBytesRead;
                // the masked key is stored after KEY_POS bytes (a shorter input has it after its data, below)
                if (totalWritten == KEY_POS) {
                    customPrintln("Adding the key");
                    for (int i = 0; i < KEY_SIZE; i++) {
                        out.write(maskedKey[i]);
                        customPrint(String.format("%02X ", randomKey[i] & 0xff));
                    }
                    customPrintln();
                }
                customPrint("*");
            }
            // an input shorter than KEY_POS, empty or of whole buffers included, ends with the key
            if (totalWritten < KEY_POS) {
                for (int i = 0; i < KEY_SIZE; i++) {
                    out.write(maskedKey[i]);
                }
            }
            customPrintln();
            out.flush();
            // The bytes are copied out before close; closing a ByteArrayOutputStream has no effect
            // on them.
            byte[] ret = out.toByteArray();
            out.close();
            in.close();
            return ret;
        } catch (Exception e) {
            customPrintln("" + e);
            return null;
        }
    }

    /**
     * Appends the decrypted text to sb and returns true. On failure it returns false, and sb may
     * be left unchanged.
     */
    public static boolean decrypt(byte[] encoded, StringBuilder sb) {
        // Tries to decrypt the data and returns if the operation was successful
        try {
            InputStream in = new ByteArrayInputStream(encoded);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long inputLength = encoded.length;

            // Same size rule as the file version, applied to the array length.
            final int size = (inputLength < KEY_POS + KEY_SIZE) ? ((int) (inputLength - KEY_SIZE)) : KEY_POS;
            byte[] buffer = new byte[KEY_POS];
            int begin = 0;
            int bytesRead = 0;
            while ((bytesRead = in.read(buffer, begin, size - begin)) > 0) {
                begin += bytesRead;
            }
            customPrintln("Reading the key, starting from location " + begin);
            int[] randomKey = new int[BUFFER_SIZE];
            for (int i = 0; i < KEY_SIZE; i++) {
                randomKey[i] = in.read();
                if (randomKey[i] == -1) {
                    customPrintln("End of file reached");
                    in.close();
                    out.close();
                    return false;
                }
                randomKey[i] = (randomKey[i] ^ key[i]) & 0xff;
                customPrint(String.format("%02X ", (randomKey[i] & 0xff)));
            }
            customPrintln();
            for (int i = 0, j = 0; i < size; i++) {
                buffer[i] = (byte) ((buffer[i] & 0xff ^ randomKey[j]) & 0xff);
                j++;
                if (j >= KEY_SIZE) {
                    j = 0;
                }
            }
            out.write(buffer, 0, size);

            buffer = new byte[BUFFER_SIZE];
            bytesRead = 0;
            int totalBytesRead = 0;
            while ((bytesRead = in.read(buffer)) >= 0) {
                totalBytesRead = bytesRead;
                // we want to fill the buffer if possible
                while (totalBytesRead < BUFFER_SIZE && bytesRead >= 0) {
                    bytesRead = in.read(buffer, totalBytesRead, BUFFER_SIZE - totalBytesRead);
                    if (bytesRead > 0) {
                        totalBytesRead += bytesRead;
                    }
                }

                for (int i = 0, j = 0; i < totalBytesRead; i++) {
                    int temp = buffer[i] & 0xff;
                    int decrypted = (randomKey[j] ^ temp) & 0xff;
                    buffer[i] = ((byte) temp);
                    buffer[i] = (byte) decrypted;
                    j++;
                    if (j >= KEY_SIZE) {
                        j = 0;
                    }
                }
                out.write(buffer, 0, totalBytesRead);
            }
            out.flush();
            // Decoded with the platform default charset, matching the getBytes call used when
            // encrypting.
            sb.append(out.toString());
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            System.err.println(e.toString());
            return false;
        }
    }

    /**
     * Null input maps to null. Otherwise the encrypted bytes are returned as Base64 text using the
     * DEFAULT flags.
     */
    public static String encryptString(String unencryptedString) {
        if (unencryptedString == null)
            return null;
        return Base64.encodeToString(encrypt(unencryptedString), Base64.DEFAULT);
    }

    public static String decryptString(String encryptedString) {
        if (encryptedString == null)
            return null;
        // Must use the same Base64 flags as encryptString. A malformed string makes Base64.decode
        // throw, which is not caught here.
        byte[] data = Base64.decode(encryptedString, Base64.DEFAULT);
        StringBuilder sb = new StringBuilder();
        // A false result from decrypt becomes null, so callers cannot tell a failure apart from a
        // null input.
        return decrypt(data, sb) ? sb.toString() : null;
    }
}
