/*
 * Sends GET requests to the app's API, building the address from the settable base plus a path and
 * encoded parameters. It hands back the response body as a UTF-8 string, or null for any failure.
 */
package com.ixtatec.assistant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's API client.
 */
public class HttpApi {

    /**
     * Where the app's API is; a setting, so a run can point it elsewhere.
     */
    public static String baseUrl = "https://api.videoplugin.example";

    /**
     * GETs base + path, with the params as a query string when given. Returns the body, or null
     * when the request fails or the answer is not 200.
     */
    public static String request(String path, Map<String, String> params) {
        HttpURLConnection con = null;
        try {
            StringBuilder address = new StringBuilder(baseUrl).append(path);
            // Null or empty params leave the address as base plus path. Each key and value is
            // form-encoded in UTF-8, the first pair joined with '?' and the rest with '&'; for {q:
            // "a b"} the address ends "?q=a+b". A null key or value makes encode throw, and the
            // catch turns that into null.
            if (params != null && !params.isEmpty()) {
                char separator = '?';
                for (Map.Entry<String, String> param : params.entrySet()) {
                    address.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            con = (HttpURLConnection) new URL(address.toString()).openConnection();
            con.setConnectTimeout(10 * 1000);
            con.setReadTimeout(10 * 1000);
            // Any code but 200 counts as failure, including other 2xx answers such as 206.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return, so the connection is always
            // released.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
