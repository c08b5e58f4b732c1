package com.mivorio.dev453956.app910069;

import android.net.Uri;

/**
 * Tests and display strings for the URLs the web screens route.
 */
public class UriChecker {

    /** True for a link to one of the app's own screens, e.g. "mivorio://Website685190/index.html". */
    public static boolean isMivorioUri(Uri uri) {
        // The match is case-sensitive. A relative Uri has a null scheme, which gives false.
        return "mivorio".equals(uri.getScheme());
    }

    /** True for a URL the WebView shows itself: a bundled page (file:), about: or data:. */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        // A null scheme matches none of these, so a relative Uri counts as not local.
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme);
    }

    /** The URL as the user reads it, percent-escapes decoded. */
    public static String getDisplayString(Uri uri) {
        // For display only: the decoded text need not parse back to the same Uri.
        return Uri.decode(uri.toString());
    }
}
