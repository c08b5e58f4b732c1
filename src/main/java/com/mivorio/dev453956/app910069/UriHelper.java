package com.mivorio.dev453956.app910069;

import android.net.Uri;

/**
 * Conversions of the URLs the web screens hand to other apps or show in messages.
 */
public class UriHelper {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** The tel: Uri for the dialer, holding only the number ("tel://555" gives "tel:555"). */
    public static Uri toDialUri(Uri uri) {
        // This is the decoded part, because fromParts encodes it again. A query written after the
        // number stays in the number.
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** Shortens the display string of a bundled page to its path inside the assets. */
    public static String formatDisplayName(String displayString) {
        // The prefix must match exactly, in lower case. Other file: paths are returned whole.
        if (displayString.startsWith(ASSET_PREFIX)) {
            return displayString.substring(ASSET_PREFIX.length());
        }
        return displayString;
    }
}
