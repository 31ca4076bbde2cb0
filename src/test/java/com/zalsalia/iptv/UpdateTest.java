/*
 * Drives the app's self-update path from a bridge call: a served APK body is downloaded, its
 * signer is checked against the installed app, and each stage is reported through scripts the
 * tests await. Without matching signatures set up, the first test expects the verification error
 * and no started activity. The second test registers matching signatures, then walks through the
 * unknown-sources permission screen before the view intent that installs through the provider.
 */
package com.zalsalia.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

public class UpdateTest extends AppTest {

    /**
     * Only the bytes matter here; the second test reads them back through the provider and expects
     * exactly this array.
     */
    static final byte[] APK = wav(1000);
    /**
     * The install intent must carry this content URI, and its file name is the same one the
     * archive info is registered under.
     */
    static final Uri URI = Uri.parse("content://com.zalsalia.iptv.fileprovider/xubo_update.apk");

    private String apkUrl() throws Exception {
        return serve("/u.apk", reply(200, "application/octet-stream", APK));
    }

    @Test public void downloadShowsProgressThenRefusesForeignSigner() throws Exception {
        bridge.downloadAndInstallApk(apkUrl());
        awaitScript("onUpdateProgress(100)");
        awaitScript("window.onUpdateError('G\u00fcncelleme dosyas\u0131 do\u011frulanamad\u0131')");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void sameSignerWaitsForPermissionThenInstallsThroughProvider() throws Exception {
        PackageManager pm = activity.getPackageManager();
        ShadowPackageManager spm = shadowOf(pm);
        Signature[] sigs = {new Signature("0a0b0c")};
        PackageInfo app = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PROVIDERS);
        app.signatures = sigs;
        spm.installPackage(app);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.packageName;
        archive.signatures = sigs;
        File dir = activity.getExternalCacheDir();
        // Registers archive info at the path the download is expected in: external cache when
        // present, otherwise internal cache. The archive's signer then equals the installed app's.
        spm.setPackageArchiveInfo(new File(dir == null ? activity.getCacheDir() : dir, "xubo_update.apk").getPath(), archive);
        // With install permission refused, the app must open the unknown-sources settings screen
        // and wait instead of installing.
        spm.setCanRequestPackageInstalls(false);

        bridge.downloadAndInstallApk(apkUrl());
        awaitScript("onUpdateWaitingPermission");
        Intent perm = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
        assertEquals("package:com.zalsalia.iptv", perm.getDataString());

        spm.setCanRequestPackageInstalls(true);
        // Pausing and resuming the activity lets the app check the permission again and go on to
        // install.
        controller.pause().resume();
        awaitScript("onUpdateInstalling");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URI, view.getData());
        assertArrayEquals(APK, readAll(activity.getContentResolver().openInputStream(URI)));

        // Installing again uses the file already downloaded and starts another view intent for the
        // same URI.
        bridge.installDownloadedApk();
        idle(50);
        assertEquals(URI, shadowOf(activity).getNextStartedActivity().getData());
    }
}
