package com.mivorio.dev453956.app910069;

import android.app.Activity;
import android.content.Intent;

/**
 * An intent to be started from an activity (see ActivityHelper.launch).
 */
public class ActivityLauncher {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Each call starts the intent again from the activity given at construction; nothing records
     * an earlier launch.
     */
    public void launch() {
        activity.startActivity(intent);
    }
}
