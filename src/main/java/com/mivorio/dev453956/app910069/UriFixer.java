package com.mivorio.dev453956.app910069;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Puts the URLs the web screens hand to other apps into the form those apps read.
 */
public class UriFixer {
    /** Schemes whose apps read "scheme:part"; pages often write them as "scheme://part". */
    private static final List<String> OPAQUE_SCHEMES = Arrays.asList("tel", "sms", "smsto", "mailto", "geo");

    /**
     * Returns the Uri to hand over: "tel://555", "mailto://a@b.c", "geo://0,0?q=x" and the like lose
     * the "//"; anything else comes back unchanged. The code is the caller's opaque request code and
     * is not interpreted here.
     */
    public static Uri fixUri(Uri uri, int code) {
        String part = uri.getEncodedSchemeSpecificPart();
        if (!OPAQUE_SCHEMES.contains(uri.getScheme()) || part == null || !part.startsWith("//")) {
            return uri;
        }
        String fragment = uri.getEncodedFragment();
        return Uri.parse(uri.getScheme() + ":" + part.substring(2) + (fragment != null ? "#" + fragment : ""));
    }

    /** The URL to open in another app, its scheme in lower case (apps match schemes case-sensitively). */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
