/*
 * Immutable log entry, from code or a logcat line. toString turns it into the single text line
 * that the file and memory logs store.
 */
package it.norbero.callforwarding_sdk.logger.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogItem {

    private final Date time;
    private final int pid;
    /**
     * For logcat lines, the tid column that logcat reports.
     */
    private final long threadId;
    private final String packageName;
    /**
     * A LogPriority number: -1 for NONE, then 0 to 4 for VERBOSE to ERROR, as MemoryLogHelper and
     * StandardLogHelper index it.
     */
    private final int priority;
    private final String tag;
    private final String message;

    public LogItem(Date time, int pid, long threadId, String packageName, int priority, String tag, String message) {
        this.time = time;
        this.pid = pid;
        this.threadId = threadId;
        this.packageName = packageName;
        this.priority = priority;
        this.tag = tag;
        this.message = message;
    }

    public int getPriority() {
        return priority;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    // One line, e.g. "2024-05-01 10:20:30.400 1234-1 it.norbero.app D/App: text"
    @Override
    public String toString() {
        // A new formatter is built on each call, because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(time) + " " + pid + "-" + threadId + " "
                + packageName + " " + LogPriority.toString(priority) + "/" + tag + ": " + message;
    }
}
