/*
 * Runs a single-page web UI, served from the APK's bundled assets, in a WebView above a native
 * ExoPlayer view. The two sides talk through a bridge object registered under two names. The page
 * calls bridge methods, mostly posted to the main thread, to start, pause and place playback, pick
 * tracks, proxy HTTP, save files and fetch updates. The activity answers by evaluating window
 * callbacks such as onXuboNativeEvent, and each player event carries the play token the page
 * supplied, so late events from an older stream can be told apart. Playback state reaches the page
 * through volatile fields that a 400 ms sampler refreshes, and three timers handle buffering: a
 * stall watchdog, an adaptive hold-and-resume tier and a 45 s tier decay, all cancelled when a
 * stream starts or stops. The load control is fixed when a player is built, so initPlayer runs
 * again whenever the live/VOD kind or the buffer mode changes.
 */
package com.zalsalia.iptv;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.webkit.WebViewAssetLoader;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * XUBO IPTV main activity.
 * 
 * Native ExoPlayer status bridge to Web UI.
 * Supports WiFi Sharing Hub, API/JSON Proxy, Live PiP Stream, Brightness/Volume additions, and specific user-agent.
 * Optional Cast Bridge via XuboBridge.castStream().
 */
public class MainActivity extends Activity {

    private static final String TAG = "XuboIPTV";
    /**
     * The page URL is served by assetLoader. This host is the WebViewAssetLoader default domain
     * and the one shouldOverrideUrlLoading keeps in-app, so the page gets an https origin even
     * though file access is turned off in initWebView.
     */
    private static final String APP_URL = "https://appassets.androidplatform.net/assets/index.html";
    private static final String ASSET_ORIGIN = "https://appassets.androidplatform.net/assets/";
    /**
     * These request codes tell apart the three results in onActivityResult: a picked file, a saved
     * document and the return from the unknown-sources settings screen.
     */
    private static final int REQ_PICK_FILE = 1001;
    private static final int REQ_SAVE_FILE = 1002;
    private static final int REQ_INSTALL_PERM = 1003;

    /**
     * Holds an APK that passed the signer check while install permission is pending. installApk
     * sets it before sending the user to settings, and checkAndResumePendingInstall consumes it
     * from onResume or from the settings result.
     */
    private volatile File pendingInstallApk = null;

    private static final int LAYOUT_ACTIVITY_MAIN = R.layout.activity_main;
    private static final int ID_ROOT = R.id.root;
    private static final int ID_NATIVE_PLAYER = R.id.nativePlayer;
    private static final int ID_WEB_VIEW = R.id.webView;

    /**
     * All player, view and WebView work runs through this handler. Bridge methods are called on
     * the WebView's own thread and hop here before touching any of them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These six workers are shared by requestHttp and by the file reads and writes in
     * onActivityResult. onDestroy shuts the pool down, interrupting running tasks.
     */
    private final ExecutorService httpPool = Executors.newFixedThreadPool(6);
    /**
     * Maps a request id chosen by the page to its running task, so that a repeated id or
     * cancelJson can interrupt the older call. A worker removes its own entry only when it ends
     * without being interrupted.
     */
    private final ConcurrentHashMap<Integer, Future<?>> inFlightRequests = new ConcurrentHashMap<>();

    /**
     * Names of MediaCodec decoders that threw during playback in this process. onPlayerError adds
     * to the set, and the codec selector of the current player and of every later one reads it. It
     * is a synchronized set so the selector can read it while the listener adds to it.
     */
    private final Set<String> badDecoders = Collections.synchronizedSet(new HashSet<>());

    private WebViewAssetLoader assetLoader;
    private ExoPlayer player;
    private PlayerView playerView;
    private WebView webView;
    private FrameLayout rootLayout;
    private SecureCredentialStore credentialStore;
    private LocalHub localHub;
    private StreamProxy streamProxy;

    /**
     * Identifies the stream that currently owns the player. startPlaybackInternal sets it from the
     * page's token and stop increments it. Delayed runnables capture it and do nothing once it has
     * changed.
     */
    private volatile long currentPlayToken = 0;
    /**
     * This snapshot is what positionMs, durationMs and isPlaying return to the page, so the bridge
     * thread never queries the player. positionSampler refreshes it, and seekTo and the start and
     * stop paths overwrite it directly.
     */
    private volatile long currentPositionMs = 0;
    private volatile long currentDurationMs = 0;
    private volatile boolean currentlyPlaying = false;
    /**
     * Records whether the player view fills the root, so a repeated fullscreen request can return
     * before touching the layout.
     */
    private volatile boolean isFullViewport = true;
    /**
     * The last rect the page asked for, in page units. A width and height of -1 mean no rect was
     * given yet, which applyViewportRect treats as fullscreen. The rect is kept so that leaving
     * picture-in-picture can restore it.
     */
    private volatile int lastVpX = 0, lastVpY = 0, lastVpW = -1, lastVpH = -1;

    /**
     * buildLoadControl compares this case-insensitively with "fast" and "stable", and any other
     * value gets the balanced thresholds. Only setBufferMode changes it, after trimming and
     * lower-casing.
     */
    private volatile String currentBufferMode = "balanced";
    private volatile boolean currentIsVod = false;
    /**
     * Records the VOD flag the current player's load control was built with. Null means no player
     * has been built yet, which makes startPlaybackInternal build one.
     */
    private Boolean lastPlayerIsVod = null;

    // Adaptive Buffer & Stall recovery trackers
    private volatile int rebufferLevel = 0; // 0: None, 1: Low, 2: Med, 3: High
    /**
     * The elapsedRealtime of the previous rebuffer. Two rebuffers less than 45 s apart raise
     * rebufferLevel, and a longer gap drops it back to 1.
     */
    private volatile long lastRebufferTime = 0;
    /**
     * Adaptive holding applies only to rebuffering after the stream first reached READY, so the
     * initial load never triggers a hold.
     */
    private volatile boolean wasReadyOnce = false;
    /**
     * True while playWhenReady is switched off to build a cushion. While it is set, READY does not
     * emit ready events and new buffering does not raise the tier again, until the resume
     * runnable, pause, a stall recovery or a new stream clears it.
     */
    private volatile boolean isAdaptiveHolding = false;
    /**
     * These two runnables are kept in fields only so their pending posts can be removed by
     * cancelAdaptiveResume and cancelResetRebuffer.
     */
    private Runnable adaptiveResumeRunnable = null;
    private Runnable resetRebufferRunnable = null;
    /**
     * triggerStallRecovery reuses this source to reconnect streams that are live or at position 0.
     * stop sets it to null, and that null makes recovery report an error instead of restarting.
     */
    private MediaSource currentMediaSource = null;
    
    /**
     * The watchdog state: how many consecutive 2 s polls saw no growth in the buffered position,
     * the buffered position from the last poll that showed progress (-1 before the first poll),
     * and the pending poll itself.
     */
    private int stallTicksNoProgress = 0;
    private long lastWatchdogBufferedPos = -1;
    private Runnable stallWatchdogRunnable = null;

    /**
     * Default User-Agent for the player's HTTP factory, StreamProxy, requestHttp and the APK
     * download. The WebView copies it once in initWebView. A player picks it up when
     * buildHttpFactory runs, so a change applies to the next stream or player rebuild.
     */
    private volatile String customUserAgent = "XUBO-IPTV/2.0 (Android; Media3; FFmpeg)";
    /**
     * Only onUserLeaveHint checks pipEnabled. inPipMode mirrors onPictureInPictureModeChanged and
     * forces the player fullscreen in applyViewportScaled.
     */
    private volatile boolean pipEnabled = true;
    private volatile boolean inPipMode = false;

    // Brightness optimization controls
    private volatile float cachedBrightness = -1f;
    /**
     * Holds the text to write between shareFile and the REQ_SAVE_FILE result. It is cleared on
     * that result whether the save succeeded or not.
     */
    private volatile String pendingSaveContent = null;
    /**
     * The last backup JSON the page pushed, returned to LocalHub through onBackupRequested. It
     * starts as an empty JSON object.
     */
    private volatile String hubBackupCache = "{}";

    /**
     * Polls the player every 400 ms from onCreate until onDestroy removes all callbacks. The
     * player itself is read only on the main thread.
     */
    private final Runnable positionSampler = new Runnable() {
        @Override public void run() {
            ExoPlayer p = player;
            if (p != null) {
                try {
                    currentPositionMs = Math.max(0, p.getCurrentPosition());
                    long duration = p.getDuration();
                    // An unknown duration (C.TIME_UNSET) or a negative one is reported as 0, so a
                    // live stream reads as duration 0 on the page.
                    currentDurationMs = (duration == C.TIME_UNSET || duration < 0) ? 0 : duration;
                    currentlyPlaying = p.isPlaying();
                } catch (Exception ignored) {}
            }
            // The sampler reposts even while player is null, so it survives the gap while
            // initPlayer swaps players.
            mainHandler.postDelayed(this, 400);
        }
    };

    // ================ Lifecycle & Dynamic TV Resolution ================

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OfflineStore.get(this);
        
