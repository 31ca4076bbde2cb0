package com.zalsalia.iptv;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches what the page may not load itself, for https://appassets.androidplatform.net/image?url=…
 * (channel logos and other images) and /__proxy?url=… (API, JSON and playlist text). The remote
 * status, type and body come back with Access-Control-Allow-Origin: *, so the page's scripts may
 * read them.
 */
public class StreamProxy {

    private static final String TAG = "XuboIPTV";

    private volatile String defaultUserAgent;

    public StreamProxy(String userAgent) {
        this.defaultUserAgent = userAgent;
    }

    public void setDefaultUserAgent(String userAgent) {
        this.defaultUserAgent = userAgent;
    }

    public WebResourceResponse handleImage(WebResourceRequest request) {
        return fetch(request, "image/*");
    }

    public WebResourceResponse handleProxy(WebResourceRequest request) {
        return fetch(request, "text/plain");
    }

    private WebResourceResponse fetch(WebResourceRequest request, String fallbackMime) {
        Uri uri = request.getUrl();
        String target = uri == null ? null : uri.getQueryParameter("url");
        if (target == null || target.trim().isEmpty()) {
            return response(400, "Bad Request", "text/plain", "utf-8", "Missing url".getBytes(StandardCharsets.UTF_8));
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target.trim()).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", defaultUserAgent);
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) >= 0) body.write(buf, 0, n);
                in.close();
            }
            String mime = fallbackMime;
            String charset = null;
            String contentType = conn.getContentType();
            if (contentType != null && !contentType.isEmpty()) {
                String[] parts = contentType.split(";");
                mime = parts[0].trim();
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i].trim();
                    if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) charset = p.substring(8).trim();
                }
            }
            String reason = conn.getResponseMessage();
            return response(code, reason, mime, charset, body.toByteArray());
        } catch (Exception e) {
            Log.w(TAG, "Proxy fetch failed: " + target, e);
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            return response(502, "Bad Gateway", "text/plain", "utf-8", msg.getBytes(StandardCharsets.UTF_8));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static WebResourceResponse response(int code, String reason, String mime, String charset, byte[] body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(mime, charset, code,
                reason == null || reason.isEmpty() ? "Status " + code : reason,
                headers, new ByteArrayInputStream(body));
    }
}
