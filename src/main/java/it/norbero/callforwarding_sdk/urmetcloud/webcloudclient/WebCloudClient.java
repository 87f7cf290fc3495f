/*
 * Sends a JSON body by HTTP POST and reads back a JSON reply, keeping only replies that are
 * objects with a numeric "error" field. Any other reply, and any I/O or parse failure, becomes
 * null after a warning log. createJSONObject applies the same object-only rule to text already in
 * hand.
 */
package it.norbero.callforwarding_sdk.urmetcloud.webcloudclient;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Blocking JSON-over-HTTP(S) calls to the cloud. Every answer is a JSON object carrying an
 * integer "error"; anything else counts as no answer (null).
 */
public class WebCloudClient {
    /**
     * Used separately as the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Returns null when the text is not a JSON object.
     */
    public static JSONObject createJSONObject(String text) {
        try {
            Object parsed = new JSONParser().parse(text);
            // A valid JSON array or scalar parses but still gives null.
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (ParseException e) {
            return null;
        }
    }

    public static JSONObject post(String url, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is written before getInputStream; setDoOutput makes the request a POST.
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                Object parsed = new JSONParser().parse(in);
                // A reply such as {"error":"1"} falls through to null. A status the connection
                // treats as an error makes getInputStream throw, which is logged here.
                if (parsed instanceof JSONObject && ((JSONObject) parsed).get("error") instanceof Number)
                    return (JSONObject) parsed;
            }
        } catch (IOException | ParseException e) {
            Log.w("[WebCloudClient] ", url, " failed: ", e.getMessage());
        }
        return null;
    }
}
