/*
 * Holds the integer log levels, rising from VERBOSE 0 to ERROR 4 with NONE as -1, and converts
 * them to and from the one-letter tags V, D, I, W and E.
 */
package it.norbero.callforwarding_sdk.logger.models;

public class LogPriority {

    // Priority
    public static final int NONE = -1;
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;

    // Get level from string
    public static int fromString(String priority){

        // A switch on a String throws NullPointerException for null; any other text, lowercase
        // letters included, yields NONE.
        switch (priority){

            case "V":
                return VERBOSE;

            case "D":
                return DEBUG;

            case "I":
                return INFO;

            case "W":
                return WARNING;

            case "E":
                return ERROR;

            default:
                return NONE;
        }
    }

    // Get string from level
    public static String toString(int priority){

        switch (priority){

            case VERBOSE:
                return "V";

            case DEBUG:
                return "D";

            case INFO:
                return "I";

            case WARNING:
                return "W";

            case ERROR:
                return "E";

            default:
                // NONE and any out-of-range level give an empty string, so
                // fromString(toString(-1)) is NONE again.
                return "";
        }
    }
}
