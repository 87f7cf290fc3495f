package org.linphone.core;

// Stand-in for the SIP engine (org.linphone, not served here).
public interface LoggingServiceListener {
    void onLogMessageWritten(LoggingService logService, String domain, LogLevel lev, String message);
}
