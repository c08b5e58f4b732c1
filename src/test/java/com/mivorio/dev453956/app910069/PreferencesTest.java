/*
 * Robolectric tests for the preferences screen: it opens from the menu of both podcast activities
 * and its toolbar home button finishes it. Its play-mode list shows the chosen entry as its
 * summary, keeps the choice in a new instance and reports STREAM when nothing is stored. The tests
 * share no fields; the playMode helper idles the main looper and then finds the preference inside
 * the fragment hosted at R.id.podcast_pref_content.
 */
package com.mivorio.dev453956.app910069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The preferences screen: opened from both podcast screens, and the default play mode. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void preferencesItemOfBothPodcastScreensOpensTheScreenWhoseHomeArrowClosesIt() {
        // Runs once before the loop, so both podcast screens are built on the same prepared
        // process.
        AppHost.newProcess();
        AppHost.bindAudioServices();
        for (Class<? extends Activity> screen : new Class[] {Podcast35519.class, Podcast35519_Episode.class}) {
            Activity podcast = Robolectric.buildActivity(screen).setup().get();
            shadowOf(podcast).clickMenuItem(R.id.preferences);
            Intent opened = shadowOf(podcast).getNextStartedActivity();
            // The screen's simple name is the failure message, so a failure says which of the two
            // screens broke.
            assertEquals(screen.getSimpleName(), PodcastPreferences.class.getName(), opened.getComponent().getClassName());

            // The started intent is passed back in, so the preferences screen is built as if
            // launched from the podcast screen.
            AppCompatActivity prefs = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
            assertEquals(prefs.getString(R.string.options_menu_preferences), prefs.getSupportActionBar().getTitle());
            Toolbar toolbar = (Toolbar) prefs.findViewById(R.id.toolbar);
            // The home arrow has no id to look up, so every ImageButton child of the toolbar is
            // clicked.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick(); // the home arrow
                }
            }
            // Finishing is the only visible effect the home click is expected to have.
            assertTrue(prefs.isFinishing());
        }
    }

    @Test
    public void chosenPlayModeIsStoredShownAndKeptAfterComingBack() {
        ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
        ListPreference mode = playMode(screen.get());
        // With nothing stored the summary shows the stream label, which matches what
        // unsetPlayModeIsStream checks through the static getter.
        assertEquals(screen.get().getString(R.string.pref_play_mode_stream), mode.getSummary().toString());

        mode.performClick();
        // Idling lets the list dialog opened by the click appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry, which the assertions below expect to be download mode.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // Idling again lets the effects of the click run before the summary and the stored value
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        String download = screen.get().getString(R.string.pref_play_mode_download);
        assertEquals(download, mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen.get()));

        // A full teardown means the new instance can only show download by reading the stored
        // value.
        screen.pause().stop().destroy();
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(download, playMode(again).getSummary().toString());
    }

    @Test
    public void unsetPlayModeIsStream() {
        Context context = RuntimeEnvironment.getApplication();
        // The test application starts with no stored play mode, so this checks the fallback value.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));
    }

    private static ListPreference playMode(AppCompatActivity screen) {
        // Idling first makes sure the fragment transaction has been committed before the lookup,
        // otherwise findFragmentById could return null.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // This key must match the one the fragment's preference uses, or the cast would be applied
        // to null.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }
}
