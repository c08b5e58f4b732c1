/*
 * Hosts a WebView screen on the app's activity base class; it loads a page under the bundled
 * Website685176 asset folder named by an intent extra, restores saved WebView state, or loads a
 * default URL from a string resource. The nested WebViewClient sends each navigation through
 * handleUrl, which passes tel, mailto, geo, market, vnd.youtube, Mivorio and (outside custom mode)
 * sms links to other apps. It tracks the last URL so an about:blank load can be replayed or
 * reloaded. The nested WebChromeClient answers geolocation prompts, parking the callback and
 * origin in fields until onRequestPermissionsResult delivers the permission answer under request
 * code 1. Lifecycle methods forward pause and resume to the WebView, toggle cookie syncing, and
 * save or restore its state.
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
import java.lang.reflect.Method;

public class Website685176 extends MivorioActivity {
  WebView webView;
  /**
   * A value of -1 means not yet resolved; onCreate asks NameHelper for the index only while it is
   * still -1.
   */
  int activityIndex = -1;
  private int pendingState = -1;
  /**
   * When true, handleUrl sends every URL that no earlier scheme branch took out of the WebView,
   * except local URIs, and sms/smsto fall into that branch instead of their own.
   */
  private boolean customUrlHandling = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
   * built mid-load still shows the spinner.
   */
  private boolean loading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
   * every prompt is denied at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Feeds the five zoom and viewport settings applied in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Held between a geolocation prompt and the permission result, then cleared in
   * onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Both location permissions are requested together, and the result counts as granted only if
   * every returned entry is granted.
   */
  private static String[] LOCATION_PERMISSIONS = new String[]{
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private final class AppWebViewClient extends WebViewClient
  {
    /**
     * Last URL handled or let through; the about:blank branch of handleUrl uses it to re-dispatch
     * or reload the previous page.
     */
    String lastUrl = "";

    private AppWebViewClient()
    {

    }

    /**
     * Records the URI as lastUrl before trying, then returns true if the activity started; any
     * exception shows the given toast unless the resource id is 0 and returns false. handleUrl
     * ignores the result and reports the URL as consumed either way.
     */
    private boolean launchIntent(String action, Uri uri, int noAppResourceId)
    {
      lastUrl = uri.toString();

      boolean retVal = false;
      try
      {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        retVal = true;
      }
      catch (Exception e)
      {
        if (noAppResourceId != 0)
        {
          Toast.makeText(getApplicationContext(), noAppResourceId, Toast.LENGTH_SHORT).show();
        }
      }

      return retVal;
    }

    /**
     * Works like launchIntent, but IntentHelper builds the intent from the URI and scheme, and
     * failure always shows the generic no-app toast.
     */
    private boolean openUriWithIntent(Uri uri, String scheme)
    {
      lastUrl = uri.toString();

      boolean retVal = false;
      try
      {
        Intent intent = IntentHelper.createIntent(uri, scheme);

        startActivity(intent);
        retVal = true;
      }
      catch (Exception e)
      {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return retVal;
    }

    /**
     * Returns true when the WebView must not load the URL itself and false to let it load. Branch
     * order matters: the scheme branches come before the customUrlHandling branch, so those links
     * go to apps even in custom mode. The asset, about:blank and default branches run only when
     * customUrlHandling is false.
     */
    private boolean handleUrl(WebView webView, Uri uri)
    {
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      // Mivorio URIs are always consumed, even when opening fails; the failure is only reported by
      // a toast.
      if (UriChecker.isMivorioUri(uri))
      {
        if (!IntentHelper.openUri(Website685176.this, uri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = uri.toString();

        return true;
      }
      else if ("tel".equals(scheme))
      {
        // The tel URI is turned into a dial URI before UriFixer; ACTION_DIAL opens the dialer
        // prefilled without placing the call.
        final Uri phoneUri = UriFixer.fixUri(UriHelper.toDialUri(uri), 5432);

        launchIntent(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);

        return true;
      }
      else if (!customUrlHandling && ("sms".equals(scheme)
              || "smsto".equals(scheme)))
      {
        final Uri smsUri = UriFixer.fixUri(uri, 5432);
        openUriWithIntent(smsUri, scheme);
        return true;
      }
      else if ("mailto".equals(scheme))
      {
        final Uri mailUri = UriFixer.fixUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);

        return true;
      }
      else if ("geo".equals(scheme))
      {
        final Uri mapUri = UriFixer.fixUri(uri, 5418);

        launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);

        return true;
      }
      else if ("market".equals(scheme))
      {
        final Uri marketUri = UriFixer.fixUri(uri, 5432);
        launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);

        return true;
      }
      else if ("vnd.youtube".equals(scheme))
      {
        final Uri youtubeUri = UriFixer.fixUri(uri, 5383);
        launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);

        return true;
      }
      else if (customUrlHandling)
      {
        // Declared outside the try so the error path can tell how far conversion got: a null
        // webUri means the failure came before or during normalizeUri, non-null means a later step
        // threw.
        Uri webUri = null;
        String webUrl = null;
        try
        {
          // If the URL is a Local URI that has not already been handled, then
          // return here to let the WebView handle it instead of using an
          // Android Intent
          if (UriChecker.isLocalUri(uri))
          {
            lastUrl = uriString;
            return false;
          }

          // Convert the URI to a web URI and open it outside the WebView
          webUri = UriFixer.normalizeUri(uri);
          webUrl = webUri.toString();
          try
          {
            IntentHelper.openUrl(webView.getContext(), webUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = webUrl;
          return true;
        }
        catch (Exception e)
        {
          // fall through to the error messages below
        }

        // Errors are reported against the local URI first, then the converted URI, then the
        // original; every path still returns true, so a URL that failed here is never loaded in
        // the WebView.
        if (UriChecker.isLocalUri(uri))
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriHelper.formatDisplayName(UriChecker.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = uriString;
          return true;
        }

        if (webUri != null)
        {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriChecker.getDisplayString(webUri)), Toast.LENGTH_SHORT).show();
          lastUrl = webUrl;
          return true;
        }

        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriChecker.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        lastUrl = uriString;
        return true;
      }
      else if ("file:///android_asset/webkit/".equals(uriString))
      {
        // This exact asset folder URL is left to the WebView.
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(uriString))
      {
        // Re-examines lastUrl: if it had an app-handled scheme, it goes through handleUrl again,
        // so lastUrl "mailto:x" reaches the mailto branch once more; otherwise lastUrl is reloaded
        // in the WebView in place of the blank page.
        Uri prevUri = Uri.parse(lastUrl);
        boolean handled = false;
        if (prevUri != null)
        {
          String prevScheme = prevUri.getScheme();
          // These schemes mirror the app-handled branches above, except that "mivorio" is matched
          // here as a literal scheme while the first branch asks UriChecker.
          handled = "mivorio".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme) || "geo".equals(prevScheme) || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme) || "sms".equals(prevScheme) || "smsto".equals(prevScheme);
        }

        if (handled)
        {

          handleUrl(webView, prevUri);

          return true;
        }
        else
        {
          webView.loadUrl(lastUrl);
          return true;
        }
      }
      else
      {
        // Any other URL is recorded and loaded by the WebView.
        lastUrl = uriString;
        return false;
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlString)
    {

      // A null or empty URL is recorded and blocked without reaching handleUrl.
      if (urlString != null && !urlString.equals(""))
      {
        return handleUrl(webView, Uri.parse(urlString));
      }
      else
      {
        lastUrl = urlString;
        return true;
      }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading( WebView webView, WebResourceRequest webResourceRequest )
    {
      // API 24+ overload; the request URL goes straight to handleUrl with no empty check.
      return handleUrl( webView, webResourceRequest.getUrl() );
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url)
    {
      // Clears the spinner and flushes cookies through CookieSyncManager once the page ends.
      loading = false;

      if (refreshItem != null)
        MenuItemCompat.setActionView(refreshItem, (View) null);

      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView webView, String urlString, Bitmap icon)
    {
      // The spinner appears only if the menu already exists; otherwise onCreateOptionsMenu shows
      // it later from the loading flag.
      loading = true;
      showRefreshIndicator();
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
    {
    }
  }

  private final class AppWebChromeClient extends WebChromeClient
  {

    private AppWebChromeClient()
    {

    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      // A disabled feature denies with retain false. If both permissions are held, the prompt is
      // allowed with retain false, so the WebView asks again next time. Otherwise the callback is
      // parked and the answer comes later from onRequestPermissionsResult or the dialog.
      if (!geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }

      if (ContextCompat.checkSelfPermission(Website685176.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
              || ContextCompat.checkSelfPermission(Website685176.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      {
        pendingGeoCallback = callback;
        pendingGeoOrigin = origin;

        if (ActivityCompat.shouldShowRequestPermissionRationale(Website685176.this, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(Website685176.this, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
          String message = getString(R.string.location_permission_request);
          DialogInterface.OnClickListener geoAction = new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // OK requests both permissions; the answer arrives in onRequestPermissionsResult
                  // under code 1.
                  ActivityCompat.requestPermissions(Website685176.this, LOCATION_PERMISSIONS, 1);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  // The negative button and cancelling the dialog both deny the parked origin at
                  // once.
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  break;

              }
            }
          };

          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website685176.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, geoAction)
                  .setNegativeButton(android.R.string.cancel, geoAction)
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                      pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                  });

          dialogBuilder.create().show();
        }
        else
        {
          // Request the permission
          ActivityCompat.requestPermissions(Website685176.this, LOCATION_PERMISSIONS, 1);
        }
      }
      else
      {
        callback.invoke(origin, true, false);
      }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // increase for 2x
      long newQuota = estimatedSize * 2;

      // call the callback with new quota
      quotaUpdater.updateQuota(newQuota);
    }
  }

  /**
   * Decodes percent escapes first, so "%2e%2e" counts, then splits on both slash kinds and rejects
   * any segment that is ".." after trimming. "/a/%2e%2e/b" decodes to "/a/../b" and returns false;
   * "/index.html" returns true. Empty segments from a leading slash pass.
   */
  private static boolean isWithinAssetFolder(String relativePath)
  {
    String decoded = Uri.decode(relativePath);
    for (String segment : decoded.split("[/\\\\]"))
    {
      if (segment.trim().equals(".."))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it reflectively; a missing or
   * failing method leaves the call a no-op, and a null webView is skipped.
   */
  private void invokeWebViewMethod(String name)
  {
    if (webView != null)
    {
      try
      {
        Method m = WebView.class.getMethod(name);
        m.invoke(webView);
      }
      catch (NoSuchMethodException e)
      {
        // This should never happen
      }
      catch (IllegalAccessException e)
      {
        // This should never happen
      }
      catch (InvocationTargetException e)
      {
        // This should never happen
      }
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Website685176_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * One static checker is shared by every instance of this activity.
   */
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

  @Override
  protected boolean isParentReachable()
  {
    // The parent screen is reachable only under the material theme.
    return themeChecker.isTheme(this, "material");
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads into the same content ad layout that onCreate uses.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }

  @Override
  protected void onDestroy()
  {
    // The WebView is destroyed before the base class tears down the activity.
    webView.destroy();
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (activityIndex == -1)
    {
      activityIndex = NameHelper.getActivityIndex(this);
    }

    setToolbarTitle(R.string.Website685176_activity_title);

    // Creates the sync manager that onPageFinished, onPause and onResume fetch with getInstance.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);

    webView.setWebChromeClient(new AppWebChromeClient());
    if (geolocationEnabled)
    {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new AppWebViewClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases go under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are offered to an app that views the URL with its MIME type; if none exists,
    // IntentHelper opens the plain URL instead.
    webView.setDownloadListener(new DownloadListener()
    {

      public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    Intent intent = getIntent();
    String navigateTo = "";
    if (intent != null)
    {
      // Becomes null when the extra is absent; the check below allows for that.
      navigateTo = intent.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE);
    }

    String url = "";
    if (navigateTo != null && !navigateTo.equals( "" ) && isWithinAssetFolder( navigateTo ))
    {
      url = "file:///android_asset/Website685176" + navigateTo;
      webView.loadUrl( url );
    }
    else if (savedInstanceState != null)
    {
      // Restoring runs only without a valid extra, so an extra wins over saved state when the
      // activity is recreated.
      webView.restoreState( savedInstanceState );
    }
    else
    {
      url = getString( R.string.Website685176_webview_content );
      webView.loadUrl( url );
    }


    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }

  /**
   * Null until the options menu is built; every user checks for null first.
   */
  MenuItem refreshItem;

  protected final void showRefreshIndicator()
  {
    if (refreshItem != null)
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 matches both request sites; a result without a parked callback goes to the base
    // class.
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
    {
      // An empty result array, as from an interrupted request, counts as denied; {GRANTED, DENIED}
      // also gives false.
      boolean allPermissionsGranted = grantResults.length > 0;

      if (grantResults.length > 0)
      {
        for (int grantResult : grantResults)
        {
          if (grantResult != PackageManager.PERMISSION_GRANTED)
          {
            allPermissionsGranted = false;
            break;
          }
        }
      }

      pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
      // Clearing the parked fields keeps a later result from answering the same prompt twice.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    }
    else
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // A page that started before the menu existed gets its spinner here.
    if (loading)
    {
      showRefreshIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.refresh:
        if (webView != null)
        {
          webView.reload();
        }
        // The refresh item counts as handled even when there is no WebView to reload.
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    invokeWebViewMethod("onPause");

    // Cookie syncing stops while paused and restarts in onResume, matching the WebView pause and
    // resume calls.
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back moves through the WebView history first and leaves the activity only when there is no
    // earlier page.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saves the WebView history into the bundle that onCreate restores when no valid extra is
    // given.
    webView.saveState(outState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }
}
