/*
 * Runs the download cache end to end under Robolectric against a local HTTP server. setUp resets
 * the app's statics through AppHost.newProcess, records the cache and downloader broadcasts, and
 * starts a server on a free loopback port whose path picks its behaviour: /fail answers 500, /slow
 * streams 6 MiB and stalls halfway, /gated holds its answer, and any other path returns "audio:"
 * plus the path. Each test queues downloads through a screen's menu or AudioCacheService calls. It
 * then runs the started services and their workers with AppHost.settle, or with deliver plus
 * await. Finally it checks statuses, broadcast extras, files on disk and the foreground
 * notification.
 */
package com.mivorio.dev453956.app910069;

import static com.mivorio.dev453956.app910069.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache: the real AudioCacheService, FileDownloader, loader, saver and
 * updater, run by AppHost, against an HTTP server of the test's own on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of the app's action, broadcast and extra names, e.g. X + "extra.FILE".
     */
    private static final String X = "com.mivorio.dev453956.app910069.";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> seen;
    /**
     * Synchronized because the server's pool threads add paths while the test thread reads the
     * list.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** /slow stalls after 3 MiB until gate opens; /gated answers once gate2 opens. */
    private final CountDownLatch gate = new CountDownLatch(1), gate2 = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before record, so the receiver goes into a fresh LocalBroadcastManager and no
        // earlier test's receivers, services or cache maps remain.
        AppHost.newProcess();
        seen = AppHost.record(X + "AudioCache.broadcast.DOWNLOADED", X + "AudioCache.broadcast.STATUS_CHANGE",
                X + "AudioCache.broadcast.ALREADY_IN_CACHE", X + "AudioCache.broadcast.CANCELLED",
                X + "AudioCache.broadcast.ERROR", X + "FileDownloader.broadcast.PROGRESS",
                X + "FileDownloader.broadcast.DOWNLOADED");
        // Port 0 lets the system choose a free port; url() reads the chosen one back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a handler blocked on gate or gate2
        // does not hold up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() {
        // Opens both latches before stopping, so no handler thread stays parked for up to 60
        // seconds after a test that never released it.
        gate.countDown();
        gate2.countDown();
        server.stop(0);
    }

    /**
     * Every request path is recorded in hits before it is answered; a test can then prove that a
     * cancelled URL never reached the server.
     */
    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        hits.add(path);
        try {
            // Length -1 sends the 500 with no body; the cache reports this as an error that starts
            // with "HTTP 500".
            if (path.startsWith("/fail")) {
                x.sendResponseHeaders(500, -1);
                return;
            }
            // A path ending in .html is served as text/html, which the downloader rejects as an
            // unacceptable content type; every other path is audio/mpeg.
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/gated")) {
                // Headers are only set, not sent, so the client gets no status line until gate2
                // opens or 60 seconds pass.
                gate2.await(60, TimeUnit.SECONDS);
            }
            OutputStream out = x.getResponseBody();
            if (path.startsWith("/slow")) {
                // Length 0 selects chunked encoding, so the downloader receives a stream with no
                // announced size.
                x.sendResponseHeaders(200, 0);
                for (int mb = 0; mb < 6; mb++) {
                    // After three 1 MiB blocks (mb 0 to 2) the data is flushed so the client sees
                    // progress, then the handler waits on gate; three more blocks follow, 6 MiB in
                    // all.
                    if (mb == 3) {
                        out.flush();
                        gate.await(60, TimeUnit.SECONDS);
                    }
                    out.write(new byte[1 << 20]);
                }
            } else {
                // "/ok/one.mp3" gives "audio:/ok/one.mp3", 17 bytes, which is both the file
                // content and the final PROGRESS_BYTES that listMenuDownloadsAndDeletes checks.
                byte[] body = ("audio:" + path).getBytes("UTF-8");
                x.sendResponseHeaders(200, body.length);
                out.write(body);
            }
        } catch (InterruptedException e) {
            // Wrapped in IOException because serve may throw only that type.
            throw new IOException(e);
        } finally {
            // Closing in finally ends the exchange on every path, including the early 500 return.
            x.close();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a one-item playlist of a remote episode under the Podcast35519 path, with
     * Podcast35519_Episode as its detail screen, so the screens and the player accept it as the
     * podcast's list.
     */
    private Playlist playlist(String uri) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = "Test episode";
        item.type = AudioItem.Type.REMOTE;
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Podcast35519/cache_test";
        builder.items = new ArrayList<>(Collections.singletonList(item.build()));
        builder.detailClassName = X + "Podcast35519_Episode";
        return builder.build();
    }

    /** The list screen, showing one episode at uri instead of the shipped ones. */
    private Podcast35519 listScreen(String uri) throws Exception {
        // The binds must be in place before the activity is created, or its bindService calls
        // would not reach the real services.
        AppHost.bindAudioServices();
        Podcast35519 screen = Robolectric.buildActivity(Podcast35519.class).setup().get();
        AppHost.settle();
        Playlist playlist = playlist(uri);
        // Swaps the screen's private playlist by reflection and gives the player the same object,
        // so row 0 of the context menu means the test episode.
        Field field = Podcast35519.class.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(screen, playlist);
        AppHost.service(AudioService.class).setPlaylist(playlist);
        return screen;
    }

    /**
     * The group id selects the menu action and the item id the list row, e.g. group 12 on row 0
     * downloads the first episode.
     */
    private static MenuItem contextItem(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    /** Hands the started services their intents, without waiting for their workers. */
    private void deliver() throws Exception {
        // Unlike AppHost.settle, this returns as soon as the intents are handed over, so the test
        // can act while a worker is still mid-transfer.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            AppHost.service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(i, 0, 1);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper every 5 ms so that broadcasts and callbacks posted by workers get
        // delivered, for at most 60 seconds; the assertion after the loop fails the test if done
        // never held.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Intent> all(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : seen) {
            if (i.getAction().equals(X + action)) {
                list.add(i);
            }
        }
        return list;
    }

    private Intent last(String action) {
        List<Intent> list = all(action);
        // Null when no broadcast with that action was heard.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The statuses the cache broadcast for key, repeats dropped. */
    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent i : all("AudioCache.broadcast.STATUS_CHANGE")) {
            String s = i.getStringExtra(X + "extra.STATUS");
            // Skips intents for other files and collapses runs, e.g. QUEUED, DOWNLOADING,
            // DOWNLOADING, DOWNLOADED becomes QUEUED, DOWNLOADING, DOWNLOADED.
            if (key.equals(i.getStringExtra(X + "extra.FILE")) && (list.isEmpty() || !list.get(list.size() - 1).equals(s))) {
                list.add(s);
            }
        }
        return list;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private Intent cacheIntent(String action) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private AudioService playsFrom(String path) {
        // The media player shadow plays only registered sources; this entry makes path a 1000 ms
        // track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return AppHost.service(AudioService.class);
    }

    @Test
    public void listMenuDownloadsAndDeletes() throws Exception {
        String u = url("/ok/one.mp3");
        Podcast35519 screen = listScreen(u);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // The menu action records QUEUED at once, before any start intent has been delivered.
        screen.onContextItemSelected(contextItem(12, 0));
        assertEquals(QUEUED, cache.getStatus(u));
        AppHost.settle();
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", String.join(" ", statuses(u)));
        String path = cache.getFilePath(u);
        assertEquals("audio:/ok/one.mp3", read(path));
        // 17 is the byte length of "audio:/ok/one.mp3".
        assertEquals(17, last("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        // With no download left, the service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 19 deletes; the deletion completes off the test thread, so await polls for both
        // the file and the entry to go.
        screen.onContextItemSelected(contextItem(19, 0));
        await(() -> !new File(path).exists() && !cache.hasEntry(u));
        // A deleted entry reads as READY again.
        assertEquals(READY, cache.getStatus(u));
    }

    @Test
    public void listMenuDownloadAndPlayPlaysTheFileOnceItIsIn() throws Exception {
        String u = url("/ok/two.mp3");
        Podcast35519 screen = listScreen(u);
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        screen.onContextItemSelected(contextItem(11, 0));
        // The cache path is made playable before the file exists; the player must stay idle until
        // settle lets the download finish.
        AudioService player = playsFrom(cache.getFilePath(u));
        assertFalse(player.isPlaying());
        AppHost.settle();
        assertTrue(player.isPlaying() && player.isPlayingCachedFile());
        assertEquals(u, player.getCurrentItem().uri);
    }

    @Test
    public void episodeMenusDownloadCancelDownloadAndPlayAndDelete() throws Exception {
        String u = url("/slow/three.mp3");
        // The episode screen takes its track from the current playlist by TRACK_INDEX, so the
        // playlist is set before the activity is built.
        Podcast35519_PlaylistManager.setCurrentPlaylist(playlist(u));
        AppHost.bindAudioServices();
        Podcast35519_Episode screen = Robolectric.buildActivity(Podcast35519_Episode.class,
                new Intent(app, Podcast35519_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        AppHost.settle();
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        // deliver rather than settle leaves /slow stalled at 3 MiB, so the status can be read
        // while DOWNLOADING.
        deliver();
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(DOWNLOADING, cache.getStatus(u));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.cancel_download));
        deliver();
        // The server is released only after the cancel has been delivered, so the cancel arrives
        // mid-transfer.
        gate.countDown();
        AppHost.settle();
        assertEquals(CANCELLED, cache.getStatus(u));
        assertEquals(u, last("AudioCache.broadcast.CANCELLED").getStringExtra(X + "extra.FILENAME"));
        String path = cache.getFilePath(u);
        // A cancelled download leaves no partial file at the cache path.
        assertFalse(new File(path).exists());

        AudioService player = playsFrom(path);
        // Item 11 fetches the episode again (gate is open now, so /slow completes) and plays the
        // cached copy.
        screen.onContextItemSelected(new RoboMenuItem(11));
        AppHost.settle();
        assertTrue(player.isPlaying() && player.isPlayingCachedFile());

        screen.onContextItemSelected(new RoboMenuItem(19));
        await(() -> !new File(path).exists() && !cache.hasEntry(u));
    }

    @Test
    public void cancelStopsOnlyItsDownloadAndTheNotificationStaysForTheRest() throws Exception {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // Queued in this order: a stalls after 3 MiB, b would answer at once, and c holds its
        // answer until gate2 opens.
        String a = url("/slow/a.mp3"), b = url("/ok/b.mp3"), c = url("/gated/c.mp3");
        cache.download(a, false);
        cache.download(b, false);
        cache.download(c, false);
        deliver();
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        // b is cancelled while still waiting and a while transferring; both must end CANCELLED.
        cache.cancelDownload(b);
        cache.cancelDownload(a);
        deliver();
        // A downloader that stops itself loses its queue (b's cancel, c) on a device.
        assertFalse(shadowOf(AppHost.service(FileDownloader.class)).isStoppedBySelf());
        gate.countDown();
        await(() -> cache.getStatus(a) == CANCELLED && cache.getStatus(b) == CANCELLED);
        // c is still pending, so the foreground notification has to stay.
        assertFalse(shadowOf(cache).isForegroundStopped());
        gate2.countDown();
        AppHost.settle();
        // Opening gate2 lets c finish, and only then does the service leave the foreground.
        assertEquals(DOWNLOADED, cache.getStatus(c));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(2, all("AudioCache.broadcast.CANCELLED").size());
        // b was never requested, and a's partial file is gone.
        assertFalse(hits.contains("/ok/b.mp3") || new File(cache.getFilePath(a)).exists());
    }

    @Test
    public void fileDownloaderHonoursOverwrite() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), "old".getBytes("UTF-8"));
        Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url("/ok/new.mp3"))
                .putExtra(X + "extra.TO_PATH", file.getPath());
        // With OVERWRITE false and the target present, DOWNLOADED is broadcast for the existing
        // path, no request is made, and the file keeps "old".
        app.startService(new Intent(intent).putExtra(X + "extra.OVERWRITE", false));
        AppHost.settle();
        assertEquals("old", read(file.getPath()));
        assertEquals(file.getPath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertTrue(hits.isEmpty());
        // The same intent without the OVERWRITE extra downloads and replaces the file.
        app.startService(intent);
        AppHost.settle();
        assertEquals("audio:/ok/new.mp3", read(file.getPath()));
    }

    @Test
    public void serverErrorAndUnacceptableTypeAreReportedForTheUrl() throws Exception {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // The two URLs are matched to the ERROR broadcasts by index, so the errors are expected in
        // request order.
        String[] urls = {url("/fail.mp3"), url("/page.html")};
        String[] messages = {"HTTP 500", "Unacceptable content-type."};
        for (String u : urls) {
            cache.download(u, false);
        }
        AppHost.settle();
        List<Intent> errors = all("AudioCache.broadcast.ERROR");
        for (int i = 0; i < 2; i++) {
            assertEquals(ERROR, cache.getStatus(urls[i]));
            assertFalse(new File(cache.getFilePath(urls[i])).exists());
            assertEquals(urls[i], errors.get(i).getStringExtra(X + "extra.FILE"));
            assertTrue(errors.get(i).getStringExtra(X + "extra.ERROR_MESSAGE").startsWith(messages[i]));
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void requestsThatStartNoDownloadLeaveNoNotification() throws Exception {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String u = url("/ok/here.mp3");
        cache.download(u, false);
        AppHost.settle();
        // A second request for a file already in the cache returns true and broadcasts
        // ALREADY_IN_CACHE with the URL in FROM_URI.
        assertTrue(cache.download(u, false));
        AppHost.settle();
        assertEquals(u, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        // Delete of a file that is already gone resets the entry.
        assertTrue(new File(cache.getFilePath(u)).delete());
        assertTrue(cache.deleteCache(u));
        assertFalse(cache.hasEntry(u));
        assertEquals(READY, cache.getStatus(u));
        // With no active network, download returns false, starts no service and leaves no
        // notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/ok/offline.mp3"), false));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheOutlivesARestartAndTakesInThePodcastFile() throws Exception {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String u = url("/ok/kept.mp3"), v = url("/ok/older.mp3");
        cache.switchFile("audio_cache.dat");
        cache.download(u, false);
        AppHost.settle();
        // An older per-podcast map holding v as STOPPED at 1234, for loadIfNotMissing to merge in.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setProgressWithStatus(v, 1234, STOPPED);
        older.write(app.getFileStreamPath("Podcast35519_cache.dat"));
        // A restart: the old service ends and the new process holds no map.
        cache.onDestroy();
        // Removes the map registered under the name, so the new instance has to read
        // audio_cache.dat from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.switchFile("audio_cache.dat");
        again.loadIfNotMissing("Podcast35519_cache.dat");
        AppHost.settle();
        assertTrue(again.hasEntry(u));
        assertEquals(DOWNLOADED, again.getStatus(u));
        assertEquals(1234, again.getProgress(v));
        // Once its entries are merged, the podcast file is deleted off the test thread.
        await(() -> !app.getFileStreamPath("Podcast35519_cache.dat").exists());
        again.onDestroy();
        AppHost.settle();
        // onDestroy has written the merged map, v's entry included, to audio_cache.dat.
        assertEquals(STOPPED, AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat")).getStatus(v));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String u = url("/ok/other.mp3");
        cache.switchFile("a.dat");
        cache.download(u, false);
        // Switching files before the work runs: the result is still recorded in a.dat, and b.dat's
        // map knows nothing of u.
        cache.switchFile("b.dat");
        AppHost.settle();
        assertEquals(NONE, cache.getStatus(u));
        AudioCacheMap a = AudioCacheMap.read(app.getFileStreamPath("a.dat"));
        assertEquals(DOWNLOADED, a.getStatus(u));
        assertEquals("audio:/ok/other.mp3", read(a.getFilePath(u)));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheIntentsWorkAsOnStartCommandReadsThem() throws Exception {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        String u = url("/ok/intent.mp3"), v = url("/ok/later.mp3");
        // Start intents as another component sends them: the action name under X +
        // "AudioCache.action.", the URL in FROM_URI.
        app.startService(cacheIntent("DOWNLOAD").putExtra(X + "extra.FROM_URI", u));
        AppHost.settle();
        assertEquals(DOWNLOADED, cache.getStatus(u));
        // A screen binds and names the shared file: what the service gathered before is kept.
        cache.switchFile("audio_cache.dat");
        // SAVE_CACHE writes the current map to audio_cache.dat, which must now hold u.
        app.startService(cacheIntent("SAVE_CACHE"));
        AppHost.settle();
        File file = app.getFileStreamPath("audio_cache.dat");
        assertTrue(AudioCacheMap.read(file).hasEntry(u));
        String path = cache.getFilePath(u);
        app.startService(cacheIntent("DELETE").putExtra(X + "extra.FROM_URI", u));
        AppHost.settle();
        await(() -> !new File(path).exists() && !cache.hasEntry(u));
        // A map written to the file behind the service; v reads as STOPPED only if LOAD_CACHE
        // reads the file.
        AudioCacheMap written = new AudioCacheMap(null);
        written.setStatus(v, STOPPED);
        written.write(file);
        app.startService(cacheIntent("LOAD_CACHE"));
        AppHost.settle();
        assertEquals(STOPPED, cache.getStatus(v));
    }

    @Test
    public void corruptCacheFileIsReportedAndReplaced() throws Exception {
        File file = app.getFileStreamPath("audio_cache.dat");
        // The file does not parse as a cache map: switching to it broadcasts ERROR, and a later
        // download writes a valid map over it.
        Files.write(file.toPath(), "not a cache".getBytes("UTF-8"));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.switchFile("audio_cache.dat");
        AppHost.settle();
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        String u = url("/ok/fresh.mp3");
        cache.download(u, false);
        AppHost.settle();
        assertTrue(AudioCacheMap.read(file).hasEntry(u));
    }
}
