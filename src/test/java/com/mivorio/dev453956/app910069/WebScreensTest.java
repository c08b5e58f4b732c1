/*
 * Robolectric tests that drive two web activities through the WebViewClient, WebChromeClient and
 * DownloadListener each installs on R.id.webView1, checking loaded URLs, started intents, toasts,
 * the refresh spinner, back handling and the location-permission flow. Nearly every test loops
 * over both screens, and open() replaces the screen and web fields each time, so go(), client()
 * and prompt() act on the screen opened last. Private switches on the activities are read or
 * flipped through reflection with field(). started() takes one intent off the application's queue,
 * so each call checks the next activity start and returns null once none is left.
 */
package com.mivorio.dev453956.app910069;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The two web screens (Website685176, Website685190), driven through their own WebView clients. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Order matters: opensOnItsOwnPage pairs each index with its entry in a matching resource
     * array.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Website685176.class, Website685190.class);
    /**
     * Loopback page that is only passed to the client callbacks, never fetched.
     */
    private static final String PAGE = "https://127.0.0.1/page.html";
    /**
     * Order must match the result arrays given to permissionResult and the list asserted as
     * requested.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;
    private Activity screen;
    private WebView web;
    /**
     * Each geolocation answer is recorded as "origin allow retain", for example "o false false";
     * tests remove entries to prove one answer per prompt.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Idling after setup lets work posted during creation, such as the first page load, run before
     * the WebView is read.
     */
    private Activity open(Class<? extends Activity> type, Intent intent) {
        screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        web = (WebView) screen.findViewById(R.id.webView1);
        return screen;
    }

    private WebViewClient client() {
        // Returns the client the activity registered, so every call exercises the screen's own
        // code.
        return shadowOf(web).getWebViewClient();
    }

    private boolean go(String url) {
        // True means the screen handled the URL itself; false leaves the WebView to load it.
        return client().shouldOverrideUrlLoading(web, url);
    }

    private Intent started() {
        // Pops the next recorded start from the application shadow, or null when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A null value means read only; otherwise the value is written first and read back. Only
     * fields declared on the runtime class itself are found, and a reflection failure turns into
     * an AssertionError so the test fails.
     */
    private static Object field(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if (value != null) {
                f.set(target, value);
            }
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The field holding the screen's "open every non-local link outside" switch. */
    private static String externalSwitch(Activity screen) {
        // Any screen other than Website685176 is taken to use the second field name.
        return screen instanceof Website685176 ? "customUrlHandling" : "useExternalHandlers";
    }

    private void prompt(String origin) {
        // The lambda stands in for GeolocationPermissions.Callback, whose single method records
        // the answer instead of sending it to a page.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
    }

    @Test
    public void opensOnItsOwnPage() throws Exception {
        // Same order as SCREENS, so index i gives each screen its own start page.
        int[] content = {R.string.Website685176_webview_content, R.string.Website685190_webview_content};
        for (int i = 0; i < SCREENS.size(); i++) {
            open(SCREENS.get(i), null);
            String url = app.getString(content[i]);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            // Strips the asset prefix and opens the asset, which throws if the start page is not
            // packaged.
            app.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
    }

    @Test
    public void navigationPageOpensInsideTheScreensFolder() {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, new Intent(app, type).putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/news/page.html"));
            assertEquals("file:///android_asset/" + type.getSimpleName() + "/news/page.html", shadowOf(web).getLastLoadedUrl());
        }
        // Paths that try to leave the folder, by plain "..", percent-encoded "%2E%2E" or backslash
        // separators, must each fall back to the default start page.
        for (String page : new String[] {"/../Website685190/index.html", "/%2E%2E/x.html", "/a\\..\\..\\x.html"}) {
            open(Website685176.class, new Intent(app, Website685176.class).putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, page));
            assertEquals(app.getString(R.string.Website685176_webview_content), shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void mivorioLinksOpenTheScreenTheyName() {
        open(Website685176.class, null);
        // The mivorio host names the target activity and the path becomes a page inside its
        // folder, as reopening with the started intent shows.
        assertTrue(go("mivorio://Website685190/index.html"));
        Intent intent = started();
        assertEquals(Website685190.class.getName(), intent.getComponent().getClassName());
        open(Website685190.class, intent);
        assertEquals("file:///android_asset/Website685190/index.html", shadowOf(web).getLastLoadedUrl());

        assertTrue(go("mivorio://Podcast35519"));
        intent = started();
        assertEquals(Podcast35519.class.getName(), intent.getComponent().getClassName());
        // Without a path no navigation page extra is added, so the podcast screen gets a plain
        // start.
        assertFalse(intent.hasExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            // An unknown target starts nothing but is still consumed, and the toast shows the
            // decoded URL, with "%20" turned into a space.
            assertTrue(go("mivorio://Nowhere/a%20b.html"));
            assertNull(started());
            assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://Nowhere/a b.html"), toast());
        }
    }

    @Test
    public void schemeLinksGoToOtherAppsOrToastWhenNoneTakesThem() {
        // url, action the app is asked for, the Uri it gets, the toast when no app takes it
        Object[][] links = {
            {"tel://555-1234", Intent.ACTION_DIAL, "tel:555-1234", R.string.dialer_not_available},
            {"sms:5551234?body=Hi%20there", Intent.ACTION_SENDTO, "sms:5551234", R.string.no_app_found_to_open_url},
            {"smsto://5551234", Intent.ACTION_SENDTO, "smsto:5551234", R.string.no_app_found_to_open_url},
            {"mailto://hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com", R.string.no_email_clients_configured},
            {"geo:0,0?q=cafe", Intent.ACTION_VIEW, "geo:0,0?q=cafe", R.string.no_app_found_to_open_map_location},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", R.string.no_app_found_to_open_url},
        };
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            for (Object[] link : links) {
                // With checks off, Robolectric records starts without resolving them; with them
                // on, an unresolved start throws ActivityNotFoundException, which the screen must
                // turn into the row's toast.
                shadowOf(app).checkActivities(false);
                assertTrue((String) link[0], go((String) link[0]));
                Intent intent = started();
                assertEquals(link[1], intent.getAction());
                assertEquals(link[2], intent.getData().toString());
                if (link[0].toString().startsWith("sms:")) {
                    assertEquals("Hi there", intent.getStringExtra("sms_body"));
                }
                shadowOf(app).checkActivities(true);
                assertTrue(go((String) link[0]));
                assertEquals(app.getString((Integer) link[3]), toast());
            }
        }
    }

    @Test
    public void webLinksLoadInTheViewOrGoOutWhenExternalHandlingIsOn() {
        // Stub request for the newer overload, so both shouldOverrideUrlLoading variants are
        // checked to agree for a main-frame GET.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            // With the switch off a web link stays in the view and no activity starts.
            assertFalse(go(PAGE));
            assertFalse(client().shouldOverrideUrlLoading(web, request));
            assertNull(started());

            // Turns the outside-handling switch on for this screen only; the next open() builds a
            // fresh screen.
            field(screen, externalSwitch(screen), true);
            // Local asset pages still load inside the view even with the switch on.
            assertFalse(go("file:///android_asset/" + type.getSimpleName() + "/index.html"));
            // The upper-case scheme still counts as a web link, and it reaches the intent
            // lower-cased.
            assertTrue(go("HTTPS://127.0.0.1/out.html"));
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://127.0.0.1/out.html", intent.getDataString());
            // No app can view the link, so the screen shows a toast instead of throwing.
            shadowOf(app).checkActivities(true);
            assertTrue(go(PAGE));
            assertEquals(app.getString(R.string.no_app_found_to_open_url), toast());
            // Turned back off so the next screen's starts are recorded rather than resolved.
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void aboutBlankReplaysAHandedOffLinkElseReloadsTheLastPage() {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            assertTrue(go("tel:555"));
            assertEquals("tel:555", started().getDataString());
            // After a hand-off, about:blank sends the same link out again.
            assertTrue(go("about:blank"));
            assertEquals("tel:555", started().getDataString());

            // Returning false loads nothing in the shadow WebView, so the last-loaded URL below
            // can only be PAGE if the screen called loadUrl itself.
            assertFalse(go(PAGE));
            assertTrue(go("about:blank"));
            // With no link handed off since the last page, nothing is started and the page is
            // reloaded.
            assertNull(started());
            assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsWithTheSpinnerOnTheItem() {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            // Read only, since the value is null.
            MenuItem refresh = (MenuItem) field(screen, "refreshItem", null);
            assertTrue(screen.onOptionsItemSelected(refresh));
            assertEquals(1, shadowOf(web).getReloadInvocations());

            // Starting a page load puts a ProgressBar on the refresh item as its action view.
            client().onPageStarted(web, PAGE, null);
            assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
            // The menu is rebuilt during the load, so the item is read again and must still show
            // the spinner.
            screen.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            refresh = (MenuItem) field(screen, "refreshItem", null);
            assertTrue("menu built mid-load", MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
            client().onPageFinished(web, PAGE);
            // Finishing the load clears the action view, restoring the plain item.
            assertNull(MenuItemCompat.getActionView(refresh));
        }
    }

    @Test
    public void backWalksThePageHistoryFirst() {
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            // Two history entries give exactly one step back; the second press then finds nothing
            // to go back to and finishes the screen.
            shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
            shadowOf(web).pushEntryToHistory(PAGE);
            pressBack();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(screen.isFinishing());
            pressBack();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertTrue(screen.isFinishing());
        }
    }

    private void pressBack() {
        // A full press, down then up, as the system delivers it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Delivers the result of the location request the way the system does. */
    private void permissionResult(int... results) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Activity dispatches results carrying this tag to onRequestPermissionsResult; request
        // code 1 matches the code asserted for the location request.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data);
    }

    @Test
    public void geolocationPromptAsksForThePermissionAndAnswersThePage() {
        for (Class<? extends Activity> type : SCREENS) {
            answers.clear();
            open(type, null);
            prompt("https://127.0.0.1/");
            // With geolocation off the page is refused at once and the answer is not retained.
            assertEquals("refused while geolocation is off", "https://127.0.0.1/ false false", answers.remove(0));

            field(screen, "geolocationEnabled", true);
            prompt("https://127.0.0.1/");
            assertTrue(answers.isEmpty());
            // No answer is given yet; the screen asks for both location permissions with request
            // code 1 and waits for the result.
            assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
            assertEquals(Arrays.asList(LOCATION), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
            // Granting in the shadow makes later permission checks report granted, which the third
            // prompt relies on.
            shadowOf(app).grantPermissions(LOCATION);
            permissionResult(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
            assertEquals("https://127.0.0.1/ true false", answers.remove(0));
            // A second result with no prompt pending adds nothing, so the stored callback is used
            // only once.
            permissionResult(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
            assertTrue("answered once", answers.isEmpty());

            prompt("https://127.0.0.1/again");
            assertEquals("granted earlier: answered at once", "https://127.0.0.1/again true false", answers.remove(0));
            // Permissions live on the shared application, so they are denied again before the next
            // screen's run.
            shadowOf(app).denyPermissions(LOCATION);
        }
    }

    @Test
    public void geolocationIsRefusedWhenTheUserDeclines() {
        // Granting only one of the two counts as a refusal, and so does an empty result, as when
        // the request is interrupted.
        int[][] results = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {}};
        for (Class<? extends Activity> type : SCREENS) {
            answers.clear();
            open(type, null);
            field(screen, "geolocationEnabled", true);
            for (int[] result : results) {
                prompt("o");
                assertTrue(answers.isEmpty());
                permissionResult(result);
                assertEquals("o false false", answers.remove(0));
            }
            // With a rationale required the screen shows a dialog before asking the system.
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
            // Zero marks the case where the dialog is cancelled instead of a button being pressed.
            for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE}) {
                prompt("o");
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                if (button == 0) {
                    dialog.cancel();
                } else {
                    dialog.getButton(button).performClick();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Negative and cancel each refuse the page; the positive button only asks the system,
            // so two answers are recorded so far.
            assertEquals("declined, dismissed, then OK asks the system", Arrays.asList("o false false", "o false false"), answers);
            permissionResult(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
            // The third answer arrives only once the permission result is delivered.
            assertEquals("o true false", answers.get(2));
        }
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        // Registers a made-up https viewer whose filter declares no MIME type, so only intents
        // without a type resolve to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        String file = "https://127.0.0.1/episode.mp3";
        for (Class<? extends Activity> type : SCREENS) {
            open(type, null);
            // With checks off the first intent is recorded as is, carrying both the URL and the
            // MIME type.
            shadowOf(app).checkActivities(false);
            shadowOf(web).getDownloadListener().onDownloadStart(file, "agent", "attachment", "audio/mpeg", 10);
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(file, intent.getDataString());
            assertEquals("audio/mpeg", intent.getType());

            // With checks on, no app accepts audio/mpeg over https, so the screen retries with a
            // type-free intent that the registered viewer takes.
            shadowOf(app).checkActivities(true);
            shadowOf(web).getDownloadListener().onDownloadStart(file, "agent", "attachment", "audio/mpeg", 10);
            intent = started();
            assertEquals("no app for the type: the browser gets the URL", file, intent.getDataString());
            assertNull(intent.getType());
        }
    }
}
