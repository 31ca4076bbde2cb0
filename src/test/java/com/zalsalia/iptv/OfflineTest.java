/*
 * Exercises downloads through the bridge by watching rows in the getDownloads JSON change state.
 * One test enqueues a served WAV, plays its offline: id after the server is gone, then removes it.
 * Another shows that a download stays queued while something plays, starts once playback pauses,
 * and moves between stopped and downloading on pause and resume. Before each test the active
 * network is given internet and validated capabilities.
 */
package com.zalsalia.iptv;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OfflineTest extends AppTest {

    @Before public void online() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private void awaitRow(String part) {
        await(part, () -> bridge.getDownloads().contains(part));
    }

    @Test public void downloadPlaysOfflineThenRemoveEndsIt() throws Exception {
        String id = bridge.enqueueDownload("{\"url\":\"" + serve("/a.wav", reply(200, "audio/wav", wav(500))) + "\",\"title\":\"A\"}");
        awaitRow("\"title\":\"A\"");
        awaitRow("\"state\":\"completed\",\"percent\":100");
        // With the server stopped, the ready event can only come from the downloaded copy.
        server.stop(0);
        server = null;
        bridge.play("offline:" + id, false, 0, 7);
        awaitScript(event("ready"));
        bridge.downloadAction(id, "remove");
        awaitRow("[]");
        bridge.play("offline:" + id, false, 0, 8);
        // After removal the same offline id yields an error event carrying token 8.
        assertEquals("window.onXuboNativeEvent && window.onXuboNativeEvent(\"error\",\"Offline item is not downloaded or was removed\",8);",
                awaitScript("\"error\""));
    }

    @Test public void downloadsWaitWhileWatchingAndPauseResume() throws Exception {
        // JSON without a url is rejected with an empty id.
        assertEquals("", bridge.enqueueDownload("{}"));
        CountDownLatch hold = new CountDownLatch(1);
        // Each exchange is handed to a new thread that waits on hold, so the response stays
        // pending for up to 20 seconds without blocking the handler.
        String url = serve("/h.wav", ex -> new Thread(() -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
                reply(200, "audio/wav", wav(500)).handle(ex);
            } catch (Exception ignored) {}
        }).start());
        bridge.play(url, false, 0, 1);
        idle(50);
        String id = bridge.enqueueDownload("{\"url\":\"" + url + "\"}");
        // Two seconds of looper time during playback must leave the download queued.
        idle(2000);
        assertTrue(bridge.getDownloads().contains("queued"));
        bridge.pause();
        awaitRow("downloading");
        bridge.downloadAction(id, "pause");
        awaitRow("stopped");
        bridge.downloadAction(id, "resume");
        awaitRow("downloading");
        hold.countDown();
        awaitRow("completed");
    }
}
