/*
 * Checks what a launched MainActivity sets up: the root layout, a PlayerView that already holds a
 * player, the AndroidNative JavaScript interface, and the app-assets URL loaded into the WebView.
 * The WebViewClient is queried directly to show that this URL is served as HTML containing the
 * native event hook. A second test checks that an activity set up with a saved-state Bundle loads
 * the same URL.
 */
package com.zalsalia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebResourceResponse;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

public class LaunchTest extends AppTest {

    static final String APP_URL = "https://appassets.androidplatform.net/assets/index.html";

    @Test public void launchInflatesLayoutBuildsPlayerAndServesThePage() throws Exception {
        assertNotNull(activity.findViewById(R.id.root));
        PlayerView playerView = activity.findViewById(R.id.nativePlayer);
        assertNotNull(playerView.getPlayer());
        assertNotNull(bridge);
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidNative"));
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());

        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, request(APP_URL));
        assertEquals("text/html", page.getMimeType());
        String html = new String(readAll(page.getData()), StandardCharsets.UTF_8);
        assertTrue(html.contains("window.onXuboNativeEvent"));
    }

    @Test public void aRecreatedActivityLoadsThePageToo() {
        // Passing a Bundle to setup makes the activity start as if restored from saved state.
        attach(Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get());
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    }
}
