/*
 * Drives AudioCacheService under Robolectric through AudioCacheServiceHost, against a local HTTP
 * server started before each test and stopped after it. The server answers every path with SONG's
 * bytes, typed text/html for paths ending ".html" and audio/mpeg otherwise, and with status 404
 * for paths starting "/gone". Each test sends intents through the host, which starts the services
 * the app asks for and waits for their work, then checks the broadcasts through last and extra and
 * the cache state through the service's getters.
 */
package com.melmetia.neweminemsongs;

import static com.melmetia.neweminemsongs.AudioCacheServiceHost.BROADCAST;
import static com.melmetia.neweminemsongs.AudioCacheServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body served for every request and the content a downloaded file is compared against.
     */
    static final byte[] SONG = "ID3 a song's bytes".getBytes();
    static final String ACTION = "com.melmetia.neweminemsongs.AudioCache.action.";

    final AudioCacheServiceHost host = new AudioCacheServiceHost();
    HttpServer server;
    String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The content length is declared up front as SONG.length, so the client reads exactly
            // those bytes.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    /**
     * Scans every AudioCache broadcast since the test began and keeps the latest with the given
     * name, or null if none went out.
     */
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : host.broadcasts(0))
            if (intent.getAction().equals(BROADCAST + name))
                found = intent;
        return found;
    }

    /**
     * If no such broadcast was sent, last returns null and this throws, failing the test.
     */
    String extra(String name, String key) {
        return last(name).getStringExtra(EXTRA + key);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startRelaysStatusChangesToBroadcastAndBoundListener() throws Exception {
        AudioCacheService service = host.send("START");
        // START is expected to leave three receivers registered.
        assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());
        List<String> heard = new ArrayList<>();
        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService()
                .setListener((uri, status) -> heard.add(uri + " " + status));

        // The one change must reach both the STATUS_CHANGE broadcast and the listener set through
        // the binder.
        service.setStatusWithProgress("u", 40, CacheItem.Status.DOWNLOADING);
        host.settle();

        assertEquals("DOWNLOADING", extra("STATUS_CHANGE", "STATUS"));
        assertEquals("u", extra("STATUS_CHANGE", "FILE"));
        assertEquals(List.of("u DOWNLOADING"), heard);
        assertEquals(40, service.getItem("u").getProgress());
    }

    @Test
    public void lookUpsOfUnknownAndRecordedSongsAndDefaultsAfterDestroy() throws Exception {
        AudioCacheService service = host.send("START");
        assertFalse(service.contains("x"));
        // An unknown uri reads as defaults and is not recorded by the lookup.
        assertEquals(CacheItem.Status.NONE, service.getItem("x").getStatus());
        assertEquals("", service.getFilePath("x"));
        assertEquals("", service.getPartialPath("x"));

        service.setStatus("q", CacheItem.Status.QUEUED);
        assertTrue(service.contains("q"));
        assertFalse(service.isCached("q"));
        service.setPath("s", "/music/s.mp3");
        service.setDownloaded("s", true);
        assertTrue(service.isCached("s"));
        assertEquals("/music/s.mp3.part", service.getPartialPath("s"));

        // The query is dropped and the last segment "song.mp3" kept, inside the cache directory.
        String path = service.generatePath("http://h/dir/song.mp3?x=1");
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        service.setPath("t", path);
        // Once t holds song.mp3, another uri with the same last segment gets a different path.
        assertNotEquals(path, service.generatePath("http://h/other/song.mp3"));

        // After destroy the service is expected to answer every lookup with defaults, including an
        // empty cache directory and generated path.
        host.stop();
        assertFalse(service.contains("s"));
        assertFalse(service.isCached("s"));
        assertEquals(CacheItem.Status.NONE, service.getStatus("s"));
        assertEquals("", service.getFilePath("s"));
        assertEquals("", service.getCacheDirectory());
        assertEquals("", service.generatePath("s"));
    }

    @Test
    public void downloadThenPlayFromCache() throws Exception {
        String uri = base + "/a.mp3";
        AudioCacheService service = host.send("DOWNLOAD", "FROM_URI=" + uri, "AUTOPLAY=true");
        // AUTOPLAY=true in the request must come back on the DOWNLOADED broadcast.
        assertTrue(last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertArrayEquals(SONG, Files.readAllBytes(new File(extra("DOWNLOADED", "TO_PATH")).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));

        int started = host.started.size();
        // A second request for a cached uri answers ALREADY_IN_CACHE with the stored path and
        // starts no further service.
        host.send("DOWNLOAD", "FROM_URI=" + uri);
        assertEquals(service.getFilePath(uri), extra("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(started, host.started.size());
    }

    @Test
    public void htmlOrHttpErrorEndsInError() throws Exception {
        // The .html path fails the content-type check and /gone gets 404; both must end in ERROR
        // with a message and leave no file.
        for (String name : new String[]{"/page.html", "/gone.mp3"}) {
            String uri = base + name;
            AudioCacheService service = host.send("DOWNLOAD", "FROM_URI=" + uri);
            assertEquals(uri, extra("ERROR", "FILE"));
            assertTrue(extra("ERROR", "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void offlineOrEmptyUriStartsNoDownload() throws Exception {
        AudioCacheService service = host.send("START");
        // An empty uri is refused while the network is still up.
        assertFalse(service.startDownload("", false, false));
        // Clearing the active network makes the device read as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/a.mp3", false, false));
        // A refused download records no status and starts no service.
        assertEquals(CacheItem.Status.NONE, service.getStatus(base + "/a.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteCachedSong() throws Exception {
        String uri = base + "/a.mp3";
        AudioCacheService service = host.send("DOWNLOAD", "FROM_URI=" + uri);
        File file = new File(service.getFilePath(uri));
        host.send("DELETE", "FROM_URI=" + uri);
        assertEquals(file.getPath(), extra("DELETED", "TO_PATH"));
        assertFalse(file.exists());
        // Deleting returns the entry to READY and clears its cached flag.
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void failedDeleteReportsErrorWithPath() throws Exception {
        AudioCacheService service = host.send("START");
        // A non-empty folder at the path makes File.delete fail, so DELETE must report ERROR with
        // the formatted message and keep the entry cached.
        File folder = new File(service.getCacheDirectory(), "folder");
        assertTrue(new File(folder, "inner").mkdirs());
        service.setPath("s", folder.getPath());
        service.setDownloaded("s", true);
        host.send("DELETE", "FROM_URI=s");
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                extra("ERROR", "ERROR_MESSAGE"));
        assertEquals("s", extra("ERROR", "FILE"));
        assertTrue(service.isCached("s"));
    }

    @Test
    public void saveThenLoadInNewService() throws Exception {
        AudioCacheService first = host.send("START");
        first.setPath("s", "/music/s.mp3");
        first.setDownloaded("s", true);
        first.setStatus("s", CacheItem.Status.DOWNLOADED);
        host.send("SAVE_CACHE");
        // With no FILENAME given, save and load use this default name.
        assertEquals("com.melmetia.neweminemsongs_cache.dat", extra("SAVED", "FILENAME"));
        // Destroying the service means the second one starts empty and can only get "s" back from
        // the saved file.
        host.stop();

        AudioCacheService second = host.send("LOAD_CACHE");
        assertEquals("com.melmetia.neweminemsongs_cache.dat", extra("LOADED", "FILENAME"));
        assertTrue(second.isCached("s"));
        assertEquals("/music/s.mp3", second.getFilePath("s"));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getStatus("s"));
        // The parcel carries no listener, yet status changes after a load must still be broadcast.
        second.setStatus("s", CacheItem.Status.READY);
        host.settle();
        assertEquals("READY", extra("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void loadOfMissingFileGivesError() throws Exception {
        // A missing file must end in ERROR and never in LOADED.
        host.send("LOAD_CACHE", "FILENAME=missing.dat");
        assertEquals("", extra("ERROR", "FILE"));
        assertNull(last("LOADED"));
    }

    @Test
    public void loadAskedDuringSaveStartsAfterSaved() throws Exception {
        AudioCacheService service = host.send("START");
        // Two start commands back to back: only the saver starts at first, and the load waits
        // until SAVED arrives.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 10);
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 11);
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.settle();
        List<String> order = new ArrayList<>();
        for (Intent intent : host.broadcasts(0))
            order.add(intent.getAction().substring(BROADCAST.length()));
        // The load must run after the save, so its broadcast comes second.
        assertEquals(List.of("SAVED", "LOADED"), order);
    }

    @Test
    public void destroyAfterLoadSavesToLoadedFile() throws Exception {
        // After loading mine.dat, destroying the service must unregister every receiver and start
        // a saver for that same file name.
        host.send("SAVE_CACHE", "FILENAME=mine.dat");
        host.send("LOAD_CACHE", "FILENAME=mine.dat");
        host.controller.destroy();
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("mine.dat", save.getStringExtra(EXTRA + "FILENAME"));
    }
}
