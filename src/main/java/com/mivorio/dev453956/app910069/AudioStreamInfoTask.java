package com.mivorio.dev453956.app910069;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a SHOUTcast-style live stream and returns a TrackInfo.
 *
 * Format read: the classic SHOUTcast "7.html" page, served by the stream's server at
 * "/7.html" on the stream's host and port (e.g. "http://host:8000/;stream.mp3" gives
 * "http://host:8000/7.html"). Its body is one line of seven comma-separated values:
 * <pre>
 *   &lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * e.g. "12,1,40,100,9,128,Artist - Song, live". STREAMSTATUS is 1 when the source is online,
 * BITRATE is in kbps, SONGTITLE is the rest of the line (it may hold commas and HTML entities).
 * A page that does not have this shape gives TrackInfo.empty(); a failed request gives null.
 */
public class AudioStreamInfoTask extends BackgroundJob<String> {

    private static final int TIMEOUT_MS = 10000, MAX_PAGE_BYTES = 16384;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public AudioStreamInfoTask(JobCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object run(String[] params) throws IOException {
        URL stream = new URL(params[0]);
        // Keeps protocol, host and port but drops path and query. A URL with no port gives -1,
        // which means the protocol's default port.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast serves the audio stream instead of the page to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + statusPage);
            }
            return parse(readPage(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read, so up to one more buffer can be kept, at most
            // 16384 + 4095 bytes.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Parses a 7.html page as described above. */
    static TrackInfo parse(String page) {
        Matcher matcher = BODY.matcher(page);
        // Without a body tag the whole page is parsed, and the "$" branch accepts a body that is
        // never closed.
        String body = matcher.find() ? matcher.group(1) : page;
        // The limit of 7 keeps commas inside SONGTITLE, so "12,1,40,100,9,128,Artist - Song, live"
        // gives values[6] = "Artist - Song, live". Tags are stripped first so markup around the
        // line does not reach the numbers.
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return TrackInfo.empty();
        }
        try {
            TrackInfo info = new TrackInfo(Html.fromHtml(values[6].trim()).toString().trim());
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
