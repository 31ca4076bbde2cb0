/*
 * Plays locally served WAV files through the bridge's native player and checks three things: the
 * events the page receives, the player state the bridge reports, and how the PlayerView is laid
 * out. clip serves a long file that advances with looper time. partial serves a file whose data
 * stops after a given number of milliseconds, so buffering, stall and rebuffer handling can be
 * timed. requests counts connections to partial servers. ev builds the exact event script text a
 * test looks for: type, quoted value and token.
 */
package com.zalsalia.iptv;

import static androidx.media3.ui.AspectRatioFrameLayout.*;
import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

public class PlaybackTest extends AppTest {

    /**
     * Counts connections to partial handlers, so a reconnect shows up as a second request.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Last X-Token header seen by clip's server; volatile because a server thread writes it and
     * the test thread reads it.
     */
    volatile String xToken;

    PlayerView pv() { return activity.findViewById(R.id.nativePlayer); }

    /** A 30 s mu-law WAV: no decoder takes it, so it plays on looper time, not at audio speed. */
    String clip() throws Exception {
        byte[] w = wav(30000);
        // Offset 20 is the WAV header's format field, set to 7 so the file is the mu-law clip the
        // comment above describes.
        w[20] = 7;
        return serve("/a.wav", ex -> {
            xToken = ex.getRequestHeaders().getFirst("X-Token");
            reply(200, "audio/wav", w).handle(ex);
        });
    }

    /** Sends a 60 s PCM WAV's header and only ms of its audio, then holds the connection. PCM is
     *  used up at once, so the player rebuffers as soon as that part is played. */
    String partial(String path, int ms) throws Exception {
        byte[] w = wav(60000);
        return serve(path, ex -> {
            requests.incrementAndGet();
            // Declares the full length but writes only the 44-byte header plus 16 bytes per
            // millisecond, and never finishes. For example, ms 1300 sends 44 plus 20800 bytes, and
            // the player then waits for data that never comes.
            ex.sendResponseHeaders(200, w.length);
            ex.getResponseBody().write(w, 0, 44 + ms * 16);
            ex.getResponseBody().flush();
        });
    }

    /**
     * Appends the quoted value, the token and the closing ); to event's prefix, so ev("pip",
     * "true", 6) ends with ,"true",6);.
     */
    static String ev(String type, String value, long token) {
        return event(type) + ",\"" + value + "\"," + token + ");";
    }

    /**
     * Compares margins and size as one string, so a failure shows all four values at once.
     */
    void assertRect(int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pv().getLayoutParams();
        assertEquals(x + "," + y + "," + w + "," + h,
                lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height);
    }

    @Test public void playSendsEventsAndStateToThePage() throws Exception {
        bridge.play(clip(), false, 0, 7);
        awaitScript(ev("playing", "", 7));
        for (String t : new String[] {"waiting", "ready", "canplay"}) assertTrue(t, sent(ev(t, "", 7)));
        idle(2000);
        assertTrue(bridge.isPlaying());
        assertEquals(30000, bridge.durationMs());
        // Two seconds of idle looper time move this clip about 2000 ms, because it advances with
        // the looper, not at audio speed.
        assertEquals(2000, bridge.positionMs(), 500);
        awaitScript(ev("ended", "", 7));
        idle(500);
        assertEquals(30000, bridge.positionMs());
        assertFalse(bridge.isPlaying());
    }

    @Test public void playExSendsHeadersAndStartsAtTheSeekPosition() throws Exception {
        bridge.playEx(clip(), 9, "{\"X-Token\":\"abc\"}", 20000);
        awaitScript(ev("playing", "", 9));
        idle(500);
        assertEquals("abc", xToken);
        assertEquals(20500, bridge.positionMs(), 500);
    }

    @Test public void errorsReachThePageWithTheHttpCode() throws Exception {
        bridge.play(serve("/none", reply(404, "text/plain", new byte[0])), false, 0, 3);
        assertTrue(awaitScript(event("error")).contains("\"ERROR_CODE_IO_BAD_HTTP_STATUS (HTTP 404): "));
        // A bare relative path fails as a missing file, and its error carries token 4.
        bridge.play("demo/none.wav", false, 0, 4);
        awaitScript(ev("error", "ERROR_CODE_IO_FILE_NOT_FOUND: Source error", 4));
    }

