package com.sylarel.tickingclocksounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Runs under Robolectric against a real local HTTP server, so downloads go over actual sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String PREFIX = "com.sylarel.tickingclocksounds.";
    private final Start host = new Start();
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] tick = new byte[20000];
    /**
     * Holds back the second half of slow.wav until a test lets it go, which keeps a download
     * running.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // One nonzero byte, so a file of the right length that was never written does not match.
        tick[7] = 42;
        server = Start.server();
        Start.serve(server, "/tick.wav", "audio/x-wav", tick);
        Start.serve(server, "/page.wav", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Length 0 makes the server send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(tick);
                // Flushed so the client receives data and reaches DOWNLOADING while the handler
                // waits.
                body.flush();
                release.await();
                body.write(tick);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @After
    public void stop() {
        // Lets a handler still waiting finish, so server.stop does not hang.
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService bind() {
        host.device();
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is reached through the binder's serviceRef.
                bound[0] = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling runs onServiceConnected; without it the result would still be null.
        host.idle();
        return bound[0];
    }

    /** A device with no network. */
    @Implements(NetworkUtils.class)
    public static class Offline {
        @Implementation
        protected static boolean isNetworkAvailable() {
            return false;
        }
    }

    private void awaitDownloading(AudioCacheService service, String uri) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper so broadcasts reach
        // the service. On timeout it returns quietly and the later assertions fail.
        for (int i = 0; i < 500 && service.getItemStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void send(String action, String extra, String value) {
        // For example, "DOWNLOAD" gives
        // "com.sylarel.tickingclocksounds.AudioCache.action.DOWNLOAD".
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(PREFIX + "extra." + extra, value));
    }

    @Test
    public void aDownloadLandsInTheCacheFolder() throws Exception {
        host.device();
        String uri = Start.url(server, "/tick.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        host.idle();
        Intent downloaded = Start.sent(PREFIX + "AudioCache.broadcast.DOWNLOADED").get(0);
        File file = new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(new File(AudioCacheMap.EMPTY.getCachePath()), file.getParentFile());
        assertArrayEquals(tick, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        AudioCacheService service = bind();
        String uri = Start.url(server, "/page.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        host.idle();
        assertEquals(1, Start.sent(PREFIX + "AudioCache.broadcast.ERROR").size());
        assertEquals(CacheItem.CacheState.ERROR, service.getItemStatus(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        AudioCacheService service = bind();
        String uri = Start.url(server, "/slow.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        awaitDownloading(service, uri);
        // Goes straight to FileDownloader, whose onStartCommand notes the cancel while the worker
        // is blocked inside slow.wav.
        app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
            .putExtra(PREFIX + "extra.FROM_URI", uri));
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel was noted, so the loop's next check sees it.
        release.countDown();
        host.idle();
        assertEquals(1, Start.sent(PREFIX + "FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemStatus(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void aDownloadQueuedBehindAnotherCanBeCancelled() throws Exception {
        AudioCacheService service = bind();
        String slow = Start.url(server, "/slow.wav");
        String uri = Start.url(server, "/tick.wav");
        send("DOWNLOAD", "FROM_URI", slow);
        awaitDownloading(service, slow);
        // A failing download sits between the cancel and its target, so the noted cancel has to
        // survive another request.
        send("DOWNLOAD", "FROM_URI", Start.url(server, "/page.wav"));
        send("DOWNLOAD", "FROM_URI", uri);
        shadowOf(Looper.getMainLooper()).idle();
        app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
            .putExtra(PREFIX + "extra.FROM_URI", uri));
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        host.idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItemStatus(slow));
        // tick.wav is stopped at its check before the first read, while slow.wav still completes.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemStatus(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    @Config(shadows = Offline.class)
    public void aCachedFileIsDeletedOffline() throws Exception {
        AudioCacheService service = bind();
        File file = File.createTempFile("tick", ".wav");
        // The entry is made by hand, so deleting it needs no network under the Offline shadow.
        service.setItemPath("http://a/1.wav", file.getPath());
        service.setItemCompleted("http://a/1.wav", true);
        send("DELETE", "FROM_URI", "http://a/1.wav");
        host.idle();
        assertFalse(file.exists());
        assertFalse(service.isCached("http://a/1.wav"));
    }

    @Test
    public void deletingRemovesTheCachedFileAndForgetsAMissingOne() {
        AudioCacheService service = bind();
        String uri = Start.url(server, "/tick.wav");
        send("DOWNLOAD", "FROM_URI", uri);
        host.idle();
        File file = new File(service.getItemPath(uri));
        send("DELETE", "FROM_URI", uri);
        host.idle();
        assertFalse(file.exists());
        assertEquals(1, Start.sent(PREFIX + "AudioCache.broadcast.DELETED").size());
        assertFalse(service.isCached(uri));
        send("DOWNLOAD", "FROM_URI", uri);
        host.idle();
        // The file is removed behind the cache's back. The second delete sends no further DELETED
        // but still forgets the entry.
        assertTrue(file.delete());
        send("DELETE", "FROM_URI", uri);
        host.idle();
        assertEquals(1, Start.sent(PREFIX + "AudioCache.broadcast.DELETED").size());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItemStatus(uri));
    }

    @Test
    public void aSavedCacheIsLoadedBackWhole() {
        AudioCacheService service = bind();
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        host.idle();
        // Loading a file that does not exist still records its name.
        assertEquals("a missing file is an empty cache", "saved.dat", service.currentFileName);
        service.setItemState("http://a/1.wav", 40, CacheItem.CacheState.DOWNLOADED);
        service.setItemPath("http://a/1.wav", "/cache/1.wav");
        service.setItemCompleted("http://a/1.wav", true);
        service.setItemState("http://a/2.wav", 5, CacheItem.CacheState.QUEUED);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        host.idle();
        assertEquals(1, Start.sent(PREFIX + "AudioCache.broadcast.SAVED").size());
        // A fresh map, so the asserts below can only pass on data loaded back from the file.
        service.cache = new AudioCacheMap();
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        host.idle();
        assertEquals("saved.dat", service.currentFileName);
        CacheItem first = service.getItem("http://a/1.wav");
        assertEquals("/cache/1.wav", first.path);
        assertEquals(40, first.progress);
        assertTrue(first.completed);
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItemStatus("http://a/2.wav"));
    }

    @Test
    public void theScreenLoadsItsCacheFileAndItsContextItemsReachTheCache() throws Exception {
        String uri = Start.url(server, "/tick.wav");
        AudioCacheMap map = new AudioCacheMap();
        map.setItemState(uri, 0, CacheItem.CacheState.CANCELLED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The file holds a map marshalled from a Parcel. The screen must load it for the CANCELLED
        // state below to show.
        File cacheFile = new File(Files.createTempDirectory("push").toFile(), "Audio239335_cache.dat");
        Files.write(cacheFile.toPath(), parcel.marshall());
        host.start(cacheFile, Start.playlist("{\"uri\": \"" + uri + "\", \"title\": \"Remote Tick\", \"type\": \"url\"}"));
        AudioCacheService service = ReflectionHelpers.getField(host.activity, "cacheService");
        assertEquals("Audio239335_cache.dat", service.currentFileName);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemStatus(uri));
        host.contextItem(12, 0);
        assertTrue(service.isCached(uri));
        host.contextItem(19, 0);
        assertFalse(service.isCached(uri));
        host.contextItem(11, 0);
        // Index 1: a second DOWNLOADED broadcast must have been sent by now.
        assertTrue(Start.sent(PREFIX + "AudioCache.broadcast.DOWNLOADED").get(1).getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
    }
}
