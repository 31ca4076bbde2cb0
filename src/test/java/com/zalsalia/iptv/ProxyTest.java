/*
 * Calls the WebViewClient directly with app-asset URLs whose url query names a local server.
 * /__proxy and /image must relay the remote body, status and MIME type; /__proxy must also pass
 * the charset and add a wildcard CORS header. It also checks that fetches carry the app's default
 * user agent until one is set, that a missing url gives 400, and that an unreachable one gives
 * 502.
 */
package com.zalsalia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProxyTest extends AppTest {

    /**
     * User-Agent values seen by the api handler, in order; copy-on-write because a server thread
     * adds to it while the test reads it.
     */
    private final List<String> agents = new CopyOnWriteArrayList<>();

    private WebResourceResponse load(String path, String url) {
        // Uri.encode escapes the whole target URL so it survives as one query value; a null url
        // sends no query at all.
        String query = url == null ? "" : "?url=" + Uri.encode(url);
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
                request("https://appassets.androidplatform.net" + path + query));
    }

    @Test public void pageProxyPassesRemoteBodiesWithTheAppsUserAgent() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String json = serve("/api", ex -> {
            agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
            reply(201, "application/json; charset=utf-8", "{\"ok\":1}".getBytes()).handle(ex);
        });
        String logo = serve("/logo.png", reply(200, "image/png", png));

        WebResourceResponse api = load("/__proxy", json);
        assertEquals(201, api.getStatusCode());
        // The content type is split, so application/json; charset=utf-8 becomes MIME type
        // application/json with encoding utf-8.
        assertEquals("application/json", api.getMimeType());
        assertEquals("utf-8", api.getEncoding());
        assertEquals("*", api.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("{\"ok\":1}", new String(readAll(api.getData())));

        WebResourceResponse image = load("/image", logo);
        assertEquals(200, image.getStatusCode());
        assertEquals("image/png", image.getMimeType());
        assertArrayEquals(png, readAll(image.getData()));

        bridge.setUserAgent("  TestAgent/1 ");
        load("/__proxy", json);
        // The first request used the built-in agent; the set agent is trimmed of its surrounding
        // spaces.
        assertEquals(List.of("XUBO-IPTV/2.0 (Android; Media3; FFmpeg)", "TestAgent/1"), agents);
    }

    @Test public void missingUrlIs400AndAFailedFetchIs502() throws Exception {
        // Without a url query the proxy answers 400 without fetching anything.
        assertEquals(400, load("/image", null).getStatusCode());
        String gone = serve("/gone", reply(200, "text/plain", new byte[0]));
        server.stop(0);
        server = null;
        assertEquals(502, load("/__proxy", gone).getStatusCode());
    }
}
