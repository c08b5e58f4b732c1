package com.mivorio.dev453956.app910069;

import android.app.Activity;

/**
 * Starts activities for the screens and receives their lifecycle notices.
 */
public final class ActivityHelper {
    /**
     * Only static hooks live here, so the class cannot be instantiated.
     */
    private ActivityHelper() {
    }

    /** Starts the launcher's activity. */
    public static void launch(Activity activity, ActivityLauncher launcher) {
        launcher.launch();
    }

    /** Lifecycle hook: a screen restarted. Nothing to do here. */
    public static void notifyRestart() {
    }

    /** Lifecycle hook: an activity stopped. Nothing to do here. */
    public static void onActivityStopped(Activity activity) {
    }
}
