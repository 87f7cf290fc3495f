package org.linphone.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the SIP engine's logging service (org.linphone, not served here): lines at or above
// the level go to the listeners and, with log collection on, to linphone1.log in the collection path.
public class LoggingService {
    private final List<LoggingServiceListener> mListeners = new CopyOnWriteArrayList<>();
    private LogLevel mLevel = LogLevel.Message;
    String mDomain;
    boolean mCollect;
    String mCollectionPath;

    public void addListener(LoggingServiceListener listener) {
        mListeners.add(listener);
    }

    public void setLogLevel(LogLevel level) {
        mLevel = level;
    }

    void write(LogLevel level, String message) {
        if (level.ordinal() < mLevel.ordinal())
            return;

        for (LoggingServiceListener l : mListeners)
            l.onLogMessageWritten(this, mDomain, level, message);

        if (mCollect && mCollectionPath != null) {
            try (FileWriter w = new FileWriter(new File(mCollectionPath, "linphone1.log"), true)) {
                w.write(level + " " + message + "\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
