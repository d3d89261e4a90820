/*
 * Turns name/value tags to and from the text body of a packet. The insertion-ordered map makes
 * toString list the pairs in the order of the add calls, and adding an existing name changes its
 * value in place.
 */
package org.norlenix.core.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values of a text packet, written as name=value pairs joined by '&amp;', each URL-encoded.
 */
public class TagValues {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public TagValues() {
    }

    /** reads back the text that toString() gives */
    public TagValues(String text) {
        // Empty text splits into one empty pair, which is skipped, so it yields no tags. A pair
        // with no '=' or with an empty name is dropped, and a value runs from the first '='.
        for (String pair : text.split("&")) {
            int p = pair.indexOf('=');
            if (p > 0)
                values.put(decode(pair.substring(0, p)), decode(pair.substring(p + 1)));
        }
    }

    public void add(String name, int value) {
        values.put(name, Integer.toString(value));
    }

    public void add(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }

    /** 0 when the tag is missing */
    public int getInt(String name) {
        String value = values.get(name);
        // A value that is not a whole number throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (text.length() > 0)
                text.append('&');
            // URL-encoding turns '&' into %26 and a space into '+', so a value that holds '&'
            // cannot split the pairs when the text is read back.
            text.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
