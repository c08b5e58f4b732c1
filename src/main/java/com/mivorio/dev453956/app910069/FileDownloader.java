package com.mivorio.dev453956.app910069;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per queued intent on the IntentService worker thread, reporting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the request's
 * extras.
 */
public class FileDownloader extends IntentService
{

  public FileDownloader()
  {
    super("FileDownloader");
  }
  
  /**
   * These fields are written on the worker thread and read in onStartCommand on the main thread,
   * hence volatile.
   */
  private volatile long timestamp;
  private volatile String sourceUri;
  private volatile boolean cancelled;
  /** Cancels of queued downloads: URI to the cancel's timestamp, checked when the download's turn comes. */
  private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
  LocalBroadcastManager broadcastManager;
  DownloadCallback callback;

  /**
   * Downloads a file.
   * @param spec
   * @param destinationPath
   * @param acceptHeader
   * @param unacceptableTypes
   * @param overwrite
   * @return
   */
  private File downloadFile(String spec, String destinationPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent extras)
  {
    // Returns null without any broadcast when the source or destination is missing; onHandleIntent
    // checks both before calling.
    if ((spec == null) || (destinationPath == null))
    {
      return null;
    }
    
    File dest = new File(destinationPath);
    if (dest.isDirectory())
    {
      // If the path is actually a directory, then we want to save it to that directory using the default filename from the URL
      String defaultFileName = URLUtil.guessFileName(spec, null, null);
      if (defaultFileName == null)
      {
        // This exception is not an IOException, so it escapes the catch below and no error
        // broadcast is sent.
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      dest = new File(dest, defaultFileName);
    }

    // If the destination file already exists and we're not overwriting, then we're done!
    if (!overwrite && dest.exists())
    {
      // An existing file counts as a finished download, so DOWNLOADED is still broadcast for it.
      return dest;
    }

    File result = null;

    WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
    try
    {
      if (wifiLock != null)
      {
        // Not reference counted, so the single release in finally fully frees the lock even if
        // acquire ran only once.
        wifiLock.setReferenceCounted(false);
        try
        {
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException ex)
        {
          ex.printStackTrace();
        }
      }

      String path = dest.getAbsolutePath();
      {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
        {
          intent.putExtras(extras.getExtras());
        }
        intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", spec);
        intent.putExtra("com.mivorio.dev453956.app910069.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
      }

      // Stored in a field so a cancel arriving on the main thread can flag the running download.
      callback = new DownloadCallback(spec, new Intent(extras));

      if (spec == null)
      {
        throw new IllegalArgumentException("spec cannot be null");
      }
      // Timeouts are 30000 ms and 60000 ms.
      HttpURLConnection connection = HttpHelper.openConnection(spec, acceptHeader, null, 30000, 60000);
      if (connection != null)
      {
        if ((unacceptableTypes != null) && HttpHelper.isUnacceptableContentType(connection, unacceptableTypes))
        {
          connection.disconnect();
          throw new FileNotFoundException("Unacceptable content-type.");
        }
        HttpHelper.downloadToFile(connection, dest, callback);
      }

      // Also reached when openConnection returns null, so the destination is reported as
      // downloaded without being written.
      result = dest;
    }
    catch (IOException downloadEx)
    {
      downloadEx.printStackTrace();
      broadcastError(spec, downloadEx.getMessage(), extras);
    }
    finally
    {
      if ((wifiLock != null) && wifiLock.isHeld())
      {
        wifiLock.release();
      }
    }
    
    return result;
  }

  private void broadcastCancelled(final String spec, final Intent extras)
  {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (extras != null)
    {
      intent.putExtras(extras.getExtras());
    }
    intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", spec);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(final String spec, final String errorMessage, final Intent extras)
  {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (extras != null)
    {
      intent.putExtras(extras.getExtras());
    }
    intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", spec);
    intent.putExtra("com.mivorio.dev453956.app910069.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks any running download as cancelled so its progress loop stops when the service is torn
    // down.
    this.cancelled = true;
    if (this.callback != null)
    {
      this.callback.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A cancel is handled in onStartCommand; it is queued only so the service stops in order.
    if ("com.mivorio.dev453956.app910069.FileDownloader.action.CANCEL".equals(intent.getAction()))
    {
      return;
    }

    // Get the parameters off the intent.
    this.cancelled = false;
    this.sourceUri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
    // A missing timestamp reads as 0, which disables the ordering check in onStartCommand.
    this.timestamp = intent.getLongExtra("com.mivorio.dev453956.app910069.extra.TIMESTAMP", 0);

    // A cancel that came while this download was queued, no earlier than the request, skips it.
    final Long cancelTime = (this.sourceUri != null) ? this.queuedCancels.remove(this.sourceUri) : null;
    if ((cancelTime != null) && ((cancelTime == 0) || (this.timestamp == 0) || (cancelTime >= this.timestamp)))
    {
      broadcastCancelled(this.sourceUri, intent);
      return;
    }
    final String destinationPath = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.TO_PATH");
    final String acceptHeader = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev453956.app910069.extra.UNACCEPTABLE_MIME_TYPES");
    // Without the extra, existing files are overwritten.
    final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app910069.extra.OVERWRITE", true);

    if ((sourceUri != null) && (destinationPath != null))
    {
      // Start the actual download.
      File file = downloadFile(this.sourceUri, destinationPath, acceptHeader, unacceptableTypes, overwrite, intent);

      // Check if we were cancelled. If so, we publish a cancel broadcast and do nothing else.
      if (this.cancelled)
      {
        broadcastCancelled(this.sourceUri, intent);
        return;
      }

      // Broadcast that the download completed.
      if (file != null)
      {
        String uri = this.sourceUri, path = file.getAbsolutePath();
        {
          final Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.DOWNLOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null)
          {
            broadcast.putExtras(intent.getExtras());
          }
          broadcast.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", uri);
          broadcast.putExtra("com.mivorio.dev453956.app910069.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
    }
    else
    {
      // Invalid parameters specified (missing source and/or destination paths).
      // Send an error broadcast.
      broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((action != null) && (action.equals("com.mivorio.dev453956.app910069.FileDownloader.action.CANCEL")))
      {
        final String uri = intent.getStringExtra("com.mivorio.dev453956.app910069.extra.FROM_URI");
        
        // If a timestamp exists of both this download and the one to process, then check that this download triggered after the one to process.
        final long cancelTime = intent.getLongExtra("com.mivorio.dev453956.app910069.extra.TIMESTAMP", 0);
        // A cancel counts only if it was issued no earlier than the current download, so a stale
        // cancel cannot stop a newer request; 0 on either side skips this check.
        final boolean validCancel = ((cancelTime == 0) || (this.timestamp == 0)) || (cancelTime >= this.timestamp);
        
        // Check that a URI was specified, and that it matches the URI to the current download, and that this request was submitted after this download was requested.
        if ((uri == null) || ((uri.length() > 0) && (uri.equals(this.sourceUri)) && validCancel))
        {
          // Everything checks out so do the cancel. The download stops at its next progress
          // report, and onHandleIntent then broadcasts CANCELLED with the request's extras.
          this.cancelled = true;
          if (this.callback != null)
          {
            this.callback.cancelled = true;
          }
        }
        else if (uri.length() > 0)
        {
          // Not the running download: it is skipped when its turn comes.
          this.queuedCancels.put(uri, cancelTime);
        }
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }


  private final class DownloadCallback implements HttpHelper.ProgressListener {

    private String sourceUri;
    private Intent requestIntent;
    volatile boolean cancelled;
    private long totalBytes;
    
    DownloadCallback(String sourceUri, Intent intent)
    {
      this.sourceUri = sourceUri;
      this.requestIntent = intent;
    }

    @Override
    public final int getChunkSize()
    {
      // Progress is reported at least every 5% of the total, but never more often than every 2
      // MiB; for a 100 MB file that is every 5 MB.
      return Math.max((int)(this.totalBytes * 0.05), 0x200000);
    }

    @Override
    public final boolean onProgress(long bytesDownloaded)
    {
      if (!this.cancelled)
      {
        broadcastProgress(this.sourceUri, bytesDownloaded, this.totalBytes, this.requestIntent);
      }
      
      // Returning true asks the downloader to stop.
      return this.cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes)
    {
      this.totalBytes = totalBytes;
    }
    
  }

  private void broadcastProgress(final String uri, final long progressBytes, final long totalBytes, final Intent extras)
  {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev453956.app910069.FileDownloader.broadcast.PROGRESS");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (extras != null)
    {
      intent.putExtras(extras.getExtras());
    }
    intent.putExtra("com.mivorio.dev453956.app910069.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev453956.app910069.extra.PROGRESS_BYTES", progressBytes);
    intent.putExtra("com.mivorio.dev453956.app910069.extra.TOTAL_BYTES", totalBytes);
    broadcastManager.sendBroadcast(intent);
  }
  
}
