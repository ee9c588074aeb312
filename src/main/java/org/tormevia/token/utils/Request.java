/*
 * Wraps one shared java.net.http client with a 10-second connect timeout and normal redirect
 * following. GET helpers append URL-encoded params to the URL and add headers whose values are not
 * null. POST helpers send the map as pretty-printed JSON through the shared Gson. Blocking calls
 * go through send, which returns the body bytes and throws on a non-2xx status, while postAsync
 * only prints failures. map and stringMap build ordered maps from alternating arguments, and
 * parseQuery splits a query string back into pairs.
 */
package org.tormevia.token.utils;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    public static final Gson gson = Utils.gson;

    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * map("a", 1, "b", null) keeps the null value.
     */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Pairs are taken two at a time, so an odd trailing key is dropped: map("a", 1, "b") gives
        // {a=1}. A non-String key throws ClassCastException, and a repeated key keeps its last
        // value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    public static Map<String, String> stringMap(String... keyValues) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.put(keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /**
     * The decoded pairs after '?', or of the text itself when it has '=' and no '?'.
     */
    public static Map<String, String> parseQuery(String url) {
        Map<String, String> result = new HashMap<>();
        if (url == null) return result;
        String query;
        if (url.contains("?")) {
            query = url.substring(url.indexOf('?') + 1);
        } else if (url.contains("=")) {
            query = url;
        } else {
            return result;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A pair with no '=' gets an empty value, so "a&b=2" gives {a="", b="2"}, and a later
            // duplicate key overwrites an earlier one.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
            // % escape.
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    public static String get(String url) throws Exception {
        return get(url, null, null);
    }

    public static String get(String url, Map<String, Object> params) throws Exception {
        return get(url, params, null);
    }

    public static String get(String url, Map<String, Object> params, Map<String, String> headers) throws Exception {
        return new String(send(getRequest(url, params, headers)), StandardCharsets.UTF_8);
    }

    public static byte[] getBytes(String url) throws Exception {
        return send(getRequest(url, null, null));
    }

    public static String post(String url, Map<String, Object> body) throws Exception {
        return new String(send(postRequest(url, body)), StandardCharsets.UTF_8);
    }

    public static void postAsync(String url, Map<String, Object> body) {
        // The body is discarded and failures are only printed; the caller gets neither a result
        // nor an exception.
        client.sendAsync(postRequest(url, body), HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    e.printStackTrace();
                    return null;
                });
    }

    private static HttpRequest getRequest(String url, Map<String, Object> params, Map<String, String> headers) {
        if (params != null && !params.isEmpty()) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode("" + entry.getValue(), StandardCharsets.UTF_8));
            }
            // Joins with '&' when the URL already has a query: "x?a=1" with {b=2} gives
            // "x?a=1&b=2".
            url += (url.contains("?") ? "&" : "?") + query;
        }
        // A GET that gets no response within one minute fails with HttpTimeoutException;
        // postRequest allows ten minutes.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(1)).GET();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) builder.header(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    private static HttpRequest postRequest(String url, Map<String, Object> body) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
    }

    /**
     * Throws on an answer that is not 2xx.
     */
    private static byte[] send(HttpRequest request) throws Exception {
        HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 404 gives
        // 4 and throws with the status and URI.
        if (response.statusCode() / 100 != 2) {
            throw new RuntimeException("HTTP " + response.statusCode() + " " + request.uri());
        }
        return response.body();
    }
}
