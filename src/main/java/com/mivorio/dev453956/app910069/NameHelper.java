package com.mivorio.dev453956.app910069;

import android.app.Activity;
import android.content.Context;

/**
 * Names of the top-level screens: R.array.activity_000_classes holds their class names (relative
 * to the package), R.array.activity_000_names their display names in the same order.
 */
public final class NameHelper {
    private NameHelper() {
    }

    /** Position of the activity's class in R.array.activity_000_classes, or -1. */
    public static int getActivityIndex(Activity activity) {
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        // getClass() gives the runtime class, so only the exact listed class matches, not a
        // subclass of it.
        String className = activity.getClass().getName();
        // Entries are relative to the package: "Website685190" matches the package name plus
        // ".Website685190".
        String prefix = activity.getPackageName() + ".";
        for (int i = 0; i < classNames.length; i++) {
            if (className.equals(prefix + classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Display name of the screen at index; the app name when there is none. */
    public static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        // An index out of range, including -1, gives the app name.
        return index >= 0 && index < names.length ? names[index] : context.getString(R.string.app_name);
    }
}
