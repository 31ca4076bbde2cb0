package com.zalsalia.iptv;

import static android.app.Activity.RESULT_OK;
import static android.content.pm.ActivityInfo.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class BridgeJobsTest extends AppTest {

    private Intent next() {
        idle(50);
        return shadowOf(activity).getNextStartedActivity();
    }

    private File file(String name, byte[] b) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), b);
        return f;
    }

    private IntentForResult forResult(String action) {
        idle(50);
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        return r;
    }

    private void reply(IntentForResult r, File f) {
        shadowOf(activity).receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private void pick(File f) {
        bridge.pickFile("m3u");
        reply(forResult(Intent.ACTION_OPEN_DOCUMENT), f);
    }

    /** Only the chooser resolves; returns the intent that call offers. */
    private Intent chosen(Runnable call) {
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), ri);
        call.run();
        Intent c = next();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        return c.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static void view(String url, Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    @Test public void orientationAndTvMode() {
        assertEquals("landscape", bridge.rotateOrientation());
        idle(20);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        int[] want = {SCREEN_ORIENTATION_SENSOR_PORTRAIT, SCREEN_ORIENTATION_FULL_USER, SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        String[] modes = {"portrait", "auto", "tv"};
        for (int i = 0; i < 3; i++) {
            bridge.setOrientation(modes[i]);
            idle(20);
            assertEquals(want[i], activity.getRequestedOrientation());
        }
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("portrait", bridge.rotateOrientation());

        var pm = shadowOf(activity.getPackageManager());
        WebViewClient c = shadowOf(webView).getWebViewClient();
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        c.onPageFinished(webView, LaunchTest.APP_URL);
        idle(50);
        assertFalse(bridge.isTvDevice() || sent("tv-mode"));
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        c.onPageFinished(webView, LaunchTest.APP_URL);
        assertTrue(bridge.isTvDevice() && awaitScript("tv-mode").contains("IS_TV = true"));
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertTrue(bridge.isTvDevice());
    }

    @Test public void importFile() throws Exception {
        pick(file("list.m3u", "#EXTM3U".getBytes()));
        awaitScript("onXuboFilePicked(\"list.m3u\",\"#EXTM3U\",null)");
    }

    @Test public void pickerUnzipsAndLimitsSize() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write("#EXTINF".getBytes()); }
        pick(file("a.gz", b.toByteArray()));
        awaitScript("onXuboFilePicked(\"a.gz\",\"#EXTINF\",null)");
        File big = new File(activity.getCacheDir(), "big");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) { r.setLength((45 << 20) + 1); }
        pick(big);
        awaitScript("onXuboFilePicked('',null,\"Dosya boyutu");
    }

    @Test public void exportFile() throws Exception {
        File f = file("b.json", "older and longer".getBytes());
        bridge.shareFile("b.json", "{}", "application/json");
        IntentForResult r = forResult(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("b.json", r.intent.getStringExtra(Intent.EXTRA_TITLE));
        reply(r, f);
        awaitScript("onXuboFileSaved(true)");
        assertEquals("{}", Files.readString(f.toPath()));
        bridge.shareFile("c", "x");
        reply(forResult(Intent.ACTION_CREATE_DOCUMENT), new File(f, "no/such"));
        awaitScript("onXuboFileSaved(false)");
    }

    @Test public void exportFallsBackToSend() {
        Intent s = chosen(() -> bridge.shareFile("b.xubo", "data", "application/json"));
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals("text/plain", s.getType());
        assertEquals("b.xubo", s.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("data", s.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void castOpensSettingsElsePlayerChooser() {
        String url = "http://127.0.0.1/s.m3u8";
        assertTrue(bridge.castStream(url, "T"));
        assertEquals("android.settings.CAST_SETTINGS", next().getAction());
        Intent v = chosen(() -> bridge.castStream(url, "T"));
        view(url, v);
        assertEquals("video/*", v.getType());
        assertEquals("T", v.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test public void volumePercent() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        shadowOf(am).setStreamMaxVolume(15);
        shadowOf(am).setStreamVolume(7);
        assertEquals(47, bridge.getVolumePercent());
        assertEquals(53, bridge.adjustVolume(1));
        assertEquals(53, bridge.adjustVolume(0));
        assertEquals(47, bridge.adjustVolume(-1));
    }

    @Test public void brightnessClampsAndApplies() {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        assertEquals(50, bridge.getBrightnessPercent());
        assertEquals(60, bridge.setBrightnessDelta(0.1f));
        idle(50);
        assertEquals(0.602f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(100, bridge.setBrightnessDelta(5f));
        assertEquals(1, bridge.setBrightnessDelta(-5f));
        idle(50);
        assertEquals(1, bridge.getBrightnessPercent());
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 1e-4f);
    }

    @Test public void linksOpenOutside() {
        String h = "http://127.0.0.1/";
        bridge.openUrl(" " + h + "a ");
        view(h + "a", next());
        WebViewClient c = shadowOf(webView).getWebViewClient();
        assertFalse(c.shouldOverrideUrlLoading(webView, request(LaunchTest.APP_URL)));
        assertTrue(c.shouldOverrideUrlLoading(webView, request(h + "b")));
        view(h + "b", next());
        shadowOf(webView).getDownloadListener().onDownloadStart(h + "c.apk", "", "", "", 1);
        view(h + "c.apk", next());
        assertNull(next());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(webView, request(h + "d")));
    }

    private boolean key(KeyEvent e) {
        return activity.dispatchKeyEvent(e);
    }

    @Test public void remoteKeysAndBack() {
        assertTrue(key(new KeyEvent(ACTION_DOWN, KEYCODE_PROG_RED)));
        awaitScript("onTvRemoteKey(" + KEYCODE_PROG_RED + ")");
        assertFalse(key(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_UP)));
        assertTrue(key(new KeyEvent(ACTION_DOWN, KEYCODE_BACK)));
        KeyEvent up = new KeyEvent(ACTION_UP, KEYCODE_BACK);
        assertTrue(key(KeyEvent.changeFlags(up, FLAG_CANCELED)));
        idle(50);
        assertFalse(sent("onTvRemoteKey(" + KEYCODE_DPAD_UP + ")") || sent("AndroidBack"));
        assertTrue(key(up));
        awaitScript("AndroidBack()");
        SCRIPTS.clear();
        activity.onBackPressed();
        awaitScript("AndroidBack()");
    }

    @Test public void pauseAndDestroyReleaseEverything() throws Exception {
        bridge.play(Uri.fromFile(file("a.wav", wav(60000))).toString(), false, 0, 1);
        awaitScript(event("playing"));
        controller.pause();
        awaitScript(event("paused"));
        assertFalse(bridge.isPlaying());
        String hub = bridge.startHub();
        int port = Integer.parseInt(hub.replaceAll(".*:(\\d+)/$", "$1"));
        PlayerView pv = activity.findViewById(R.id.nativePlayer);
        bridge.requestJson(serve("/j", reply(200, "text/plain", "x".getBytes())), 1);
        SCRIPTS.clear();
        controller.stop().destroy();
        assertTrue(((ExoPlayer) pv.getPlayer()).isReleased());
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        idle(500);
        assertTrue(SCRIPTS.isEmpty());
    }
}