        // Keeps the screen on for the whole activity, not only during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // On Android P and above, content may draw into short-edge display cutouts, so fullscreen
        // video is not letterboxed around a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            } catch (Exception ignored) {}
        }

        // Dynamic Orientation (TV'de rotasyon devre dışı)
        if (isTvDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }

        // Hides the bars before the content view exists. hideSystemBars runs again on focus,
        // configuration change and page load, because the system can show the bars again.
        hideSystemBars();

        setContentView(LAYOUT_ACTIVITY_MAIN);
        rootLayout = findViewById(ID_ROOT);
        playerView = findViewById(ID_NATIVE_PLAYER);
        webView = findViewById(ID_WEB_VIEW);

        credentialStore = new SecureCredentialStore(this);
        // StreamProxy receives the current User-Agent here, and setUserAgent pushes later changes
        // to it.
        streamProxy = new StreamProxy(customUserAgent);

        localHub = new LocalHub(new LocalHub.HubListener() {
            @Override
            public void onBackupReceived(String jsonStr) {
                // A null backup becomes an empty string, so the page handler always receives a
                // string argument.
                String safeJson = jsonStr == null ? "" : jsonStr;
                // JSONObject.quote turns the backup text into one double-quoted JavaScript string
                // literal, escaping quotes and newlines, so any JSON payload arrives as a single
                // argument instead of being spliced into the script.
                String script = "window.onXuboHubImport && window.onXuboHubImport(" + JSONObject.quote(safeJson) + ");";
                evalJs(script);
            }

            @Override
            public String onBackupRequested() {
                return hubBackupCache;
            }
        });

        initPlayer();
        initWebView();

        // Starts the sampler loop. It reschedules itself from then on.
        mainHandler.postDelayed(positionSampler, 400);

        // The page is loaded unless the WebView's own saved state was restored.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(APP_URL);
        }
    }

    /**
     * Decides TV-ness from the UI mode first, then from the package manager: the leanback feature,
     * the television feature, or no touchscreen at all. A phone or tablet with a touchscreen and
     * no leanback returns false. Each probe swallows its own exceptions and falls through to the
     * next test.
     */
    public boolean isTvDevice() {
        try {
            UiModeManager uim = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uim != null && uim.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        } catch (Exception ignored) {}
        
        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || 
                    pm.hasSystemFeature("android.hardware.type.television") ||
                    !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private void hideSystemBars() {
        try {
            // Draws edge to edge, then hides both bars. With transient-by-swipe behaviour, a swipe
            // shows the bars briefly without making the hidden state go away.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        } catch (Exception ignored) {}
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
            // Giving focus back to the WebView keeps D-pad input going to the page rather than to
            // the player view.
            if (webView != null) webView.requestFocus();
        }
    }

    private void cancelAdaptiveResume() {
        // Removes the pending resume and forgets it. Calling this with nothing scheduled has no
        // effect.
        if (adaptiveResumeRunnable != null) {
            mainHandler.removeCallbacks(adaptiveResumeRunnable);
            adaptiveResumeRunnable = null;
        }
    }

    private void cancelResetRebuffer() {
        // Removes the pending tier-decay runnable, if there is one. startPlaybackInternal, stop,
        // ENDED, errors and onDestroy all call this.
        if (resetRebufferRunnable != null) {
            mainHandler.removeCallbacks(resetRebufferRunnable);
            resetRebufferRunnable = null;
        }
    }

    // ================ Stall Watchdog ================

    private void cancelStallWatchdog() {
        // Stops polling and clears the counters, so the next startStallWatchdog measures progress
        // from a fresh baseline.
        if (stallWatchdogRunnable != null) {
            mainHandler.removeCallbacks(stallWatchdogRunnable);
            stallWatchdogRunnable = null;
        }
        stallTicksNoProgress = 0;
        lastWatchdogBufferedPos = -1;
    }

    private void startStallWatchdog() {
        // Every entry into BUFFERING replaces any earlier watchdog. Example: buffered positions
        // 5000, 5000, 5000, 5000, 5000 at 2 s intervals. The first poll records 5000 as the
        // baseline, the next four count ticks 1 to 4, and recovery fires about 10 s after
        // buffering began.
        cancelStallWatchdog();
        stallTicksNoProgress = 0;
        lastWatchdogBufferedPos = -1;
        
        stallWatchdogRunnable = new Runnable() {
            @Override public void run() {
                ExoPlayer p = player;
                if (p == null) return;
                
                int ps = p.getPlaybackState();
                // Once the player leaves BUFFERING, the watchdog ends without rescheduling. The
                // next BUFFERING entry starts a new one.
                if (ps != Player.STATE_BUFFERING) {
                    return;
                }
                
                long bufferedPos = -1;
                try {
                    bufferedPos = p.getBufferedPosition();
                } catch (Exception ignored) {}
                
                // Any growth of the buffered position resets the count. Only a run of polls with
                // no growth leads to recovery.
                if (lastWatchdogBufferedPos < 0 || bufferedPos > lastWatchdogBufferedPos) {
                    stallTicksNoProgress = 0;
                    lastWatchdogBufferedPos = bufferedPos;
                } else {
                    stallTicksNoProgress++;
                    Log.w(TAG, "Stall watchdog: No buffer progress for " + (stallTicksNoProgress * 2) + "s (buffered=" + bufferedPos + "ms)");
                    
                    if (stallTicksNoProgress >= 4) {
                        Log.e(TAG, "Stall watchdog triggered: Stream stalled in BUFFERING for >8s without progress. Reconnecting...");
                        triggerStallRecovery();
                        return;
                    }
                }
                mainHandler.postDelayed(this, 2000);
            }
        };
        mainHandler.postDelayed(stallWatchdogRunnable, 2000);
    }

    /**
     * Reconnects a stalled stream. It first cancels the watchdog and the adaptive hold, so that
     * the READY reached after recovery is reported as normal.
     */
    private void triggerStallRecovery() {
        cancelStallWatchdog();
        cancelAdaptiveResume();
        isAdaptiveHolding = false;
        
        ExoPlayer p = player;
        if (p == null) return;
        
        long token = currentPlayToken;
        try {
            long pos = p.getCurrentPosition();
            Log.i(TAG, "Stall recovery executing. isVod=" + currentIsVod + " pos=" + pos);
            
            // For VOD with a position, the player seeks to the same spot and prepares again, which
            // reopens the connection there. Live streams, and VOD still at 0, are set again from
            // the saved source and restart from that source's default position.
            if (currentIsVod && pos > 0) {
                p.seekTo(pos);
                p.prepare();
                p.setPlayWhenReady(true);
            } else {
                if (currentMediaSource != null) {
                    p.setMediaSource(currentMediaSource);
                    p.prepare();
                    p.setPlayWhenReady(true);
                } else {
                    // With no saved source, which is the case after stop, nothing is restarted and
                    // the page receives CONNECTION_STALLED under the captured token.
                    emitPlayerEvent("error", "CONNECTION_STALLED", token);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Stall recovery failed", e);
            emitPlayerEvent("error", "CONNECTION_STALLED", token);
        }
    }

    // ================ Advanced ExoPlayer Buffer Controls ================

    private boolean isVodPlayback(String uri, long positionMs) {
        if (positionMs > 0) return true;
        if (uri == null || uri.isEmpty()) return false;
        String lower = uri.toLowerCase(Locale.ROOT);
        if (lower.contains("/movie/") || lower.contains("/series/") || lower.contains("/vod/")) return true;
        if (lower.endsWith(".mp4") || lower.contains(".mp4?") ||
            lower.endsWith(".mkv") || lower.contains(".mkv?") ||
            lower.endsWith(".avi") || lower.contains(".avi?") ||
            lower.endsWith(".mov") || lower.contains(".mov?")) return true;
        return false;
    }

    private DefaultLoadControl buildLoadControl(String mode, boolean isVod) {
        // The four values are, in DefaultLoadControl's order: the minimum and maximum buffer, the
        // buffer needed to start, and the buffer needed to resume after a rebuffer. Example: live
        // in "fast" mode gives 8 s, 25 s, 0.8 s and 2 s, and an unknown mode on VOD gives 35 s,
        // 120 s, 1.5 s and 4 s.
        int minBufMs, maxBufMs, startBufMs, rebufferMs;
        if (isVod) {
            if ("fast".equalsIgnoreCase(mode)) {
                minBufMs = 20000; maxBufMs = 60000; startBufMs = 1000; rebufferMs = 3000;
            } else if ("stable".equalsIgnoreCase(mode)) {
                minBufMs = 60000; maxBufMs = 180000; startBufMs = 3000; rebufferMs = 6000;
            } else {
                minBufMs = 35000; maxBufMs = 120000; startBufMs = 1500; rebufferMs = 4000;
            }
        } else {
            if ("fast".equalsIgnoreCase(mode)) {
                minBufMs = 8000; maxBufMs = 25000; startBufMs = 800; rebufferMs = 2000;
            } else if ("stable".equalsIgnoreCase(mode)) {
                minBufMs = 30000; maxBufMs = 80000; startBufMs = 2500; rebufferMs = 5000;
            } else {
                minBufMs = 15000; maxBufMs = 50000; startBufMs = 1000; rebufferMs = 3000;
            }
        }
        // The values are fixed inside the built player, which is why a change of mode or kind
        // needs a new player from initPlayer.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufMs, maxBufMs, startBufMs, rebufferMs)
                .build();
    }

    private DefaultHttpDataSource.Factory buildHttpFactory(Map<String, String> headerOverrides) {
        // A non-blank User-Agent among the overrides is trimmed and replaces the default. A blank
        // one leaves the default in place.
        String ua = customUserAgent;
        if (headerOverrides != null && headerOverrides.containsKey("User-Agent")) {
            String customUa = headerOverrides.get("User-Agent");
            if (customUa != null && !customUa.trim().isEmpty()) {
                ua = customUa.trim();
            }
        }
        
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent(ua)
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(10000)
                .setAllowCrossProtocolRedirects(true);
        
        if (headerOverrides != null && !headerOverrides.isEmpty()) {
            // Every override, including any User-Agent entry, is also sent as a default request
            // property on each request this factory makes.
            factory.setDefaultRequestProperties(headerOverrides);
        }
        return factory;
    }

    private void initPlayer() {
        // Rebuilds for the kind of the current stream. onCreate uses this with the initial false
        // value.
        initPlayer(currentIsVod);
    }

    private void initPlayer(boolean isVod) {
        // Records the kind first, so startPlaybackInternal can tell whether a later stream needs a
        // rebuild. The old player is released, and the new one starts with no media, so any
        // playback in progress stops here.
        lastPlayerIsVod = isVod;
        if (player != null) { try { player.release(); } catch (Exception ignored) {} }

        // Skips decoders that already failed during this session
        MediaCodecSelector safeCodecSelector = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            // Asks the default selector for its candidates, then drops any whose name is in
            // badDecoders.
            List<MediaCodecInfo> decoderInfos =
                    MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
            if (badDecoders.isEmpty()) return decoderInfos;
            List<MediaCodecInfo> filtered = new ArrayList<>();
            for (MediaCodecInfo info : decoderInfos) {
                if (info != null && !badDecoders.contains(info.name)) filtered.add(info);
            }
            // If every candidate is blacklisted, the full list is returned, so the format still
            // has a decoder to try rather than none.
            return filtered.isEmpty() ? decoderInfos : filtered;
        };

        // Turns on extension renderers next to the platform ones. Decoder fallback lets the player
        // move to the next decoder in the list when one fails to initialize.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setMediaCodecSelector(safeCodecSelector)
                .setEnableDecoderFallback(true);

        // startPlaybackInternal always hands the player a ready-made source, so this factory only
        // serves media items set without one.
        DefaultDataSource.Factory defaultDataSourceFactory = new DefaultDataSource.Factory(
                this, buildHttpFactory(null));

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(defaultDataSourceFactory))
                .setLoadControl(buildLoadControl(currentBufferMode, isVod))
                .build();
        playerView.setPlayer(player);
        // The built-in controls are off. Play, pause, seek and track choice arrive only through
        // the bridge.
        playerView.setUseController(false);
        // When the player is reset, the view drops its last frame instead of keeping it on screen.
        playerView.setKeepContentOnPlayerReset(false);
        playerView.setBackgroundColor(Color.BLACK);
        // The player view never takes focus, so remote-control navigation stays in the WebView.
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        SubtitleView subtitleView = playerView.getSubtitleView();
        if (subtitleView != null) {
            // 0.053 of the view height is the same default size that setSubtitleSize uses for
            // sizes it does not name.
            subtitleView.setFractionalTextSize(0.053f);
            subtitleView.setApplyEmbeddedStyles(true);
        }

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // The token is read when the callback fires. Delayed runnables created below
                // compare against it, so they act only for the stream that scheduled them.
                long token = currentPlayToken;
                if (state == Player.STATE_BUFFERING) {
                    emitPlayerEvent("waiting", "", token);
                    startStallWatchdog();
                    
                    // Raises the tier only for rebuffering after a first READY, and not while a
                    // hold is already running.
                    if (wasReadyOnce && !isAdaptiveHolding) {
                        // Adaptive Buffer Scaling
                        long nowTime = SystemClock.elapsedRealtime();
                        // Example: the first rebuffer sets level 1 and holds 3 s. Another one 20 s
                        // later sets level 2 and holds 6 s, the next sets level 3 and holds 10 s,
                        // and level 3 is the cap. A rebuffer more than 45 s after the previous one
                        // sets level 1 again.
                        if (nowTime - lastRebufferTime < 45000) {
                            rebufferLevel = Math.min(rebufferLevel + 1, 3);
                        } else {
                            rebufferLevel = 1;
                        }
                        lastRebufferTime = nowTime;

                        long holdDelayMs = 10000; // Tier 3 (High level)
                        if (rebufferLevel == 1) holdDelayMs = 3000; // Tier 1 (Low level)
                        else if (rebufferLevel == 2) holdDelayMs = 6000; // Tier 2 (Med level)

                        // Turning off playWhenReady stops consumption, so the buffer keeps filling
                        // past the normal rebuffer threshold during the hold.
                        isAdaptiveHolding = true;
                        ExoPlayer pRef = player;
                        if (pRef != null) {
                            try { pRef.setPlayWhenReady(false); } catch (Exception ignored) {}
                        }

                        cancelAdaptiveResume();
                        adaptiveResumeRunnable = () -> {
                            ExoPlayer pr = player;
                            // The resume checks the token and that the hold is still on. A new
                            // stream, stop, pause or stall recovery in the meantime turns it into
                            // a no-op.
                            if (pr != null && currentPlayToken == token && isAdaptiveHolding) {
                                isAdaptiveHolding = false;
                                try {
                                    pr.setPlayWhenReady(true);
                                    Log.i(TAG, "Adaptive buffer cushion filled (tier " + rebufferLevel + "). Resuming playback.");
                                } catch (Exception ignored) {}
                            }
                        };
                        mainHandler.postDelayed(adaptiveResumeRunnable, holdDelayMs);
                    }
                } else if (state == Player.STATE_READY) {
                    wasReadyOnce = true;
                    cancelStallWatchdog();
                    // During a hold the player reaches READY while paused. The ready events are
                    // held back so the page keeps showing its waiting state, and "playing" follows
                    // from onIsPlayingChanged once the hold resumes.
                    if (!isAdaptiveHolding) {
                        emitPlayerEvent("ready", "", token);
                        emitPlayerEvent("canplay", "", token);
                        if (player != null && player.isPlaying()) {
                            emitPlayerEvent("playing", "", token);
                        }
                        emitTracksUpdate(token);
                    }
                    
                    // Rebuffer Tier Decay schedule (45-seconds smooth play reset)
                    cancelResetRebuffer();
                    // Tier decay: 45 s after the latest READY, if the same stream is still READY,
                    // the level goes back to 0. Each READY reschedules it, so any buffering in
                    // between pushes the reset further out.
                    resetRebufferRunnable = () -> {
                        if (currentPlayToken == token && player != null && player.getPlaybackState() == Player.STATE_READY) {
                            rebufferLevel = 0;
                            Log.d(TAG, "Uninterrupted playback 45s reached, reset adaptive rebuffer tier to 0");
                        }
                    };
                    mainHandler.postDelayed(resetRebufferRunnable, 45000);
                    
                } else if (state == Player.STATE_ENDED) {
                    currentlyPlaying = false;
                    cancelStallWatchdog();
                    cancelAdaptiveResume();
                    cancelResetRebuffer();
                    emitPlayerEvent("ended", "", token);
                }
            }
            // "paused" and "pause" are both sent only when the player is READY but not playing.
            // Loss of playback caused by buffering or by ending therefore does not look like a
            // user pause.
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                currentlyPlaying = isPlaying;
                long token = currentPlayToken;
                if (isPlaying) {
                    emitPlayerEvent("playing", "", token);
                } else if (player != null &&
                        player.getPlaybackState() == Player.STATE_READY) {
                    emitPlayerEvent("paused", "", token);
                    emitPlayerEvent("pause", "", token);
                }
            }
            @Override public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // Sends "WIDTHxHEIGHT", for example "1920x1080". Sizes with a zero side, such as
                // audio-only streams, are skipped.
                if (videoSize != null && videoSize.width > 0 && videoSize.height > 0) {
                    emitPlayerEvent("metadata", videoSize.width + "x" + videoSize.height, currentPlayToken);
                }
            }
            @Override public void onTracksChanged(@NonNull Tracks tracks) {
                emitTracksUpdate(currentPlayToken);
            }
            @Override public void onCues(@NonNull CueGroup cueGroup) {
                // Joins the text of all cues with newlines. An empty cue group sends an empty
                // string, which lets the page clear the caption line.
                if (cueGroup == null || cueGroup.cues == null) return;
                StringBuilder sb = new StringBuilder();
                for (Cue cue : cueGroup.cues) {
                    if (cue != null && cue.text != null) {
                        if (sb.length() > 0) sb.append('\n');
                        sb.append(cue.text.toString());
                    }
                }
                emitPlayerEvent("cue", sb.toString(), currentPlayToken);
            }
            @Override public void onPlayerError(@NonNull PlaybackException error) {
                // Resets every timer and the hold first, so that no retry or resume runs against
                // the failed stream.
                currentlyPlaying = false;
                cancelStallWatchdog();
                cancelAdaptiveResume();
                cancelResetRebuffer();
                isAdaptiveHolding = false;
                
                int httpCode = 0;
                Throwable cause = error;
                // Walks the whole cause chain. An HTTP status found deeper in the chain replaces
                // one found higher up. A failing decoder's name is added to badDecoders, and the
                // live selector then skips that decoder in later selections.
                while (cause != null) {
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        httpCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    }
                    if (cause instanceof MediaCodecDecoderException) {
                        MediaCodecInfo failedCodec = ((MediaCodecDecoderException) cause).codecInfo;
                        if (failedCodec != null && failedCodec.name != null) {
                            if (badDecoders.add(failedCodec.name)) {
                                Log.w(TAG, "Blacklisted failing hardware codec: " + failedCodec.name);
                            }
                        }
                    }
                    cause = cause.getCause();
                }
                // Example: error code name "ERROR_CODE_IO_BAD_HTTP_STATUS" with an HTTP 404 cause
                // and a message gives "ERROR_CODE_IO_BAD_HTTP_STATUS (HTTP 404): " followed by the
                // message.
                String msg = error.getErrorCodeName() + (httpCode > 0 ? " (HTTP " + httpCode + ")" : "") +
                             (error.getMessage() != null ? ": " + error.getMessage() : "");
                Log.e(TAG, "ExoPlayer error [" + error.errorCode + "]: " + msg);
                emitPlayerEvent("error", msg, currentPlayToken);
            }
        });
    }

    private void emitTracksUpdate(long token) {
        // The page receives one "tracks" event whose value is a JSON object with "audio" and
        // "text" arrays in the format built below.
        try {
            JSONObject payload = new JSONObject();
            payload.put("audio", buildTracksJsonArray(C.TRACK_TYPE_AUDIO));
            payload.put("text", buildTracksJsonArray(C.TRACK_TYPE_TEXT));
            emitPlayerEvent("tracks", payload.toString(), token);
        } catch (Exception ignored) {}
    }

    /**
     * Lists the supported tracks of one type. "id" is "groupIndex:trackIndex" over all groups, and
     * "index" counts only supported tracks of this type. Example: groups [video, audio with track
     * 1 unsupported, audio] give audio entries "1:0" with index 0 and "2:0" with index 1.
     */
    private JSONArray buildTracksJsonArray(int trackType) {
        JSONArray out = new JSONArray();
        ExoPlayer p = player;
        if (p == null) return out;
        try {
            Tracks tracks = p.getCurrentTracks();
            int ordinal = 0;
            ImmutableList<Tracks.Group> groups = tracks.getGroups();
            for (int gi = 0; gi < groups.size(); gi++) {
                Tracks.Group group = groups.get(gi);
                if (group.getType() != trackType) continue;
                for (int ti = 0; ti < group.length; ti++) {
                    if (!group.isTrackSupported(ti)) continue;
                    Format fmt = group.getTrackFormat(ti);
                    JSONObject o = new JSONObject();
                    o.put("id", gi + ":" + ti);
                    o.put("index", ordinal);
                    o.put("selected", group.isTrackSelected(ti));
                    // The language code "und" is treated the same as no language.
                    String lang = (fmt.language != null && !"und".equalsIgnoreCase(fmt.language))
                            ? fmt.language : "";
                    String label = fmt.label != null ? fmt.label : "";
                    // The codec text drops the "audio/" and "application/" prefixes, so
                    // "audio/ac3" becomes "ac3".
                    String codec = fmt.sampleMimeType != null ? fmt.sampleMimeType.replace("audio/", "").replace("application/", "") : "";
                    // Builds a label only when the stream has none. The language's display name in
                    // the "tr" locale is upper-cased. Without a language, a fixed per-type prefix
                    // plus the 1-based ordinal is used. Audio labels then get the codec in
                    // brackets, for example "… (AC3)".
                    if (label.isEmpty()) {
                        if (!lang.isEmpty()) {
                            Locale locale = Locale.forLanguageTag(lang);
                            String displayLang = locale.getDisplayLanguage(new Locale("tr"));
                            label = (displayLang != null && !displayLang.isEmpty()) 
                                ? displayLang.toUpperCase(new Locale("tr")) : lang.toUpperCase(Locale.ROOT);
                        } else {
                            label = (trackType == C.TRACK_TYPE_AUDIO ? "Ses " : "Altyazı ") + (ordinal + 1);
                        }
                        if (trackType == C.TRACK_TYPE_AUDIO && !codec.isEmpty()) {
                            label += " (" + codec.toUpperCase(Locale.ROOT) + ")";
                        }
                    }
                    o.put("label", label);
                    o.put("language", lang);
                    o.put("codec", codec);
                    // channelCount is passed through unchanged, so an unknown count reaches the
                    // page as Format.NO_VALUE.
                    o.put("channels", fmt.channelCount);
                    out.put(o);
                    ordinal++;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "buildTracksJsonArray error", e);
        }
        return out;
    }

    private void selectTrackById(int trackType, String trackId) {
        ExoPlayer p = player;
        if (p == null) return;
        try {
            TrackSelectionParameters.Builder builder = p.getTrackSelectionParameters().buildUpon();
            
            // A null, blank, "-1" or "off" id removes any override of this type, which returns
            // audio to automatic selection. For text, it also disables the track type, and an
            // empty cue event wipes any caption still on screen.
            if (trackId == null || trackId.trim().isEmpty() || "-1".equals(trackId.trim()) || "off".equalsIgnoreCase(trackId.trim())) {
                builder.clearOverridesOfType(trackType);
                if (trackType == C.TRACK_TYPE_TEXT) {
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                }
                p.setTrackSelectionParameters(builder.build());
                if (trackType == C.TRACK_TYPE_TEXT) {
                    emitPlayerEvent("cue", "", currentPlayToken);
                }
                emitTracksUpdate(currentPlayToken);
                return;
            }

            Tracks tracks = p.getCurrentTracks();
            ImmutableList<Tracks.Group> groups = tracks.getGroups();
            int targetGi, targetTi;
            // Accepts either the "gi:ti" id produced by buildTracksJsonArray or that builder's
            // plain "index". Non-numeric parts throw NumberFormatException, which the outer catch
            // logs, leaving the selection unchanged.
            if (trackId.contains(":")) {
                // "group:track" id as produced by buildTracksJsonArray
                String[] parts = trackId.split(":");
                targetGi = Integer.parseInt(parts[0]);
                targetTi = Integer.parseInt(parts[1]);
            } else {
                // Plain ordinal among the supported tracks of this type
                int wantedOrdinal = Integer.parseInt(trackId.trim());
                targetGi = -1;
                targetTi = -1;
                int ordinal = 0;
                // Walks the groups in the same order, with the same support filter, as
                // buildTracksJsonArray, so an "index" value from there maps back to the same
                // track.
                for (int gi = 0; gi < groups.size(); gi++) {
                    Tracks.Group group = groups.get(gi);
                    if (group.getType() != trackType) continue;
                    for (int ti = 0; ti < group.length; ti++) {
                        if (!group.isTrackSupported(ti)) continue;
                        if (ordinal == wantedOrdinal) { targetGi = gi; targetTi = ti; break; }
                        ordinal++;
                    }
                    if (targetGi >= 0) break;
                }
            }

            // An id that is out of range, or that points at a group of another type, leaves the
            // selection unchanged and sends no event.
            if (targetGi >= 0 && targetGi < groups.size()) {
                Tracks.Group group = groups.get(targetGi);
                if (group.getType() == trackType && targetTi >= 0 && targetTi < group.length) {
                    // Enables the type again, since "off" may have disabled text, and clears the
                    // previous override, so only the chosen track is forced.
                    builder.setTrackTypeDisabled(trackType, false);
                    builder.clearOverridesOfType(trackType);
                    builder.setOverrideForType(
                            new TrackSelectionOverride(group.getMediaTrackGroup(), targetTi));
                    p.setTrackSelectionParameters(builder.build());
                    emitTracksUpdate(currentPlayToken);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "selectTrackById failed", e);
        }
    }

    // ================ WebView Environment ================

    private void initWebView() {
        // Requests for /assets/ on the asset host are answered from the APK's assets directory.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        // A transparent WebView lets anything drawn behind it show through the page's transparent
        // areas.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Media on the page may start without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Compatibility mode lets the https asset origin load some http subresources that strict
        // mode would block.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        // The WebView takes the User-Agent only here. Later setUserAgent calls do not change it.
        settings.setUserAgentString(customUserAgent);

        // Two separate bridge instances under two names. Their only own state is
        // brightnessApplyTask, and everything else lives in the activity.
        webView.addJavascriptInterface(new XuboBridge(), "XuboNative");
        webView.addJavascriptInterface(new XuboBridge(), "AndroidNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request != null ? request.getUrl() : null;
                // Navigation to any other host is handed to an external app. If none accepts it,
                // it is still not loaded in place, where the page would get the bridge.
                if (uri != null && !uri.toString().startsWith("https://appassets.androidplatform.net/")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        Log.w(TAG, "External url intent failed", e);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // On the asset host, /image and /__proxy go to StreamProxy. Every other URL goes
                // to assetLoader, which returns null for paths it does not serve, and the WebView
                // then loads those URLs itself.
                Uri url = request.getUrl();
                if (url != null && "appassets.androidplatform.net".equals(url.getHost())) {
                    String path = url.getPath();
                    if ("/image".equals(path)) return streamProxy.handleImage(request);
                    if ("/__proxy".equals(path)) return streamProxy.handleProxy(request);
                }
                return assetLoader.shouldInterceptRequest(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pages can show the bars again, so they are hidden once more after each load.
                hideSystemBars();
                if (isTvDevice()) {
                    // Tells the page to use TV styling and keyboard-style input, through a body
                    // class, a data attribute and window.IS_TV.
                    evalJs("document.body.classList.add('tv-mode'); document.documentElement.dataset.input = 'keyboard'; window.IS_TV = true;");
                }
                if (webView != null) webView.requestFocus();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is sent to logcat under TAG. Returning true keeps the
                // default console handling from also running.
                Log.d(TAG, "[JS:" + consoleMessage.lineNumber() + "] " + consoleMessage.message());
                return true;
            }
        });
        // The WebView does not download anything itself. Each download URL is handed to whatever
        // app accepts a VIEW intent for it.
        webView.setDownloadListener((url, ua, cd, mime, len) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Log.w(TAG, "DownloadListener intent failed", e);
            }
        });
    }

    // ================ Bridge Events Forwarding ================

    private void emitPlayerEvent(final String type, final String value, final long token) {
        // The offline store is told watching has stopped whenever an "ended" or "error" event goes
        // out, whichever path produced it.
        if ("ended".equals(type) || "error".equals(type)) {
            OfflineStore.get(this).setWatching(false);
        }
        // Example: ("metadata", "1280x720", 7) becomes window.onXuboNativeEvent &&
        // window.onXuboNativeEvent("metadata","1280x720",7); Null strings are sent as "".
        String script = "window.onXuboNativeEvent && window.onXuboNativeEvent(" +
                JSONObject.quote(type == null ? "" : type) + "," +
                JSONObject.quote(value == null ? "" : value) + "," +
                token + ");";
        evalJs(script);
    }

    private void evalJs(final String script) {
        // The script is always posted, even from the main thread, so it runs after the current
        // work. It is dropped once onDestroy has set webView to null.
        mainHandler.post(() -> {
            WebView wv = webView;
            if (wv != null) {
                try { wv.evaluateJavascript(script, null); } catch (Exception ignored) {}
            }
        });
    }

    private void startPlaybackInternal(final String url,
                                       final long token,
                                       final String initialHeadersJson,
                                       final long seekMs) {
        // Used when no caller hint is given: the VOD flag comes from the URL and the seek position
        // alone.
        startPlaybackInternal(url, token, initialHeadersJson, seekMs,
                isVodPlayback(url, seekMs));
    }

    private void startPlaybackInternal(final String url,
                                       final long token,
                                       final String initialHeadersJson,
                                       final long seekMs,
                                       final boolean isVod) {
        // The token is recorded first, so every event this call emits, including early errors,
        // carries it.
        currentPlayToken = token;
        currentPositionMs = Math.max(0, seekMs);
        currentDurationMs = 0;
        currentlyPlaying = false;
        
        // Clears the previous stream's hold, watchdog, decay timer and tier, so none of them act
        // on the new stream.
        cancelAdaptiveResume();
        cancelStallWatchdog();
        cancelResetRebuffer();
        isAdaptiveHolding = false;
        rebufferLevel = 0;
        wasReadyOnce = false;
        
        String videoUrl = url == null ? "" : url.trim();
        DownloadRequest offlineRequest = null;
        // An "offline:<id>" URL is resolved through OfflineStore. Example: "offline:abc" looks up
        // "abc". If nothing is found, an error event is sent and playback, the player and the
        // watching flag are left as they were.
        if (videoUrl.startsWith("offline:")) {
            offlineRequest = OfflineStore.get(this).ready(videoUrl.substring(8));
            if (offlineRequest == null) {
                emitPlayerEvent("error", "Offline item is not downloaded or was removed", token);
                return;
            }
            videoUrl = offlineRequest.uri.toString();
        }
        OfflineStore.get(this).setWatching(true);
        if (videoUrl.startsWith(ASSET_ORIGIN)) {
            String relative = videoUrl.substring(ASSET_ORIGIN.length());
            int q = relative.indexOf('?');
            if (q >= 0) relative = relative.substring(0, q);
            videoUrl = "asset:///" + relative;
        } else if (videoUrl.startsWith("demo/")) {
            videoUrl = "asset:///" + videoUrl;
        }

        // The stream is VOD if the caller said so, or if the URL, checked again after the
        // rewrites, looks like VOD.
        boolean resolvedIsVod = isVod || isVodPlayback(videoUrl, seekMs);
        currentIsVod = resolvedIsVod;

        // A new player is built only when there is none yet or the kind differs. Switching between
        // live and VOD costs a player rebuild, while the same kind reuses the player.
        if (player == null || lastPlayerIsVod == null || lastPlayerIsVod.booleanValue() != resolvedIsVod) {
            initPlayer(resolvedIsVod);
        }

        try {
            ExoPlayer p = player;
            // Stops the previous stream before the new source replaces it.
            p.stop();
            
            Map<String, String> headerOverrides = new HashMap<>();
            if (initialHeadersJson != null && !initialHeadersJson.trim().isEmpty()) {
                try {
                    JSONObject hObj = new JSONObject(initialHeadersJson);
                    Iterator<String> keys = hObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String val = hObj.optString(key, "");
                        if (!val.isEmpty()) {
                            headerOverrides.put(key, val);
                        }
                    }
                } catch (Exception ignored) {}
            }

            DataSource.Factory dataSourceFactory;
            // Offline items read through the store's data source. Everything else goes over HTTP
            // with the parsed headers.
            if (offlineRequest != null) {
                dataSourceFactory = OfflineStore.get(this).offlineSource();
            } else {
                dataSourceFactory = new DefaultDataSource.Factory(
                        this, buildHttpFactory(headerOverrides));
            }

            MediaSource mediaSource;
            String lowerUrl = videoUrl.toLowerCase(Locale.ROOT);
            if (offlineRequest != null) {
                mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                        .createMediaSource(offlineRequest.toMediaItem());
            } else if (lowerUrl.contains(".m3u8") || lowerUrl.contains("/hls/") ||
                    lowerUrl.contains("output=m3u8") || lowerUrl.contains("type=m3u8")) {
                MediaItem hlsMediaItem = new MediaItem.Builder()
                        .setUri(videoUrl)
                        .setMimeType("application/x-mpegURL")
                        .build();
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(hlsMediaItem);
            } else if (lowerUrl.endsWith(".ts") || lowerUrl.contains(".ts?") || lowerUrl.contains("/live/")) {
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                        .setTsExtractorFlags(
                                androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES |
                                androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
                mediaSource = new ProgressiveMediaSource.Factory(
                        dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(videoUrl));
            } else {
                mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(videoUrl));
            }

            currentMediaSource = mediaSource;
            // Removes the previous stream's track overrides and turns text tracks back on, so
            // neither choice carries over to the new stream.
            TrackSelectionParameters reset = p.getTrackSelectionParameters().buildUpon()
                    .clearOverrides()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build();
            p.setTrackSelectionParameters(reset);
            
            // A positive seek starts the new source at that position. Zero or a negative value
            // starts at the source's default position.
            if (seekMs > 0) {
                p.setMediaSource(mediaSource, seekMs);
            } else {
                p.setMediaSource(mediaSource);
            }
            p.prepare();
            p.setPlayWhenReady(true);
            // Makes the view visible again in case the "hidden" viewport mode had made it
            // invisible.
            playerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start playback: " + url, e);
            emitPlayerEvent("error", e.getMessage() != null ? e.getMessage() : "Playback error", token);
        }
    }

    private void applyViewportRect(final int x, final int y, final int w, final int h) {
        // A rect with a positive width and height is a preview, and anything else is fullscreen.
        // refWidth 0 makes applyViewportScaled scale by screen density.
        applyViewportScaled(w > 0 && h > 0 ? "preview" : "fullscreen", x, y, w, h, 0);
    }

    private void applyViewportScaled(final String mode,
                                     final int x,
                                     final int y,
                                     final int w,
                                     final int h,
                                     final int refWidth) {
        // The rect is stored before any early return, including "hidden", so leaving
        // picture-in-picture can put back the last request.
        lastVpX = x; lastVpY = y; lastVpW = w; lastVpH = h;
        // "hidden" only hides the view and leaves its layout as it was.
        if (mode != null && "hidden".equalsIgnoreCase(mode)) {
            playerView.setVisibility(View.INVISIBLE);
            return;
        }
        playerView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        // Fullscreen applies in picture-in-picture, when the page asks for it, or when the rect
        // has no positive size.
        final boolean fullscreen = inPipMode
                || (mode != null && "fullscreen".equalsIgnoreCase(mode))
                || w <= 0 || h <= 0;
        if (fullscreen) {
            // If the view already fills the root and is visible, nothing is changed, which avoids
            // a relayout on every viewport update.
            if (isFullViewport && lp != null
                    && lp.width == FrameLayout.LayoutParams.MATCH_PARENT
                    && lp.height == FrameLayout.LayoutParams.MATCH_PARENT
                    && lp.leftMargin == 0 && lp.topMargin == 0
                    && playerView.getVisibility() == View.VISIBLE) {
                return;
            }
            isFullViewport = true;
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.topMargin = 0;
        } else {
            isFullViewport = false;
            // Uses the root's measured width, or the display width before the first layout, when
            // that width is still 0.
            int layoutWidthPx = rootLayout != null && rootLayout.getWidth() > 0
                    ? rootLayout.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            float scale;
            // With refWidth set, page units are scaled to the root's width. Example: root 1920 and
            // refWidth 960 give scale 2, so rect (100, 50, 480, 270) becomes (200, 100, 960, 540).
            // Without refWidth, CSS pixels are converted with the density, for example 2.0.
            if (refWidth > 0) {
                scale = (float) layoutWidthPx / refWidth;
            } else {
                scale = getResources().getDisplayMetrics().density;
            }
            int left = Math.round(x * scale);
            int top = Math.round(y * scale);
            int width = Math.round(w * scale);
            int height = Math.round(h * scale);
            // A rect that matches the current layout on a visible view is skipped.
            if (lp != null && lp.leftMargin == left && lp.topMargin == top
                    && lp.width == width && lp.height == height
                    && playerView.getVisibility() == View.VISIBLE) {
                return;
            }
            lp.leftMargin = left;
            lp.topMargin = top;
            lp.width = width;
            lp.height = height;
        }
        // Setting the params again is what makes the view re-layout with the new margins and size.
        playerView.setLayoutParams(lp);
    }

    private boolean tryEnterPip() {
        // Picture-in-picture needs Android O or later. The window is fixed at 16:9, and the result
        // reports whether the system entered the mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9))
                    .build();
            return enterPictureInPictureMode(params);
        } catch (Exception e) {
            Log.w(TAG, "enterPictureInPictureMode failed", e);
            return false;
        }
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing Home during playback moves to picture-in-picture, unless the page turned this
        // off.
        if (pipEnabled && currentlyPlaying && player != null) {
            tryEnterPip();
        }
    }

    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideSystemBars();
        // Asks the page to send its viewport again, unless the player is hidden. Two retries, at
        // 120 ms and 320 ms, give the new layout time to settle, because applyViewportScaled reads
        // the root's width when it runs.
        final String vpCmd = "window.PlayerEngine && window.PlayerEngine.getDisplayMode() !== 'hidden' && " +
                "window.PlayerEngine.updateViewport(window.PlayerEngine.getDisplayMode());";
        mainHandler.postDelayed(() -> { evalJs(vpCmd); }, 120);
        mainHandler.postDelayed(() -> { evalJs(vpCmd); }, 320);
    }

    @Override public void onPictureInPictureModeChanged(boolean isInPip,
                                                       @NonNull Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // inPipMode is set before the viewport is applied, so applyViewportScaled sees it and
        // forces fullscreen.
        inPipMode = isInPip;
        // The web UI is hidden and the player goes fullscreen, keeping the page's rect for the exit.
        if (isInPip) {
            webView.setVisibility(View.INVISIBLE);
            applyViewportScaled("fullscreen", lastVpX, lastVpY, lastVpW, lastVpH, 0);
        } else {
            webView.setVisibility(View.VISIBLE);
            applyViewportRect(lastVpX, lastVpY, lastVpW, lastVpH);
        }
        // The page receives "pip" with the value "true" or "false".
        emitPlayerEvent("pip", isInPip ? "true" : "false", currentPlayToken);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PICK_FILE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                // The file is read on the pool so that large playlists do not block the main
                // thread.
                httpPool.submit(() -> {
                    try {
                        String fileName = queryFileName(uri);
                        InputStream is = getContentResolver().openInputStream(uri);
                        if (is == null) throw new IOException("Dosya a\u00e7\u0131lamad\u0131");

                        byte[] rawBytes;
                        // The raw file is capped at 45 MiB. Larger input throws, and the page
                        // receives the message through the error argument.
                        try { rawBytes = readAllBytesWithLimit(is, 45 * 1024 * 1024); } finally { is.close(); }

                        // Bytes 0x1F 0x8B mark gzip. Such content is unpacked in memory with its
                        // own 80 MiB cap before being decoded as UTF-8.
                        if (rawBytes.length >= 2 &&
                                (rawBytes[0] & 0xFF) == 0x1F &&
                                (rawBytes[1] & 0xFF) == 0x8B) {
                            GZIPInputStream gz =
                                    new GZIPInputStream(new ByteArrayInputStream(rawBytes));
                            try { rawBytes = readAllBytesWithLimit(gz, 80 * 1024 * 1024); } finally { gz.close(); }
                        }

                        String content = new String(rawBytes, StandardCharsets.UTF_8);
                        // The page handler gets (name, content, null). A null name falls back to
                        // "playlist.m3u", and on failure it gets ('', null, message).
                        String js = "window.onXuboFilePicked && window.onXuboFilePicked(" +
                                JSONObject.quote(fileName == null ? "playlist.m3u" : fileName) + "," +
                                JSONObject.quote(content) + ",null);";
                        evalJs(js);
                    } catch (Exception e) {
                        String err = e.getMessage() != null ? e.getMessage() : "Dosya okuma hatas\u0131";
                        String js = "window.onXuboFilePicked && window.onXuboFilePicked('',null," +
                                JSONObject.quote(err) + ");";
                        evalJs(js);
                    }
                });
            }
        } else if (requestCode == REQ_SAVE_FILE) {
            // The pending content is taken and cleared before the result is checked, so a
            // cancelled save discards it.
            String toSave = pendingSaveContent;
            pendingSaveContent = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null && toSave != null) {
                Uri uri = data.getData();
                httpPool.submit(() -> {
                    try {
                        // "wt" truncates the chosen document before writing, so an existing file
                        // is replaced rather than appended to.
                        OutputStream os = getContentResolver().openOutputStream(uri, "wt");
                        if (os != null) {
                            try {
                                os.write(toSave.getBytes(StandardCharsets.UTF_8));
                                os.flush();
                            } finally { os.close(); }
                        }
                        evalJs("window.onXuboFileSaved && window.onXuboFileSaved(true);");
                    } catch (Exception e) {
                        evalJs("window.onXuboFileSaved && window.onXuboFileSaved(false);");
                    }
                });
            }
        } else if (requestCode == REQ_INSTALL_PERM) {
            // The user is back from the unknown-sources settings screen, whether or not permission
            // was granted.
            checkAndResumePendingInstall();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // onResume covers the case where the user leaves settings without a result being
        // delivered.
        checkAndResumePendingInstall();
    }

    private void checkAndResumePendingInstall() {
        // On O and later, a granted permission clears the pending file and installs it after 350
        // ms. Without permission, the page is told it is still waiting. Before O, no permission is
        // needed. The field is cleared before posting, so a second resume cannot install twice.
        if (pendingInstallApk != null && pendingInstallApk.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    File pending = pendingInstallApk;
                    pendingInstallApk = null;
                    mainHandler.postDelayed(() -> installApk(pending), 350L);
                } else {
                    evalJs("if(window.onUpdateWaitingPermission) window.onUpdateWaitingPermission();");
                }
            } else {
                File pending = pendingInstallApk;
                pendingInstallApk = null;
                mainHandler.postDelayed(() -> installApk(pending), 350L);
            }
        }
    }

    /**
     * Prefers the provider's display name. If the column exists but holds null, that null is
     * returned, and the caller then falls back to "playlist.m3u". If the query fails, the last
     * path segment is used, or "imported_file".
     */
    private String queryFileName(Uri uri) {
        String result = null;
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    result = cursor.getString(idx);
                    found = true;
                }
            }
        } catch (Exception ignored) {} finally {
            if (cursor != null) cursor.close();
        }
        if (found) return result;
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "imported_file";
    }

    /**
     * Reads in 16 KiB chunks and throws as soon as the running total passes maxBytes, so a stream
     * of exactly maxBytes still succeeds. Example: 45 * 1024 * 1024 allows 47,185,920 bytes.
     */
    private static byte[] readAllBytesWithLimit(InputStream is, int maxBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n, total = 0;
        while ((n = is.read(buf)) >= 0) {
            total += n;
            if (total > maxBytes) throw new IOException("Dosya boyutu \u00e7ok b\u00fcy\u00fck");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public void installApk(File file) {
        try {
            // An absent or empty file stops here with a toast and an onUpdateError callback.
            if (!file.exists() || file.length() == 0) {
                Toast.makeText(this, "G\u00fcncelleme dosyas\u0131 bulunamad\u0131", Toast.LENGTH_SHORT).show();
                evalJs("if(window.onUpdateError) window.onUpdateError('G\u00fcncelleme dosyas\u0131 bulunamad\u0131');");
                return;
            }

            // A file whose signers differ from the installed app's is refused before any install
            // step.
            if (!hasSameSigner(file)) {
                Toast.makeText(this, "G\u00fcncelleme dosyas\u0131 do\u011frulanamad\u0131", Toast.LENGTH_SHORT).show();
                evalJs("if(window.onUpdateError) window.onUpdateError('G\u00fcncelleme dosyas\u0131 do\u011frulanamad\u0131');");
                return;
            }

            // The file is remembered before the permission check, so checkAndResumePendingInstall
            // can finish the install when the user returns.
            pendingInstallApk = file;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(this, "L\u00fctfen XUBO i\u00e7in bilinmeyen uygulama y\u00fcklemeye izin verin", Toast.LENGTH_LONG).show();
                    evalJs("if(window.onUpdateWaitingPermission) window.onUpdateWaitingPermission();");
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQ_INSTALL_PERM);
                    return;
                }
            }
            
            pendingInstallApk = null;
            evalJs("if(window.onUpdateInstalling) window.onUpdateInstalling();");

            String packageName = getPackageName();
            // The content URI uses the fixed name xubo_update.apk under the authority
            // <package>.fileprovider, not the path of the file argument.
            Uri apkUri = Uri.parse("content://" + packageName + ".fileprovider/xubo_update.apk");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // Besides the intent's read flag, read access is granted to two common installer
                // packages. Failures here are ignored.
                grantUriPermission("com.google.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantUriPermission("com.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}

            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Install APK failed: " + e.getMessage(), e);
            try {
                StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
                StrictMode.setVmPolicy(policy);
                
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex2) {
                Log.e(TAG, "Fallback install failed: " + ex2.getMessage(), ex2);
                Toast.makeText(this, "Y\u00fckleme ba\u015flat\u0131lamad\u0131: " + ex2.getMessage(), Toast.LENGTH_LONG).show();
                evalJs("if(window.onUpdateError) window.onUpdateError(" + JSONObject.quote(ex2.getMessage() != null ? ex2.getMessage() : "Y\u00fckleme ba\u015flat\u0131lamad\u0131") + ");");
            }
        }
    }

    /**
     * Passes only when the archive parses, names this package, and has a non-empty signature set
     * equal to the installed app's. Any other archive, a different key or a parse error returns
     * false.
     */
    private boolean hasSameSigner(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) return false;
            Set<Signature> expected = new HashSet<>(Arrays.asList(installed.signatures));
            Set<Signature> actual = new HashSet<>(Arrays.asList(archive.signatures));
            return expected.equals(actual);
        } catch (Exception e) {
            Log.w(TAG, "APK signer check failed", e);
            return false;
        }
    }

    private void deliverJsonResponse(final int requestId,
                                     final boolean ok,
                                     final String body,
                                     final int status) {
        // The page handler gets (id, ok, body, status), for example (12,true,"{…}",200). Transport
        // failures use status 0.
        String js = "window.onXuboJsonResponse && window.onXuboJsonResponse(" +
                requestId + "," + ok + "," +
                JSONObject.quote(body == null ? "" : body) + "," +
                status + ");";
        evalJs(js);
    }

    @Override public void onBackPressed() {
        // Tries window.AndroidBack first, then App.onAndroidBack, and finally sends a synthetic
        // Escape keydown to the document, so some page handler always gets the back action.
        evalJs("window.AndroidBack ? window.AndroidBack() : " +
                "(window.App && typeof window.App.onAndroidBack === 'function' ? " +
                "window.App.onAndroidBack() : document.dispatchEvent(new KeyboardEvent('keydown'," +
                "{key:'Escape',keyCode:27,which:27,bubbles:true})));");
    }

    // Remote control keys are forwarded to the web UI
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key press pulls focus back to the WebView, so key events reach the page even
            // after something else took focus.
            if (webView != null && !webView.hasFocus()) {
                webView.requestFocus();
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back is swallowed on key down and handled on key up, below, so a press the
                    // system cancels does not trigger the page's back action.
                    return true;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_INFO:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_PROG_RED:
                case KeyEvent.KEYCODE_PROG_GREEN:
                case KeyEvent.KEYCODE_PROG_YELLOW:
                case KeyEvent.KEYCODE_PROG_BLUE:
                {
                    // Media and TV keys go to the page as their Android keycode numbers and are
                    // consumed, so the system does not also act on them.
                    evalJs("window.onTvRemoteKey && window.onTvRemoteKey(" + keyCode + ");");
                    return true;
                }
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Runs the same back chain as onBackPressed, but only for a press that was not
                // cancelled.
                if (!event.isCanceled()) {
                    evalJs("window.AndroidBack ? window.AndroidBack() : " +
                            "(window.App && typeof window.App.onAndroidBack === 'function' ? " +
                            "window.App.onAndroidBack() : document.dispatchEvent(new KeyboardEvent('keydown'," +
                            "{key:'Escape',keyCode:27,which:27,bubbles:true})));");
                }
                return true;
            }
        }
        // Arrows, Enter and all other keys go through normal dispatch to the focused WebView.
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onPause() {
        super.onPause();
        // Playback continues in picture-in-picture. isInPictureInPictureMode exists only from N
        // onwards, which is why the version test comes first.
        if (!inPipMode && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInPictureInPictureMode())) {
            // Only a player that was set to play gets paused, and only then is watching cleared.
            if (player != null && player.getPlayWhenReady()) {
                player.pause();
                OfflineStore.get(this).setWatching(false);
            }
        }
    }

    @Override protected void onDestroy() {
        OfflineStore.get(this).setWatching(false);
        cancelAdaptiveResume();
        cancelStallWatchdog();
        cancelResetRebuffer();
        // Removing every callback also ends positionSampler, pending evalJs posts and brightness
        // updates, before the player and WebView go away.
        mainHandler.removeCallbacksAndMessages(null);
        // Pending HTTP tasks are interrupted. An interrupted worker skips its callback to the
        // page.
        for (Future<?> f : inFlightRequests.values()) { f.cancel(true); }
        inFlightRequests.clear();
        httpPool.shutdownNow();
        if (localHub != null) localHub.stop();
        if (player != null) { player.release(); player = null; }
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }

    // ================ JavaScript Bridge Class ================

    public final class XuboBridge {

        /**
         * Applies cachedBrightness to the window. It skips values outside 0.01..1, including the
         * initial -1, and skips changes smaller than 0.005 to avoid redundant window updates.
         */
        private final Runnable brightnessApplyTask = new Runnable() {
            @Override public void run() {
                try {
                    float target = cachedBrightness;
                    if (target >= 0.01f && target <= 1.0f) {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        if (Math.abs(lp.screenBrightness - target) >= 0.005f) {
                            lp.screenBrightness = target;
                            getWindow().setAttributes(lp);
                        }
                    }
                } catch (Exception ignored) {}
            }
        };

        /**
         * These three download calls go straight to OfflineStore on the bridge thread, without
         * posting to main.
         */
        @JavascriptInterface public String getDownloads() {
            return OfflineStore.get(MainActivity.this).rows();
        }
        @JavascriptInterface public String enqueueDownload(String json) {
            return OfflineStore.get(MainActivity.this).enqueue(json);
        }
        @JavascriptInterface public void downloadAction(String id, String action) {
            OfflineStore.get(MainActivity.this).action(id, action);
        }

        /**
         * Live streams always start at 0. VOD seek positions are clamped to at least 0, and
         * !isLive is passed as the VOD hint, which startPlaybackInternal ORs with its own URL
         * check.
         */
        @JavascriptInterface public void play(final String url, final boolean isLive,
                                              final long seekMs, final int playToken) {
            mainHandler.post(() -> startPlaybackInternal(url, playToken, null,
                    isLive ? 0L : Math.max(0L, seekMs),
                    !isLive));
        }

        /**
         * Same as play but with per-stream request headers. The VOD hint comes from the URL and
         * the seek position.
         */
        @JavascriptInterface public void playEx(final String url, final int playToken,
                                                final String initialHeadersJson,
                                                final long seekMs) {
            mainHandler.post(() -> startPlaybackInternal(url, playToken, initialHeadersJson, seekMs,
                    isVodPlayback(url, seekMs)));
        }

        @JavascriptInterface public void pause() {
            // Ends any adaptive hold first, so a pending resume cannot restart playback after the
            // user paused.
            mainHandler.post(() -> {
                cancelAdaptiveResume();
                isAdaptiveHolding = false;
                if (player != null) { player.pause(); }
                OfflineStore.get(MainActivity.this).setWatching(false);
            });
        }

        @JavascriptInterface public void resume() {
            mainHandler.post(() -> {
                OfflineStore.get(MainActivity.this).setWatching(true);
                if (player != null) { player.play(); }
            });
        }

        @JavascriptInterface public void stop() {
            mainHandler.post(() -> {
                OfflineStore.get(MainActivity.this).setWatching(false);
                // Bumping the token invalidates delayed runnables and marks late events from the
                // stopped stream. Clearing currentMediaSource keeps stall recovery from restarting
                // it, and clearing the player's media keeps positionSampler publishing 0.
                currentPlayToken++;
                currentlyPlaying = false;
                currentPositionMs = 0;
                currentDurationMs = 0;
                
                cancelAdaptiveResume();
                cancelStallWatchdog();
                cancelResetRebuffer();
                isAdaptiveHolding = false;
                rebufferLevel = 0;
                wasReadyOnce = false;
                currentMediaSource = null;
                
                if (player != null) { player.stop(); player.clearMediaItems(); }
            });
        }

        @JavascriptInterface public void seekTo(final long positionMs) {
            mainHandler.post(() -> {
                ExoPlayer p = player;
                if (p != null) {
                    // A negative position is clamped to 0. The cached position is updated at once,
                    // so the page's next poll sees the target before the sampler runs.
                    long safePos = Math.max(0, positionMs);
                    p.seekTo(safePos);
                    currentPositionMs = safePos;
                }
            });
        }

        @JavascriptInterface public void setAspect(final boolean fill) {
            mainHandler.post(() -> {
                PlayerView pv = playerView;
                if (pv == null) return;
                // fill stretches the video to the view, while false letterboxes it to keep the
                // aspect ratio.
                pv.setResizeMode(fill
                        ? androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
                        : androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
            });
        }

        @JavascriptInterface public void setAspectMode(final String mode) {
            mainHandler.post(() -> {
                PlayerView pv = playerView;
                if (pv == null) return;
                // Comparisons ignore case: fill, stretch and full give FILL, zoom and crop give
                // ZOOM, and anything else, including null, gives FIT.
                if ("fill".equalsIgnoreCase(mode) || "stretch".equalsIgnoreCase(mode) || "FULL".equalsIgnoreCase(mode)) {
                    pv.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL);
                } else if ("zoom".equalsIgnoreCase(mode) || "crop".equalsIgnoreCase(mode) || "ZOOM".equalsIgnoreCase(mode)) {
                    pv.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                } else {
                    pv.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT);
                }
            });
        }

        @JavascriptInterface public void setViewport(final String mode,
                                                    final int px, final int py,
                                                    final int pw, final int ph,
                                                    final int refWidth) {
            // Layout must change on the main thread, so the rect is applied there.
            mainHandler.post(() -> applyViewportScaled(mode, px, py, pw, ph, refWidth));
        }

        @JavascriptInterface public void cycleAudio() {
            // Moves to the next audio track, wrapping around, and tells the page with an "audio"
            // event carrying its label. With nothing selected it starts from index 0. Example: 3
            // tracks with index 2 selected gives index 0. With one track or none, nothing happens.
            mainHandler.post(() -> {
                ExoPlayer p = player;
                if (p == null) return;
                try {
                    JSONArray arr = buildTracksJsonArray(C.TRACK_TYPE_AUDIO);
                    if (arr.length() <= 1) return;
                    
                    int currentIndex = 0;
                    for (int i = 0; i < arr.length(); i++) {
                        if (arr.getJSONObject(i).optBoolean("selected")) {
                            currentIndex = i;
                            break;
                        }
                    }
                    
                    int nextIndex = (currentIndex + 1) % arr.length();
                    JSONObject nextTrack = arr.getJSONObject(nextIndex);
                    String targetId = nextTrack.optString("id", "");
                    String label = nextTrack.optString("label", "Ses " + (nextIndex+1));
                    
                    selectTrackById(C.TRACK_TYPE_AUDIO, targetId);
                    emitPlayerEvent("audio", label, currentPlayToken);
                } catch (Exception e) {
                    Log.w(TAG, "cycleAudio failed", e);
                }
            });
        }

        @JavascriptInterface public String getAudioTracks() {
            // Returns the same JSON array format as the "tracks" event, read on the main thread.
            return tracksOnMainThread(C.TRACK_TYPE_AUDIO);
        }
        @JavascriptInterface public void setAudioTrack(final String idStr) {
            mainHandler.post(() -> selectTrackById(C.TRACK_TYPE_AUDIO, idStr));
        }
        @JavascriptInterface public String getTextTracks() {
            return tracksOnMainThread(C.TRACK_TYPE_TEXT);
        }

        @JavascriptInterface public void setTextTrack(final String idStr) {
            mainHandler.post(() -> selectTrackById(C.TRACK_TYPE_TEXT, idStr));
        }

        /** The page calls on the bridge's own thread, and the player may only be read on the main one. */
        private String tracksOnMainThread(int trackType) {
            // Runs inline when already on the main thread, since waiting on its own queue would
            // never finish. Otherwise it posts and waits up to 1 s, and a timeout or error returns
            // "[]".
            FutureTask<String> task = new FutureTask<>(() -> buildTracksJsonArray(trackType).toString());
            if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else mainHandler.post(task);
            try { return task.get(1, TimeUnit.SECONDS); } catch (Exception e) { return "[]"; }
        }

        @JavascriptInterface public void setSubtitleSize(final String size) {
            mainHandler.post(() -> {
                PlayerView pv = playerView;
                if (pv == null) return;
                SubtitleView sv = pv.getSubtitleView();
                if (sv == null) return;
                // "small", "large" and "xlarge" give 0.042, 0.068 and 0.082 of the view height,
                // and any other value gives the 0.053 default.
                float fraction = 0.053f;
                if ("small".equalsIgnoreCase(size)) fraction = 0.042f;
                else if ("large".equalsIgnoreCase(size)) fraction = 0.068f;
                else if ("xlarge".equalsIgnoreCase(size)) fraction = 0.082f;
                sv.setFractionalTextSize(fraction);
            });
        }

        @JavascriptInterface public void setBufferMode(final String mode) {
            // Null, empty and unchanged modes are ignored. The field is set on the bridge thread,
            // and the rebuild on main reads it in buildLoadControl.
            if (mode == null || mode.isEmpty()) return;
            String clean = mode.trim().toLowerCase(Locale.ROOT);
            if (clean.equals(currentBufferMode)) return;
            currentBufferMode = clean;
            mainHandler.post(() -> {
                // The rebuild stops current playback, so the page is told with buffer_mode_changed
                // only when something was playing and may need to restart.
                boolean playing = currentlyPlaying;
                initPlayer(currentIsVod);
                if (playing) {
                    emitPlayerEvent("buffer_mode_changed", currentBufferMode, currentPlayToken);
                }
            });
        }

        @JavascriptInterface public String getBufferMode() {
            return currentBufferMode;
        }

        @JavascriptInterface public void setUserAgent(final String ua) {
            if (ua == null || ua.trim().isEmpty()) return;
            // Blank values are ignored. StreamProxy is updated at once, and player requests use
            // the new value from the next buildHttpFactory call.
            customUserAgent = ua.trim();
            streamProxy.setDefaultUserAgent(customUserAgent);
        }

        @JavascriptInterface public String getUserAgent() {
            return customUserAgent;
        }

        @JavascriptInterface public void setPipEnabled(boolean value) {
            // Only onUserLeaveHint reads this. An explicit enterPip call goes ahead regardless.
            pipEnabled = value;
        }

        @JavascriptInterface public boolean enterPip() {
            return tryEnterPip();
        }

        @JavascriptInterface public void setOrientation(final String mode) {
            // "portrait" and "auto" are matched case-insensitively, and any other value locks to
            // sensor landscape.
            mainHandler.post(() -> {
                if ("portrait".equalsIgnoreCase(mode)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if ("auto".equalsIgnoreCase(mode)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            });
        }

        @JavascriptInterface public String rotateOrientation() {
            // Reads the current orientation on the calling thread, requests the other one, and
            // returns its name.
            final boolean isPortrait =
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            mainHandler.post(() -> {
                if (isPortrait) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            });
            return isPortrait ? "landscape" : "portrait";
        }

        @JavascriptInterface public boolean isTvDevice() {
            return MainActivity.this.isTvDevice();
        }

        // --- Native file picking ---
        @JavascriptInterface public void pickFile(String tag) {
            // Tries ACTION_OPEN_DOCUMENT first, then a GET_CONTENT chooser, and shows a toast if
            // neither can start. The result is handled under REQ_PICK_FILE.
            mainHandler.post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, REQ_PICK_FILE);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(Intent.createChooser(intent, "Dosya Se\u00e7in"), REQ_PICK_FILE);
                    } catch (Exception e2) {
                        Toast.makeText(MainActivity.this, "Dosya se\u00e7ici a\u00e7\u0131lamad\u0131", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // --- Native file saving / sharing ---
        @JavascriptInterface public void shareFile(String filename, String content) {
            // Saves as a generic binary type when no MIME type is given.
            shareFile(filename, content, "application/octet-stream");
        }

        @JavascriptInterface public void shareFile(String filename, String content, String mimeType) {
            mainHandler.post(() -> {
                // A missing name or MIME type gets a default. The content waits in
                // pendingSaveContent until the document is chosen.
                String safeName = filename == null || filename.isEmpty() ? "xubo-backup.xubo" : filename;
                String safeMime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
                pendingSaveContent = content == null ? "" : content;
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(safeMime);
                    intent.putExtra(Intent.EXTRA_TITLE, safeName);
                    startActivityForResult(intent, REQ_SAVE_FILE);
                } catch (Exception e) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, safeName);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, pendingSaveContent);
                        startActivity(Intent.createChooser(sendIntent, safeName));
                    } catch (Exception ignored) {}
                }
            });
        }

        // --- LocalHub sharing ---
        @JavascriptInterface public String startHub() {
            // Returns whatever LocalHub.start reports, or an empty string when no hub exists.
            if (localHub != null) return localHub.start();
            return "";
        }
        @JavascriptInterface public String startHub(int port) {
            if (localHub != null) return localHub.start();
            return "";
        }
        @JavascriptInterface public void stopHub() {
            if (localHub != null) { localHub.stop(); }
        }
        @JavascriptInterface public String getLocalIp() {
            // An empty string means no LAN address was found.
            String ip = LocalHub.findLanIp();
            return ip == null ? "" : ip;
        }
        @JavascriptInterface public void setHubBackupCache(String json) {
            // A null backup is stored as an empty JSON object.
            hubBackupCache = json == null ? "{}" : json;
        }

        // --- Cast settings, falling back to an external player ---
        @JavascriptInterface public boolean castStream(String url, String title) {
            // Uses a generic video MIME type for the external-player fallback.
            return castStream(url, title, "video/*");
        }

        @JavascriptInterface public boolean castStream(String url, String title, String mimeType) {
            mainHandler.post(() -> {
                boolean launched = false;
                // Tries each settings action in order and stops at the first that starts. If none
                // does, a chooser of players that accept the URL opens. The method returns true at
                // once, because the real work is posted.
                String[] castActions = {
                    "android.settings.CAST_SETTINGS",
                    "android.settings.WIFI_DISPLAY_SETTINGS",
                    "com.android.settings.WIFI_DISPLAY_SETTINGS",
                    "miui.intent.action.MIPLAY"
                };
                for (String action : castActions) {
                    if (launched) break;
                    try {
                        Intent intent = new Intent(action);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        launched = true;
                        Toast.makeText(MainActivity.this, "Ekran Yans\u0131tma (Cast) a\u00e7\u0131l\u0131yor...", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                }
                
                if (!launched && url != null && !url.isEmpty()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String mime = (mimeType == null || mimeType.isEmpty()) ? "video/*" : mimeType;
                        intent.setDataAndType(Uri.parse(url), mime);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("title", title);
                            intent.putExtra(Intent.EXTRA_TITLE, title);
                        }
                        startActivity(Intent.createChooser(intent, title != null ? title : "Yay\u0131nla / D\u0131\u015f Oynat\u0131c\u0131"));
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Uyumlu Cast/Oynat\u0131c\u0131 uygulamas\u0131 bulunamad\u0131", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return true;
        }

        // --- System volume control ---
        @JavascriptInterface public int adjustVolume(int direction) {
            // The sign of direction picks raise, lower or no change, with no system volume UI. The
            // percentage is rounded: for example, 7 of 15 gives 47. It returns -1 when there is no
            // manager or on failure.
            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am == null) return -1;
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction > 0 ? AudioManager.ADJUST_RAISE : (direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME), 0);
                int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                return max > 0 ? (int) Math.round((current * 100.0) / max) : 0;
            } catch (Exception e) { return -1; }
        }

        @JavascriptInterface public int getVolumePercent() {
            // Returns the media stream volume as a rounded percentage, computed the same way as
            // adjustVolume.
            try {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (am == null) return -1;
                int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                return max > 0 ? (int) Math.round((current * 100.0) / max) : 0;
            } catch (Exception e) { return -1; }
        }

        @JavascriptInterface public int setBrightnessDelta(float delta) {
            try {
                // Starts from the cached value, or the system setting divided by 255, or 0.5 if
                // that cannot be read. Example: system 128 gives 0.502, a delta of 0.1 gives
                // 0.602, and the method returns 60. The result is clamped to 0.01..1.
                float current = cachedBrightness;
                if (current < 0) {
                    try {
                        int sys = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        current = sys / 255f;
                    } catch (Exception e) { current = 0.5f; } 
                }
                float next = Math.max(0.01f, Math.min(1.0f, current + delta));
                cachedBrightness = next;
                
                // Debounce window attribute updates
                mainHandler.removeCallbacks(brightnessApplyTask);
                mainHandler.postDelayed(brightnessApplyTask, 30);
                
                return Math.round(next * 100f);
            } catch (Exception e) { return -1; }
        }

        @JavascriptInterface public int getBrightnessPercent() {
            try {
                // Uses the same fallback chain and clamp as setBrightnessDelta, without changing
                // anything. It returns 50 on failure.
                float current = cachedBrightness;
                if (current < 0) {
                    try {
                        int sys = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        current = sys / 255f;
                    } catch (Exception e) { current = 0.5f; } 
                }
                current = Math.max(0.01f, Math.min(1.0f, current));
                return Math.round(current * 100f);
            } catch (Exception e) { return 50; }
        }

        // --- Getters ---
        @JavascriptInterface public long positionMs() { return currentPositionMs; }
        /**
         * These getters return fields the sampler fills, so they can lag the player by up to 400
         * ms.
         */
        @JavascriptInterface public long durationMs() { return currentDurationMs; }
        @JavascriptInterface public boolean isPlaying() { return currentlyPlaying; }

        // --- Native HTTP Proxies ---
        @JavascriptInterface public void requestJson(String url, int requestId) {
            // A GET with no extra headers or body, delivered through onXuboJsonResponse.
            requestHttp(url, "GET", null, null, requestId);
        }

        @JavascriptInterface public void requestHttp(String url, String method, String headersJson,
                                                     String body, int requestId) {
            // Reusing an id interrupts the earlier request for that id, so only the latest one
            // answers.
            Future<?> old = inFlightRequests.remove(requestId);
            if (old != null) { old.cancel(true); }

            Future<?> future = httpPool.submit(() -> {
                String requestUrl = url;
                String usedMethod = (method == null || method.isEmpty()) ? "GET" : method.toUpperCase(Locale.ROOT);
                HttpURLConnection conn = null;
                try {
                    int redirects = 0;
                    // Redirects are followed manually so that cross-protocol hops work
                    while (redirects <= 5) {
                        // At most six connections: after five redirects the loop exits and "Too
                        // many redirects" is delivered.
                        conn = (HttpURLConnection) new URL(requestUrl).openConnection();
                        conn.setInstanceFollowRedirects(false);
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(45000);
                        conn.setRequestMethod(usedMethod);
                        conn.setRequestProperty("User-Agent", customUserAgent);
                        conn.setRequestProperty("Accept", "*/*");
                        // HttpURLConnection does not unzip a response itself when the caller sets
                        // Accept-Encoding, so gzip is decoded further down.
                        conn.setRequestProperty("Accept-Encoding", "gzip, identity");
                        
                        // Page headers are applied last, so they override the defaults, including
                        // the User-Agent. Empty values are skipped.
                        if (headersJson != null && !headersJson.isEmpty()) {
                            try {
                                JSONObject hObj = new JSONObject(headersJson);
                                Iterator<String> keys = hObj.keys();
                                while (keys.hasNext()) {
                                    String k = keys.next();
                                    String v = hObj.optString(k, "");
                                    if (!v.isEmpty()) conn.setRequestProperty(k, v);
                                }
                            } catch (Exception ignored) {}
                        }

                        // A body is sent only with POST or PUT. Other methods ignore it.
                        if (body != null && !body.isEmpty() &&
                                ("POST".equals(usedMethod) || "PUT".equals(usedMethod))) {
                            conn.setDoOutput(true);
                            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
                            OutputStream os = conn.getOutputStream();
                            os.write(bodyBytes);
                            os.flush();
                            os.close();
                        }

                        int code = conn.getResponseCode();
                        // 303 switches to GET. Other redirects keep the method and send the body
                        // again. A redirect without Location falls through, and the 3xx body is
                        // delivered with ok false.
                        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                            String location = conn.getHeaderField("Location");
                            conn.disconnect();
                            if (location != null && !location.isEmpty()) {
                                requestUrl = new URL(new URL(requestUrl), location).toString();
                                if (code == 303) usedMethod = "GET";
                                redirects++;
                                continue;
                            }
                        }

                        // Error responses are read from the error stream, so their body still
                        // reaches the page. Both paths are capped at 60 MiB.
                        InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                        byte[] responseBytes = stream == null ? null : readAllBytesWithLimit(stream, 60 * 1024 * 1024);
                        if (stream != null) stream.close();

                        if (responseBytes != null) {
                            String encoding = conn.getContentEncoding();
                            // Gzip is recognised by the header or by the 1F 8B magic bytes. If
                            // unpacking fails or passes 90 MiB, the raw bytes are delivered
                            // unchanged.
                            boolean isGzip = (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) ||
                                    (responseBytes.length >= 2 &&
                                            (responseBytes[0] & 0xFF) == 0x1F &&
                                            (responseBytes[1] & 0xFF) == 0x8B);
                            if (isGzip) {
                                try {
                                    GZIPInputStream gz =
                                            new GZIPInputStream(new ByteArrayInputStream(responseBytes));
                                    responseBytes = readAllBytesWithLimit(gz, 90 * 1024 * 1024);
                                    gz.close();
                                } catch (Exception ignored) {}
                            }
                        }

                        String text = responseBytes == null ? "" : new String(responseBytes, StandardCharsets.UTF_8);
                        // An interrupted worker was cancelled or replaced, so it stays silent.
                        if (!Thread.currentThread().isInterrupted()) {
                            deliverJsonResponse(requestId, code >= 200 && code < 300, text, code);
                        }
                        return;
                    }
                    deliverJsonResponse(requestId, false, "Too many redirects", 0);
                } catch (Exception e) {
                    if (!Thread.currentThread().isInterrupted()) {
                        String msg = e.getMessage() != null ? e.getMessage() : "Network error";
                        deliverJsonResponse(requestId, false, msg, 0);
                    }
                } finally {
                    // A cancelled worker was already removed; its id may now belong to a newer request.
                    if (!Thread.currentThread().isInterrupted()) inFlightRequests.remove(requestId);
                    if (conn != null) conn.disconnect();
                }
            });
            inFlightRequests.put(requestId, future);
            // A worker that finished before the put could not remove its own entry.
            if (future.isDone()) inFlightRequests.remove(requestId, future);
        }

        @JavascriptInterface public void cancelJson(int requestId) {
            // Removes the entry and interrupts the worker. A response that was already delivered
            // cannot be withdrawn.
            Future<?> f = inFlightRequests.remove(requestId);
            if (f != null) { f.cancel(true); }
        }

        // --- Secure Credentials Storage ---
        @JavascriptInterface public boolean saveCredential(String key, String value) {
            // With no store, saves and removals report false and reads return an empty string.
            return credentialStore != null && credentialStore.save(key, value);
        }
        @JavascriptInterface public String getCredential(String key) {
            return credentialStore != null ? credentialStore.get(key) : "";
        }
        @JavascriptInterface public boolean removeCredential(String key) {
            return credentialStore != null && credentialStore.remove(key);
        }

        // --- Native Browser Link Launcher ---
        @JavascriptInterface public void openUrl(String url) {
            // Blank URLs are ignored. Others go to whatever app handles VIEW for them.
            if (url == null || url.trim().isEmpty()) return;
            mainHandler.post(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "openUrl failed: " + e.getMessage(), e);
                }
            });
        }

        // --- Background APK Download & Install ---
        @JavascriptInterface public void downloadAndInstallApk(String url) {
            // Downloads on its own thread into xubo_update.apk in the external cache, or the
            // internal cache when that is unavailable, deleting any earlier copy first.
            if (url == null || url.trim().isEmpty()) return;
            new Thread(() -> {
                HttpURLConnection conn = null;
                OutputStream fileOut = null;
                InputStream in = null;
                try {
                    File extDir = getExternalCacheDir();
                    if (extDir == null) extDir = getCacheDir();
                    File targetFile = new File(extDir, "xubo_update.apk");
                    
                    if (targetFile.exists()) targetFile.delete();
                    
                    conn = (HttpURLConnection) new URL(url.trim()).openConnection();
                    // Same-protocol redirects are followed automatically. A remaining 301 or 302,
                    // such as an http to https hop, gets one manual follow to its Location.
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestProperty("User-Agent", customUserAgent != null ? customUserAgent : "XUBO-IPTV/2.0");
                    conn.connect();
                    
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String location = conn.getHeaderField("Location");
                        conn.disconnect();
                        conn = (HttpURLConnection) new URL(location).openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        conn.connect();
                    }
                    
                    // An unknown length of -1 sends no progress during the download. Only the
                    // final 100 follows.
                    int fileLength = conn.getContentLength();
                    in = conn.getInputStream();
                    fileOut = new FileOutputStream(targetFile);
                    
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int read;
                    long lastProgressTime = 0;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        fileOut.write(buffer, 0, read);
                        
                        long now = System.currentTimeMillis();
                        // Progress is throttled to one update per 200 ms, plus the last byte.
                        // Example: 2,500,000 of 10,000,000 bytes gives 25.
                        if (fileLength > 0 && (now - lastProgressTime > 200 || total == fileLength)) {
                            lastProgressTime = now;
                            int p = (int) ((total * 100) / fileLength);
                            mainHandler.post(() -> {
                                evalJs("if(window.onUpdateProgress) window.onUpdateProgress(" + p + ");");
                            });
                        }
                    }
                    
                    fileOut.flush();
                    fileOut.close();
                    fileOut = null;
                    in.close();
                    in = null;
                    
                    // Installation runs on the main thread, and installApk checks the signer
                    // before anything is installed.
                    mainHandler.post(() -> {
                        evalJs("if(window.onUpdateProgress) window.onUpdateProgress(100);");
                        installApk(targetFile);
                    });
                    
                } catch (Exception e) {
                    Log.e(TAG, "Download APK failed: " + e.getMessage(), e);
                    // On any failure the page gets onUpdateError with the message, and a toast
                    // shows the same message.
                    mainHandler.post(() -> {
                        String errMsg = e.getMessage() != null ? e.getMessage() : "İndirme hatası";
                        evalJs("if(window.onUpdateError) window.onUpdateError(" + JSONObject.quote(errMsg) + ");");
                        Toast.makeText(MainActivity.this, "Güncelleme indirilemedi: " + errMsg, Toast.LENGTH_LONG).show();
                    });
                } finally {
                    if (fileOut != null) { try { fileOut.close(); } catch (Exception ignored) {} }
                    if (in != null) { try { in.close(); } catch (Exception ignored) {} }
                    if (conn != null) conn.disconnect();
                }
            }).start();
        }

        @JavascriptInterface public void exitApp() {
            // Finishes the task, then ends the process.
            mainHandler.post(() -> {
                finishAndRemoveTask();
                System.exit(0);
            });
        }

        @JavascriptInterface public void installDownloadedApk() {
            mainHandler.post(() -> {
                // Looks in the external cache first and then the internal cache, the same places
                // downloadAndInstallApk writes to.
                File extDir = getExternalCacheDir();
                if (extDir == null) extDir = getCacheDir();
                File file = new File(extDir, "xubo_update.apk");
                
                if (!file.exists() || file.length() == 0) {
                    file = new File(getCacheDir(), "xubo_update.apk");
                }
                
                if (file.exists() && file.length() > 0) {
                    installApk(file);
                } else {
                    Toast.makeText(MainActivity.this, "İndirilen güncelleme dosyası bulunamadı", Toast.LENGTH_SHORT).show();
                    evalJs("if(window.onUpdateError) window.onUpdateError('İndirilen güncelleme dosyası bulunamadı');");
                }
            });
        }
    }
}
