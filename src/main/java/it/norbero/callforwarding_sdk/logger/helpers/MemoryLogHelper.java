/*
 * Ring buffer of log entries in memory. addToQueue keeps entries only between start and stop;
 * entries added while stopped are lost, not deferred. Once more than MAX_ITEMS are held, the
 * oldest is dropped. getLatestLogStringList returns the kept entries oldest first, as toString
 * lines filtered by priority flags.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import android.content.Context;

import it.norbero.callforwarding_sdk.logger.LogConfiguration;
import it.norbero.callforwarding_sdk.logger.models.LogItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the latest MAX_ITEMS entries while started.
 */
public class MemoryLogHelper {

    private static final int MAX_ITEMS = 1000;

    private final LinkedList<LogItem> items = new LinkedList<>();
    private boolean started;

    public MemoryLogHelper(Context context, LogConfiguration configuration) {
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        // Stopping keeps the entries already held; only clear empties them.
        started = false;
    }

    public synchronized void addToQueue(LinkedList<LogItem> logItems) {
        for (LogItem logItem : logItems) {
            addToQueue(logItem);
        }
    }

    public synchronized void addToQueue(LogItem logItem) {
        if (!started) {
            return;
        }
        items.add(logItem);
        // Each add exceeds the limit by at most one, so one removeFirst brings the size back to
        // 1000; the 1001st add drops the first entry.
        if (items.size() > MAX_ITEMS) {
            items.removeFirst();
        }
    }

    // Entries of the priorities whose flag is set; "success" stands for LogPriority.NONE (logcat lines of other levels)
    public synchronized List<String> getLatestLogStringList(boolean success, boolean verbose, boolean debug, boolean info, boolean warning, boolean error) {
        boolean[] shown = {success, verbose, debug, info, warning, error};
        List<String> list = new ArrayList<>();
        for (LogItem logItem : items) {
            // Index priority+1: NONE (-1) reads success, VERBOSE (0) reads verbose, and so on up
            // to ERROR (4), which reads error.
            if (shown[logItem.getPriority() + 1]) {
                list.add(logItem.toString());
            }
        }
        return list;
    }

    public synchronized void clear() {
        items.clear();
    }
}
