/*
 * Tests how the list screen gets its playlist. With the expandable setting off, it is built
 * straight from resource arrays; otherwise Podcast35519_PlaylistManager loads, expands and saves
 * it and reports each step as a local broadcast. A receiver registered in setUp logs each
 * broadcast as its short action name plus a status, and the tests compare that log in order. The
 * TestResources shadow can force the expandable setting off. It can also park the manager's
 * background worker inside its first string-array read, so a test can act while an expansion runs
 * and then release it by opening gate. Every screen launched is kept and torn down in tearDown.
 */
package com.mivorio.dev453956.app910069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist of the list screen: built inline, or loaded, expanded and saved by the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.TestResources.class)
public class PlaylistManagerTest {
    /**
     * PM prefixes the manager's action names and EXTRA its extra keys. The recorder strips PM plus
     * 10 characters (the length of "broadcast.") from each action.
     */
    private static final String FILE = "Podcast35519_playlist.json", PM = "com.mivorio.dev453956.app910069.Podcast35519.PlaylistManager.",
            EXTRA = "com.mivorio.dev453956.app910069.PlaylistManager.extra.";
    /**
     * The row titles the tests expect, in order, whenever the list comes from the app's track
     * arrays.
     */
    private static final List<String> TITLES = Arrays.asList("Episode 1: Welcome", "Episode 2: Getting started", "Episode 3: Questions and answers");

    /**
     * Stands in for a resource override: with expandable false the app's playlist setting reads
     * false; a set hold stops the manager's worker in its first getStringArray (inside EXPAND).
     */
    @Implements(Resources.class)
    public static class TestResources extends ShadowResources {
        /**
         * Volatile because hold is read on the manager's worker thread while the test thread sets
         * it.
         */
        static volatile boolean expandable = true;
        /**
         * hold is the latch the parked worker waits on. held is counted down once the worker has
         * stopped, so the test knows it is parked before acting.
         */
        static volatile CountDownLatch hold, held;
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only the expandable setting is forced to false. Every other id, and this one while
            // expandable is true, goes to the real implementation.
            return (expandable || id != R.bool.Podcast35519_playlist_expandable)
                    && reflector(Real.class, real).getBoolean(id);
        }

        @Implementation
        protected String[] getStringArray(int id) throws InterruptedException {
            // Read once into a local so that clearing the field below cannot change which latch is
            // awaited.
            CountDownLatch h = hold;
            // Only a non-main thread is held, so string-array reads on the main thread pass
            // straight through.
            if (h != null && Looper.myLooper() != Looper.getMainLooper()) {
                // Cleared before waiting, so only the first worker read is held; later reads in
                // the same expansion go through.
                hold = null;
                held.countDown();
                // Waits at most ten seconds, so a test that never opens gate still finishes rather
                // than hanging.
                h.await(10, TimeUnit.SECONDS);
            }
            return reflector(Real.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct boolean getBoolean(int id);
            @Direct String[] getStringArray(int id);
        }
    }

