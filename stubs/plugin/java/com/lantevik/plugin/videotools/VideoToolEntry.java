/*
 * Stand-in for the vendor's video-parsing plugin, which can't be had. It reads the page at the
 * address and answers one entry per quality found in the page's <source src=".." title="..">
 * elements, as [{"videoType": title, "link": "[src, ...]"}]; [] when it finds none or can't read
 * the page.
 */
package com.lantevik.plugin.videotools;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoToolEntry {

    private static final Pattern SOURCE = Pattern.compile("<source\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    public String callEntry(Context context, String address) {
        Map<String, JSONArray> qualities = new LinkedHashMap<>();
        JSONArray answer = new JSONArray();
        try {
            URL page = new URL(address);
            String html;
            try (InputStream in = page.openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher source = SOURCE.matcher(html);
            while (source.find()) {
                Map<String, String> attributes = new LinkedHashMap<>();
                Matcher attribute = ATTRIBUTE.matcher(source.group());
                while (attribute.find()) {
                    attributes.put(attribute.group(1).toLowerCase(), attribute.group(2));
                }
                String src = attributes.get("src");
                String title = attributes.get("title");
                if (src != null && title != null) {
                    qualities.computeIfAbsent(title, t -> new JSONArray())
                            .put(new URL(page, src).toString());
                }
            }
            for (Map.Entry<String, JSONArray> quality : qualities.entrySet()) {
                answer.put(new JSONObject().put("videoType", quality.getKey())
                        .put("link", quality.getValue().toString()));
            }
        } catch (Exception e) {
            return "[]";
        }
        return answer.toString();
    }
}