    @Test public void pauseSeekResumeAndStop() throws Exception {
        bridge.play(clip(), false, 0, 7);
        awaitScript(ev("playing", "", 7));
        bridge.pause();
        idle(10);
        assertTrue(sent(ev("paused", "", 7)) && sent(ev("pause", "", 7)));
        assertFalse(bridge.isPlaying());
        // While paused, a seek lands exactly on 5000, and a further second of looper time leaves
        // it there.
        bridge.seekTo(5000);
        idle(10);
        assertEquals(5000, bridge.positionMs());
        idle(1000);
        assertEquals(5000, bridge.positionMs());
        bridge.resume();
        idle(1000);
        assertTrue(bridge.isPlaying());
        // Resuming from 5000 and idling one second gives about 6000.
        assertEquals(6000, bridge.positionMs(), 500);
        bridge.stop();
        idle(1000);
        assertEquals(0, bridge.positionMs());
        assertEquals(0, bridge.durationMs());
        assertFalse(bridge.isPlaying());
        // Turning text off after stop still posts an empty cue, and it carries token 8, not the 7
        // of the stopped playback.
        bridge.setTextTrack("off");
        awaitScript(ev("cue", "", 8));
    }

    @Test public void leavingWhileBufferingPauses() throws Exception {
        bridge.play(partial("/b.wav", 0), false, 0, 3);
        // Pausing the activity mid-buffering must clear playWhenReady, so playback does not start
        // when data arrives.
        await("buffering", () -> pv().getPlayer().getPlaybackState() == Player.STATE_BUFFERING);
        controller.pause();
        assertFalse(pv().getPlayer().getPlayWhenReady());
    }