    private Application app;
    /**
     * The latch given to TestResources.hold; tearDown opens it too, so a still-parked worker is
     * released at the end of every test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every screen started by launch, so tearDown can destroy the ones a test did not leave.
     */
    private final List<ActivityController<Podcast35519>> screens = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    /**
     * Logs each broadcast in a form such as "PLAYLIST_NOT_LOADED NOT_FOUND": the action without PM
     * and "broadcast.", then the STATUS extra when present.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For PLAYLIST_LOADED, the logged status is whatever readStatus returns at that
            // moment, replacing any STATUS extra.
            if (intent.getAction().endsWith("PLAYLIST_LOADED")) {
                status = Podcast35519_PlaylistManager.readStatus(app).name();
            }
            heard.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releases any parked worker first, so the screens and services below can wind down before
        // settling.
        gate.countDown();
        // The shadow's fields are static and outlive the test, so they are reset here for the next
        // test.
        TestResources.hold = null;
        TestResources.expandable = true;
        for (ActivityController<Podcast35519> screen : screens) {
            screen.pause().stop().destroy();
        }
        AppHost.settle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Starts the list screen as the launcher does. */
    private Podcast35519 launch(boolean settle) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppHost.bindAudioServices();
        ActivityController<Podcast35519> screen = Robolectric.buildActivity(Podcast35519.class, intent).setup();
        screens.add(screen);
        // With settle false, queued work is left for the test to run, as
        // statusIsReadableFromAnotherScreenWhileExpanding does with deliverStarts.
        if (settle) {
            AppHost.settle();
        }
        return screen.get();
    }

    /** The user leaves the screen (which saves the playlist). */
    private void leave() {
        // Destroys the oldest screen. The broadcasts this triggers are cleared, so the next
        // launch's log starts empty.
        screens.remove(0).pause().stop().destroy();
        AppHost.settle();
        heard.clear();
    }

    private static List<String> rows(Podcast35519 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only rows that are laid out; with three tracks, all fit on screen.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.playlist_row_title)).getText().toString());
        }
        return titles;
    }

    private JSONObject savedFile() throws Exception {
        // The saved playlist lives in the app's private files under FILE, stored as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
    }

    private void setSavedTimestamp(long timestamp) throws Exception {
        // Rewrites only the timestamp, so the next load judges the same items by a different age.
        JSONObject json = savedFile().put("timestamp", timestamp);
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** Hands the started intents to the services without running the manager's worker to the end. */
    private void deliverStarts(boolean wantManager) throws Exception {
        Intent intent;
        // Drains every service start the shadow has queued and calls onStartCommand directly on
        // the service instance, with start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // When wantManager is false, any start aimed at the playlist manager fails the test.
            assertFalse("the manager was started", !wantManager && intent.getComponent().getClassName().equals(Podcast35519_PlaylistManager.class.getName()));
            AppHost.service(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class)).onStartCommand(intent, 0, 1);
        }
    }

    /** Refresh on the screen; the manager's worker waits inside the expansion until gate opens. */
    private void refreshAndHoldWorker(Podcast35519 screen) throws Exception {
        // held is fresh for each call and is set before hold, so when the worker sees hold it
        // always finds the matching held.
        TestResources.held = new CountDownLatch(1);
        TestResources.hold = gate;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        deliverStarts(true);
        // Fails the test if the worker has not reached the parked read within ten seconds.
        assertTrue(TestResources.held.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void notExpandableBuildsTheListFromTheTrackArrays() {
        // With the setting forced off, the test expects no manager status, no saved file, and a
        // list built from the track arrays.
        TestResources.expandable = false;
        Podcast35519 screen = launch(true);
        assertEquals(TITLES, rows(screen));
        assertEquals(PlaylistStatus.UNKNOWN, Podcast35519_PlaylistManager.readStatus(app));
        assertFalse(app.getFileStreamPath(FILE).exists());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The tap makes the inline playlist current, so its third item can be checked for its URI
        // and REMOTE type.
        Playlist playlist = Podcast35519_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        assertEquals("https://podcast.example.com/episodes/episode3.mp3", playlist.getItem(2).uri);
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
    }

    @Test
    public void firstStartFindsNoFileThenExpandsAndSaves() throws Exception {
        Podcast35519 screen = launch(true);
        // On first start there is no file. The load reports NOT_FOUND, then the expansion runs and
        // its result is saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(TITLES, rows(screen));
        assertEquals(3, savedFile().getJSONArray("items").length());
        assertEquals(PlaylistStatus.SAVED, Podcast35519_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleFileIsExpandedAndSavedAgain() throws Exception {
        launch(true);
        leave();
        long start = System.currentTimeMillis();
        // Two days (2 × 86,400,000 ms) before now; the test expects the relaunch to report this
        // file as STALE.
        setSavedTimestamp(start - 2 * 86400000L);
        Podcast35519 screen = launch(true);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(TITLES, rows(screen));
        // Saving again stamps a time no earlier than start, which was taken before the relaunch.
        assertTrue(savedFile().getLong("timestamp") >= start);
    }

    @Test
    public void laterStartLoadsTheSavedItems() throws Exception {
        launch(true);
        // Copied so the comparison below does not depend on the first playlist's list staying the
        // same.
        List<AudioItem> expanded = new ArrayList<>(Podcast35519_PlaylistManager.getCurrentPlaylist().items);
        leave();
        Podcast35519 screen = launch(true);
        // A fresh file is loaded and then saved again, without an expansion in between.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), heard);
        Playlist loaded = Podcast35519_PlaylistManager.getCurrentPlaylist();
        assertEquals(FILE, loaded.source);
        assertEquals(expanded, loaded.items);
        assertEquals(TITLES, rows(screen));
    }

    @Test
    public void refreshExpandsAgain() {
        Podcast35519 screen = launch(true);
        Playlist before = Podcast35519_PlaylistManager.getCurrentPlaylist();
        heard.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        AppHost.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // Refresh replaces the playlist object, but the same resources give equal items.
        assertNotSame(before, Podcast35519_PlaylistManager.getCurrentPlaylist());
        assertEquals(before.items, Podcast35519_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void statusIsReadableFromAnotherScreenWhileExpanding() throws Exception {
        // The first screen's refresh leaves the worker parked mid-expansion before a second screen
        // starts.
        refreshAndHoldWorker(launch(true));
        Podcast35519 other = launch(false);
        deliverStarts(false); // the busy manager is not asked to load
        assertEquals(PlaylistStatus.EXPANDING, Podcast35519_PlaylistManager.readStatus(other));
        assertTrue(Podcast35519_PlaylistManager.isBusy(other));
        assertTrue(Podcast35519_PlaylistManager.isExpanding(other));
        assertTrue(Podcast35519_PlaylistManager.isSavingOrExpanding(other));
        // Opening gate lets the expansion finish; the second screen then reads SAVED and shows the
        // full list.
        gate.countDown();
        AppHost.settle();
        assertEquals(PlaylistStatus.SAVED, Podcast35519_PlaylistManager.readStatus(other));
        assertFalse(Podcast35519_PlaylistManager.isBusy(other) || Podcast35519_PlaylistManager.isSavingOrExpanding(other));
        assertEquals(TITLES, rows(other));
    }

    @Test
    public void cancelStopsARunningExpansionAndDropsAQueuedLoad() throws Exception {
        refreshAndHoldWorker(launch(true));
        Playlist seed = Podcast35519_PlaylistManager.getCurrentPlaylist();
        heard.clear();
        // A load is queued behind the parked expansion, then CANCEL is sent. Both starts are
        // delivered while the worker is still parked.
        app.startService(Podcast35519_PlaylistManager.createLoadIntent(app, FILE));
        app.startService(new Intent(PM + "action.CANCEL", null, app, Podcast35519_PlaylistManager.class));
        deliverStarts(true);
        gate.countDown();
        AppHost.settle();
        // The running expansion reports CANCELLED_EXPANDING and the queued load CANCELLED_LOADING,
        // and the playlist from before is kept.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), heard);
        assertSame(seed, Podcast35519_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast35519_PlaylistManager.readStatus(app));
    }

    @Test
    public void maxAgeZeroTakesAnyAgeAndAFutureTimestampIsStale() throws Exception {
        launch(true);
        leave();
        // Thirty days old. The test expects the load from createLoadIntent, which passes no max
        // age, to still report FRESH.
        setSavedTimestamp(System.currentTimeMillis() - 30 * 86400000L);
        app.startService(Podcast35519_PlaylistManager.createLoadIntent(app, FILE));
        AppHost.settle();
        // One hour ahead of now, with a one-day max age. The test expects STALE, so a timestamp in
        // the future does not count as fresh.
        setSavedTimestamp(System.currentTimeMillis() + 3600000L);
        Intent load = new Intent(PM + "action.LOAD", null, app, Podcast35519_PlaylistManager.class);
        app.startService(load.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        AppHost.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED STALE"), heard);
    }

    @Test
    public void unknownTrackTypeFailsTheExpansion() throws Exception {
        launch(true);
        leave();
        Playlist before = Podcast35519_PlaylistManager.getCurrentPlaylist();
        // The track types point at the titles array, whose entries are episode titles. The test
        // expects ERROR_EXPANDING and the playlist to stay the same object.
        Intent expand = new Intent(PM + "action.EXPAND", null, app, Podcast35519_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast35519_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast35519_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast35519_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast35519_track_titles)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
        AppHost.settle();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
        assertSame(before, Podcast35519_PlaylistManager.getCurrentPlaylist());
    }
}
