/*
 * Sends each LogItem straight to android.util.Log with its tag and message; nothing is queued or
 * stored.
 */
package it.norbero.callforwarding_sdk.logger.helpers;

import it.norbero.callforwarding_sdk.logger.models.LogItem;

public class StandardLogHelper {

    public void log(LogItem logItem) {
        // LogPriority VERBOSE..ERROR (0..4) are android.util.Log VERBOSE..ERROR (2..6)
        android.util.Log.println(logItem.getPriority() + android.util.Log.VERBOSE, logItem.getTag(), logItem.getMessage());
    }
}
