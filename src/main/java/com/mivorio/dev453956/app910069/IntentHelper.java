package com.mivorio.dev453956.app910069;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Intents the web screens start for links they do not show themselves.
 */
public class IntentHelper {
    /** Extra naming a page inside the started screen's asset folder, starting with "/". */
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev453956.app910069.NAVIGATION_PAGE";

    /**
     * The intent for a messaging app for an sms:/smsto: Uri: the recipients under the given scheme,
     * and a "body" query parameter as the sms_body extra.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // Takes the encoded part, so an escaped '?' inside a recipient is not mistaken for the
        // start of the query.
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String recipients = Uri.decode(query < 0 ? part : part.substring(0, query));
        // fromParts encodes the recipients again, so they are decoded first to avoid double
        // encoding.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipients, null));
        if (query >= 0) {
            // getQueryParameter throws on an opaque Uri such as sms:, so the query is read through
            // a hierarchical builder. That call also decodes it: "body=Hi%20there" gives "Hi
            // there".
            String body = new Uri.Builder().encodedQuery(part.substring(query + 1)).build().getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * Opens the app screen a mivorio: URI names: "mivorio://Website685190" starts that screen, and
     * "mivorio://Website685190/news/index.html" also passes "/news/index.html" as the
     * NAVIGATION_PAGE extra. Only the screens of R.array.activity_000_classes can be named. Returns
     * false when the URI names none of them or the screen cannot be started.
     */
    public static boolean openUri(Context context, Uri uri) {
        String screen = uri.getHost();
        // Only listed screens can be started, so a link cannot name any other class of the
        // package.
        if (TextUtils.isEmpty(screen)
                || !Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).contains(screen)) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
        String page = uri.getEncodedPath();
        // A bare "/" names no page, so the screen opens on its own start page.
        if (!TextUtils.isEmpty(page) && !"/".equals(page)) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Shows url in another app (a browser for web pages); throws ActivityNotFoundException if none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
