/*
 * Shows a WebView screen that opens a requested bundled asset page, a restored WebView state or a
 * default URL taken from resources, and decides for each link whether the WebView loads it or
 * another app opens it. UrlViewClient does that routing and keeps lastUrl so that a jump to
 * about:blank can return to the previous target. ChromeClient grants storage quota and runs the
 * location-permission flow. It parks the WebView's geolocation callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers request code 1. Page start and finish
 * toggle the loading flag and the refresh item's spinner, and the lifecycle methods pause or
 * resume the WebView and cookie syncing.
 */
package com.mivorio.dev453956.app910069;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website685190 extends MivorioActivity {
  /**
   * Holds -1 until computed; onCreate fills it from NameHelper only while it still holds -1.
   */
  int activityIndex = -1;
  WebView webView;
  private int savedStateIndex = -1;
  /**
   * When true, handleUrl sends every non-local link that matches no special scheme to an outside
   * app instead of the WebView, and sms/smsto links take that generic path instead of their own
   * branch.
   */
  private boolean useExternalHandlers = false;
  /**
   * Set when a page starts and cleared when it finishes; onCreateOptionsMenu reads it because the
   * menu can be created after a load has already begun.
   */
  private boolean loading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handling in
   * ChromeClient; while false, every origin that asks is denied.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Both permissions are requested together, and onRequestPermissionsResult treats the request as
   * granted only if every entry comes back granted.
   */
  private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * Holds one pending request between the system permission request and its result; a second
   * prompt before the result replaces the first.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
   */
  MenuItem refreshItem;

  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

  private final class UrlViewClient extends WebViewClient {
    /**
     * Last URL that routing saw, starting empty; the about:blank branch reloads or re-routes it.
     */
    String lastUrl = "";

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Records lastUrl before trying, so a failed launch is still remembered; any exception while
     * building or starting the intent shows a toast and yields false, a result that handleUrl
     * ignores.
     */
    private boolean openExternalIntent(Uri uri, String type) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, type);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Same pattern with a plain action intent; an errorId of 0 suppresses the toast on failure.
     */
    private boolean launchIntent(String action, Uri uri, int errorId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        if (errorId != 0) {
          Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Returns true when the WebView must not load uri itself because it was handed off or
     * redirected, and false to let it load. Checks run in order: UriChecker.isMivorioUri, then the
     * fixed schemes, then the external-handler branch, then the asset, blank and default cases.
     * For example, "mailto:x" goes through fixUri and ACTION_VIEW, and true keeps the current page
     * showing.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriChecker.isMivorioUri(uri)) {
        // A failure only shows a toast with the display string; lastUrl is updated either way.
        if (!IntentHelper.openUri(Website685190.this, uri)) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url,
                  UriChecker.getDisplayString(uri)),
              Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        Uri dialUri = UriHelper.toDialUri(uri);
        dialUri = UriFixer.fixUri(dialUri, 5432);
        launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
        return true;
      }
      else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        uri = UriFixer.fixUri(uri, 5432);
        openExternalIntent(uri, scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        uri = UriFixer.fixUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        uri = UriFixer.fixUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        uri = UriFixer.fixUri(uri, 5432);
        launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        uri = UriFixer.fixUri(uri, 5383);
        launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
        return true;
      }
      else if (useExternalHandlers) {
        Uri webUri = null;
        try {
          // Local URIs stay in the WebView even when external handlers are on; returning false
          // lets it load them.
          if (UriChecker.isLocalUri(uri)) {
            lastUrl = url;
            return false;
          }
          // If normalization throws, webUri stays null, and the catch then reports the raw uri
          // instead.
          webUri = UriFixer.normalizeUri(uri);
          url = webUri.toString();

          try {
            // A missing app only shows a toast here; other exceptions from this block reach the
            // outer catch.
            IntentHelper.openUrl(view.getContext(), url);
          }
          catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          lastUrl = url;
          return true;
        }
        catch (Exception e) {
          // The catch picks which URI to name in the message: a formatted display name for local
          // URIs, the normalized URI if normalization succeeded, otherwise the raw one. Every path
          // returns true, so the WebView never loads the failed link.
          if (UriChecker.isLocalUri(uri)) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url,
                    UriHelper.formatDisplayName(UriChecker.getDisplayString(uri))),
                Toast.LENGTH_SHORT).show();
          }
          else if (webUri != null) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url, UriChecker.getDisplayString(webUri)),
                Toast.LENGTH_SHORT).show();
            lastUrl = url;
            return true;
          }
          else {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url,
                    UriChecker.getDisplayString(uri)),
                Toast.LENGTH_SHORT).show();
          }

          lastUrl = url;
          return true;
        }
      }

      // The bundled webkit asset directory loads in the WebView without changing lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(url)) {
        // Go back to the last URL, handling it again if it used a special scheme
        uri = Uri.parse(lastUrl);
        if (uri != null) {
          scheme = uri.getScheme();
          // For example, if lastUrl is "tel:123", a later about:blank re-runs handleUrl, which
          // opens the dialer again while the WebView stays on its page.
          boolean isSpecialUrl = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
              || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);

          if (isSpecialUrl) {
            handleUrl(view, uri);
            return true;
          }
        }

        // Otherwise the blank page is replaced by reloading the previous URL inside the WebView.
        view.loadUrl(lastUrl);
        return true;
      }
      else {
        // Ordinary web URLs are recorded and loaded by the WebView itself.
        lastUrl = url;
        return false;
      }
    }

    /**
     * Used on API 24 and later, where the request already carries a parsed Uri.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked and recorded as lastUrl.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clearing the action view removes the spinner so the plain refresh icon shows again.
      loading = false;
      if (refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, (View) null);
      }

      // Flush the cookies
      CookieSyncManager.getInstance().sync();
    }

    // This code is called when the page is loading.
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Set before the indicator call because the menu may not exist yet; onCreateOptionsMenu
      // shows the spinner later based on this flag.
      loading = true;
      showLoadingIndicator();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
  }

  /**
   * Swaps the refresh item's icon for the refresh_progress layout; this does nothing until the
   * menu exists.
   */
  protected final void showLoadingIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
  }

  private final class ChromeClient extends WebChromeClient {
    /**
     * For example, an estimated size of 5 MB yields a 10 MB quota.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grant twice the estimated size
      quotaUpdater.updateQuota(2 * estimatedSize);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Both permissions must already be granted to allow at once; retain is false, so the
        // WebView asks again on a later prompt.
        if (ContextCompat.checkSelfPermission(Website685190.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(Website685190.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        }
        else {
          // Kept so that the dialog listeners or onRequestPermissionsResult can finish this
          // request later.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // Explain the request first if a rationale should be shown
          if (ActivityCompat.shouldShowRequestPermissionRationale(Website685190.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Website685190.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK starts the system request with code 1, which onRequestPermissionsResult
                // matches; Cancel denies the pending origin at once.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Website685190.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            // Dismissing the dialog with back or a tap outside counts as a denial.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website685190.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

            dialogBuilder.create().show();
          }
          else {
            // Can request without explaining reasoning
            ActivityCompat.requestPermissions(Website685190.this, locationPermissions, 1);
          }
        }
      }
      else {
        // Not allowed. Fail.
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Calls a no-argument WebView method by name through reflection; a missing or inaccessible
   * method, or an exception thrown inside it, is ignored, and nothing happens while webView is
   * null.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      }
      catch (NoSuchMethodException ignored) {
        // Method not available. Oh well.
      }
      catch (IllegalAccessException ignored) {
        // Method not available. Oh well.
      }
      catch (InvocationTargetException ignored) {
        // Method not available. Oh well.
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website685190_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Parent navigation is offered only when ThemeChecker reports the "material" theme.
    return themeChecker.isTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before the superclass finishes teardown.
    webView.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks the WebView history and leaves the activity only when there is nothing left
    // to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          webView.reload();
        }
        // The event counts as consumed even when there is no WebView to reload.
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");

    // Paired with startSync in onResume, so cookie syncing runs only while the screen is in the
    // foreground.
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 1 with a stored callback and origin is handled here; everything else goes to the
    // superclass.
    if (requestCode == 1 &&
        pendingGeoCallback != null && pendingGeoOrigin != null) {
      if (grantResults.length > 0) {
        boolean granted = true;
        // Any single denial makes the result false; for example, fine granted and coarse denied
        // gives false.
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

        pendingGeoCallback = null;
        pendingGeoOrigin = null;
      }
      else {
        // Not allowed, DENY
        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);

        pendingGeoCallback = null;
        pendingGeoOrigin = null;
      }
    }
    else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Resume the web view
    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The index is computed once; if it was already set, that value is kept.
    if (activityIndex == -1) {
      activityIndex = NameHelper.getActivityIndex(this);
    }

    setToolbarTitle(R.string.Website685190_activity_title);

    // Create the cookie sync manager
    CookieSyncManager.createInstance(this);

    // Get the web view
    webView = (WebView) findViewById(R.id.webView1);

    // Set the custom chrome client to tie in some additional functions
    webView.setWebChromeClient(new ChromeClient());

    // Enable geolocation (if configured)
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    // Setup the webview client
    webView.setWebViewClient(new UrlViewClient());

    // Enable javascript
    webView.getSettings().setJavaScriptEnabled(true);

    // Allow javascript to open windows
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    // Enable light touch
    webView.getSettings().setLightTouchEnabled(true);

    // Database (SQLite) support
    webView.getSettings().setDatabaseEnabled(true);
    // Points database storage at the app's databases directory, built from the package name.
    webView.getSettings().setDatabasePath(
        "/data/data/"
            + getPackageName()
            + "/databases/");

    // Enable DOM storage
    webView.getSettings().setDomStorageEnabled(true);

    // On Lollipop and later, mixed content uses compatibility mode and third-party cookies are
    // accepted for this WebView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Enable mixed content
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Plugin support, if available
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Zoom configuration
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Handle file downloads
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                  long contentLength) {
        // A download is offered to an app that can view its URL and MIME type; if none is
        // installed, IntentHelper.openUrl is used instead.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(intent);
        }
        catch (ActivityNotFoundException ae) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String requestPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      requestPage = intent.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
    }

    // If we have a target page, use it
    if ((requestPage == null) || requestPage.equals("")) {
      // Check if we are being restored
      if (savedInstanceState != null) {
        // Restoring happens only when no page was requested; a fresh start loads the default URL
        // from resources.
        webView.restoreState(savedInstanceState);
      }
      else {
        webView.loadUrl(getString(R.string.Website685190_webview_content));
      }
    }
    else {
      String target = "file:///android_asset/Website685190"+requestPage;
      webView.loadUrl(target);
    }

    // The ad goes into contentAdLayout, and onDelayedAdLoad repeats the same call.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // Captured for the page callbacks that show or clear the loading spinner.
    refreshItem = menu.findItem(R.id.refresh);

    // Handle if we are loading and the menu isn't there yet
    if (loading) {
      showLoadingIndicator();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }

  @Override
  protected void setContentView() {
    // This layout must contain webView1 and contentAdLayout, which onCreate looks up.
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The superclass saves the views' state and the WebView adds its own. onCreate restores the
    // WebView's only when no page was requested.
    super.onSaveInstanceState(outState);
    // The WebView's back/forward state is added to the same bundle that onCreate later restores
    // from.
    webView.saveState(outState);
  }
}
