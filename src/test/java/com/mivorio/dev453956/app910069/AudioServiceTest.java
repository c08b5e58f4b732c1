/*
 * Tests AudioService as the podcast list and episode screens, the notification and the soundboard
 * actions drive it. setUp resets the app's statics and registers three 10-second fake episodes
 * with the media player shadow. It then records the player's broadcasts, binds the real services,
 * launches the list screen, and waits until the list's playlist reaches the player. Each step
 * clicks a button, picks a context or options item, or sends a start intent, then calls run().
 * run() settles the services and advances the main looper's clock, so playback, completion and
 * scheduled errors happen in simulated time. Assertions read the player's state, index, position,
 * item and focus state, the playlist and the recorded broadcasts.
 */
package com.mivorio.dev453956.app910069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player service as the list and episode screens and the soundboard actions drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The list's rows play these URLs: row i is EP + (i + 1) + ".mp3".
     */
    private static final String EP = "https://podcast.example.com/episodes/episode";
    private static final String X = "com.mivorio.dev453956.app910069.";
    /**
     * Prefix of the start actions SoundboardService answers, e.g. SB + "PLAY".
     */
    private static final String SB = X + "soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> sent;
    private Podcast35519 list;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        for (int i = 1; i <= 3; i++) {
            // Each track is 10000 ms long with a 100 ms preparation delay, so a play passes
            // through Preparing before Playing.
            media(EP + i + ".mp3", 10000);
        }
        sent = AppHost.record(X + "broadcast.STATE_CHANGED", X + "broadcast.POSITION_CHANGED", X + "broadcast.TRACK_CHANGED",
                X + "broadcast.NOW_PLAYING_TEXT_CHANGED", X + "broadcast.ERROR");
        // The binds are set before the launch so the list screen connects to the real services.
        AppHost.bindAudioServices();
        // The package manager's launch intent, as the launcher would start the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        list = Robolectric.buildActivity(Podcast35519.class, launch).setup().get();
        service = AppHost.service(AudioService.class);
        awaitPlaylist();
    }

    /** The playlist manager expands on its own thread, which settle() may return before. */
    private void awaitPlaylist() throws InterruptedException {
        long start = System.currentTimeMillis();
        do {
            Thread.sleep(5);
            AppHost.settle();
        } while (service.getPlaylist() == null && System.currentTimeMillis() - start < 10000);
        assertNotNull("the list screen hands its playlist to the player", service.getPlaylist());
    }

    private static void media(String uri, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    /**
     * Settles before moving the clock, to deliver pending starts, and again after, to handle what
     * the time step posted, e.g. the completion after 10000 ms of play.
     */
    private static void run(long ms) {
        AppHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.settle();
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        // 500 ms exceeds the 100 ms preparation delay, so a play has reached Playing by the time
        // this returns.
        run(500);
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The group selects the action (15 play, 16 pause, 17 stop, 18 rewind, as the tests use
        // them) and the item id the row.
        list.onContextItemSelected(item);
        run(500);
    }

    private static void menu(android.app.Activity screen, int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run(500);
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Reads the field directly, not the playlist's index.
        assertEquals(index, service.playingIndex);
        assertEquals(EP + (index + 1) + ".mp3", service.getCurrentItem().uri);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : sent) {
            if ((X + "broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Playlist otherPlaylist(String... uris) {
        // A playlist outside the podcast path; each URI is registered as a 10-second track so it
        // can play.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = "Other/other_playlist";
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            item.title = uri;
            item.type = AudioItem.Type.REMOTE;
            builder.items.add(item.build());
            media(uri, 10000);
        }
        return builder.build();
    }

    @Test
    public void listPlayStartsChosenTrackAtItsSavedPosition() {
        // A saved progress of 3000 ms for row 1 makes play start there, not at 0.
        AppHost.service(AudioCacheService.class).setProgress(EP + "2.mp3", 3000);
        context(15, 1);
        assertPlaying(1);
        assertTrue(service.getCurrentPosition() >= 3000);
        Playlist playlist = service.getPlaylist();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        // Group 14 on another row also switches to that track and plays it.
        context(14, 2);
        assertPlaying(2);
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedCopy() throws IOException {
        // Marks episode 1 as a persistent cached file and creates that file empty; the remote URL
        // fails, so Playing proves the cached copy was used.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFileName(EP + "1.mp3", cache.makeFileName(EP + "1.mp3"));
        cache.setPersistent(EP + "1.mp3", true);
        File file = new File(cache.getFilePath(EP + "1.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        media(file.getAbsolutePath(), 10000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP + "1.mp3"), new IOException("not streamed"));
        context(15, 0);
        assertPlaying(0);
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
    }

    @Test
    public void listButtonsAndContextMenuPauseAndStop() {
        click(R.id.play);
        assertPlaying(0);
        // Paused from the context menu; the next play resumes at or after the paused position.
        context(16, 0);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        int paused = service.getCurrentPosition();
        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() >= paused);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        // Stop from the context menu works from Paused; stop from the button and from the options
        // menu work from Playing.
        context(17, 0);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        click(R.id.play);
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        click(R.id.play);
        menu(list, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void listRewindSeeksToStartAndResetsSavedPosition() {
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        cache.setProgress(EP + "3.mp3", 5000);
        context(15, 0);
        // Three seconds into row 0, rewind returns it to near 0 and resets its saved progress to
        // 0.
        run(3000);
        context(18, 0);
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(0, cache.getProgress(EP + "1.mp3"));
        // Rewinding a row that isn't playing only zeroes its saved progress; row 0 keeps playing.
        context(18, 2);
        assertEquals(0, cache.getProgress(EP + "3.mp3"));
        assertPlaying(0);
    }

    @Test
    public void listPreviousNextGoThroughServiceElseMoveListIndex() {
        context(15, 1);
        // Next and previous step through the player's track: from 1 up to 2, then down to 0.
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);

        Playlist mine = service.getPlaylist();
        Playlist other = otherPlaylist("https://other.example.com/a.mp3");
        // While the player holds another playlist, next and previous only move the list's own
        // index and leave the player's playlist in place.
        service.setPlaylist(other);
        mine.setCurrentIndex(1);
        click(R.id.next);
        assertEquals(2, mine.getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, mine.getCurrentIndex());
        assertSame(other, service.getPlaylist());
    }

    @Test
    public void gotoCurrentTrackOpensEpisodeOnPlayingTrack() {
        context(15, 2);
        // Opens the episode screen on the playing row through TRACK_INDEX.
        menu(list, R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast35519_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void episodeControlsReachPlayer() {
        // The row click starts the episode screen; the recorded intent is used to build it.
        list.onItemClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast35519_Episode episode = Robolectric.buildActivity(Podcast35519_Episode.class, intent).setup().get();
        AppHost.settle();
        episode.findViewById(R.id.play).performClick();
        run(500);
        assertPlaying(1);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // A drag by the user to 6000 ms seeks the player there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        run(0);
        assertTrue(service.getCurrentPosition() >= 6000);
        menu(episode, R.id.rewind);
        assertTrue(service.getCurrentPosition() < 1000);
        // Moves back to 6000 ms so that context item 18 has something to rewind.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        episode.onContextItemSelected(new RoboMenuItem(18));
        run(0);
        assertTrue(service.getCurrentPosition() < 1000);
        episode.findViewById(R.id.pause).performClick();
        run(500);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        episode.onContextItemSelected(new RoboMenuItem(17));
        run(500);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        episode.findViewById(R.id.play).performClick();
        menu(episode, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void serviceBroadcastsStateTrackTextAndPosition() {
        context(15, 1);
        run(1000);
        assertEquals(1, sent("TRACK_CHANGED").get(0).getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertFalse(sent("NOW_PLAYING_TEXT_CHANGED").isEmpty());
        List<Intent> states = sent("STATE_CHANGED");
        // The first state broadcast is Preparing and the last is Playing.
        assertEquals("Preparing", states.get(0).getStringExtra(X + "extra.STATE"));
        assertEquals("Playing", states.get(states.size() - 1).getStringExtra(X + "extra.STATE"));
        assertEquals(2, states.get(0).getIntExtra(X + "extra.PLAYER_TYPE", 0));
        Intent position = sent("POSITION_CHANGED").get(sent("POSITION_CHANGED").size() - 1);
        assertEquals(EP + "2.mp3", position.getStringExtra(X + "extra.FILE"));
        // After one second of play, the last position broadcast names episode 2 with a position
        // above 0.
        assertTrue(position.getIntExtra(X + "extra.SEEK_POSITION", 0) > 0);
    }

    @Test
    public void endOfTrackMovesOnByRepeatModeFromOptionsMenu() {
        context(15, 1);
        // In the default mode the 10 s track at row 1 ends and row 2 follows; when row 2 ends,
        // play stops with index -1.
        run(10000);
        assertPlaying(2);
        run(10000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());

        // Single repeat replays row 2 from the start once it ends.
        menu(list, R.id.repeat_mode_single);
        context(15, 2);
        run(10000);
        assertPlaying(2);
        assertTrue(service.getCurrentPosition() < 1000);

        // Repeat all wraps from the last row back to row 0.
        menu(list, R.id.repeat_mode_all);
        run(10000);
        assertPlaying(0);
    }

    @Test
    public void focusRequestedToPlayAndGivenBackOnPauseAndStop() {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        click(R.id.play);
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertNotNull(request);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        // A transient loss pauses without giving focus back; a gain resumes the same track.
        request.audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        request.audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(0);
        click(R.id.pause);
        // Pause gives back the very request that was granted.
        assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        click(R.id.play);
        click(R.id.stop);
        assertEquals(AudioService.FocusState.Unfocused, service.focusState);
    }

    @Test
    public void notificationWhilePlayingReopensListOnTrack() {
        context(15, 2);
        // While playing, the foreground notification opens the list with AutoPlayTrack set to the
        // playing row.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Podcast35519.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, tap.getIntExtra("AutoPlayTrack", -1));
        click(R.id.stop);
        // Opening the list from that intent after a stop plays row 2 again.
        Robolectric.buildActivity(Podcast35519.class, tap).setup();
        run(500);
        assertPlaying(2);
    }

    @Test
    public void soundboardServiceAnswersItsOwnActions() throws Exception {
        // getServiceInfo throws when the service is not declared in the manifest.
        assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, SoundboardService.class), 0));
        SoundboardService board = AppHost.service(SoundboardService.class);
        // The soundboard is a player of its own, with a two-item playlist.
        board.setPlaylist(otherPlaylist("https://other.example.com/a.mp3", "https://other.example.com/b.mp3"));
        soundboard("PLAY", null);
        run(2000);
        assertEquals(AudioService.PlayerState.Playing, board.getPlayerState());
        // PLAY while playing restarts the track, so two seconds in, the position falls back below
        // 1000.
        soundboard("PLAY", null);
        assertTrue(board.getCurrentPosition() < 1000);
        soundboard("PAUSE", null);
        assertEquals(AudioService.PlayerState.Paused, board.getPlayerState());
        soundboard("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlayerState.Playing, board.getPlayerState());
        soundboard("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlayerState.Paused, board.getPlayerState());
        soundboard("REWIND", null);
        assertEquals(0, board.getCurrentPosition());
        // SKIP moves to the next item, b, and plays it.
        soundboard("SKIP", null);
        assertEquals("https://other.example.com/b.mp3", board.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, board.getPlayerState());
        soundboard("STOP", null);
        assertEquals(AudioService.PlayerState.Stopped, board.getPlayerState());
        media("https://other.example.com/c.mp3", 5000);
        // URL plays the intent's data Uri; the podcast player stays Stopped, so the two players
        // are separate.
        soundboard("URL", Uri.parse("https://other.example.com/c.mp3"));
        assertEquals(AudioService.PlayerState.Playing, board.getPlayerState());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    private void soundboard(String action, Uri data) {
        app.startService(new Intent(SB + action, data, app, SoundboardService.class));
        run(500);
    }

    @Test
    public void playWhileAnotherPlaylistPlaysSwitchesToChosenTrack() {
        Playlist other = otherPlaylist("https://other.example.com/a.mp3");
        service.setPlaylist(other);
        // The player's own play action starts the other playlist's track.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
        run(500);
        assertEquals(AudioService.PlayerState.Playing, other.playerState);
        // Playing a podcast row takes the player back to the podcast playlist and stops the other.
        context(15, 2);
        assertPlaying(2);
        assertTrue(service.getPlaylist().id.startsWith("Podcast35519/"));
        assertEquals(AudioService.PlayerState.Stopped, other.playerState);
    }

    @Test
    public void pauseWhenNotPlayingChangesNothingAndPauseWhilePreparingHolds() {
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // Pause while stopped changes nothing and broadcasts no state.
        assertTrue(sent("STATE_CHANGED").isEmpty());
        RoboMenuItem play = new RoboMenuItem(1);
        play.setGroupId(15);
        list.onContextItemSelected(play);
        // Settle only, with no clock advance, so the 100 ms preparation is still running.
        AppHost.settle();
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
        run(500);
        // Pause during preparation holds: the state is Paused with the position still 0.
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void expansionNoticeDropsOnlyAnOlderCopyOfAnIdleService() {
        Playlist expanded = service.getPlaylist();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = expanded.id;
        // A freshly built playlist with the same id as the one the player holds, but a different
        // object.
        Playlist before = builder.build();
        // LocalBroadcastManager may deliver EXPANDED to the screen before the notice runs.
        AudioService.onPlaylistExpanded(before);
        run(0);
        // The notice names a copy the player doesn't hold, so its playlist stays.
        assertSame(expanded, service.getPlaylist());
        service.setPlaylist(before);
        AudioService.onPlaylistExpanded(before);
        run(0);
        // Once the player holds that copy and is idle, the notice drops its playlist.
        assertNull(service.getPlaylist());
    }

    @Test
    public void playerErrorsReachErrorBroadcast() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
        // An error scheduled 2000 ms into episode 2's playback.
        info.scheduleErrorAtOffset(2000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP + "2.mp3"), info);
        context(15, 1);
        run(3000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        String message = sent("ERROR").get(0).getStringExtra(X + "extra.ERROR_MESSAGE");
        assertTrue(message.contains("Episode 2"));
        // The error message names the episode and is also shown in the list's track title.
        assertEquals(message, ((TextView) list.findViewById(R.id.track_title)).getText().toString());

        // Opening episode 3 throws, so play fails at once with a second ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP + "3.mp3"), new IOException("gone"));
        context(15, 2);
        assertEquals(2, sent("ERROR").size());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }
}
