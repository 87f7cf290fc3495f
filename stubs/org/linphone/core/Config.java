/*
 * Keeps an ordered map of sections to key/value pairs, filled by load() or parse() and written in
 * full by sync() after each setString or setBool when a path was given; reads fall back to the
 * default when the section or key is absent, and getInt also does so when the text is not a
 * number.
 */
package org.linphone.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for the SIP engine's config (org.linphone, not served here): an ini file of
// [section] and key=value lines, written back to its path on every change.
public class Config {
    private final String mPath;
    private final Map<String, Map<String, String>> mSections = new LinkedHashMap<>();

    Config(String path) {
        mPath = path;
    }

    Config load(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return this;
    }

    Config parse(String data) {
        String section = null;
        for (String line : data.split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]"))
                section = line.substring(1, line.length() - 1);
            else if (section != null && eq > 0 && !line.startsWith("#"))
                mSections.computeIfAbsent(section, s -> new LinkedHashMap<>()).put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return this;
    }

    public String getString(String section, String key, String defaultValue) {
        Map<String, String> keys = mSections.get(section);
        String value = keys == null ? null : keys.get(key);
        return value == null ? defaultValue : value;
    }

    // A null value removes the key.
    public void setString(String section, String key, String value) {
        Map<String, String> keys = mSections.computeIfAbsent(section, s -> new LinkedHashMap<>());
        if (value == null)
            keys.remove(key);
        else
            keys.put(key, value);
        sync();
    }

    public int getInt(String section, String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(section, key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        String value = getString(section, key, null);
        return value == null ? defaultValue : value.equalsIgnoreCase("true") || getInt(section, key, 0) != 0;
    }

    public void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    public void sync() {
        if (mPath == null)
            return;

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> section : mSections.entrySet()) {
            sb.append('[').append(section.getKey()).append("]\n");
            for (Map.Entry<String, String> e : section.getValue().entrySet())
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            sb.append('\n');
        }

        try {
            Files.write(new File(mPath).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
