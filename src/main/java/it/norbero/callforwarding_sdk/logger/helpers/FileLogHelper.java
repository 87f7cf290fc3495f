/*
 * Buffers LogItems in memory and appends them, one toString line each, to log.txt under the app's
 * files dir. After start, a single scheduled thread does this every WRITE_INTERVAL ms, and stop
 * makes a final write. zipLogDir runs on that same thread: it flushes the queue, zips every file
 * of the log directory (each encrypted with Crypt first when configured) and passes the zip path
 * to the callback. Every method except the constructor holds this object's lock, so queueing,
 * writing and zipping never interleave. start must run before stop or zipLogDir, since both use
 * the executor it creates.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import android.content.Context;

import it.norbero.callforwarding_sdk.Crypt;
import it.norbero.callforwarding_sdk.logger.LogConfiguration;
import it.norbero.callforwarding_sdk.logger.models.LogItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Appends queued entries to <files>/logs/log.txt every WRITE_INTERVAL and zips that directory into
 * <cache>/logs.zip (the path the FileProvider shares), on its own thread.
 */
public class FileLogHelper {

    /**
     * Used both as the delay before the first write and as the gap between writes.
     */
    private static final int WRITE_INTERVAL = 2000; // in milliseconds

    private final File logDir;
    private final File zipFile;
    private final boolean encryptionEnabled;
    private final FileLogHelperCallBack callBack;
    /**
     * Entries not yet written, guarded by this object's lock.
     */
    private final LinkedList<LogItem> queue = new LinkedList<>();
    /**
     * Null until start; stop shuts it down, and a later start replaces it.
     */
    private ScheduledExecutorService executor;

    public FileLogHelper(Context context, LogConfiguration configuration, FileLogHelperCallBack callBack) {
        logDir = new File(context.getFilesDir(), "logs");
        zipFile = new File(context.getCacheDir(), "logs.zip");
        encryptionEnabled = configuration.isEncryptionEnabled();
        this.callBack = callBack;
    }

    public synchronized void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, the next write starts 2000 ms after the previous one ends, so writes
        // never overlap.
        executor.scheduleWithFixedDelay(this::writeOnceToFile, WRITE_INTERVAL, WRITE_INTERVAL, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        // No periodic write runs after shutdown, so this direct call flushes the entries queued
        // since the last one.
        executor.shutdown();
        writeOnceToFile();
    }

    public synchronized void addToQueue(LinkedList<LogItem> logItems) {
        queue.addAll(logItems);
    }

    public synchronized void addToQueue(LogItem logItem) {
        queue.add(logItem);
    }

    public synchronized void writeOnceToFile() {
        // With nothing queued, no directory is created and the file is left untouched.
        if (queue.isEmpty()) {
            return;
        }
        logDir.mkdirs();
        // The true argument opens log.txt in append mode, so each flush adds lines after earlier
        // ones instead of replacing them.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(logDir, "log.txt"), true), StandardCharsets.UTF_8)) {
            for (LogItem logItem : queue) {
                writer.write(logItem + "\n");
            }
        } catch (IOException e) {
            android.util.Log.e("FileLogHelper", "Log file not written: " + e);
        }
        // The queue is cleared even when writing failed, so entries that met an IOException are
        // dropped, not retried.
        queue.clear();
    }

    public synchronized void deleteAllFiles() {
        // Deletes only the plain files directly in logDir; the queue and logs.zip in the cache are
        // kept.
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public synchronized void zipLogDir() {
        // Queued on the log thread, so it waits for any write that is already running.
        executor.execute(() -> {
            try {
                zip();
                // The callback fires only after the whole zip is written; on an IOException it is
                // not called.
                callBack.onLogDirZipped(zipFile.getAbsolutePath());
            } catch (IOException e) {
                android.util.Log.e("FileLogHelper", "Log zip not written: " + e);
            }
        });
    }

    private synchronized void zip() throws IOException {
        // Flushes first, so the zip holds every entry queued so far.
        writeOnceToFile();
        File[] files = logDir.listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // listFiles returns null while logDir does not exist; the zip is then written with no
            // entries.
            for (File file : (files != null) ? files : new File[0]) {
                File source = file;
                if (encryptionEnabled) {
                    // The encrypted copy sits beside logs.zip with an ".enc" suffix, e.g. log.txt
                    // becomes log.txt.enc; the zip entry keeps the plain name.
                    source = new File(zipFile.getParentFile(), file.getName() + ".enc");
                    Crypt.encrypt(file, source);
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(source)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of file.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
                // Removes only the temporary encrypted copy, never the log file itself.
                if (source != file) {
                    source.delete();
                }
            }
        }
    }
}