    @Test @Config(qualifiers = "xhdpi")
    public void viewportScalesHidesAndResizes() {
        int rw = activity.findViewById(R.id.root).getWidth();
        // Passing twice the root width as the last argument halves the page rectangle:
        // 10,20,320,180 becomes 5,10,160,90.
        bridge.setViewport("preview", 10, 20, 320, 180, rw * 2);
        idle(10);
        assertRect(5, 10, 160, 90);
        // With 0 the xhdpi density of 2 is applied instead, doubling 10,20,320,180 to
        // 20,40,640,360.
        bridge.setViewport("preview", 10, 20, 320, 180, 0);
        idle(10);
        assertRect(20, 40, 640, 360);
        // Hidden makes the view invisible but keeps the last preview rectangle.
        bridge.setViewport("hidden", 0, 0, 0, 0, 0);
        idle(10);
        assertEquals(View.INVISIBLE, pv().getVisibility());
        assertRect(20, 40, 640, 360);
        // Fullscreen ignores the given rectangle, setting the margins to 0 and both sizes to -1
        // (MATCH_PARENT).
        bridge.setViewport("fullscreen", 10, 20, 320, 180, 0);
        idle(10);
        assertEquals(View.VISIBLE, pv().getVisibility());
        assertRect(0, 0, -1, -1);
        // An unknown mode falls back to fit, fill stays fill, and crop becomes zoom.
        String[] modes = {"other", "fill", "crop"};
        int[] want = {RESIZE_MODE_FIT, RESIZE_MODE_FILL, RESIZE_MODE_ZOOM};
        for (int i = 0; i < 3; i++) {
            bridge.setAspectMode(modes[i]);
            idle(10);
            assertEquals(modes[i], want[i], pv().getResizeMode());
        }
        // setAspect(true) switches the resize mode to fill.
        bridge.setAspect(true);
        idle(10);
        assertEquals(RESIZE_MODE_FILL, pv().getResizeMode());
        Configuration c = new Configuration(activity.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After rotating to landscape, exactly two updateViewport scripts must have been sent in
        // this test.
        controller.configurationChange(c);
        idle(400);
        assertEquals(2, SCRIPTS.stream().filter(s -> s.contains("PlayerEngine.updateViewport(")).count());
    }

    @Test public void pipHidesThePageAndShowsThePlayerFullScreen() throws Exception {
        bridge.setViewport("preview", 10, 20, 100, 50, 0);
        bridge.play(clip(), false, 0, 6);
        awaitScript(ev("playing", "", 6));
        // With PiP disabled, leaving the app stays out of picture-in-picture; once enabled,
        // leaving enters it.
        bridge.setPipEnabled(false);
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        bridge.setPipEnabled(true);
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        Configuration c = activity.getResources().getConfiguration();
        // Entering PiP hides the WebView and makes the player fill the window; leaving restores
        // the page and the 10,20,100,50 preview.
        activity.onPictureInPictureModeChanged(true, c);
        awaitScript(ev("pip", "true", 6));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertRect(0, 0, -1, -1);
        activity.onPictureInPictureModeChanged(false, c);
        awaitScript(ev("pip", "false", 6));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertRect(10, 20, 100, 50);
        assertTrue(bridge.enterPip());
    }

    @Test public void bufferModeAndVodDetectionPickTheStartBuffer() throws Exception {
        bridge.play(clip(), false, 0, 5);
        awaitScript(ev("playing", "", 5));
        Player before = pv().getPlayer();
        // The mode is trimmed and lowercased, and changing it builds a new player; the change is
        // reported with the current token 5.
        bridge.setBufferMode(" FAST ");
        idle(10);
        assertEquals("fast", bridge.getBufferMode());
        assertNotSame(before, pv().getPlayer());
        assertTrue(sent(ev("buffer_mode_changed", "fast", 5)));
        // 1.3 s sent buffers 1.2 s: enough for live fast/balanced and VOD fast, not the rest.
        assertTrue(starts("/1.wav", false, "fast", 11));
        assertFalse(starts("/2.wav", false, "balanced", 12));
        assertTrue(starts("/3.wav", true, "balanced", 13));
        // This play is marked live, yet the /movie/ path makes it fail like VOD balanced would,
        // where live balanced starts.
        assertFalse(starts("/movie/4.wav", true, "balanced", 14));
        assertFalse(starts("/5.wav", true, "stable", 15));
        assertFalse(sent(event("buffer_mode_changed") + ",\"stable\""));
    }

    /**
     * Sets the mode and plays a partial file with 1300 ms of audio, then reports whether ready
     * arrived within three seconds of looper time.
     */
    boolean starts(String path, boolean live, String mode, int token) throws Exception {
        bridge.setBufferMode(mode);
        bridge.play(partial(path, 1300), live, 0, token);
        idle(3000);
        return sent(ev("ready", "", token));
    }

    @Test public void stallWatchdogReconnectsAfterFourStillTicks() throws Exception {
        // With only 500 ms of data the player waits. After 9.5 s there is still one request and no
        // ready; by 11 s a second connection shows the watchdog reconnected.
        bridge.play(partial("/s.wav", 500), true, 0, 2);
        idle(9500);
        assertEquals(1, requests.get());
        assertTrue(sent(ev("waiting", "", 2)) && !sent(event("ready")));
        idle(1500);
        assertEquals(2, requests.get());
    }

    @Test public void rebuffersHoldPlaybackForThreeSixThenTenSeconds() throws Exception {
        bridge.play(partial("/t.wav", 2000), true, 0, 4);
        awaitScript(ev("playing", "", 4));
        Player p = pv().getPlayer();
        // Each rebuffer clears playWhenReady, and the hold before it is set again grows 3 s, 6 s,
        // then 10 s, within 100 ms of uptime.
        for (int hold : new int[] {3000, 6000, 10000}) {
            await("hold", () -> !p.getPlayWhenReady());
            long t = SystemClock.uptimeMillis();
            await("resume", p::getPlayWhenReady);
            assertEquals(hold, SystemClock.uptimeMillis() - t, 100);
        }
    }
}
