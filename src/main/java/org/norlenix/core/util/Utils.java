/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the response body decoded
 * as UTF-8.
 */
package org.norlenix.core.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Utils {

    /** GET when data is empty, else POSTs data; gives the body as text, or "" when the request fails */
    public static String webRequest(String url, String data) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Without a body the connection keeps its default method, GET.
            if (!data.isEmpty()) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            // An error status makes getInputStream throw, so such a request also ends here, and an
            // empty body and a failure both give an empty result.
            Log.error(ex, "webRequest: %s", url);
            return "";
        }
    }
}
