/*
 * Launches the app's launcher activity under Robolectric and prints three things: the activity's
 * class name, its action-bar title and the visible text of each list row on screen. The activity
 * class is not fixed in the code; it is read from the component of the package manager's launch
 * intent. Each row's text is gathered by collectText, which walks the row's view tree depth-first
 * and joins the non-empty text of visible TextViews with " | ".
 */
package com.mivorio.dev453956.app910069;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a launcher does, with Robolectric as its host, and prints what the first
 * screen shows. Not part of the default test run: `mvn -q test -Dtest=LaunchApp` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The test suites' own launch helpers make the same call before building the activity.
        AppHost.bindAudioServices();
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppHost.settle();
        System.out.println("Screen: " + screen.getSimpleName());
        // The cast assumes the launcher activity is an AppCompatActivity with a support action
        // bar; if not, this line throws.
        System.out.println("Title:  " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so rows scrolled off screen
        // are not printed.
        for (int row = 0; row < list.getChildCount(); row++) {
            StringBuilder text = new StringBuilder();
            collectText(list.getChildAt(row), text);
            System.out.println("  " + (row + 1) + ". " + text.toString().trim());
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // A TextView, including subclasses such as Button, ends the descent. An invisible or gone
        // TextView adds nothing, but a hidden ViewGroup is still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                // The separator goes only between parts, so texts "A" and "B" give "A | B"; empty
                // texts add neither text nor separator.
                text.append(text.length() > 0 ? " | " : "").append(value);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
