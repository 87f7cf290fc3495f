/*
 * Runs logcat as a child process and parses its output on a background thread, keeping only lines
 * whose pid is this process's. Each kept line becomes a LogItem stamped with the time it was read.
 * getList hands over the collected items and empties the list, so each item is returned once. stop
 * destroys the process, which ends the reader thread's input; clear empties the items and asks
 * logcat to clear its buffer.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import android.content.Context;

import it.norbero.callforwarding_sdk.logger.LogConfiguration;
import it.norbero.callforwarding_sdk.logger.models.LogItem;
import it.norbero.callforwarding_sdk.logger.models.LogPriority;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads this process' lines from a running "logcat -v threadtime" and keeps them until getList.
 */
public class LogcatHelper {

    // "05-01 10:20:30.400  1234  1240 D Tag     : text"
    private static final Pattern LINE = Pattern.compile("^\\S+ \\S+\\s+(\\d+)\\s+(\\d+) (\\w) (.*?)\\s*: (.*)$");

    private final String packageName;
    /**
     * Lines with any other pid are dropped; the tid column becomes the item's thread id.
     */
    private final int pid = android.os.Process.myPid();
    private final LinkedList<LogItem> items = new LinkedList<>();
    private Process process;

    public LogcatHelper(Context context, LogConfiguration configuration) {
        packageName = context.getPackageName();
    }

    public synchronized void start() {
        try {
            // The array form of exec passes each argument as is, with no shell parsing.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime"});
        } catch (IOException e) {
            android.util.Log.w("LogcatHelper", "logcat cannot be read: " + e);
            return;
        }
        // The reader is handed this process rather than the field, so stop setting the field to
        // null cannot affect the loop already running.
        final Process reading = process;
        new Thread(() -> read(reading)).start();
    }

    private void read(Process reading) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(reading.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = LINE.matcher(line);
                // Lines the pattern does not match are skipped; the pid group holds only digits,
                // so parseInt fails only on a number too large for an int.
                if (matcher.matches() && Integer.parseInt(matcher.group(1)) == pid) {
                    // The lock is held only for the add, so getList and clear can run while this
                    // thread waits in readLine.
                    synchronized (this) {
                        // The time is when the line was read, not logcat's own timestamp, which
                        // the pattern matches but does not capture.
                        items.add(new LogItem(new Date(), pid, Long.parseLong(matcher.group(2)), packageName,
                                LogPriority.fromString(matcher.group(3)), matcher.group(4), matcher.group(5)));
                    }
                }
            }
        } catch (IOException e) {
            android.util.Log.w("LogcatHelper", "logcat reading stopped: " + e);
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    public synchronized LinkedList<LogItem> getList() {
        LinkedList<LogItem> list = new LinkedList<>(items);
        items.clear();
        return list;
    }

    public synchronized void clear() {
        items.clear();
        try {
            // Clears logcat's buffer too, so a later start does not read the same lines again.
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (IOException e) {
            android.util.Log.w("LogcatHelper", "logcat cannot be cleared: " + e);
        }
    }
}
