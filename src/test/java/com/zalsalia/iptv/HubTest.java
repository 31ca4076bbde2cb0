/*
 * Starts the bridge's local hub and acts as another device against it. A GET returns the cached
 * backup JSON, and a POST body is passed to the page as a window.onXuboHubImport call. A second
 * startHub returns the same address, and stopHub closes the listening port.
 */
package com.zalsalia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HubTest extends AppTest {

    @Test public void anotherDeviceGetsTheBackupAndPostsOneToThePage() throws Exception {
        bridge.setHubBackupCache("{\"a\":1}");
        String address = bridge.startHub();
        assertTrue(address, address.matches("http://[0-9.]+:\\d+/"));
        assertEquals(address, bridge.startHub());
        // Rebuilds the URL on loopback, keeping only the port that the regex captures from the
        // advertised address.
        URL hub = new URL("http://127.0.0.1:" + address.replaceAll(".*:(\\d+)/$", "$1") + "/");

        HttpURLConnection get = (HttpURLConnection) hub.openConnection();
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getContentType().startsWith("application/json"));
        assertEquals("{\"a\":1}", new String(readAll(get.getInputStream()), StandardCharsets.UTF_8));

        HttpURLConnection post = (HttpURLConnection) hub.openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream os = post.getOutputStream()) { os.write("{\"b\":2}".getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, post.getResponseCode());
        awaitScript("window.onXuboHubImport(\"{\\\"b\\\":2}\")");

        bridge.stopHub();
        // A refused connection on the same port shows that the listener is closed.
        assertThrows(ConnectException.class, () -> new java.net.Socket("127.0.0.1", hub.getPort()).close());
    }
}
