/*
 * Drives the Downloader plugin through the host's PluginManager under Robolectric and checks its
 * effects. The update APK goes to the shadowed DownloadManager, and its completion is faked by
 * complete(), which takes the ShadowRequest returned by startDownload. Package downloads are
 * served by a local HTTP server that the plugin reaches through the JVM's http proxy properties.
 * dropProxy clears those properties after each test.
 */
package com.telbevex.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.telbevex.stubs.PackageServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest extends HostTestBase {
    /**
     * MIME type checked on both the enqueued request and the intent that opens the finished file.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * PluginResult.getStatus() returns the status ordinal as an int, so OK and ERROR hold ordinals
     * to compare against it.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @After
    public void dropProxy() {
        // Without clearing, a later test's HTTP requests would still go to the port of a server
        // that has already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the update download; returns the DownloadManager's record of it. */
    private ShadowDownloadManager.ShadowRequest startDownload(DownloadManager dm) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the DownloadManager's first id is 0, which Downloader reads as "no download"
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://other.example/first")));
        // The update is the second request in the shadow, after the dummy, so getRequest(1)
        // returns it and the count is 2.
        assertEquals(OK, answer("Downloader", "download", "http://www.download-host.example/jtb.apk").getStatus());
        assertEquals("开始下载，请耐心等待", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(dm).getRequestCount());
        return shadowOf(shadowOf(dm).getRequest(1));
    }

    /**
     * The status must be set before the broadcast because the receiver reads it when the broadcast
     * arrives. Idling the main looper delivers the broadcast and runs its work before the caller
     * asserts.
     */
    private void complete(ShadowDownloadManager.ShadowRequest request, int status) {
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadEnqueuesTheApkOnceAndOpensItWhenDone() throws Exception {
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = startDownload(dm);
        assertEquals(APK, request.getMimeType().toString());
        assertEquals("家听宝更新", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/jtb.apk"));

        // A second request made while the first is still pending.
        answer("Downloader", "download", "http://www.download-host.example/jtb.apk");
        assertEquals("a pending download is not enqueued again", 2, shadowOf(dm).getRequestCount());

        complete(request, DownloadManager.STATUS_SUCCESSFUL);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(APK, view.getType());
        // The view intent opens the DownloadManager's own URI for this id, not a file path.
        assertEquals(dm.getUriForDownloadedFile(request.getId()), view.getData());
    }

    @Test
    public void failedDownloadToastsAndOpensNothing() throws Exception {
        complete(startDownload(activity.getSystemService(DownloadManager.class)), DownloadManager.STATUS_FAILED);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // Null means no activity was started for a failed download.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void packageDownloadSavesThePackageOnceAndReportsItsProgress() throws Exception {
        // The server serves this folder under /mobile/jtbres/. Asking for ("lesson", "3") fetches
        // term2_lesson_3.spackage and saves it locally as lesson_3.spackage.
        Path served = Files.createTempDirectory("served");
        byte[] pack = soundPackage("a", "first sound", "b", "second sound");
        Files.write(served.resolve("term2_lesson_3.spackage"), pack);
        try (PackageServer server = new PackageServer(served)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            // A message of "0" means the package was fetched and saved.
            assertEquals("0", answer("Downloader", "packageDownload", "lesson", "3").getMessage());
            File saved = new File(activity.getExternalFilesDir(null), "lesson_3.spackage");
            assertArrayEquals(pack, Files.readAllBytes(saved.toPath()));
            // After a full download, getPDStatus reports "received,total". For an n-byte package
            // that is "n,n".
            assertEquals(pack.length + "," + pack.length, answer("Downloader", "getPDStatus").getStrMessage());

            // "-2" answers a request for a package already saved, so it is not fetched again.
            assertEquals("-2", answer("Downloader", "packageDownload", "lesson", "3").getMessage());
            // The server answers 404 for a name it lacks, and the plugin answers ERROR without
            // leaving a file behind, as checked below.
            assertEquals(ERROR, answer("Downloader", "packageDownload", "missing", "1").getStatus());
            // The server refuses any path that resolves outside its folder, so this request also
            // ends in ERROR.
            assertEquals(ERROR, answer("Downloader", "packageDownload", "../../outside", "1").getStatus());
            assertFalse(new File(activity.getExternalFilesDir(null), "missing_1.spackage").exists());
        }
    }

    @Test
    public void packageDownloadCutMidwayKeepsNoPartOfThePackage() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then read back for the proxy
        // setting.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 selects chunked transfer, so the client has no length to check
            // against. The exception then drops the connection after 8 bytes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(soundPackage("a", "first sound"), 0, 8);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            // If the 8 partial bytes were kept as lesson_3.spackage, the second call would answer
            // "-2" as a saved package instead of ERROR.
            assertEquals(ERROR, answer("Downloader", "packageDownload", "lesson", "3").getStatus());
            assertEquals("asked again, it is fetched again, not taken as saved",
                    ERROR, answer("Downloader", "packageDownload", "lesson", "3").getStatus());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clearOldDataDeletesTheFilesFolder() throws Exception {
        File folder = activity.getExternalFilesDir(null);
        Files.write(new File(folder, "old_1.spackage").toPath(), new byte[] {1});
        assertEquals(OK, answer("Downloader", "clearOldData").getStatus());
        // The whole external files folder is removed, not just emptied.
        assertFalse(folder.exists());
    }
}
