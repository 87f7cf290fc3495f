package it.norbero.callforwarding_sdk.logger.utils;

public class Utils {

    // Joins the objects as they are, so callers put their own separators
    public static String objectsToString(Object... objects) {
        StringBuilder builder = new StringBuilder();
        for (Object object : objects) {
            builder.append(object);
        }
        return builder.toString();
    }
}
