/*
 * Robolectric tests of the episode screen, driven the way the list screen drives it, against the
 * app's audio player and cache services. Each test starts a fresh app host and binds the audio
 * services, then opens the screen with open(). open() installs a playlist of generated AudioItems
 * as the current playlist and launches the screen with a TRACK_INDEX intent, and show() delivers
 * later intents to the same activity. Tests act through clicks, menu items, context menus and the
 * seek bar listener. They check the screen's text views, the service starts captured by started()
 * and find(), and the state of the AudioService. The download tests serve bytes from a local
 * HttpServer, using latches to hold back data, and awaitStatus polls the main looper while the
 * services work on other threads.
 */
package com.mivorio.dev453956.app910069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The episode screen, opened as the list screen opens it, with the real player and cache services bound. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * This prefix is put in front of the intent action and extra names below to form the full
     * names the screen uses.
     */
    private static final String X = "com.mivorio.dev453956.app910069.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is set by open(); show() needs open() to have been called first.
     */
    private ActivityController<Podcast35519_Episode> controller;
    private Podcast35519_Episode screen;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.bindAudioServices();
    }

    private static AudioItem item(String uri, AudioItem.Type type) {
        // Each item's title, description and date come from the given uri in a fixed pattern,
        // which is why the tests can predict texts such as "Title " + uri or "Jan 2, 2020".
        return new AudioItem(uri, "Title " + uri, "About " + uri, null, null, "2020-01-02", 90, type);
    }

    /** Opens track index of a playlist of the items the way Podcast35519.onItemClick does. */
    private Podcast35519_Episode open(int index, AudioItem... items) {
        // The builder's fields are set directly and then built, and the result becomes the static
        // current playlist that the screen reads when it starts.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Podcast35519/test_playlist";
        builder.items = Arrays.asList(items);
        builder.detailClassName = Podcast35519_Episode.class.getName();
        Podcast35519_PlaylistManager.setCurrentPlaylist(builder.build());
        // The intent carries only the index; the screen takes the tracks from the current playlist
        // installed above.
        Intent intent = new Intent(app, Podcast35519_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", index);
        controller = Robolectric.buildActivity(Podcast35519_Episode.class, intent).setup();
        AppHost.settle();
        return screen = controller.get();
    }

    /** Hands the running screen a new intent for track index, as the list does when the screen is on top. */
    private void show(int index) {
        // newIntent reaches the activity that is already running rather than building a new one,
        // so the screen has to refresh its views from the new index.
        controller.newIntent(new Intent(app, Podcast35519_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", index));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Every service start since the last call. */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        // Robolectric queues every started-service intent. Draining the queue here means a call
        // made just before an action discards earlier starts, and the next call returns only the
        // starts that action made.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    private static Intent find(List<Intent> intents, Class<?> service, String action) {
        for (Intent intent : intents) {
            // A null action matches any action of that service, which is how the download starts
            // are found whatever their action.
            if (intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    private MenuItem menuItem(int id) {
        // Invalidating and then idling the looper rebuilds the toolbar menu, so each item's
        // visibility reflects the screen's current state before the item is looked up.
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.toolbar.getMenu().findItem(id);
    }

    private void select(int id) {
        // The assertion requires the screen to report the item as handled.
        assertTrue(screen.onOptionsItemSelected(menuItem(id)));
    }

    /** The context menu of a player button, as a long press builds it. */
    private Menu contextMenu(int buttonId) throws Exception {
        // ContextMenuBuilder is an internal platform class, so it is built by reflection, and the
        // button is then asked to fill the menu.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        screen.findViewById(buttonId).createContextMenu(menu);
        return menu;
    }

    /** Lets the main looper run (the services work on their own threads) until the status line reads expected. */
    private void awaitStatus(String expected) throws InterruptedException {
        // The loop runs at most 500 rounds of 20 ms, about ten seconds. Because the check uses
        // startsWith, "Downloading" also matches later texts such as "Downloading 2".
        for (int i = 0; i < 500 && !text(R.id.status_text).startsWith(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message holds the last status text, so a timeout shows what the line read instead.
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith(expected));
    }

    /** Opens a local track the player can open (and another after it), and plays it through the real player. */
    private AudioService playLocal(String path) {
        // Media info (duration 90000 ms, no preparation delay) is registered only for path; the
        // second track, path + "2", gets none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(90000, 0));
        open(0, item(path, AudioItem.Type.LOCAL_FILE), item(path + "2", AudioItem.Type.LOCAL_FILE));
        screen.findViewById(R.id.play).performClick();
        AppHost.settle();
        // AppHost supplies the service instance, so the test can ask the player itself whether it
        // is playing.
        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        return player;
    }

    @Test
    public void listOpensTheTappedTrack() {
        Podcast35519 list = Robolectric.buildActivity(Podcast35519.class).setup().get();
        AppHost.settle();
        // Index 1 picks the second episode of the list's own playlist; the intent the list started
        // is then used to build the episode screen.
        list.onItemClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        screen = Robolectric.buildActivity(Podcast35519_Episode.class, intent).setup().get();
        AppHost.settle();
        assertEquals("Episode 2: Getting started", text(R.id.title_text));
        // The track line shows the 1-based position and the playlist size, so index 1 of 3 reads
        // "2 of 3".
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("First steps, one at a time.", text(R.id.description_text));
    }

    @Test
    public void showsDateDurationAndSavedPosition() {
        String uri = "http://127.0.0.1:9/shows.mp3";
        // The saved position is set before opening, so the screen must show 45000 ms as "0:45" and
        // as the seek bar progress.
        AppHost.service(AudioCacheService.class).setProgress(uri, 45000);
        open(1, item("/sdcard/first.mp3", AudioItem.Type.LOCAL_FILE), item(uri, AudioItem.Type.REMOTE));
        assertEquals("Title " + uri, text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("About " + uri, text(R.id.description_text));
        assertEquals("Jan 2, 2020", text(R.id.date_text));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals("0:45", text(R.id.time_current));
        assertEquals(45000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void newIntentShowsItsTrack() {
        open(0, item("/sdcard/a.mp3", AudioItem.Type.LOCAL_FILE), item("/sdcard/b.mp3", AudioItem.Type.LOCAL_FILE));
        // Here the saved position is set after the screen has opened, so only the newIntent path
        // can pick it up.
        AppHost.service(AudioCacheService.class).setProgress("/sdcard/b.mp3", 45000);
        show(1);
        assertEquals("Title /sdcard/b.mp3", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void trackIndexOutOfRangeShowsNothingAndPlaysNothing() {
        // Index 2 is one past the end of a two-track playlist.
        open(2, item("/sdcard/c.mp3", AudioItem.Type.LOCAL_FILE), item("/sdcard/d.mp3", AudioItem.Type.LOCAL_FILE));
        assertEquals("", text(R.id.title_text));
        // This discards the starts made while opening, so the check below sees only what the click
        // starts.
        started();
        screen.findViewById(R.id.play).performClick();
        assertNull(find(started(), AudioService.class, X + "audio.action.PLAY"));
    }

    @Test
    public void playStreamsByDefault() {
        // No DEFAULT_PLAY_MODE is set here, so a remote track plays straight away without a
        // download first.
        open(0, item("http://127.0.0.1:9/stream.mp3", AudioItem.Type.REMOTE));
        started();
        screen.findViewById(R.id.play).performClick();
        Intent play = find(started(), AudioService.class, X + "audio.action.PLAY");
        assertEquals(0, play.getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertEquals(2, play.getIntExtra(X + "extra.PLAYER_TYPE", -1));
        assertEquals("Streaming", text(R.id.status_text));
    }

    @Test
    public void downloadFirstModeDownloadsOnlyWhatIsNotLocalOrKept() {
        // commit writes the preference synchronously, so it is in place before the screen opens
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String kept = "http://127.0.0.1:9/kept.mp3", fresh = "http://127.0.0.1:9/fresh.mp3";
        open(0, item("/sdcard/local.mp3", AudioItem.Type.LOCAL_FILE), item("asset.mp3", AudioItem.Type.ASSET),
                item(kept, AudioItem.Type.REMOTE), item(fresh, AudioItem.Type.REMOTE));
        AppHost.service(AudioCacheService.class).setPersistent(kept, true);
        // Tracks 0 to 2 (a local file, an asset and the kept remote file) must each play at their
        // own index with no download. Only track 3, the fresh remote file, must start a download
        // of its uri instead of playing.
        for (int index = 0; index < 4; index++) {
            show(index);
            // Each pass first drains earlier starts, so the two lookups see only what that click
            // started.
            started();
            screen.findViewById(R.id.play).performClick();
            List<Intent> intents = started();
            Intent play = find(intents, AudioService.class, X + "audio.action.PLAY");
            Intent download = find(intents, FileDownloader.class, null);
            if (index < 3) {
                assertEquals(index, play.getIntExtra(X + "extra.TRACK_INDEX", -1));
                assertNull(download);
            } else {
                assertNull(play);
                assertEquals(fresh, download.getStringExtra(X + "extra.FROM_URI"));
            }
        }
    }

    @Test
    public void pauseHandsOnPauseAndTheTimeBlinks() {
        AudioService player = playLocal("/sdcard/pause.mp3");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertTrue(player.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The paused time blinks every 500 ms: hidden after the first half-second, shown again
        // after the next.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        // another track of the playlist is not the paused one
        show(1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        AudioService player = playLocal("/sdcard/seek.mp3");
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, which stands for the user's drag;
        // 30000 ms must move the player and read "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AppHost.settle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void playbackMenuStopsRewindsAndGoesToTheCurrentTrack() throws Exception {
        AudioService player = playLocal("/sdcard/menu.mp3");
        // Seeking to 20000 ms first means the rewind below can be seen as the position dropping
        // under 1000.
        player.seekTo(20000);
        // While a track is playing, the pause button's context menu must offer items 16 and 17 but
        // not item 15.
        Menu menu = contextMenu(R.id.pause);
        assertNotNull(menu.findItem(16));
        assertNotNull(menu.findItem(17));
        assertNull(menu.findItem(15));
        show(1);
        // With track 2 shown while track 1 plays, the menu must offer a way back to the playing
        // track, and selecting it shows "1 of 2".
        assertTrue(menuItem(R.id.goto_current_track).isVisible());
        select(R.id.goto_current_track);
        assertEquals("1 of 2", text(R.id.track_text));
        select(R.id.rewind);
        AppHost.settle();
        assertTrue(player.getCurrentPosition() < 1000);
        select(R.id.stop);
        AppHost.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void shareAndPreferencesMenus() {
        String uri = "http://127.0.0.1:9/share.mp3";
        open(0, item(uri, AudioItem.Type.REMOTE));
        select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins the title, the date in brackets and the uri, in that order.
        assertEquals("Listening to Title " + uri + " (Jan 2, 2020) " + uri, share.getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.preferences);
        // The preferences item must start the PodcastPreferences activity.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadMenusFollowTheCacheAndProgressShows() throws Exception {
        // The server sends 0.5 MiB, then (once the screen shows the DOWNLOADING status) up to
        // 2.5 MiB, which passes the 2 MiB progress step, then holds back the rest.
        final CountDownLatch more = new CountDownLatch(1), rest = new CountDownLatch(1);
        // size is 3 MiB (3145728 bytes), which is also the declared content length; the handler
        // writes 0.5 + 2 + 0.5 MiB in total.
        final int size = 3 << 20;
        // Port 0 lets the system pick a free port, which is read back when the uri is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, size);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[512 << 10]);
                out.flush();
                try {
                    more.await(60, TimeUnit.SECONDS);
                    out.write(new byte[size - (1024 << 10)]);
                    out.flush();
                    rest.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                out.write(new byte[512 << 10]);
                out.close();
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ep.mp3";
            open(0, item(uri, AudioItem.Type.REMOTE));
            // Before anything is cached, the menu must offer download and not delete.
            assertTrue(menuItem(R.id.download).isVisible());
            assertFalse(menuItem(R.id.delete).isVisible());
            started();
            select(R.id.download);
            shadowOf(Looper.getMainLooper()).idle();
            // The status must read this before the download service has been handed the intent.
            assertEquals("Waiting to download", text(R.id.status_text));
            assertTrue(menuItem(R.id.cancel_download).isVisible());
            // FileDownloader downloads on its own thread; only the main looper is run while the server holds back the rest
            for (Intent intent : started()) {
                // Each recorded start goes to the service instance that AppHost holds, with start
                // id 1.
                AppHost.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
            awaitStatus("Downloading");
            more.countDown();
            awaitStatus("Downloading 2");
            ProgressBar progress = (ProgressBar) screen.findViewById(R.id.download_progress);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // The bar counts KiB, so 3 MiB gives a maximum of 3072, and after 2.5 MiB the progress
            // must be between 2048 and 3072.
            assertEquals(3072, progress.getMax());
            assertTrue(progress.getProgress() >= 2048 && progress.getProgress() < 3072);
            rest.countDown();
            AppHost.settle();
            awaitStatus("Downloaded");
            // Once the download has finished, the bar must be gone and the menu must offer delete
            // instead of download.
            assertEquals(View.GONE, progress.getVisibility());
            assertFalse(menuItem(R.id.download).isVisible());
            assertTrue(menuItem(R.id.delete).isVisible());
            select(R.id.delete);
            awaitStatus("Deleted");
        } finally {
            // Releasing both latches here means a failed assertion does not leave the handler
            // thread waiting up to 60 s on each before the server stops.
            more.countDown();
            rest.countDown();
            server.stop(0);
        }
    }

    @Test
    public void playButtonContextMenuOffersTheTrackActions() throws Exception {
        String fresh = "http://127.0.0.1:9/context.mp3", kept = "http://127.0.0.1:9/context-kept.mp3";
        open(0, item(fresh, AudioItem.Type.REMOTE), item(kept, AudioItem.Type.REMOTE));
        // Only the second track is marked as kept, so the two context menus must differ.
        AppHost.service(AudioCacheService.class).setPersistent(kept, true);
        Menu menu = contextMenu(R.id.play);
        assertNotNull(menu.findItem(11));
        assertNotNull(menu.findItem(14));
        assertNull(menu.findItem(19));
        started();
        // Item 12 must start a download of the fresh track's uri, and item 13 from a newly built
        // menu must start the downloader's CANCEL action.
        screen.onContextItemSelected(menu.findItem(12));
        assertEquals(fresh, find(started(), FileDownloader.class, null).getStringExtra(X + "extra.FROM_URI"));
        screen.onContextItemSelected(contextMenu(R.id.play).findItem(13));
        assertNotNull(find(started(), FileDownloader.class, X + "FileDownloader.action.CANCEL"));
        show(1);
        menu = contextMenu(R.id.play);
        // For the kept track, item 12 is absent, item 19 is present, and item 15 must start
        // playback at index 1.
        assertNull(menu.findItem(12));
        assertNotNull(menu.findItem(19));
        screen.onContextItemSelected(menu.findItem(15));
        assertEquals(1, find(started(), AudioService.class, X + "audio.action.PLAY").getIntExtra(X + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void errorBroadcastsShowInTheStatusLine() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 tells HttpExchange to send no body, so the download must fail on
                // the 404 status alone.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
            // Unlike in playLocal, no media info is registered for the second track's path.
            open(0, item(uri, AudioItem.Type.REMOTE), item("/sdcard/unplayable.mp3", AudioItem.Type.LOCAL_FILE));
            select(R.id.download);
            AppHost.settle();
            // Only the prefix is checked here; the player's error on the local file must read
            // exactly "Error".
            awaitStatus("Error: ");
            // The player cannot open the local file: its ERROR broadcast shows too
            show(1);
            screen.findViewById(R.id.play).performClick();
            AppHost.settle();
            assertEquals("Error", text(R.id.status_text));
        } finally {
            server.stop(0);
        }
    }
}
