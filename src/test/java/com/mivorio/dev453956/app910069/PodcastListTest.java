/*
 * Drives the launcher's list screen under Robolectric: its rows, navigation drawer, context and
 * options menus, track-info dialog and refresh, plus SetRingtoneService started directly. A local
 * HttpServer on a free port serves a status page at /7.html; tests set its body and response code,
 * and hits counts requests. launch can first write a saved playlist file of given items, so the
 * screen loads those items. Helpers scroll to rows, open long-press menus and pick entries by
 * their label. Service starts, started activities, toasts and dialogs are read back from
 * Robolectric's shadows.
 */
package com.mivorio.dev453956.app910069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The list screen (Podcast35519) as the launcher starts it, its menus, track info and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * P is the package prefix used for class names and extras; RS prefixes SetRingtoneService's
     * actions and extra keys.
     */
    private static final String P = "com.mivorio.dev453956.app910069.", RS = P + "SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server reads these on its own thread while tests change them between
     * requests.
     */
    private volatile String page = "";
    private volatile int code = 200, hits;
    private ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws Exception {
        AppHost.newProcess();
        // Port 0 lets the system choose a free port; base below is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Every request counts a hit and gets code with page as its body. An empty page is
            // sent with length -1, which means no response body.
            hits++;
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The screen goes, so its receivers (LocalBroadcastManager outlives the test) hear no later test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    private static AudioItem item(String uri, String title, AudioItem.Type type) {
        // The description is "About " plus the title, which the track-info tests check in the
        // dialog.
        return new AudioItem(uri, title, "About " + title, null, null, null, 0, type);
    }

    /** Starts the launcher's activity; with items, a saved playlist of them is what it loads. */
    private Podcast35519 launch(AudioItem... items) throws Exception {
        if (items.length > 0) {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
            // Written under the file name the manager loads, so launch sees exactly these items.
            builder.path = "Podcast35519/podcast_playlist_910069_453956_35519";
            builder.items = Arrays.asList(items);
            // Stamped with the current time, so the load treats the file as fresh rather than
            // expanding it again.
            builder.timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast35519_playlist.json", 0))) {
                new Playlist.Store(builder.build()).write(out);
            }
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppHost.bindAudioServices();
        // The activity class comes from the launch intent, so a test always starts whichever
        // screen the launcher would.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        AppHost.settle();
        return (Podcast35519) controller.get();
    }

    private static void playable(String path) {
        // Registers a 60-second media item with no preparation delay at path, so the shadow player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs anything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void until(String what, BooleanSupplier done) throws Exception {
        // Polls up to 500 times, sleeping 10 ms and idling the looper each time, about five
        // seconds in all, for work finished on other threads.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static View row(Activity a, int position) {
        // Scrolls first, because findViewHolderForAdapterPosition returns null for a row that is
        // not laid out.
        list(a).scrollToPosition(position);
        idle();
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns the context menu it opens. */
    private static AlertDialog contextMenu(Activity a, int position) {
        row(a, position).performLongClick();
        idle();
        // The long press is expected to show an AlertDialog; the latest one is taken as the menu.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> entries(Activity a, int position) {
        AlertDialog menu = contextMenu(a, position);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            names.add(menu.getListView().getItemAtPosition(i).toString());
        }
        menu.dismiss();
        return names;
    }

    private static void choose(Activity a, int position, String entry) {
        // Reads the labels from one menu, then clicks by index on a freshly opened one, because
        // entries dismisses the menu it read.
        int index = entries(a, position).indexOf(entry);
        AlertDialog menu = contextMenu(a, position);
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    /** Chooses Track info on a row and waits for the info dialog showing that title (null: any). */
    private static View trackInfo(Activity a, int position, String title) throws Exception {
        choose(a, position, "Track info");
        // Polls because the info may be filled in from another thread. A null title accepts any
        // showing dialog that has a title view.
        until("track info " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && d.findViewById(R.id.title_text) != null
                    && (title == null || title.equals(text(d.getWindow().getDecorView(), R.id.title_text)));
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static Menu options(Activity a) {
        // The options menu is the one inflated into the toolbar.
        return ((Toolbar) a.findViewById(R.id.mivorio_toolbar)).getMenu();
    }

    private static void option(Activity a, int id) {
        options(a).performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void opensWithItsEpisodesAndTheDrawerOpensEachScreen() throws Exception {
        Podcast35519 a = launch();
        assertEquals("Podcast", a.getSupportActionBar().getTitle());
        String[] titles = app.getResources().getStringArray(R.array.Podcast35519_track_titles);
        assertEquals(titles.length, list(a).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(a, i), R.id.playlist_row_title));
        }
        DrawerLayout drawerLayout = (DrawerLayout) a.findViewById(R.id.mivorio_drawer);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.mivorio_toolbar);
        // Clicks the toolbar's image buttons, among them the navigation toggle that opens the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        for (int i = 0; i < 20; i++) {
            idle();
            drawerLayout.computeScroll(); // what each drawn frame does while the drawer slides
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        ListView drawer = (ListView) a.findViewById(R.id.mivorio_navigation_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            names.add(drawer.getItemAtPosition(i).toString());
        }
        assertEquals(Arrays.asList("Podcast", "Website", "News"), names);
        // Null first: choosing the screen already shown starts no activity.
        String[] screens = {null, "Website685176", "Website685190"};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(drawer).performItemClick(i);
            Intent started = shadowOf(a).getNextStartedActivity();
            // For classes in the app's package, the short class name starts with a dot, which
            // substring(1) drops.
            assertEquals(screens[i], started == null ? null : started.getComponent().getShortClassName().substring(1));
        }
    }

    @Test
    public void tappingAnEpisodeOpensTheEpisodeScreenOnIt() throws Exception {
        Podcast35519 a = launch();
        // Cleared first, so the check below shows that the tap itself makes the adapter's playlist
        // current.
        Podcast35519_PlaylistManager.setCurrentPlaylist(null);
        row(a, 1).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(P + "Podcast35519_Episode", started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        assertTrue(Podcast35519_PlaylistManager.getCurrentPlaylist() == ((PlaylistAdapter) list(a).getAdapter()).playlist);
    }

    @Test
    public void contextMenuEntriesDoWhatTheySay() throws Exception {
        String one = base + "one.mp3", two = base + "two.mp3", extra = P + "extra.";
        Podcast35519 a = launch(item(one, "One", AudioItem.Type.REMOTE), item(two, "Two", AudioItem.Type.REMOTE));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // The context menu's title is the row's item title.
        assertEquals("One", shadowOf(contextMenu(a, 0)).getTitle().toString());
        choose(a, 0, "Share");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to One " + one, share.getStringExtra(Intent.EXTRA_TEXT));
        choose(a, 0, "Download and play");
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader", download.getComponent().getClassName());
        assertEquals(one, download.getStringExtra(extra + "FROM_URI"));
        assertTrue(download.getBooleanExtra(extra + "AUTOPLAY", false) && download.hasExtra(extra + "AUTOPLAY_INTENT"));
        // Set directly on the cache service so that row 0's menu offers Cancel download.
        cache.setStatus(one, CacheItem.CacheItemStatus.DOWNLOADING);
        choose(a, 0, "Cancel download");
        download = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", download.getAction());
        assertEquals(one, download.getStringExtra(extra + "FROM_URI"));
        choose(a, 1, "Download");
        download = shadowOf(app).getNextStartedService();
        assertEquals(two, download.getStringExtra(extra + "FROM_URI"));
        assertFalse(download.getBooleanExtra(extra + "AUTOPLAY", true));
        choose(a, 1, "Stream");
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AppHost.service(AudioService.class).getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(extra + "TRACK_INDEX", -1));
        // With progress at 5000, Rewind is expected to set it back to 0.
        cache.setProgress(two, 5000);
        choose(a, 1, "Rewind");
        assertEquals(0, cache.getProgress(two));
    }

    @Test
    public void contextMenuEntriesFollowTheCacheStatus() throws Exception {
        String uri = base + "one.mp3";
        Podcast35519 a = launch(item(uri, "One", AudioItem.Type.REMOTE));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // With no cache status, all download and play entries are offered; each later status
        // narrows or changes the list.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share", "Track info"), entries(a, 0));
        cache.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
        assertEquals(Arrays.asList("Download", "Share", "Track info"), entries(a, 0));
        cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download", "Share", "Track info"), entries(a, 0));
        cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setPersistent(uri, true);
        cache.setProgress(uri, 5000);
        // Downloaded, persistent and with progress 5000, the row offers Play, Rewind and Delete
        // download.
        assertEquals(Arrays.asList("Play", "Rewind", "Delete download", "Share", "Track info"), entries(a, 0));
    }

    @Test
    public void optionsMenuEntries() throws Exception {
        File file = new File(app.getFilesDir(), "one.mp3");
        playable(file.getPath());
        Podcast35519 a = launch(item(file.getPath(), "One", AudioItem.Type.LOCAL_FILE));
        AudioService player = AppHost.service(AudioService.class);
        option(a, R.id.share);
        // With nothing playing, the share text names only the podcast.
        assertEquals("Listening to Podcast", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(a, R.id.stop);
        assertEquals(player.getStopAction(), shadowOf(app).getNextStartedService().getAction());
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < ids.length; i++) {
            option(a, ids[i]);
            assertEquals(modes[i], player.getPlaylist().repeatMode);
            // Each mode is applied to the player's playlist and also stored under REPEAT_MODE in
            // the preferences file shown.
            assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        }
        // The repeat button steps on from the current mode: one, all, off.
        for (Playlist.RepeatMode mode : modes) {
            // The options loop left the mode at OFF, so three clicks step ONE_TRACK, ALL_TRACKS,
            // OFF.
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
        option(a, R.id.preferences);
        assertEquals(P + "PodcastPreferences", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        option(a, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.play).performClick();
        AppHost.settle();
        // Rebuilds the options menu so goto_current_track becomes visible now that a track is
        // playing.
        a.supportInvalidateOptionsMenu();
        idle();
        assertTrue(options(a).findItem(R.id.goto_current_track).isVisible());
        option(a, R.id.goto_current_track);
        Intent episode = shadowOf(a).getNextStartedActivity();
        assertEquals(P + "Podcast35519_Episode", episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
        option(a, R.id.share);
        // While a track plays, the share text names that track and its path.
        assertEquals("Listening to One " + file.getPath(), shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsTheSpinnerWhileExpanding() throws Exception {
        Podcast35519 a = launch(item(base + "one.mp3", "One", AudioItem.Type.REMOTE));
        // Before a refresh, the item has no action view.
        assertNull(MenuItemCompat.getActionView(options(a).findItem(R.id.refresh)));
        option(a, R.id.refresh);
        // During the expansion, the item shows a ProgressBar. After settling it is gone, and the
        // list holds the three resource tracks instead of the single saved item.
        assertTrue(MenuItemCompat.getActionView(options(a).findItem(R.id.refresh)) instanceof ProgressBar);
        AppHost.settle();
        assertNull(MenuItemCompat.getActionView(options(a).findItem(R.id.refresh)));
        assertEquals(3, list(a).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The status page body the dialog reads its online state, listener counts, bitrate and
        // song from.
        page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        Podcast35519 a = launch(item(base + ";stream.mp3", "Radio", AudioItem.Type.LIVE_STREAM));
        // The title line joins the item title and the song from the page, with a blank line
        // between them.
        View info = trackInfo(a, 0, "Radio\n\nArtist - Song");
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online") && status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAFileShowsItsEmbeddedTitle() throws Exception {
        File file = new File(app.getFilesDir(), "tagged.mp3");
        // Only the title tag is registered, so that is what the dialog adds under the item title.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded");
        trackInfo(launch(item(file.getPath(), "Tagged", AudioItem.Type.LOCAL_FILE)), 0, "Tagged\n\nEmbedded");
    }

    @Test
    public void trackInfoOfAnEmptyResultShowsTheItemsOwnTitleAndDescription() throws Exception {
        File file = new File(app.getFilesDir(), "bare.mp3");
        // No metadata is registered for this path, so only the item's own title and description
        // are shown.
        View info = trackInfo(launch(item("file://" + file.getPath(), "Bare", AudioItem.Type.LOCAL_FILE)), 0, "Bare");
        assertEquals("About Bare", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** The info dialog is shown again for each request (Robolectric prepares a kept dialog only once). */
    @Test
    public void trackInfoOfAFailingOrEmptyStatusPageShowsTheItemAndIsNotFetchedAgain() throws Exception {
        // The first status request fails with a 500.
        code = 500;
        page = "broken";
        Podcast35519 a = launch(item(base + ";a", "Radio A", AudioItem.Type.LIVE_STREAM), item(base + ";b", "Radio B", AudioItem.Type.LIVE_STREAM));
        View info = trackInfo(a, 0, "Radio A");
        assertEquals("About Radio A", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        code = 200;
        page = "<html><body></body></html>";
        // Trace: the failed fetch for row 0 left hits at 1, and reopening row 0 keeps it at 1. Row
        // 1's first open fetches (2); its second open does not.
        int[] rows = {0, 1, 1};
        int[] fetched = {1, 2, 2};
        for (int i = 0; i < rows.length; i++) {
            // Dismissed first, so the latest dialog seen by trackInfo is the one opened next.
            ShadowDialog.getLatestDialog().dismiss();
            trackInfo(a, rows[i], null);
            assertEquals(fetched[i], hits);
        }
    }

    @Test
    public void setRingtoneServiceSetsTheDefaultAndReports() throws Exception {
        File track = new File(app.getFilesDir(), "bell.ogg");
        // A four-byte file, so the copy check below can compare every byte.
        Files.write(track.toPath(), new byte[] {1, 2, 3, 4});
        // results collects the broadcasts with either action, in the order they arrive.
        List<Intent> results = AppHost.record(RS + "RINGTONE_SET", RS + "ERROR");
        AudioItem[] items = {item(track.getPath(), "Bell", AudioItem.Type.LOCAL_FILE), item("/nowhere/gone.ogg", "Gone", AudioItem.Type.LOCAL_FILE)};
        for (AudioItem audioItem : items) {
            app.startService(new Intent(app, SetRingtoneService.class).putExtra(RS + "AUDIO_ITEM", audioItem)
                    .putExtra(RS + "AUDIO_FOLDER", "").putExtra(RS + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
            AppHost.settle();
        }
        // The reports arrive from elsewhere, so the test polls until both are in.
        until("two reports", () -> results.size() == 2);
        // If the first report is not RINGTONE_SET, its error message becomes the failure text.
        assertEquals(results.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"), RS + "RINGTONE_SET", results.get(0).getAction());
        byte[] copied = new byte[8];
        // Reads the new default notification sound through the content resolver: exactly four
        // bytes, then end of stream.
        try (InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))) {
            assertEquals(4, copy.read(copied));
            assertEquals(-1, copy.read());
        }
        assertTrue(Arrays.equals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(copied, 4)));
        // The missing file gives an ERROR report whose message names it.
        assertEquals(RS + "ERROR", results.get(1).getAction());
        assertTrue(results.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("gone.ogg"));
    }

    @Test
    public void listFollowsThePlayer() throws Exception {
        File one = new File(app.getFilesDir(), "one.mp3"), two = new File(app.getFilesDir(), "two.mp3");
        playable(one.getPath());
        playable(two.getPath());
        Podcast35519 a = launch(item(one.getPath(), "One", AudioItem.Type.LOCAL_FILE), item(two.getPath(), "Two", AudioItem.Type.LOCAL_FILE));
        // Before playing, the playing marker of the first row is invisible.
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.playlist_row_marker).getVisibility());
        a.findViewById(R.id.play).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.playlist_row_marker).getVisibility());
        a.findViewById(R.id.next).performClick();
        AppHost.settle();
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.playlist_row_marker).getVisibility());
        // After next, the marker moves from row 0 to row 1.
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.playlist_row_marker).getVisibility());
    }

    @Test
    public void listFollowsTheCache() throws Exception {
        String uri = base + "one.mp3";
        Podcast35519 a = launch(item(uri, "One", AudioItem.Type.REMOTE));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADING);
        assertEquals("Downloading", text(row(a, 0), R.id.playlist_row_status));
        // The status changes while the screen is stopped. The test expects the row, after restart,
        // to move from Downloading to Stopped.
        controller.pause().stop();
        cache.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
        controller.restart().start().resume();
        AppHost.settle();
        until("sync", () -> "Stopped".equals(text(row(a, 0), R.id.playlist_row_status)));
    }

    @Test
    public void theScrollRowSurvivesAPause() throws Exception {
        AudioItem[] items = new AudioItem[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = item(base + i + ".mp3", "Episode " + i, AudioItem.Type.REMOTE);
        }
        Podcast35519 a = launch(items);
        ((LinearLayoutManager) list(a).getLayoutManager()).scrollToPositionWithOffset(25, 0);
        idle();
        controller.pause().stop().destroy();
        AppHost.settle();
        // Called with no items, launch writes no file, so the new screen loads the same 40 items
        // and is expected to return near row 25.
        Podcast35519 b = launch();
        idle();
        LinearLayoutManager layout = (LinearLayoutManager) list(b).getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= 25 && 25 <= layout.findLastVisibleItemPosition());
        // A first visible position above 0 shows the list did not simply restart at the top.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void shareTextForms() throws Exception {
        String u = base + "x.mp3";
        Podcast35519 a = launch(new AudioItem(u, "T", null, "Ann", "Live", "2003-06-10", 0, AudioItem.Type.REMOTE),
                new AudioItem(u, "T", null, null, "Live", "2003-06-10", 0, AudioItem.Type.REMOTE),
                new AudioItem(u, "T", null, null, null, "2003-06-10", 0, AudioItem.Type.REMOTE),
                new AudioItem(u, "T", null, "Ann", null, null, 0, AudioItem.Type.REMOTE),
                new AudioItem(u, "", null, "Ann", null, null, 0, AudioItem.Type.REMOTE));
        // The fourth, fifth and sixth constructor values appear in order in parentheses, with
        // "2003-06-10" shown as "Jun 10, 2003". Missing values are skipped, and an empty title
        // leaves only the URI.
        String[] expected = {"T (Ann, Live, Jun 10, 2003) " + u, "T (Live, Jun 10, 2003) " + u, "T (Jun 10, 2003) " + u,
                "T (Ann) " + u, u};
        for (int i = 0; i < expected.length; i++) {
            choose(a, i, "Share");
            assertEquals("Listening to " + expected[i], shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refusedStoragePermissionSetsNoSound() throws Exception {
        Podcast35519 a = launch();
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request codes 1 to 3, each answered once with a denial and once with an empty result
        // array.
        for (int type = 1; type <= 3; type++) {
            a.onRequestPermissionsResult(type, permission, new int[] {PackageManager.PERMISSION_DENIED});
            a.onRequestPermissionsResult(type, permission, new int[0]);
        }
        idle();
        // No service start and no toast may follow from any of these results.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowToast.getLatestToast());
    }
}
