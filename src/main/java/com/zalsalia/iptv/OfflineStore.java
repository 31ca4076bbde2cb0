package com.zalsalia.iptv;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.MimeTypes;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Offline downloads, built on media3's DownloadManager: one per process, on the application
 * context, with its data in a SimpleCache (no eviction) in the app's files dir. Downloads wait
 * while a stream is watched, so that they don't take its bandwidth.
 */
public final class OfflineStore {

    private static final String TAG = "XuboIPTV";
    /** Any non-zero stop reason keeps a download stopped; this one marks a user pause. */
    private static final int STOP_REASON_PAUSED = 1;

    private static OfflineStore instance;

    private final Context appContext;
    private final SimpleCache cache;
    private final DownloadManager manager;

    private OfflineStore(Context appContext) {
        this.appContext = appContext;
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(appContext);
        cache = new SimpleCache(new File(appContext.getFilesDir(), "offline"), new NoOpCacheEvictor(), database);
        manager = new DownloadManager(appContext, database, cache,
                new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true),
                Executors.newFixedThreadPool(2));
        manager.resumeDownloads();
    }

    public static synchronized OfflineStore get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new OfflineStore(app);
        }
        return instance;
    }

    public void setWatching(boolean watching) {
        if (watching) manager.pauseDownloads(); else manager.resumeDownloads();
    }

    /**
     * Takes {"url", "title", "id"}; the id is derived from the url when absent. Returns the id, or
     * "" for bad JSON or a missing url.
     */
    public String enqueue(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String url = o.optString("url", "").trim();
            if (url.isEmpty()) return "";
            String id = o.optString("id", "").trim();
            if (id.isEmpty()) id = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
            DownloadRequest.Builder request = new DownloadRequest.Builder(id, Uri.parse(url))
                    .setData(o.optString("title", "").getBytes(StandardCharsets.UTF_8));
            String lower = url.toLowerCase(Locale.ROOT);
            if (lower.contains(".m3u8") || lower.contains("/hls/") ||
                    lower.contains("output=m3u8") || lower.contains("type=m3u8")) {
                request.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
            manager.addDownload(request.build());
            return id;
        } catch (Exception e) {
            Log.w(TAG, "enqueue failed", e);
            return "";
        }
    }

    public String rows() {
        JSONArray out = new JSONArray();
        try (DownloadCursor cursor = manager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download d = cursor.getDownload();
                JSONObject o = new JSONObject();
                o.put("id", d.request.id);
                o.put("title", new String(d.request.data, StandardCharsets.UTF_8));
                o.put("url", d.request.uri.toString());
                o.put("state", stateName(d.state));
                o.put("percent", d.state == Download.STATE_COMPLETED
                        ? 100 : Math.max(0, Math.round(d.getPercentDownloaded())));
                o.put("bytes", d.getBytesDownloaded());
                out.put(o);
            }
        } catch (Exception e) {
            Log.w(TAG, "rows failed", e);
        }
        return out.toString();
    }

    private static String stateName(int state) {
        switch (state) {
            case Download.STATE_DOWNLOADING: return "downloading";
            case Download.STATE_COMPLETED: return "completed";
            case Download.STATE_FAILED: return "failed";
            case Download.STATE_STOPPED: return "stopped";
            case Download.STATE_REMOVING: return "removing";
            case Download.STATE_RESTARTING: return "restarting";
            default: return "queued";
        }
    }

    /** "pause", "resume" or "remove"; any other word does nothing. */
    public void action(String id, String action) {
        if (id == null) return;
        if ("pause".equals(action)) manager.setStopReason(id, STOP_REASON_PAUSED);
        else if ("resume".equals(action)) manager.setStopReason(id, Download.STOP_REASON_NONE);
        else if ("remove".equals(action)) manager.removeDownload(id);
    }

    /** The request of a completed download, else null. */
    public DownloadRequest ready(String id) {
        try {
            Download d = manager.getDownloadIndex().getDownload(id);
            return d != null && d.state == Download.STATE_COMPLETED ? d.request : null;
        } catch (Exception e) {
            Log.w(TAG, "ready failed", e);
            return null;
        }
    }

    /** Reads downloaded data from the cache, with no network. */
    public DataSource.Factory offlineSource() {
        return new CacheDataSource.Factory().setCache(cache).setCacheWriteDataSinkFactory(null);
    }
}
