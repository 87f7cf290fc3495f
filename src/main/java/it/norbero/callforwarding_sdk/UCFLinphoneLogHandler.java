/*
 * Forwards every message from the linphone logging service to the SDK logger at a matching level.
 * Along the way it scans received SIP traffic for an incoming INVITE, so it can tell
 * UCFCallManager whether the offered call carries video that is not receive-only. Detection
 * depends on the text of received-bytes log lines, and a static timestamp links the INVITE to
 * lines logged within the next second.
 */
package it.norbero.callforwarding_sdk;

import it.norbero.callforwarding_sdk.logger.Log;

import org.linphone.core.LogLevel;
import org.linphone.core.LoggingService;
import org.linphone.core.LoggingServiceListener;

public class UCFLinphoneLogHandler implements LoggingServiceListener {

    final static String VIDEO_RECV_ONLY = "recvonly";
    final static String REGISTER_KEY = "REGISTER";
    final static String INCOMING_SIP_MESSAGE = "new bytes from";
    final static String INVITE_KEY = "INVITE sip:";
    final static String SDP_VIDEO_KEY = "m=video";
    final static String SDP_AUDIO_KEY = "m=audio";
    /**
     * Time the last incoming INVITE was logged; zero means no analysis window is open, because the
     * one-second test below then fails for any current time.
     */
    static long incomingCallMillis;

    @Override
    public void onLogMessageWritten(
            LoggingService logService, String domain, LogLevel level, String message) {
        parseLogForIncomingCallVideo(message);

        switch (level) {
            case Debug:
                Log.d(message);
                break;
            case Warning:
                Log.w(message);
                break;
            case Message:
                Log.i(message);
                break;
            case Error:
                Log.e(message);
                break;
            // Fatal has no level of its own in the logger and is written as an error.
            case Fatal:
                Log.e(message);
                break;
            case Trace:
                Log.v(message);
                break;
            default:
                break;
        }
    }

    private void parseLogForIncomingCallVideo(String message) {

        if (message.contains(INCOMING_SIP_MESSAGE)
                && message.contains(INVITE_KEY)
                && !message.contains(REGISTER_KEY)) {
            incomingCallMillis = System.currentTimeMillis();
        }

        // Only received-bytes lines logged less than 1000 ms after the INVITE are examined; a line
        // logged 1500 ms later, for example, returns here.
        if (!message.contains(INCOMING_SIP_MESSAGE)
                || (System.currentTimeMillis() - incomingCallMillis >= 1000)) {
            return;
        }

        boolean foundVideo = false;

        if (message.contains(SDP_VIDEO_KEY)) {
            Log.v("[" + UCFLinphoneLogHandler.class.getSimpleName() + "] m=video found");

            String[] sdps = message.split(SDP_VIDEO_KEY);

            String sdpSection = null;

            // When an m=audio line follows the video line, the section taken is everything before
            // the first m=audio; otherwise it is the text after the first m=video.
            if (sdps[1].contains(SDP_AUDIO_KEY)) {
                Log.v(
                        "["
                                + UCFLinphoneLogHandler.class.getSimpleName()
                                + "] "
                                + SDP_VIDEO_KEY
                                + " found");
                sdps = message.split(SDP_AUDIO_KEY);

                sdpSection = sdps[0];
            } else {
                Log.v(
                        "["
                                + UCFLinphoneLogHandler.class.getSimpleName()
                                + "] "
                                + SDP_AUDIO_KEY
                                + " not found");

                sdpSection = sdps[1];
            }

            // Video counts as found only if that section lacks recvonly; for example "m=video 9078
            // RTP/AVP 96 a=recvonly" gives false.
            foundVideo = !sdpSection.contains(VIDEO_RECV_ONLY);

            // Closes the window after the first line that has a video section; a line without
            // m=video leaves the window open and reports false.
            incomingCallMillis = 0;
        } else {
            Log.v("[" + UCFLinphoneLogHandler.class.getSimpleName() + "] m=video not found");
        }

        Log.v(
                "["
                        + UCFLinphoneLogHandler.class.getSimpleName()
                        + "] "
                        + "Incoming call video "
                        + (foundVideo ? "" : "not ")
                        + "found");

        UCFCallManager.getInstance().setIncomingCallVideoFound(foundVideo);
    }
}
