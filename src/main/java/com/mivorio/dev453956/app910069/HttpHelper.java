package com.mivorio.dev453956.app910069;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HttpURLConnection helpers for FileDownloader.
 */
public final class HttpHelper {

    /**
     * Follows a running downloadToFile.
     */
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Reports the bytes written so far; returning true stops the download. */
        boolean onProgress(long bytesDownloaded);

        /** Size of the download, 0 when the server does not tell it. Called before any progress. */
        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens a connection to url and checks its response code, so an HTTP error arrives as an
     * IOException that names it. userAgent may be null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection c = new URL(url).openConnection();
        if (!(c instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) c;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the timeouts and headers above must be set before
        // this call.
        int code = connection.getResponseCode();
        if (code >= 400) {
            String message = connection.getResponseMessage();
            // The caller gets no connection on an error, so it is disconnected here before
            // throwing.
            connection.disconnect();
            throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /** True when the response's content type (without parameters) is one of unacceptableTypes. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Drops parameters and case: "Text/HTML; charset=UTF-8" becomes "text/html".
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableTypes) {
            // Null entries in the collection are skipped.
            if (unacceptable != null && type.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file, reporting progress every chunk and once at the end. A
     * download that fails or is stopped by the listener leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        long total = 0;
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                // A negative or unparseable Content-Length is reported as 0, the listener's "size
                // unknown" value.
                total = Math.max(Long.parseLong(length.trim()), 0);
            } catch (NumberFormatException e) {
                total = 0;
            }
        }
        if (listener != null) {
            listener.setTotalBytes(total);
        }

        InputStream in = null;
        OutputStream out = null;
        // opened is set once the output stream exists. A failure before that, such as
        // getInputStream throwing, leaves any file already at that path untouched.
        boolean opened = false, complete = false;
        try {
            in = connection.getInputStream();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            opened = true;

            byte[] buffer = new byte[8192];
            // Without a listener the chunk is never reached. A chunk size below 1 counts as 1,
            // which reports after every read.
            int chunk = listener != null ? Math.max(listener.getChunkSize(), 1) : Integer.MAX_VALUE;
            long done = 0, reported = 0;
            boolean stopped = false;
            int n;
            while (!stopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // With a chunk size of 65536 and full 8192-byte reads, progress is reported after
                // every 8 reads.
                if (listener != null && done - reported >= chunk) {
                    reported = done;
                    stopped = listener.onProgress(done);
                }
            }
            // This final report covers a tail shorter than a chunk. It is skipped when the last
            // chunk report already gave the whole total.
            if (!stopped && listener != null && reported != done) {
                stopped = listener.onProgress(done);
            }
            // A failing close means the data may not be on disk: it fails the download.
            out.close();
            out = null;
            // A stop returned by the listener, even on the final report, counts as incomplete, and
            // the file is deleted.
            complete = !stopped;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failing
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            // Runs on every path, success included, so the caller never has to disconnect.
            connection.disconnect();
            if (opened && !complete) {
                file.delete();
            }
        }
    }
}
